/*
 * Sends JSON bodies to the DIS base URL, using the token client's getUrl() value as the bearer
 * token, and handles retries inside one call. postJson checks the token client first, then loops
 * over doPost. An auth failure gets one immediate repeat, a 429 with Retry-After sleeps once and
 * repeats, and other failures repeat while the ActivationCodeValidator policy allows. doPost
 * records the Retry-After value and shouldRetryAfterDelay consumes it.
 */
package com.telteno.ms.dis;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.scan.ActivationCodeValidator;
import app.scan.HttpConnections;
import app.scan.StatusChecker;
import app.scan.UltralightClient;

/**
 * POSTs JSON with a bearer token, retrying on 401/403, on 429 with Retry-After and per
 * the retry policy.
 */
class DisConnection {

  private final String baseUrl;
  private final UltralightClient tokenClient;
  private final String connectionConfig;
  /**
   * Seconds taken from the last 429 Retry-After header; zero means no delay is pending.
   */
  private int retryAfterSeconds;

  DisConnection(
      @NonNull String baseUrl,
      @NonNull UltralightClient tokenClient,
      @NonNull String connectionConfig) {
    this.baseUrl = baseUrl;
    this.tokenClient = tokenClient;
    this.connectionConfig = connectionConfig;
  }

  final int postJson(@NonNull String url, @NonNull String body) {

    int responseCode = 400;
    // With an empty token value, getState() decides: only 200 enters the loop, and any other value
    // is returned unchanged as the response code.
    if (TextUtils.isEmpty(tokenClient.getUrl())) {
      responseCode = tokenClient.getState();
    } else {
      responseCode = 200;
    }
    if (200 == responseCode) {
      // A new policy is created per call, so retry counts do not carry over between postJson
      // calls.
      final StatusChecker retryBackoff = new ActivationCodeValidator();

      do {
        try {
          // Do the actual query
          responseCode = doPost(url, body);

          // Token could have expired, retry with new token immediately
          if (401 == responseCode || 403 == responseCode) {
            // If getState() does not give 200, the loop stops and the 401 or 403 is returned.
            if (200 != tokenClient.getState()) {
              break;
            }
            // Token fetched succesfully, try again
            responseCode = doPost(url, body);
          }

          // 429 with Retry-After sleeps and retries; other failures retry only while the policy
          // allows.
          if (200 != responseCode) {
            // Should retry after delay?
            if (shouldRetryAfterDelay(responseCode)) {
              // continue in a do-while(true) repeats the whole body, including a fresh doPost.
              continue;
            }

            // Should retry per retry policy?
            if (retryBackoff.mayRetry()) {
              continue;
            }
          }
        } catch (IOException ioe) {
          // Only a MalformedURLException from doPost lands here; it ends the loop with 400.
          responseCode = 400;
        }

        // Reached on 200, or when neither retry rule allows another try.
        break;
      } while (true);
    }

    return responseCode;
  }

  private int doPost(@NonNull String url, @NonNull String body) throws MalformedURLException {

    final URL urlObj = new URL(baseUrl + url);
    int responseCode = 400;

    HttpURLConnection urlConnection = null;
    DataOutputStream dataOutputStream = null;
    try {
      urlConnection = HttpConnections.open(urlObj, connectionConfig);

      // The token value is read on each request, so the repeat after 401/403 sends whatever
      // getUrl() returns at that moment.
      urlConnection.setRequestProperty("Authorization", "Bearer " + tokenClient.getUrl());

      // Convert to byte array
      final byte[] postDataBytes = body.getBytes("UTF-8");

      // Set POST request parameters
      urlConnection.setDoOutput(true);
      urlConnection.setDoInput(true);
      urlConnection.setInstanceFollowRedirects(false);
      urlConnection.setUseCaches(false);
      // The fixed length is the UTF-8 byte count, not the character count. For example, five
      // characters including one two-byte character give six bytes.
      urlConnection.setFixedLengthStreamingMode(postDataBytes.length);
      urlConnection.setRequestProperty("Content-Type", "application/json");
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setRequestProperty("Charset", "utf-8");
      urlConnection.setRequestMethod("POST");

      // Write the request body
      final OutputStream outputStream = urlConnection.getOutputStream();
      dataOutputStream = new DataOutputStream(outputStream);
      dataOutputStream.write(postDataBytes);
      dataOutputStream.flush();
      dataOutputStream.close();

      responseCode = urlConnection.getResponseCode();
      if (responseCode == 429) {
        final String retry = urlConnection.getHeaderField("Retry-After");
        if (!TextUtils.isEmpty(retry)) {
          // Only a plain number is parsed, e.g. "30" gives 30; a non-numeric value throws and
          // falls into the catch below.
          retryAfterSeconds = Integer.valueOf(retry);
        }
      }
    } catch (Exception e) {
      responseCode = 400;
      try {
        // On failure, the server's status is kept if the connection can still report one;
        // otherwise the result is 400.
        responseCode = urlConnection.getResponseCode();
      } catch (Exception ignored) {
      }
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
      if (dataOutputStream != null) {
        try {
          dataOutputStream.close();
        } catch (IOException ignored) {
        }
      }
    }

    return responseCode;
  }

  private boolean shouldRetryAfterDelay(int responseCode) {
    boolean delayed = false;

    if (429 == responseCode && retryAfterSeconds > 0) {
      try {
        // For example, Retry-After 30 sleeps 30000 ms before the next try.
        Thread.sleep(retryAfterSeconds * 1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      delayed = true;
    }

    // Only allow delay one time
    retryAfterSeconds = 0;

    return delayed;
  }
}
