/*
 * Fetches an attribution id for promotionId by POSTing JSON on one background thread, retrying on
 * failure and reporting to the listener. The Handler drives the flow: message 2 submits run() to
 * the executor. run() sends 1 on success and sends failures to scheduleRetry, which sends 2 again
 * after 100 ms or sends 3 once retries run out. Messages 1 and 3 both end in stop(true), so the
 * listener gets attributionId, still null if no attempt succeeded.
 */
package app.scan;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AttributionFetcher
        implements Handler.Callback, Runnable
{
    private AttributionListener listener;
    private Handler handler;
    public ExecutorService executor;
    private String attributionId = null;
    public String promotionId;
    public volatile int retriesLeft;
    public boolean running;

    public AttributionFetcher(AttributionListener listener)
    {
        this.listener = listener;
        // Handler(Callback) binds to the looper of the thread running this constructor, so
        // handleMessage and the listener callback run on that thread, not on the executor.
        this.handler = new Handler(this);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            default:
                return false;
            case 2:
                if (this.executor == null) {
                    this.executor = Executors.newSingleThreadExecutor();
                }
                this.executor.submit(this);
                return true;
            case 1:
            case 3:
                // A null executor means stop() already ended this fetch.
                if (this.executor != null) {
                    stop(true);
                }
                return true;
        }
    }

    public final void stop(boolean notifyListener)
    {
        // Dropping queued messages first keeps a pending delayed retry (message 2) from
        // resubmitting the fetch after it has been stopped.
        this.handler.removeCallbacksAndMessages(null);
        if (this.executor != null)
        {
            this.executor.shutdownNow();
            this.executor = null;
        }
        this.running = false;
        if (notifyListener) {
            this.listener.onAttributionId(this.attributionId);
        }
    }

    @Override
    public final void run()
    {
        HttpURLConnection urlConnection = null;
        OutputStreamWriter attrWriter = null;
        // String.valueOf turns a null promotionId into the text null, so the body becomes
        // {"promotion_id": "null"}; for abc it is {"promotion_id": "abc"}.
        String jsonPayload = String.format("{\"promotion_id\": %1s}", JSONObject.quote(String.valueOf(this.promotionId)));
        try
        {
            urlConnection = (HttpURLConnection)new URL("https://stable.attr.example/attr/v1/attributes").openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            attrWriter = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            attrWriter.write(jsonPayload);
            attrWriter.flush();
            if (urlConnection.getResponseCode() == 200)
            {
                String result = StreamReader.readStream(urlConnection.getInputStream());
                JSONObject jsonResult = new JSONObject(result);
                // getString throws if attribution_id is missing, which lands in the catch below
                // and counts as a failed attempt.
                this.attributionId = jsonResult.getString("attribution_id");
                if (!Thread.currentThread().isInterrupted()) {
                    this.handler.sendEmptyMessage(1);
                }
                return;
            }
            scheduleRetry();
            return;
        }
        catch (Exception exception)
        {
            scheduleRetry();
            return;
        }
        finally
        {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (attrWriter != null) {
                try
                {
                    attrWriter.close();
                }
                catch (IOException writerError)
                {
                    writerError.getMessage();
                }
            }
        }
    }

    /**
     * Decides what follows a failed attempt: with retriesLeft at 2, two more attempts run 100 ms
     * apart and a third failure sends 3, ending the fetch. An interrupted worker posts nothing,
     * because shutdownNow in stop() has already ended the fetch.
     */
    private void scheduleRetry()
    {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (this.retriesLeft > 0)
        {
            this.retriesLeft -= 1;
            this.handler.sendEmptyMessageDelayed(2, 100L);
            return;
        }
        this.handler.sendEmptyMessage(3);
    }

    public static abstract interface AttributionListener
    {
        public abstract void onAttributionId(String attributionId);
    }
}
