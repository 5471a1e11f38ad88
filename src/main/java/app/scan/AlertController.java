package app.scan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the views and layout ids of a compat alert dialog; button clicks are routed through a
 * handler that dismisses the dialog.
 */
public final class AlertController implements View.OnClickListener {
    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    CharSequence title;
    public ListView listView;
    View customView;
    TextView titleView;
    Button buttonNegative;
    int listItemLayout;

    NestedScrollView scrollView;
    boolean showTitle;
    Context context;
    View.OnClickListener buttonHandlerListener = this;
    TextView messageView;
    Button buttonPositive;
    Button buttonNeutral;
    int iconDimen;
    ListAdapter adapter;
    AppCompatDialog dialogInterface;
    Window window;
    ImageView iconView;
    Drawable icon;
    private Handler handler;
    int checkedItem = -1;
    int singleChoiceItemLayout;
    int multiChoiceItemLayout;
    int listLayout;

    public AlertController(Context context, AppCompatDialog di, Window window) {
        this.context = context;
        this.dialogInterface = di;
        this.window = window;
        this.handler = new ButtonHandler(di);

        // Layout ids default to 0 and showTitle to true when the theme leaves them unset.
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        this.listLayout = a.getResourceId(R.styleable.AlertDialog_android_layout, 0);
        int checkboxResourceId = a.getResourceId(R.styleable.AlertDialog_buttonPanelSideLayout, 0);
        this.multiChoiceItemLayout = a.getResourceId(R.styleable.AlertDialog_listLayout, 0);
        int radioButtonResourceId = a.getResourceId(R.styleable.AlertDialog_multiChoiceItemLayout, 0);
        this.singleChoiceItemLayout = a.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, 0);
        this.listItemLayout = a.getResourceId(R.styleable.AlertDialog_listItemLayout, 0);
        this.showTitle = a.getBoolean(R.styleable.AlertDialog_showTitle, true);
        this.iconDimen = a.getDimensionPixelSize(R.styleable.AlertDialog_buttonIconDimen, 0);
        // The TypedArray must be recycled once read; no attribute may be read after this.
        a.recycle();
        di.supportRequestWindowFeature(1);
    }

    /**
     * Returns the container to use: the explicit view if given, otherwise the stub. When both
     * exist the stub is removed from its parent so only one fills the slot; a ViewStub is inflated
     * before being returned.
     */
    static ViewGroup inflateView(View createView, View createViewStub) {
        if (createView == null) {
            if (createViewStub instanceof ViewStub) {
                createViewStub = ((ViewStub) createViewStub).inflate();
            }
            return (ViewGroup) createViewStub;
        }
        if (createViewStub != null) {
            ViewParent parent = createViewStub.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(createViewStub);
            }
        }
        if (createView instanceof ViewStub) {
            createView = ((ViewStub) createView).inflate();
        }
        return (ViewGroup) createView;
    }

    /**
     * Shows each indicator (VISIBLE, 0) while content remains in its direction and hides it
     * (INVISIBLE, 4) otherwise, keeping its layout space. Null indicators are skipped.
     */
    static void updateScrollIndicators(View view, View topPanel, View bottomPanel) {
        int i;
        if (topPanel != null) {
            topPanel.setVisibility(view.canScrollVertically(-1) ? 0 : 4);
        }
        if (bottomPanel != null) {
            if (view.canScrollVertically(1)) {
                i = 0;
            } else {
                i = 4;
            }
            bottomPanel.setVisibility(i);
        }
    }

    @Override
    public final void onClick(View v) {
        // Every button click posts a what=1 message, so dismissal runs after the click callback
        // returns.
        this.handler.obtainMessage(1, this.dialogInterface).sendToTarget();
    }

    public static final class Builder {

        public ListAdapter adapter;
        public View view;
        public DialogInterface.OnKeyListener onKeyListener;
        public Drawable icon;
        public boolean isSingleChoice;
        public Context context;
        public boolean cancelable;
        public CharSequence title;
        /**
         * -1 means no item is checked.
         */
        public int checkedItem = -1;
        public LayoutInflater inflater;
        public DialogInterface.OnClickListener onItemClickListener;

        public Builder(Context context) {
            this.context = context;
            this.cancelable = true;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public static ScanRequestBuilder createTaskList() {
            // Entries are passed on in insertion order; repeated entries stay, since this is a
            // list.
            ArrayList<ComponentHelper> componentHelpers = new ArrayList<>();
            componentHelpers.add(new ComponentHelper("lorsp", 1));
            componentHelpers.add(new ComponentHelper("scan", 1));
            componentHelpers.add(new ComponentHelper("obus", 1));
            componentHelpers.add(new ComponentHelper("obus", 1));
            componentHelpers.add(new ComponentHelper("scan", 2));
            componentHelpers.add(new ComponentHelper("karma", 1));
            return new DoormanTokenCache(componentHelpers);
        }
    }

    static final class ButtonHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a dismissed dialog alive; get() may then
         * return null.
         */
        private WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // -3, -2 and -1 are the neutral, negative and positive button ids; obj must be
                // that button's OnClickListener.
                case -3:
                case -2:
                case -1:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(this.dialogRef.get(), msg.what);
                    return;
                // obj must be the DialogInterface to dismiss; any other code is ignored.
                case 1:
                    ((DialogInterface) msg.obj).dismiss();
                    return;
                default:
                    return;
            }
        }
    }

    public static class DecorListView extends ListView {
        private final int bottomPadding;
        private final int topPadding;

        public DecorListView(Context context) {
            this(context, null);
        }

        public DecorListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RecycleListView);
            // -1 is stored when the attribute is absent, and that value is then applied as
            // padding.
            this.bottomPadding = obtainStyledAttributes.getDimensionPixelOffset(R.styleable.RecycleListView_paddingBottomNoButtons, -1);
            this.topPadding = obtainStyledAttributes.getDimensionPixelOffset(R.styleable.RecycleListView_paddingTopNoTitle, -1);
        }

        public void setHasDecor(boolean hasTop, boolean hasBottom) {
            // With decor on both sides padding stays as is; a side without decor gets its stored
            // padding.
            if (!hasBottom || !hasTop) {
                setPadding(getPaddingLeft(), hasTop ? getPaddingTop() : this.topPadding, getPaddingRight(), hasBottom ? getPaddingBottom() : this.bottomPadding);
            }
        }
    }

    static final class Con extends ArrayAdapter<CharSequence> {

        public Con(Context context, int i) {
            super(context, i, android.R.id.text1, new ArrayList<CharSequence>());
        }

        /**
         * Ids are positions, so they stay stable only while the item order does not change.
         */
        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }
    }
}
