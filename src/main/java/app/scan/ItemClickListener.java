package app.scan;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    final AlertController.Builder builder;
    final AlertController controller;

    ItemClickListener(AlertController.Builder builder, AlertController controller)
    {
        this.builder = builder;
        this.controller = controller;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The item listener runs first with the dialog and clicked position; then a single-choice
        // list keeps the dialog open and any other list dismisses it.
        this.builder.onItemClickListener.onClick(this.controller.dialogInterface, n);
        if (!this.builder.isSingleChoice) {
            this.controller.dialogInterface.dismiss();
        }
    }
}
