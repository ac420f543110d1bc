/*
 * Keeps the anti-theft feature flags in a SecureStore keyed by FeatureFlag ids, with remote
 * anti-theft on and every command enabled by default. The enabled remote commands live in one int
 * bitmask made from CommandType bits. toBitmask packs a set into it, getEnabledCommands unpacks
 * it, and setCommandsEnabled reads, edits and writes it back. getInstance creates the singleton
 * lazily and, if an older database file is present, opens it once and then deletes it.
 */
package app.core;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

public final class FeatureSettings extends SecureStore<FeatureSettings.FeatureFlag>
{
    private static FeatureSettings            instance;
    /**
     * Every CommandType; used both for the default mask and when unpacking the stored mask.
     */
    private static final EnumSet<CommandType> ALL_COMMANDS;

    static
    {
        ALL_COMMANDS = EnumSet.allOf(CommandType.class);
        EnumSet.of(CommandType.COMMAND_ALARM, CommandType.COMMAND_LOCK, CommandType.COMMAND_WIPE);
    }

    private FeatureSettings()
    {
        // The default command mask is the OR of all bits, 1|2|4|8 = 15.
        super(MobileSecurityApplication.getAppContext(), "aa266420-c24f-4882-8ac8-34ea01a8d59b",
                new HashMap<FeatureFlag, Object>(){{
                    put(FeatureFlag.ENABLE_REMOTE_ANTITHEFT, Boolean.TRUE);
                    MobileSecurityApplication.getAppContext();

                    put(FeatureFlag.USER_ENABLED_COMMANDS, toBitmask(FeatureSettings.ALL_COMMANDS));

                }});
        hasUniqueKeys(FeatureFlag.values());
    }

    public static synchronized FeatureSettings getInstance()
    {
        if (instance == null)
        {
            boolean deleteLegacyDb = false;
            instance = new FeatureSettings();

            // This check runs only when the singleton is first created. The legacy database is
            // opened through AntiTheftDatabase, queried once and closed before the file is deleted
            // by name.
            deleteLegacyDb = Arrays.asList(MobileSecurityApplication.getAppContext().databaseList()).contains("AntiTheftSettings.db"); //$NON-NLS-1$
            if (deleteLegacyDb)
            {
                final AntiTheftDatabase antiTheftDatabase = new AntiTheftDatabase();
                antiTheftDatabase.isRemoteAntitheftEnabled();
                antiTheftDatabase.close();
                MobileSecurityApplication.getAppContext().deleteDatabase("AntiTheftSettings.db");
            }
        }
        return instance;
    }

    /**
     * Example: a stored mask of 5 (1|4) yields LOCATE and LOCK. A new set is built on each call,
     * so callers may change it freely.
     */
    public final synchronized EnumSet<CommandType> getEnabledCommands()
    {
        final EnumSet<CommandType> noneOf = EnumSet.noneOf(CommandType.class);
        final Number int1 = super.getInt(FeatureFlag.USER_ENABLED_COMMANDS);
        for (final CommandType commandType : ALL_COMMANDS)
        {
            if ((int1.intValue() & commandType.bit) <= 0)
            {
                continue;
            }
            noneOf.add(commandType);
        }
        return noneOf;
    }

    /**
     * With b true every command in set is added, and with b false each is removed; other commands
     * stay as they were. The new mask is written as a JSON int through gson.
     */
    public final synchronized void setCommandsEnabled(final EnumSet<CommandType> set, final boolean b)
    {
        final EnumSet<CommandType> enabledCommands = this.getEnabledCommands();
        for (final CommandType commandType : set)
        {
            if (b)
            {
                enabledCommands.add(commandType);
            }
            else
            {
                enabledCommands.remove(commandType);
            }
        }
        super.putRaw(FeatureFlag.USER_ENABLED_COMMANDS, gson.toJson(toBitmask(enabledCommands), Integer.TYPE));
    }

    /**
     * ORs the bits of the set together; an empty set gives 0.
     */
    static int toBitmask(final EnumSet<CommandType> set)
    {
        int n = 0;
        for (final CommandType commandType : set)
        {
            n |= commandType.bit;
        }
        return n;
    }

    public final synchronized boolean isRemoteAntitheftEnabled()
    {
        return super.getBoolean(FeatureFlag.ENABLE_REMOTE_ANTITHEFT);
    }

    public final synchronized String getPreviousImsi()
    {
        return super.getString(FeatureFlag.PREVIOUS_IMSI);
    }

    public final synchronized void setPreviousImsi(final String s)
    {
        super.putRaw(FeatureFlag.PREVIOUS_IMSI, s);
    }

    /**
     * Each bit is a distinct power of two, so every command has its own bit in the mask.
     */
    public enum CommandType
    {
        COMMAND_LOCATE(1),
        COMMAND_ALARM(2),
        COMMAND_LOCK(4),
        COMMAND_WIPE(8);

        int bit;

        CommandType(final int bit)
        {
            this.bit = bit;
        }
    }

    /**
     * getValue supplies the store key for each flag; the constructor passes all values to
     * hasUniqueKeys.
     */
    public enum FeatureFlag implements HasId
    {
        ENABLE_REMOTE_ANTITHEFT(1),
        PREVIOUS_IMSI(2),
        DEVICE_ADMIN_ACTIVATION_REACTED(3),
        USER_ENABLED_COMMANDS(4);

        private final int value;

        FeatureFlag(final int value)
        {
            this.value = value;
        }

        @Override
        public final int getValue()
        {
            return value;
        }
    }
}
