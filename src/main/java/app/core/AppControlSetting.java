/*
 * Parses remote settings given as XML nodes into typed values. TimeLimitSetting turns each element
 * child into a RuleEntry holding a package or category key, a policy and seven DailyTimeLimit
 * objects, while IntegerSetting reads one node's trimmed text. TimeLimitSetting.parseNode fills
 * the inherited value list through parseRule and parseDailyLimits. applyTimeLimits later pushes
 * the parsed rules into the feature store obtained from ProtectionManager. One malformed rule
 * empties the whole list and makes parseNode report false.
 */
package app.core;

import android.annotation.SuppressLint;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for remote setting items that can also be read from a DOM node; each subclass decides how
 * the node maps to its typed value E.
 */
public abstract class AppControlSetting<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {

    /**
     * Holds a list of per-package or per-category time rules; the list starts empty and grows only
     * through parseNode.
     */
    public static final class TimeLimitSetting extends AppControlSetting<List<RuleEntry>> {

        private final int dayCount;

        private final String idTag;

        private final String limitMonTag;

        private final String limitTueTag;

        private final String limitWedTag;

        private final String limitThuTag;

        private final String limitFriTag;

        private final String limitSatTag;

        private final String limitSunTag;

        private final String dailyLimitTag;

        private final String packagePrefix;

        private final String categoryPrefix;

        /**
         * Maps each per-day tag to the day number DailyTimeLimit accepts, 1 for limit_sun through
         * 7 for limit_sat; parseRule uses it both to recognise day tags and to key
         * RuleEntry.dayLimits.
         */
        private final HashMap<String, Integer> dayIndexByTag;

        public TimeLimitSetting() {
            this.dayCount = 7;
            this.idTag = "id";
            this.limitMonTag = "limit_mon";
            this.limitTueTag = "limit_tue";
            this.limitWedTag = "limit_wed";
            this.limitThuTag = "limit_thu";
            this.limitFriTag = "limit_fri";
            this.limitSatTag = "limit_sat";
            this.limitSunTag = "limit_sun";
            this.dailyLimitTag = "daily_limit";
            this.packagePrefix = "package:";
            this.categoryPrefix = "category:";
            // Starts empty so parseNode can append to it straight away.
            this.value = new ArrayList();
            this.dayIndexByTag = new HashMap<>(this.dayCount);
            this.dayIndexByTag.put(limitSunTag, 1);
            this.dayIndexByTag.put(limitMonTag, 2);
            this.dayIndexByTag.put(limitTueTag, 3);
            this.dayIndexByTag.put(limitWedTag, 4);
            this.dayIndexByTag.put(limitThuTag, 5);
            this.dayIndexByTag.put(limitFriTag, 6);
            this.dayIndexByTag.put(limitSatTag, 7);
        }

        @Override
        public final boolean parseValue(String value) {
            // The text form carries no rules for this setting; only parseNode can fill it.
            return false;
        }

