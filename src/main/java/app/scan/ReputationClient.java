/*
 * Looks up a hash's reputation with one GET to a URL built from the type and hash. It reads at
 * most 32 KB of reply and turns the safety_verdict value into a numeric code on a
 * VerdictProvider.Result whose status is OK, EXPIRED or ERROR. As a QueryCallback, apply walks a
 * cursor of event rows and builds an EventInternal for each, taking the payload from the row
 * itself or from event_payloads. It then appends a PersistedEvent for each row to the list given
 * to the three-argument constructor, using the database, list and TransportContext passed there.
 */
package app.scan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two unrelated roles: a static reputation lookup over HTTP, and a cursor callback that turns
 * event rows into PersistedEvent objects.
 */
public final class ReputationClient implements DatabaseQueries.QueryCallback {

    /**
     * Set only by the three-argument constructor and read by apply: database serves event_payloads
     * reads, events receives the results and mapper goes into each PersistedEvent.
     */
    private DatabaseQueries database;
    private List events;
    private TransportContext mapper;

    /**
     * I/O and JSON failures don't escape: they are printed and returned as ERROR. The timestamp
     * field holds the elapsed milliseconds of the call, clamped at zero in case the clock moves
     * back.
     */
    public static VerdictProvider.Result queryVerdict(String endpoint, String apiKey, String type, String hash) {
        VerdictProvider.Result result = new VerdictProvider.Result();

        String urlstr;
        // bin and cert share the bin path and the hash length picks the algorithm: a 64-character
        // cert hash gives endpoint/bin/sha256:<hash>, while a 32-character hash returns ERROR
        // without any request.
        if (type.equals("bin") || type.equals("cert")) {
            String hash_algo;
            if (hash.length() == 40) {
                hash_algo = "sha1";
            } else if (hash.length() == 64) {
                hash_algo = "sha256";
            } else {
                result.status = VerdictProvider.Result.Outcome.ERROR;
                return result;
            }

            urlstr = String.format("%s/%s/%s:%s", endpoint, "bin", hash_algo, hash);
        } else {
            // Other types put the type and hash straight into the path.
            urlstr = String.format("%s/%s/%s", endpoint, type, hash);
        }

        String user_agent = UserAgentData.getUserAgent(ScanService.appContext);
        long ts = System.currentTimeMillis();
        try {
            URL url = new URL(urlstr);
            URLConnection url_con = url.openConnection();
            boolean is_http = url_con instanceof HttpURLConnection;
            if (is_http) {
                HttpURLConnection http_con = (HttpURLConnection) url_con;
                http_con.setRequestMethod("GET");
                http_con.setRequestProperty("Accept", "*/*");
                http_con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The API key travels in the x-apikey header.
                http_con.setRequestProperty("x-apikey", apiKey);
                http_con.setRequestProperty("User-Agent", user_agent);
                http_con.setConnectTimeout(10000);
                http_con.setReadTimeout(10000);
                http_con.connect();
                int code = http_con.getResponseCode();
                switch (code) {
                    case 200:
                        // Responses larger than 32 KB are rejected
                        byte[] buffer = new byte[32768];
                        int read = 0;
                        int all_read = 0;
                        // Cache-Control is read only when the connection uses caches. Only its
                        // first value is split on commas, and only a directive without a leading
                        // space matches: max-age=300,public sets ttlSeconds to 300, while public,
                        // max-age=300 leaves it unchanged.
                        if (http_con.getUseCaches()) {
                            Map<String, List<String>> headers = http_con.getHeaderFields();
                            List<String> cc = headers.get("Cache-Control");
                            if (cc != null && cc.size() > 0) {
                                for (String val: cc.get(0).split(",")) {
                                    if (val.startsWith("max-age=")) {
                                        result.ttlSeconds = Integer.parseInt(val.split("=")[1]);
                                    }
                                }
                            }
                        }
                        InputStream is = http_con.getInputStream();
                        // Reads chunks of at most 4096 bytes into the fixed buffer until end of
                        // stream; once the buffer is full, one extra single-byte read detects
                        // overflow by pushing all_read past 32768.
                        while (read != -1) {
                            if (all_read == buffer.length) {
                                // Buffer is full: one more byte means the response is too large
                                if (is.read() != -1) {
                                    all_read++;
                                }
                                break;
                            }
                            read = is.read(buffer, all_read, Math.min(4096, buffer.length - all_read));
                            if (read != -1) {
                                all_read += read;
                            }
                        }
                        is.close();
                        http_con.disconnect();
                        // An oversized or empty body is reported as ERROR.
                        if (all_read > buffer.length) {
                            result.status = VerdictProvider.Result.Outcome.ERROR;
                            return result;
                        } else if (all_read == 0) {
                            result.status = VerdictProvider.Result.Outcome.ERROR;
                            return result;
                        } else {
                            // Decoding the whole buffer takes in the unused zero bytes after the
                            // body; trim drops them because it strips every character up to and
                            // including the space.
                            String data = new String(buffer, StandardCharsets.UTF_8).trim();
                            JSONObject jinfo = new JSONObject(data);
                            if (jinfo.has("safety_verdict")) {
                                JSONObject jverdict = jinfo.getJSONObject("safety_verdict");
                                if (jverdict.has("value")) {
                                    String value = jverdict.getString("value");
                                    // known_clean becomes 2 instead of 0 for cert lookups,
                                    // unrecognised strings give -1, and a verdict without a value
                                    // field leaves code as it was.
                                    switch (value) {
                                        case "pu":
                                            result.code = 50;
                                            break;
                                        case "unwanted":
                                            result.code = 80;
                                            break;
                                        case "malicious":
                                            result.code = 99;
                                            break;
                                        case "known_clean":
                                            result.code = 0;
                                            if (type.equals("cert")) {
                                                result.code = 2;
                                            }
                                            break;
                                        case "undetected":
                                            result.code = 101;
                                            break;
                                        case "unknown":
                                            result.code = 150;
                                            break;
                                        default:
                                            result.code = -1;
                                            break;
                                    }
                                }
                                if (jverdict.has("detection_name")) {
                                    result.value = jverdict.getString("detection_name");
                                }
                            }
                            if (jinfo.has("prevalence")) {
                                JSONObject jprevalence = jinfo.getJSONObject("prevalence");
                                if (jprevalence.has("rating")) {
                                    jprevalence.getInt("rating");
                                } else if (jprevalence.has("class")) {
                                    jprevalence.getInt("class");
                                }
                            }
                            if (jinfo.has("categorization")) {
                                JSONObject jcategory = jinfo.getJSONObject("categorization");
                                if (jcategory.has("value")) {
                                    JSONObject jvalue = jcategory.getJSONObject("value");
                                    if (jvalue.has("name")) {
                                        jvalue.getString("name");
                                    }
                                }
                            }
                            result.status = VerdictProvider.Result.Outcome.OK;
                        }
                        break;
                    // 401 and 412 report EXPIRED; every other status, like a non-HTTP connection,
                    // reports ERROR.
                    case 401:
                    case 412:
                        result.status = VerdictProvider.Result.Outcome.EXPIRED;
                        break;
                    default:
                        result.status = VerdictProvider.Result.Outcome.ERROR;
                        break;
                }

                result.timestamp = Math.max(0, System.currentTimeMillis() - ts);

            } else {
                result.status = VerdictProvider.Result.Outcome.ERROR;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.status = VerdictProvider.Result.Outcome.ERROR;
            result.timestamp = Math.max(0, System.currentTimeMillis() - ts);
        }
        return result;
    }

    public ReputationClient() { }

    public ReputationClient(DatabaseQueries database, List events, TransportContext mapper) {
        this.database = database;
        this.events = events;
        this.mapper = mapper;
    }

    @Override
    public final Object apply(Object cursorObject) {
        Cursor cursor = (Cursor) cursorObject;
        DatabaseQueries database = this.database;
        List outputEvents = this.events;
        TransportContext mapper = this.mapper;

        while (cursor.moveToNext()) {
            long eventId = cursor.getLong(0);
            int payload_source = cursor.getInt(7);
            boolean inlinePayload;
            // Any non-zero column 7 means the bytes sit in column 5.
            if (payload_source != 0) {
                inlinePayload = true;
            } else {
                inlinePayload = false;
            }

            // builder() starts the event with an empty metadata map.
            EventInternal.Builder recordBuilder = EventInternal.builder();
            EventInternal.Builder builder = recordBuilder
                    .setTransportName(cursor.getString(1))
                    .setEventMillis(cursor.getLong(2))
                    .setUptimeMillis(cursor.getLong(3));

            if (inlinePayload) {
                // Load payload inline
                String algorithm = cursor.getString(4);
                // A null algorithm maps to the shared EMPTY_DIGEST instead of creating an
                // Encoding.
                Encoding digest = algorithm == null ? DatabaseQueries.EMPTY_DIGEST : Encoding.of(algorithm);
                byte[] bytes = cursor.getBlob(5);

                builder.setEncodedPayload(new EncodedPayload(digest, bytes));
            } else {
                // Load payload from a separate table
                String algorithm = cursor.getString(4);
                Encoding digest = algorithm == null ? DatabaseQueries.EMPTY_DIGEST : Encoding.of(algorithm);

                // Each row with an external payload opens the database read-only and queries its
                // event_payloads rows ordered by sequence_num; DatabaseQueries.readFirst with
                // PayloadReader.BYTES turns that cursor into the byte array.
                SQLiteDatabase db = (SQLiteDatabase) database.open(new DatabaseSupplier(database.config),
                        OpenMode.READ_ONLY);
                Cursor result = db.query(
                        "event_payloads",
                        new String[]{ "bytes" },
                        "event_id = ?",
                        new String[]{ String.valueOf(eventId) },
                        null,  // groupBy
                        null,  // having
                        "sequence_num"
                );
                byte[] bytes = (byte[]) DatabaseQueries.readFirst(result, PayloadReader.BYTES);

                builder.setEncodedPayload(new EncodedPayload(digest, bytes));
            }
            // A null column 6 leaves the code unset instead of storing 0.
            if (!cursor.isNull(6)) {
                int parentId = cursor.getInt(6);
                builder.setCode(parentId);
            }

            EventInternal event = builder.build();

            // Output events keep the cursor's row order.
            outputEvents.add(PersistedEvent.create(eventId, mapper, event));
        }
        return null;
    }
}
