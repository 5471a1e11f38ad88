/*
 * Keeps the anti-theft settings in one lazily created ReadOnlyKeyStore instance, seeded with
 * remote anti-theft on and every command enabled except locate when the location permission was
 * skipped. Enabled commands live as one int under USER_ENABLED_COMMANDS: toBitmask packs a Command
 * set, endBatchEdit unpacks it, and setCommandsEnabled chains both in a synchronized
 * read-modify-write.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;

public final class AntiTheftSettings extends ReadOnlyKeyStore<AntiTheftSettings.Key> {
    private static AntiTheftSettings instance = null;
    private static final EnumSet<Command> allCommands = EnumSet.allOf(Command.class);

    /**
     * Builds the instance on the first call only; the legacy database check sits inside that
     * branch, so it runs at most once per process and only when that name is among the app's
     * databases.
     */
    public static synchronized AntiTheftSettings loadFromFile() {
        if (instance == null) {
            instance = new AntiTheftSettings();
            String[] dbNames = MobileSecurityApplication.getInstance().databaseList();

            // Read the legacy settings database once, then delete it
            if (Arrays.asList(dbNames).contains("AntiTheftSettings.db")) {
                AntiTheftDatabase db = new AntiTheftDatabase();
                db.isRemoteAntiTheftEnabled();
                db.closeDatabase();
                MobileSecurityApplication.getInstance().deleteDatabase("AntiTheftSettings.db");
            }
        }

        return instance;
    }

    private AntiTheftSettings() {
        // The map holds a default per Key. With nothing skipped the command mask is 1|2|4|8 = 15;
        // with the location permission skipped, locate's bit is dropped, giving 14.
        super(MobileSecurityApplication.getInstance(), "aa266420-c24f-4882-8ac8-34ea01a8d59b", new HashMap<AntiTheftSettings.Key, Object>() {
            {
                this.put(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT, true);
                EnumSet<AntiTheftSettings.Command> enabledCommands = allCommands.clone();

                // Disable the locate command if the location permission was skipped
                MobileSecurityApplication.getInstance();
                if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED)) {
                    enabledCommands.remove(AntiTheftSettings.Command.COMMAND_LOCATE);
                }
                MobileSecurityApplication.getInstance();
                this.put(AntiTheftSettings.Key.USER_ENABLED_COMMANDS, AntiTheftSettings.toBitmask(enabledCommands));
            }
        });

        Key[] keysToInit = Key.values();
        super.hasUniqueKeys(keysToInit);
    }

    /**
     * ORs each command's bit into one int: an empty set gives 0, and {LOCATE, LOCK} gives 1|4 = 5.
     */
    static int toBitmask(EnumSet<Command> enabledCommands) {
        int mask = 0;
        for (Command command : enabledCommands) {
            mask |= command.bitmask;
        }
        return mask;
    }

    /**
     * Decodes the stored mask into a new set on each call by testing every Command's bit, so mask
     * 5 yields LOCATE and LOCK; bits that belong to no command are ignored.
     */
    public synchronized EnumSet<Command> endBatchEdit() {
        EnumSet<Command> enabledCommands = EnumSet.noneOf(Command.class);
        Number mask = super.getInt(AntiTheftSettings.Key.USER_ENABLED_COMMANDS);
        for (Command c : allCommands) {
            if ((mask.intValue() & c.bitmask) > 0) {
                enabledCommands.add(c);
            }
        }
        return enabledCommands;
    }

    /**
     * Being synchronized, no other call on this instance can run between reading the set and
     * writing the re-encoded mask; an empty argument rewrites the same mask.
     */
    public synchronized void setCommandsEnabled(EnumSet<Command> commands, boolean enable) {
        EnumSet<Command> enabledCommands = this.endBatchEdit();
        for (Command c : commands) {
            if (enable) {
                enabledCommands.add(c);
            } else {
                enabledCommands.remove(c);
            }
        }
        int mask = toBitmask(enabledCommands);
        this.putInt(AntiTheftSettings.Key.USER_ENABLED_COMMANDS, mask);
    }

    public synchronized boolean isBatchEditing() {
        boolean value = super.getBoolean(Key.ENABLE_REMOTE_ANTITHEFT);
        return value;
    }

    public synchronized String getPreviousImsi() {
        return super.getString(Key.PREVIOUS_IMSI);
    }

    public synchronized void setPreviousImsi(String imsi) {
        super.putString(Key.PREVIOUS_IMSI, imsi);
    }

    public enum Key implements CodeHolder {
        ENABLE_REMOTE_ANTITHEFT(1),
        PREVIOUS_IMSI(2),
        DEVICE_ADMIN_ACTIVATION_REACTED(3),
        USER_ENABLED_COMMANDS(4);


        final private int code;

        Key(int code) {
            this.code = code;
        }

        @Override
        public final int getKey() {
            return this.code;
        }
    }

    /**
     * Each command owns one distinct bit from 1 to 8, so any subset fits in the low four bits of
     * the stored mask.
     */
    public enum Command {
        COMMAND_LOCATE(1),
        COMMAND_ALARM(1 << 1),
        COMMAND_LOCK(1 << 2),
        COMMAND_WIPE(1 << 3);

        int bitmask;

        Command(int bitmask) {
            this.bitmask = bitmask;
        }

    }
}