        @Override
        public final boolean parseNode(Node item, boolean keyOnly) {
            NodeList children;
            boolean result = false;
            // Only element children are rules, so text and comment nodes between them are skipped.
            // result ends true when at least one rule was added, which means a node with no
            // element children yields false.
            if (item.hasChildNodes()) {
                children = item.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    if (children.item(i).getNodeType() != 1) {
                    } else {
                        RuleEntry entry = parseRule(children.item(i), keyOnly);
                        if (entry != null) {
                            result = this.value.add(entry);
                        } else {
                            ((List) this.value).clear();
                            return false;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Package rules set their policy, while category rules only pass on day limits; every rule
         * hands all of its DailyTimeLimit objects to the store. Returns true when at least one
         * store call was made, so an empty list gives false.
         */
        public final boolean applyTimeLimits() {
            boolean modified = false;
            List<RuleEntry> rules = this.value;
            AppControlSettings store = ProtectionManager.getInstance().getFeatureStore();

            for (int i = 0; i < rules.size(); i++) {
                RuleEntry rule = rules.get(i);

                if (!rule.isCategory) {
                    store.setPolicy(rule.key, rule.policy);
                    modified = true;
                }

                for (DailyTimeLimit dailyLimit : rule.dayLimits.values()) {
                    store.setDayLimit(dailyLimit);
                    modified = true;
                }
            }

            return modified;
        }

        /**
         * Builds one rule from a rule element's children: an id tag with a package: or category:
         * prefix, a daily_limit list of seven second counts, and the seven limit_xxx tags holding
         * time ranges. A duplicate tag, an unknown tag, an unknown prefix, empty day content or a
         * parse error returns null. For example, the id text "category:games" gives key "games"
         * with isCategory true.
         */
        private RuleEntry parseRule(Node nodeId, boolean keyOnly) {
            RuleEntry result = null;
            if (nodeId.hasChildNodes()) {
                NodeList child = nodeId.getChildNodes();
                ArrayList<Integer> dailyLimits = null;
                RuleEntry rule = null;
                for (int i = 0; i < child.getLength(); i++) {
                    Node limit = child.item(i);
                    if (limit.getNodeType() == Node.ELEMENT_NODE) {
                        if (rule == null) {
                            rule = new RuleEntry();
                        }
                        String name = limit.getNodeName();
                        if (this.idTag.equals(name)) {
                            if (rule.key != null) {
                                return null;
                            }
                            rule.key = limit.getTextContent();
                            if (rule.key.startsWith(this.packagePrefix)) {
                                rule.key = rule.key.substring(this.packagePrefix.length());
                                rule.isCategory = false;
                            } else if (rule.key.startsWith(this.categoryPrefix)) {
                                rule.key = rule.key.substring(this.categoryPrefix.length());
                                rule.isCategory = true;
                            } else {
                                return null;
                            }
                            // Only the identifier is requested
                            if (keyOnly) {
                                return rule;
                            }
                        } else if (this.dailyLimitTag.equals(name)) {
                            if (dailyLimits != null) {
                                return null;
                            }
                            // A non-null list also records that daily_limit was seen, which the
                            // completeness check below relies on.
                            dailyLimits = new ArrayList<>();
                            rule.policy = parseDailyLimits(limit.getTextContent(), dailyLimits);
                            if (rule.policy == null) {
                                return null;
                            }
                        } else if (!this.dayIndexByTag.containsKey(name)) {
                            return null;
                        } else {
                            int day = this.dayIndexByTag.get(name);
                            if (rule.dayLimits.containsKey(day)) {
                                return null;
                            }
                            String content = limit.getTextContent();
                            if (content == null || content.isEmpty()) {
                                return null;
                            }
                            try {
                                // Day content such as "0800-1200,1300-1500" becomes a sorted,
                                // non-overlapping list. The new DailyTimeLimit keeps its default
                                // full-day limit until the loop below sets it.
                                ArrayList<TimeRange> timeRanges = DailyTimeLimit.parseTimeRanges(limit.getTextContent());
                                DailyTimeLimit dl = new DailyTimeLimit(day);
                                dl.setTimeRanges(timeRanges);
                                rule.dayLimits.put(day, dl);
                            } catch (InvalidParameterException ex) {
                                return null;
                            }
                        }
                    }
                }
                // A rule is complete only with all seven distinct days, a key and a daily_limit
                // list. List index i goes to day i+1, so the first comma value applies to Sunday
                // (day 1) and the last to Saturday (day 7). Values are in milliseconds, and one
                // above a full day makes setDailyLimit throw, which rejects the rule.
                if (rule != null && rule.dayLimits.keySet().size() == this.dayCount && rule.key != null && dailyLimits != null) {
                    for (int i = 0; i < dailyLimits.size(); i++) {
                        DailyTimeLimit dl = rule.dayLimits.get(i + 1);
                        if (dl != null) {
                            try {
                                dl.setDailyLimit(dailyLimits.get(i));
                                dl.dailyLimitEnabled = true;
                            } catch (InvalidParameterException e) {
                                return null;
                            }
                        }
                    }
                    result = rule;
                }
            }
            return result;
        }

        /**
         * Converts seven comma-separated second counts into milliseconds appended to dailyLimits
         * and derives the policy from them. For example, "3600,0,0,0,0,0,0" yields
         * AllowWithTimeLimits with 3600000 first, and seven zeros yield BlockAlways. A count other
         * than seven, a negative value or a non-number returns null. Null text also returns null,
         * because policy stays null and no zero is counted.
         */
        private static AppControlSettings.AppPolicy parseDailyLimits(String text,
                                                                     ArrayList<Integer> dailyLimits) {
            AppControlSettings.AppPolicy policy = null;
            try {
                int zeroEntries = 0;
                if (text != null) {
                    String[] split = text.split(",");
                    if (split.length != 7) {
                        return null;
                    }
                    for (String limit : split) {
                        int seconds = Integer.parseInt(limit.trim());
                        dailyLimits.add(seconds * 1000);
                        if (seconds > 0) {
                            policy = AppControlSettings.AppPolicy.AllowWithTimeLimits;
                        } else if (seconds == 0) {
                            zeroEntries++;
                        } else {
                            return null;
                        }
                    }
                }
                if (zeroEntries == 7) {
                    policy = AppControlSettings.AppPolicy.BlockAlways;
                }
                return policy;
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    /**
     * Reads a single setting through parseBinaryValue; parsing succeeds exactly when that yields a
     * non-null value.
     */
    public static final class IntegerSetting extends AppControlSetting<Integer> {

        @Override
        public final boolean parseValue(String textValue) {
            this.value = FeatureRemoteSettingHandler.parseBinaryValue(textValue);
            return this.value != null;
        }

        @Override
        public final boolean parseNode(Node item, boolean keyOnly) {
            // A null node is passed on as null text, leaving the outcome to parseBinaryValue.
            String value = null;
            if (item != null) {
                value = item.getTextContent().trim();
            }
            return parseValue(value);
        }
    }

    /**
     * One parsed rule: the key without its prefix, the policy derived from daily_limit, and day
     * limits keyed 1 to 7 as in dayIndexByTag.
     */
    public static final class RuleEntry {
        public String key;
        AppControlSettings.AppPolicy policy;
        @SuppressLint("UseSparseArrays")
        HashMap<Integer, DailyTimeLimit> dayLimits;
        boolean isCategory;

        private RuleEntry() {
            this.dayLimits = new HashMap<>(7);
        }

        /**
         * Delegates to the private constructor; the byte argument is ignored.
         */
        RuleEntry(byte b) {
            this();
        }
    }

    /**
     * Reads this setting from item and returns whether parsing succeeded; keyOnly lets a subclass
     * stop once the identifying key is known.
     */
    public abstract boolean parseNode(Node item, boolean keyOnly);

}
