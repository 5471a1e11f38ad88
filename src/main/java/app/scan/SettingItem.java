/*
 * Parses XML settings delivered through the remote-settings handler into typed values.
 * DailyLimitSetting reads one element per app or category, each holding an id, seven day schedules
 * and a daily_limit list, into LimitEntry objects that apply later writes to the SettingsStore
 * from ProtectionManager. IntegerSetting reads an integer from the node's trimmed text.
 */
package app.scan;

import android.annotation.SuppressLint;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SettingItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {

    /**
     * One parsed entry: the id without its package: or category: prefix, a DaySchedule per day
     * number 1 to 7, and the policy derived from daily_limit.
     */
    public static final class LimitEntry {
        public String id;
        boolean isCategory;
        @SuppressLint("UseSparseArrays")
        HashMap<Integer, DaySchedule> limits = new HashMap<Integer, DaySchedule>(7);
        SettingsStore.AppPolicy mode;

        private LimitEntry() {
        }

        LimitEntry(byte b) {
            this();
        }
    }

    public static final class DailyLimitSetting extends SettingItem<List<LimitEntry>> {
        private final HashMap<String, Integer> dayIndex;

        public DailyLimitSetting() {
            this.value = new ArrayList();
            // The same day numbers key LimitEntry.limits and fix the order of the daily_limit
            // values, whose first value goes to day 1.
            this.dayIndex = new HashMap<>(7);
            this.dayIndex.put("limit_sun", Integer.valueOf(1));
            this.dayIndex.put("limit_mon", Integer.valueOf(2));
            this.dayIndex.put("limit_tue", Integer.valueOf(3));
            this.dayIndex.put("limit_wed", Integer.valueOf(4));
            this.dayIndex.put("limit_thu", Integer.valueOf(5));
            this.dayIndex.put("limit_fri", Integer.valueOf(6));
            this.dayIndex.put("limit_sat", Integer.valueOf(7));
        }

        @Override
        public final boolean parseValue(String value) {
            // Plain text is not accepted for this setting; entries only come from parseNode.
            return false;
        }

        @Override
        public final boolean parseNode(Node settingNode, boolean validate) {
            // Each element child (node type 1) must yield an entry; the first failure clears every
            // entry gathered so far and returns false. Entries append to whatever the list already
            // holds, and the result is true once any entry was added.
            if (!settingNode.hasChildNodes()) {
                return false;
            }
            boolean changed = false;
            NodeList children = settingNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (((Node) children.item(i)).getNodeType() == 1) {
                    LimitEntry entry = parseEntry(children.item(i), validate);
                    if (entry == null) {
                        ((List) this.value).clear();
                        return false;
                    }
                    changed = ((List) this.value).add(entry);
                }
            }
            return changed;
        }

        /**
         * Package entries get their policy set, while category entries only have their day
         * schedules saved. Returns false only when nothing was written, as with an empty list.
         */
        public final boolean apply() {
            SettingsStore prot = ProtectionManager.getInstance().getEngine();
            boolean changed = false;
            for (int i = 0; i < ((List) this.value).size(); i++) {
                LimitEntry entry = (LimitEntry) ((List) this.value).get(i);
                if (!entry.isCategory) {
                    prot.setAppPolicy(entry.id, entry.mode);
                    changed = true;
                }
                for (DaySchedule schedule : entry.limits.values()) {
                    prot.saveDaySchedule(schedule);
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Returns null on any defect: no children, a second id, an id without a known prefix, an
         * unknown element, a repeated or empty day, bad ranges, a second or invalid daily_limit,
         * or any missing part. With validate true it returns as soon as the id is read, so later
         * children go unchecked and the entry may be incomplete.
         */
        private LimitEntry parseEntry(Node limitNode, boolean validate) {
            if (!limitNode.hasChildNodes()) {
                return null;
            }
            LimitEntry entry = null;
            NodeList children = limitNode.getChildNodes();
            ArrayList<Integer> dailyLimits = null;
            for (int i = 0; i < children.getLength(); i++) {
                Node setting = children.item(i);
                if (setting.getNodeType() == 1) {
                    if (entry == null) {
                        entry = new LimitEntry((byte) 0);
                    }
                    String childName = setting.getNodeName();
                    if ("id".equals(childName)) {
                        if (entry.id != null) {
                            return null;
                        }
                        entry.id = setting.getTextContent();
                        if (entry.id.startsWith("package:")) {
                            // "package:com.example.app" becomes the id "com.example.app"; 8 and 9
                            // are the lengths of the two prefixes.
                            entry.id = entry.id.substring(8);
                            entry.isCategory = false;
                        } else if (entry.id.startsWith("category:")) {
                            entry.id = entry.id.substring(9);
                            entry.isCategory = true;
                        } else {
                            return null;
                        }
                        if (validate) {
                            return entry;
                        }
                    } else if (!"daily_limit".equals(childName)) {
                        Integer dayId = this.dayIndex.get(childName);
                        if (dayId == null) {
                            return null;
                        }
                        int day = dayId.intValue();
                        if (!entry.limits.containsKey(Integer.valueOf(day))) {
                            String rangeDesc = setting.getTextContent();
                            if (rangeDesc != null && !rangeDesc.isEmpty()) {
                                try {
                                    ArrayList<TimeRange> ranges = DaySchedule.parseRanges(setting.getTextContent());
                                    DaySchedule ds = new DaySchedule(day);
                                    ds.setRanges(ranges);
                                    entry.limits.put(Integer.valueOf(day), ds);
                                } catch (InvalidParameterException e) {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    } else if (dailyLimits != null) {
                        return null;
                    } else {
                        dailyLimits = new ArrayList<>();
                        entry.mode = parseDays(setting.getTextContent(), dailyLimits);
                        if (entry.mode == null) {
                            return null;
                        }
                    }
                }
            }
            // An entry needs a schedule for all seven days, an id and the daily limits
            if (entry != null && entry.limits.keySet().size() == 7 && entry.id != null && dailyLimits != null) {
                // Index i2 maps to day i2 + 1, so the first daily_limit value goes to Sunday; each
                // matched schedule is enabled, and a limit that setDailyLimit rejects discards the
                // whole entry.
                for (int i2 = 0; i2 < dailyLimits.size(); i2++) {
                    DaySchedule schedule = entry.limits.get(Integer.valueOf(i2 + 1));
                    if (schedule != null) {
                        try {
                            schedule.setDailyLimit(((Integer) dailyLimits.get(i2)).intValue());
                            schedule.enabled = true;
                        } catch (InvalidParameterException e) {
                            return null;
                        }
                    }
                }
                return entry;
            }
            return null;
        }

        // Seven comma-separated daily limits; all zero means always blocked
        private static SettingsStore.AppPolicy parseDays(String limits, ArrayList<Integer> toList) {
            // Each value is stored multiplied by 1000. Any positive value gives
            // AllowWithTimeLimits, with zero days kept at limit 0; seven zeros give BlockAlways; a
            // negative value, a count other than seven, non-numeric text or null input give null.
            // Example: "0,60,60,60,60,60,0" adds 0, 60000 … 60000, 0 and returns
            // AllowWithTimeLimits.
            SettingsStore.AppPolicy mode = null;
            int blockedDays = 0;
            try {
                if (limits != null) {
                    String[] sticks = limits.split(",");
                    if (sticks.length != 7) {
                        return null;
                    }
                    for (String s : sticks) {
                        int day = Integer.parseInt(s.trim());
                        // Values are appended before the sign check, so a rejected string can
                        // leave some in toList; the caller then discards the entry anyway.
                        toList.add(Integer.valueOf(day * 1000));
                        if (day > 0) {
                            mode = SettingsStore.AppPolicy.AllowWithTimeLimits;
                        } else if (day == 0) {
                            blockedDays++;
                        } else {
                            return null;
                        }
                    }
                }
                if (blockedDays == 7) {
                    return SettingsStore.AppPolicy.BlockAlways;
                }
                return mode;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static final class IntegerSetting extends SettingItem<Integer> {
        @Override
        public final boolean parseValue(String value) {
            boolean parsed = true;
            // The value is replaced even on failure, so a rejected string leaves it null.
            this.value = FeatureRemoteSettingHandler.parseInteger(value);
            if (this.value == null) {
                parsed = false;
            }
            return parsed;
        }

        @Override
        public final boolean parseNode(Node settingNode, boolean validate) {
            // Leading and trailing whitespace is dropped before parsing; the validate flag has no
            // effect here.
            return parseValue(settingNode != null ? settingNode.getTextContent().trim() : null);
        }
    }

    /**
     * Implementations fill value from the node and report success; DailyLimitSetting uses validate
     * to stop each entry once its id is read.
     */
    public abstract boolean parseNode(Node node, boolean validate);
}
