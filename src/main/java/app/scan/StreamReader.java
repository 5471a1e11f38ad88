package app.scan;

import android.view.View;
import android.widget.AbsListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Scroll listener that refreshes the top and bottom indicators on every scroll event.
 */
public final class StreamReader implements AbsListView.OnScrollListener {
    final AlertController controller;
    final View topIndicator;
    final View bottomIndicator;

    StreamReader(final AlertController que, final View parentView, final View parentView2) {
        this.controller = que;
        this.topIndicator = parentView;
        this.bottomIndicator = parentView2;
    }

    @Override
    public final void onScroll(final AbsListView absListView, final int n, final int n2, final int n3) {
        AlertController.updateScrollIndicators(absListView, this.topIndicator, this.bottomIndicator);
    }

    @Override
    public final void onScrollStateChanged(final AbsListView absListView, final int n) {
    }

    /**
     * Reads every line and ends each with '\n', so "a\r\nb" becomes "a\nb\n" and an empty stream
     * gives "". Returns null on a read error. Decodes with the platform default charset.
     */
    public static String readStream(InputStream stream) {
        String builder;

        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

            builder = sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the reader also closes the stream; a failure there is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return builder;
    }
}
