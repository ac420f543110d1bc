/*
 * Recognizes remote commands in an SMS body, checks their HMAC signature and runs them through
 * RemoteCommandHandler. parse looks for keywords in a fixed order, splits the text from the
 * keyword's last occurrence at '#', and requires exactly partCount pieces. Three pieces are
 * keyword, arguments and signature, where the signature must equal the Base64 HMAC of
 * "keyword#arguments#". Two pieces are checked against the update command name instead. The HMAC
 * key is the Base64-decoded description from FsmsUpdateInformation.
 */
package app.core;

import android.content.Context;
import android.os.Build;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Locale;

public final class SmsCommandParser
{
    private static final String[] UPDATE_COMMANDS = { "cmd_update" };

    /**
     * Returns the dispatched keyword with its trailing '#', "cmd_update" for a valid two-part
     * update, or null for null input, no keyword, the wrong piece count, a bad signature or an
     * unhandled keyword such as PUSH#.
     */
    public static String parse(Context context, String message, int partCount)
    {
        String command = null;
        String rawArguments = null;

        if (message == null) {
            return null;
        }

        // Keywords match without regard to case, but the arguments are cut from the original
        // message, so their case is kept.
        String loserUpper = message.toUpperCase(Locale.US);

        // The order decides which keyword wins: a message that contains both LOCK# and WIPE# is
        // handled as LOCK#.
        if (loserUpper.contains("LOCK#")) {
            command = "LOCK#";
            rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
        } else if (loserUpper.contains("WIPE#")) {
            command = "WIPE#";
            rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
        } else if (loserUpper.contains("OPEN#")) {
            AppEnvironment.getInstance();
            // OPEN# is ignored on API 24+ when a portal address is configured
            if (!"https://portal.sample.example/".isEmpty() && Build.VERSION.SDK_INT >= 24) {
                rawArguments = null;
            } else {
                command = "OPEN#";
                rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
            }
        } else if (loserUpper.contains("ALRM#")) {
            command = "ALRM#";
            rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
        } else if (loserUpper.contains("LOCA#")) {
            command = "LOCA#";
            rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
        } else if (loserUpper.contains("PUSH#")) {
            command = "PUSH#";
            rawArguments = message.substring(loserUpper.lastIndexOf(command)).trim();
        }

        if (rawArguments == null) {
            return null;
        }

        // Example: "lock#1234#abc=" splits into "lock", "1234" and "abc=". split drops trailing
        // empty strings, so "LOCK#1234#" gives only two pieces.
        String[] splitted = rawArguments.split("#");

        if (splitted.length != partCount) {
            return null;
        }

        if (splitted.length == 3) {
            // The signed text includes both separators, for example "lock#1234#".
            String str = new StringBuilder().append(splitted[0]).append("#").append(splitted[1]).append("#").toString();
            String encoded = Base642.encode(Hmac.computeHmac(Base642.decode(FsmsUpdateInformation.getInstance(context).getDescription()),
                    str.getBytes()));

            if (!encoded.equals(splitted[2])) {
                return null;
            }

            // The keyword is rebuilt from the first piece and compared without regard to case.
            command = splitted[0] + "#";
            String args = splitted[1];
            String sig = splitted[2];

            AntiTheftController antiTheftController = AntiTheftController.getInstance();
            if (command.equalsIgnoreCase("LOCK#")) {
                new RemoteCommandHandler(antiTheftController.appContext)
                        .lockDevice(args, sig);
            } else if (command.equalsIgnoreCase("WIPE#")) {
                new RemoteCommandHandler(antiTheftController.appContext)
                        .sendWipeCommand(args, sig);
            } else if (command.equalsIgnoreCase("OPEN#")) {
                new RemoteCommandHandler(antiTheftController.appContext)
                        .resetDevice(args);
            } else if (command.equalsIgnoreCase("ALRM#")) {
                new RemoteCommandHandler(antiTheftController.appContext)
                        .sendAlarm(args, sig);
            } else if (command.equalsIgnoreCase("LOCA#")) {
                new RemoteCommandHandler(antiTheftController.appContext)
                        .locateDevice(args);
            } else {
                command = null;
            }
        } else if (splitted.length == 2) {
            for (String cmd : UPDATE_COMMANDS) {
                command = cmd;
                String key = splitted[1];

                // The HMAC is computed over the command name alone, and the second piece must
                // equal it.
                if (Base642.encode(Hmac.computeHmac(Base642.decode(FsmsUpdateInformation.getInstance(context).getDescription()), command.getBytes())).equals(key)) {
                    return command;
                }
            }
            command = null;
        } else {
            command = null;
        }

        return command;
    }
}
