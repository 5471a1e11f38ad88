/*
 * Holds two groups of downloaded settings in a local SQLite database through
 * FsmsUpdateInformationDatabaseHelper. Info.xml values are stored scrambled under numeric key ids,
 * and promotion messages are stored as parsed. A single process-wide instance serves typed getters
 * that read info.xml values by key id, fall back to InfoXmlData defaults when no row exists, and
 * cache results in memory. Storing or clearing info.xml calls reset, which drops the value cache,
 * the cached date and the cached service state so later reads see the new rows. Promotion messages
 * are not cached and are read from the table on each call, and every public instance method is
 * synchronized on the instance.
 */
package com.telteno.ms.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.format.Time;
import android.util.SparseArray;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import app.scan.NotificationIntents;
import app.scan.DateTimeUtils;
import app.scan.TimeSpan;
import app.scan.XmlInfoParser;
import app.scan.SafeLoginLauncher;
import app.scan.SubscriptionPlaceholders;

import org.xmlpull.v1.XmlPullParserException;

public class FsmsUpdateInformation {

    /**
     * Offset added to the dates parsed from info.xml.
     */
    private static final TimeSpan dateOffset = new TimeSpan((byte) 0);

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static FsmsUpdateInformation instance = null;

    /**
     * Undefined means not yet computed; getServiceState fills it in and reset clears it.
     */
    private ServiceState serviceState;

    private final Context context;

    private final InfoXmlScrambler scrambler;

    private FsmsUpdateInformationDatabaseHelper databaseHelper = null;

    private final SafeLoginLauncher promotionMessages = new SafeLoginLauncher();

    /**
     * Null until getDate first computes it; reset sets it back to null.
     */
    private Date cachedDate;

    /**
     * Maps each key id to its resolved value, either the default or the unscrambled stored text,
     * and is sized for all info.xml keys.
     */
    private final SparseArray<String> valueCache =
        new SparseArray<>(InfoXmlData.InfoXmlKey.count);

