/*
 * Sends an HTTP POST and reports the response or the failure through a Callback2.
 */
package app.scan;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public interface HttpSender {
    void send(HttpPost httpPost, Callback2<HttpResponse> callback2);
}
