/*
 * Collects upstream events into one batch capped at about 15360 bytes. The batch becomes either a
 * gzipped JSON array for sending or a versioned serialized form for storage. addEvent accepts
 * events until the batch is full or closed; finish or compress closes it, and only a closed batch
 * can be serialized. addEvent, finish and compress lock the instance, so no event can be added
 * while compress reads the list. readObject restores either the current layout or an older one
 * that held the gzipped array.
 */
package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingRequest implements Serializable {
    /**
     * Events in the order they were accepted, which is also their order in the compressed array.
     */
    public LinkedList<UpstreamEvent> events;
    /**
     * Tracks the uncompressed array size. It starts at 1, and each event adds its UTF-8 length
     * plus 1. For n events that is 1 + lengths + n: the two brackets, the n - 1 commas and the
     * events, counted before send_timestamp is added.
     */
    public int charCount;
    /**
     * Once true, addEvent rejects every event; finish, compress and readObject set it.
     */
    private boolean finished;

    public PendingRequest() {
    }

    public PendingRequest(UpstreamEvent event) {
        this.events = new LinkedList();
        this.charCount = 1;
        this.finished = false;
        // A null event leaves the batch empty, with charCount still 1.
        if (event != null) {
            this.addEvent(event);
        }

    }

    public final synchronized boolean addEvent(UpstreamEvent ev) {
        if (this.finished) {
            return false;
        } else {
            try {
                int evChars = ev.json.toString().getBytes("UTF-8").length;
                evChars += 1;
                // The cap only rejects when the list already holds something, so a single event
                // larger than the cap is still accepted as the only entry. Example: charCount
                // 15000 plus an event of 400 bytes gives 15401, so the event is rejected and the
                // batch is unchanged.
                if (this.charCount + evChars > 15360 && !this.events.isEmpty()) {
                    return false;
                }

                this.events.add(ev);
                this.charCount += evChars;
            } catch (UnsupportedEncodingException uee) {
                UpstreamLog.logError("Upstream.PendingRequest", uee.toString());
                UpstreamLog.logError("Upstream.PendingRequest", Log.getStackTraceString(uee));
                return false;
            }

            UpstreamLog.logDebug("Upstream.PendingRequest", String.format(Locale.US, "Pending request now has %d events, (%d characters)", this.events.size(), this.charCount));
            return true;
        }
    }

    /**
     * Writes the events as a JSON array. Before writing, each event's time.send_timestamp is
     * replaced in place with the current time, so every compress call stamps the events again. An
     * event without a time object is logged and still written.
     */
    private void writeEvents(GZIPOutputStream gz) throws IOException {
        String sep = "[";

        for (UpstreamEvent ev : this.events) {
            try {
                JSONObject time = ev.json.getJSONObject("time");
                if (time.has("send_timestamp")) {
                    time.remove("send_timestamp");
                }

                time.put("send_timestamp", System.currentTimeMillis());
            } catch (JSONException je) {
                UpstreamLog.logMessage("Upstream.UpstreamEvent", "Failed to add send_timestamp");
            }

            gz.write(sep.getBytes("UTF-8"));
            gz.write(ev.json.toString().getBytes("UTF-8"));
            // The first event follows the opening bracket; every later one follows a comma.
            sep = ",";
        }

        gz.write("]".getBytes("UTF-8"));
    }

    public final synchronized void finish() {
        this.finished = true;
    }

    /**
     * Returns null for an empty batch, which stays open, and also when writing fails. Otherwise it
     * closes the batch before compressing it.
     */
    public final synchronized byte[] compress() {
        if (this.events.size() == 0) {
            return null;
        } else {
            this.finished = true;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;

            byte[] outputBytes;
            try {
                gzip = new GZIPOutputStream(output);
                this.writeEvents(gzip);
                // finish writes the gzip trailer into output; reading the bytes before this would
                // give an incomplete stream.
                gzip.finish();
                outputBytes = output.toByteArray();
            } catch (IOException ioe) {
                outputBytes = null;
                UpstreamLog.logError("Upstream.PendingRequest", ioe.toString());
                UpstreamLog.logError("Upstream.PendingRequest", Log.getStackTraceString(ioe));
            } finally {
                if (gzip != null) {
                    try {
                        gzip.close();
                    } catch (IOException ioe) {
                        UpstreamLog.logError("Upstream.PendingRequest", ioe.toString());
                        UpstreamLog.logError("Upstream.PendingRequest", Log.getStackTraceString(ioe));
                    }
                }

            }

            return outputBytes;
        }
    }

    /**
     * Writes version 2: a long version, charCount, the event count, then each event as a
     * length-prefixed UTF-8 JSON string. An open batch is refused with IOException.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        if (!this.finished) {
            throw new IOException("Cannot serialize an unfinished request.");
        } else {
            long version = 2L;
            stream.writeLong(version);
            stream.writeInt(this.charCount);
            stream.writeInt(this.events.size());

            for (UpstreamEvent ev : this.events) {
                byte[] bytes = ev.json.toString().getBytes("UTF-8");
                stream.writeInt(bytes.length);
                stream.write(bytes);
            }

        }
    }

    /**
     * Version 1 holds an int that is skipped, then charCount, then a length-prefixed gzip of the
     * whole JSON array. Version 2 matches writeObject. Any other version and any JSON that fails
     * to parse end in IOException.
     */
    private void readObject(ObjectInputStream stream) throws IOException {
        long version = stream.readLong();
        // Only finished requests are ever written, so a restored request is finished too.
        this.finished = true;
        int i;
        if (version == 1L) {
            stream.readInt();
            this.charCount = stream.readInt();
            i = stream.readInt();
            byte[] comprs = new byte[i];
            stream.readFully(comprs, 0, i);
            ByteArrayInputStream bais = new ByteArrayInputStream(comprs);
            InputStream gunzipStream = new GZIPInputStream(bais);
            // The gzip stream is drained in chunks of this size into unzipped, so a payload of any
            // length is read in full.
            int bufSize = 15360;
            byte[] buffer = new byte[bufSize];
            ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
            int numberOfBytes;
            while ((numberOfBytes = gunzipStream.read(buffer, 0, bufSize)) != -1) {
                unzipped.write(buffer, 0, numberOfBytes);
            }
            gunzipStream.close();
            byte[] data = unzipped.toByteArray();
            String oldProps = new String(data, "UTF-8");
            // Deserialization does not run constructors, so the list must be created here
            this.events = new LinkedList();

            try {
                JSONArray array = new JSONArray(oldProps);

                for (i = 0; i < array.length(); ++i) {
                    this.events.add(new UpstreamEvent(array.getJSONObject(i)));
                }

            } catch (JSONException je) {
                throw new IOException("Failed to parse JSON events from old content.");
            }
        } else if (version != 2L) {
            throw new IOException("Unexpected version '" + version + "'.");
        } else {
            this.charCount = stream.readInt();
            int count = stream.readInt();
            this.events = new LinkedList();

            // Each event is parsed on its own; one event that fails to parse aborts the whole
            // read.
            for (int index = 0; index < count; ++index) {
                int length = stream.readInt();
                byte[] buffer = new byte[length];
                stream.readFully(buffer, 0, length);
                String str = new String(buffer, "UTF-8");

                try {
                    JSONObject object = new JSONObject(str);
                    this.events.add(new UpstreamEvent(object));
                } catch (JSONException je) {
                    throw new IOException("Failed to parse JSON events.");
                }
            }

        }
    }

    /**
     * 作用：添加本地化设置到上下文
     * 系统版本为 API 24 及以上时，将默认 Locale 写入 Context 的配置
     */
    public static void fixLocale(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            Locale locale = Locale.getDefault();
            Configuration acConfiguration = context.getResources().getConfiguration();
            acConfiguration.setLocale(locale);
            context.getResources().updateConfiguration(acConfiguration, context.getResources().getDisplayMetrics());
        }
    }
}