    /**
     * The first caller's context fixes the instance and later contexts are ignored. The
     * application context is kept whenever one is available.
     */
    public static synchronized FsmsUpdateInformation getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        instance = new FsmsUpdateInformation(context);
        return instance;
    }

    private FsmsUpdateInformation(Context context) {
        this.context = context;

        this.scrambler = new InfoXmlScrambler(context, false);

        new InfoXmlData();

        databaseHelper = new FsmsUpdateInformationDatabaseHelper(context);
        // Puts the caches in their empty state before first use.
        reset();
    }

    /**
     * Returns false and leaves the cache untouched for a null or empty table. Names missing from
     * InfoXmlData's name-to-key map are dropped, and the rest are scrambled and stored under the
     * decimal key id. For example, a name mapped to 12 becomes row "12", which getTitle reads
     * back.
     */
    public final synchronized boolean storeInfoXml(Hashtable<String, String> table) {
        if (table != null && !table.isEmpty()) {
            // The reset happens before the write and whether or not the write succeeds, so the
            // next reads query the table again.
            reset();
            Map<String, Integer> nameToKeyMap =
                InfoXmlData.getNameToKeyMap();

            int size = table.size();
            Hashtable<String, String> scrambledTable =
                new Hashtable<>(size);
            for (final String key : table.keySet()) {
                final String value = table.get(key);
                final Integer keyId = nameToKeyMap.get(key);
                if (keyId != null) {
                    String scrambled = scrambler.scramble(value);
                    scrambledTable.put(Integer.toString(keyId), scrambled);
                }
            }
            return replaceTable(scrambledTable, "infoxml", "info_xml_keys", "info_xml_values");
        }
        return false;
    }

    public final synchronized boolean storePromotionMessages(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        final Hashtable<String, String> table = parseXml(inputStream);
        // parseXml returns null on a parse error, and replaceTableContents returns false for a
        // null or empty table, so bad input leaves the stored messages as they were.
        return replaceTable(table, "promotionmessaging", "promotion_messaging_keys", "promotion_messaging_values");
    }

    public final synchronized boolean clearPromotionMessages() {
        boolean result = false;
        if (databaseHelper != null) {
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            // Only rows are deleted; promotion messages have no cache to reset.
            result = FsmsUpdateInformationDatabaseHelper.clearTable(database, "promotionmessaging");
        }
        return result;
    }

    public final synchronized boolean clearInfoXml() {
        boolean result = false;
        if (databaseHelper != null) {
            final SQLiteDatabase database = databaseHelper.getWritableDatabase();
            result = FsmsUpdateInformationDatabaseHelper.clearTable(database, "infoxml");
            // Resetting makes later reads fall back to the InfoXmlData defaults.
            reset();
        }
        return result;
    }

    public final synchronized String getVersionString() {
        return getInfoXmlValue(5);
    }

    /**
     * Parses the stored or default text. If that text is not a number, the default is parsed
     * instead, which throws NumberFormatException if the default is not numeric either.
     */
    private int getIntValue(int keyId) {
        final String attributeText = getInfoXmlValue(keyId);
        try {
            return Integer.parseInt(attributeText);
        } catch (NumberFormatException e) {
            return Integer.parseInt(InfoXmlData.getValue(keyId));
        }
    }

    private synchronized void reset() {
        valueCache.clear();
        serviceState = ServiceState.Undefined;
        cachedDate = null;
    }

    /**
     * Key 19 is read as "dd.MM.yyyy" and shifted by dateOffset. Empty or unparseable text gives
     * the epoch, new Date(0), and the result is cached until reset.
     */
    public final synchronized Date getDate() {
        if (cachedDate != null) {
            return cachedDate;
        } else {
            final String dateAttribute = getInfoXmlValue(19);
            Date date = null;
            if (dateAttribute.length() > 0) {
                Date parsedDate = DateTimeUtils.parseDate(dateAttribute, "dd.MM.yyyy");
                if (parsedDate != null) {
                    date = new Date(parsedDate.getTime() + dateOffset.milliseconds);
                } else {
                    date = new Date(0);
                }
            }

            if (date == null) {
                date = new Date(0);
            }
            return cachedDate = date;
        }
    }

    public final synchronized String getTitle() {
        return getInfoXmlValue(12);
    }

    public final synchronized int getRetryCount() {
        return getIntValue(1);
    }

    public final synchronized int getMaxRetries() {
        return getIntValue(2);
    }

    public final synchronized int getTimeout() {
        return getIntValue(10);
    }

    public final synchronized boolean isFlagEnabled21() {
        // True only when the value parses to exactly 1; isFlagEnabled33 follows the same rule.
        return getIntValue(21) == 1;
    }

    public final synchronized String getSettingValue13() {
        return getInfoXmlValue(13);
    }

    public final synchronized String getSettingValue9() {
        return getInfoXmlValue(9);
    }

    public final synchronized String getSettingValue27() {
        return getInfoXmlValue(27);
    }

    public final synchronized String getSettingValue29() {
        return getInfoXmlValue(29);
    }

    public final synchronized String getSettingValue28() {
        return getInfoXmlValue(28);
    }

    public final synchronized String getSettingValue30() {
        return getInfoXmlValue(30);
    }

    public final synchronized String getSettingValue31() {
        return getInfoXmlValue(31);
    }

    public final synchronized boolean isFlagEnabled33() {
        return getIntValue(33) == 1;
    }

    /**
     * A computed Undefined does not count as a cache hit, so in that case the value is read again
     * on each call.
     */
    public final synchronized ServiceState getServiceState() {
        if (serviceState != ServiceState.Undefined) {
            return serviceState;
        }

        ServiceState state = ServiceState.Undefined;
        try {
            final int stateValue = getIntValue(0);
            // The stored number indexes ServiceState.values(); for example, "2" selects the third
            // constant. Out-of-range or non-numeric values leave the state Undefined.
            state = ServiceState.values()[stateValue];
        } catch (IndexOutOfBoundsException e) {
            getInfoXmlValue(0);
        } catch (NumberFormatException e) {
            // Just use the default state value of Undefined
        }

        serviceState = state;
        return state;
    }

    /**
     * Checks the cache first; otherwise the InfoXmlData default is replaced by the stored row when
     * one exists. Both outcomes are cached, so later table writes are seen only after reset.
     */
    public final synchronized String getInfoXmlValue(int key) {
        String value;
        if ((value = valueCache.get(key)) != null) {
            return value;
        }

        value = InfoXmlData.getValue(key);
        final String keyString = Integer.toString(key);
        Cursor cursor = queryValue("infoxml", "info_xml_keys", keyString);
        if (cursor != null) {
            try {
                final int index = cursor.getColumnIndex("info_xml_values");
                if (index != -1) {
                    String scrambled = cursor.getString(index);

                    // Stored values are scrambled; the legacy cipher result is used when available.
                    String unscrambled = scrambled;
                    // The tvDevice flag picks the path. On TV devices scrambler.unscramble decodes
                    // the value; otherwise the stored text is kept as is whenever the legacy
                    // cipher is absent or returns null.
                    if (!scrambler.tvDevice) {
                        String legacyUnscrambled = null;
                        if (scrambler.legacyCipher != null) {
                            legacyUnscrambled = scrambler.legacyCipher.decryptString(scrambled);
                        }
                        Object[] unscrambledPotentials = new Object[] {
                                scrambled,
                                legacyUnscrambled
                        };
                        if (legacyUnscrambled != null) {
                            unscrambled = legacyUnscrambled;
                        }
                    } else {
                        unscrambled = scrambler.unscramble(scrambled);
                    }
                    value = unscrambled;
                }
            } finally {
                cursor.close();
            }
        }

        valueCache.put(key, value);
        return value;
    }

    /**
     * Fields are read in key order: 0 title, 1 link, 2 and 3 dates in dd.MM.yyyy, 6 clock time, 4
     * priority, and 5 and 7 as numeric strings. Placeholders in the title and link are filled from
     * SubscriptionPlaceholders.
     */
    public final synchronized NotificationIntents getUpdateInfo() {
        // Reads the promotion message fields; returns null if any of them
        // is missing or cannot be parsed.

        String title = getPromotionMessage(0);
        if (title == null || title.length() == 0) {
            return null;
        }

        SubscriptionPlaceholders deviceInfo = new SubscriptionPlaceholders(context);
        title = deviceInfo.resolve(title);
        if (title == null || title.length() == 0) {
            return null;
        }

        String linkString = deviceInfo.substitutePlaceholders(getPromotionMessage(1));
        // The link must be a valid URL after placeholder substitution, otherwise no update info is
        // built.
        if (!URLUtil.isValidUrl(linkString)) {
            return null;
        }
        Uri link = Uri.parse(linkString);

        Date leadDate = DateTimeUtils.parseDate(getPromotionMessage(2), "dd.MM.yyyy");
        if (leadDate == null) {
            return null;
        }

        Date trailDate = DateTimeUtils.parseDate(getPromotionMessage(3), "dd.MM.yyyy");
        if (trailDate == null) {
            return null;
        }

        Time notificationTime = DateTimeUtils.parseClockTime(getPromotionMessage(6));
        if (notificationTime == null) {
            return null;
        }

        // The priority has no empty check, so non-numeric text throws NumberFormatException to the
        // caller instead of returning null.
        int priority = Integer.parseInt(getPromotionMessage(4));

        String intervalString = getPromotionMessage(5);
        if (intervalString == null || intervalString.length() == 0) {
            return null;
        }
        Integer.parseInt(intervalString);

        String maxNotificationsString = getPromotionMessage(7);
        if (maxNotificationsString == null || maxNotificationsString.length() == 0) {
            return null;
        }
        Integer.parseInt(maxNotificationsString);

        return new NotificationIntents(title, link, leadDate,
            trailDate, notificationTime, priority);
    }

    /**
     * Starts from the default for the key, or "" when the key lies outside the defaults or keys
     * arrays. That value is replaced by the first stored row for the mapped key name, and nothing
     * is cached.
     */
    public final synchronized String getPromotionMessage(int key) {
        final SafeLoginLauncher messages = promotionMessages;
        String value =
            key >= 0 && key < messages.messageDefaults.length ?
                messages.messageDefaults[key] : "";

        String keyString =
            key >= 0 && key < messages.messageKeys.length ?
                messages.messageKeys[key] : "";
        Cursor c = queryValue("promotionmessaging", "promotion_messaging_keys", keyString);
        if (c != null) {
            try {
                int columnIndex = c.getColumnIndex("promotion_messaging_values");
                if (columnIndex != -1) {
                    value = c.getString(columnIndex);
                }
            } finally {
                c.close();
            }
        }

        return value;
    }

    /**
     * Returns a cursor already moved to its first row, which the caller must close. Returns null
     * when there is no helper, no matching row, or an SQLite error; any other throwable closes the
     * cursor and is rethrown.
     */
    private synchronized Cursor queryValue(String tableName, String keyName, String key) {
        if (databaseHelper == null) {
            return null;
        }

        Cursor c = null;
        try {
            final SQLiteDatabase database = databaseHelper.getReadableDatabase();
            final String[] args = {key};
            c = database.query(
                tableName,
                null,
                keyName + "=?",
                args,
                null,
                null,
                null
            );

            if (c.moveToFirst()) {
                return c;
            } else {
                c.close();
            }
        } catch (SQLiteFullException e) {
            if (c != null) {
                c.close();
            }
        } catch (SQLiteDiskIOException e) {
            if (c != null) {
                c.close();
            }
        } catch (SQLiteException e) {
            if (c != null) {
                c.close();
            }
        } catch (Throwable e) {
            if (c != null) {
                c.close();
            }
            throw e;
        }

        return null;
    }

    /**
     * The database is closed after every replace, successful or not, and the result is false when
     * no helper exists.
     */
    private synchronized boolean replaceTable(Hashtable<String, String> table,
                                              String tableName, String keyName, String valueName) {
        boolean operationSuccess = false;
        SQLiteDatabase database = null;
        try {
            if (databaseHelper != null) {
                database = databaseHelper.getWritableDatabase();
                operationSuccess = FsmsUpdateInformationDatabaseHelper.replaceTableContents(
                    database, table, tableName, keyName, valueName);
            }
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return operationSuccess;
    }

    /**
     * Returns null on an IO or XML error, otherwise the parser's name-to-value table.
     */
    private static Hashtable<String, String> parseXml(InputStream inputStream) {
        XmlInfoParser feedParser;
        try {
            feedParser = new XmlInfoParser(inputStream);
        } catch (IOException e) {
            return null;
        } catch (XmlPullParserException e) {
            return null;
        }
        return feedParser.values;
    }

}
