package app.scan;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser implements AdapterView.OnItemClickListener {
    AlertController controller;
    AlertController.DecorListView listView;
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
        // No multi-choice listener is ever assigned here, so the call is skipped while it is null
        DialogInterface.OnMultiChoiceClickListener listener = null;
        if (listener != null) {
            listener.onClick(controller.dialogInterface, which,
                    listView.isItemChecked(which));
        }

    }


    /**
     * Accepts null and discards any IOException from close, so it fits finally blocks where an
     * earlier exception should not be masked.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException rethrown) {
        }
    }
}
