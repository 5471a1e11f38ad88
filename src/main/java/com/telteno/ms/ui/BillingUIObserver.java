/*
 * Turns purchase-flow callbacks from PurchaseFragment into UI: status and error dialogs under one
 * shared tag, a product picker, a success dialog and notifications. The picker lists the SKUs
 * passed in its arguments; choosing one finds the calling PurchaseFragment by its tag, moves it
 * from WAIT_USER_PRODUCT_PROMPT to PURCHASING and starts the purchase, while cancelling moves it
 * to IDLE. onPayloadLoaded records the chosen product id so the success event can report it.
 * Because every status dialog uses the "iab_dialog_purchase" tag, onUserPrompt and a null-error
 * onMessagePrompt close whichever one is showing.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import app.scan.PurchaseFragment;
import app.scan.NotificationHelper;

public class BillingUIObserver implements PurchaseFragment.Listener {
    /**
     * Null until onPayloadLoaded runs; the success event then reports "unknown".
     */
    private String lastSkuId = null;
    /**
     * Built from the application instance when the observer is constructed, so the application
     * must already exist.
     */
    private final NotificationHelper billingHelper = new NotificationHelper(MobileSecurityApplication.getInstance());

    @Override
    public final void onErrorPrompt(int errorCode, FragmentActivity activity) {
        // Code 0 shows the wait dialog, 4 the pending notice, and 1, 2, 3 and 5 show message
        // dialogs, all tagged "iab_dialog_purchase". Other codes show nothing.
        if (errorCode == 0) {
            AppDialog.showDialog(6, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
            return;
        }
        switch (errorCode) {
            case 1:
                AppDialog.showDialog(108, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
                return;
            case 2:
                AppDialog.showDialog(111, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
                return;
            case 3:
                AppDialog.showDialog(109, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
                return;
            case 4:
                AppDialog.showDialog(7, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
                return;
            case 5:
                AppDialog.showDialog(110, null, "iab_dialog_purchase", activity, (AppDialog.IDialogListener) null);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onUserPrompt(FragmentActivity activity) {
        // Closes whichever status dialog currently holds the shared purchase tag.
        AppDialog.dismiss("iab_dialog_purchase", activity);
    }

    @Override
    public final void onProductPrompt(FragmentManager fragmentManager, List<SkuDetails> skus, String callerTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag given here is the one onPurchaseStarted uses to find and dismiss the picker.
        ProductListDialogFragment.newInstance(skus, callerTag).show(transaction, "ProductListDialogFragment");
    }

    public static class ProductListDialogFragment extends DialogFragment {
        public static ProductListDialogFragment newInstance(List<SkuDetails> skus, String callerTag) {
            ProductListDialogFragment fragment = new ProductListDialogFragment();
            Bundle args = new Bundle();
            // The list goes into the arguments as a Parcelable array so the picker can rebuild it
            // after recreation.
            args.putParcelableArray("products", skus.toArray(new SkuDetails[skus.size()]));
            args.putString("caller_tag", callerTag);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Style 1 is DialogFragment.STYLE_NO_TITLE; theme 0 keeps the default theme.
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fsms_dialog_product_list, container);
            Parcelable[] products = getArguments().getParcelableArray("products");
            // Rebuilt in argument order, so list positions match the adapter rows.
            final List listProducts = new LinkedList();
            for (Parcelable product : products) {
                listProducts.add((SkuDetails) product);
            }
            ProductListAdapter adapter = new ProductListAdapter(getActivity(), listProducts);
            ((ListView) rootView.findViewById(R.id.product_list)).setAdapter(adapter);
            final ProductListDialogFragment dialog = this;
            ((ListView) rootView.findViewById(R.id.product_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The picker closes first; the caller is then looked up in the parent manager
                    // under the tag stored at creation.
                    dialog.dismiss();
                    PurchaseFragment caller = (PurchaseFragment) dialog.getParentFragmentManager().findFragmentByTag(dialog.getArguments().getString("caller_tag"));
                    SkuDetails sku = (SkuDetails) listProducts.get(position);
                    Object[] logArgs = {sku.productId, sku.type};
                    String productId = sku.productId;
                    String type = sku.type;
                    // The purchase starts only while the caller has billing; the assertion
                    // requires it to be waiting for this choice, and the state changes before the
                    // purchase call.
                    if (caller.billing != null) {
                        Assert.assertTrue(caller.state == PurchaseFragment.State.WAIT_USER_PRODUCT_PROMPT);
                        caller.state = PurchaseFragment.State.PURCHASING;
                        // Reports the product id to the caller's listener before the purchase
                        // starts.
                        caller.listener.onPayloadLoaded(productId);
                        caller.billing.purchase(caller.getActivity(), productId, type, caller.payload);
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Cancelling the picker sends the waiting caller back to IDLE.
            PurchaseFragment caller = (PurchaseFragment) getParentFragmentManager().findFragmentByTag(getArguments().getString("caller_tag"));
            Assert.assertTrue(caller.state == PurchaseFragment.State.WAIT_USER_PRODUCT_PROMPT);
            caller.state = PurchaseFragment.State.IDLE;
        }
    }

    /**
     * Rows reuse convertView and keep their views in a ViewHolder set as the tag, so each row's
     * views are looked up only when it is inflated.
     */
    static class ProductListAdapter extends ArrayAdapter<SkuDetails> {
        private final Context context;
        private final List<SkuDetails> products;

        public ProductListAdapter(Context context, List<SkuDetails> products) {
            super(context, R.layout.fsms_list_item_product, products);
            this.context = context;
            this.products = products;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fsms_list_item_product, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            SkuDetails sku = this.products.get(position);
            // Each row shows the SKU title above its description.
            holder.titleView.setText(sku.title);
            holder.subtitleView.setText(sku.description);
            return rowView;
        }

        class ViewHolder {
            TextView titleView;
            TextView subtitleView;

            ViewHolder(View view) {
                this.titleView = (TextView) view.findViewById(R.id.fsms_list_item_product_title);
                this.subtitleView = (TextView) view.findViewById(R.id.fsms_list_item_product_subtitle);
            }
        }
    }

    @Override
    public final void onMessagePrompt(final FragmentActivity activity, String error) {
        // A null error counts as no success: the status dialog is closed and the code-2 message
        // dialog is shown instead.
        if (error == null) {
            AppDialog.dismiss("iab_dialog_purchase", activity);
            onErrorPrompt(2, activity);
            return;
        }
        // Only dismissal of the success dialog acts; it restarts the hosting activity class with
        // the success extra.
        AppDialog.IDialogListener listener = new AppDialog.IDialogListener() {
            @Override
            public final void onDialogCancelled(int button, String name) {
            }

            @Override
            public final void onDialogDismissed(int button, String name) {
                if ("iab_dialog_success".equals(name)) {
                    Intent pending = new Intent(activity, activity.getClass());
                    pending.putExtra("intent_purchase_success", true);
                    // The same activity class is started
                    // again with the success extra, which clears any activities above an existing
                    // instance.
                    pending.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(pending);
                }
            }
        };
        AppDialog.showDialog(605, null, "iab_dialog_success", activity, listener);
        // The success event carries the last product id, or "unknown" if none was recorded.
        TrackingHelper.getInstance().trackEvent(20, this.lastSkuId == null ? "unknown" : this.lastSkuId);
    }

    @Override
    public final void onFailed(int reason) {
        // Reasons 1, 2 and 3 map to notifications -32, -31 and -33; any other reason shows
        // nothing.
        if (reason == 1) {
            this.billingHelper.showNotification(-32, new Object[0]);
        } else if (reason == 2) {
            this.billingHelper.showNotification(-31, new Object[0]);
        } else if (reason != 3) {
        } else {
            this.billingHelper.showNotification(-33, new Object[0]);
        }
    }

    @Override
    public final void onPurchaseStarted(FragmentManager fragmentManager) {
        // Relies on the picker having been shown by onProductPrompt under this tag.
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("ProductListDialogFragment");
        dialog.dismiss();
    }

    @Override
    public final void onPayloadLoaded(String skuId) {
        this.lastSkuId = skuId;
    }
}
