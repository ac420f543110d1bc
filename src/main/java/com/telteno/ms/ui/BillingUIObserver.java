/*
 * Turns billing progress, errors and results reported by BillingFragment into dialogs,
 * notifications and a product picker. Progress states and their errors share one purchase dialog
 * tag, which showSignIn and showMessage hide. showSkuChoices opens ProductListDialogFragment:
 * picking a row moves the calling BillingFragment from waiting for a product to purchasing and
 * starts the purchase, while cancelling returns it to idle. showTitle stores the chosen SKU, and
 * the success event in showMessage is labelled with it.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.billing.v3.SkuDetails;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import app.core.BillingFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import app.core.NotificationHelper;

/**
 * UI implementation of BillingFragment.Listener.
 */
public class BillingUIObserver implements BillingFragment.Listener {
    private final String successDialogTag = "iab_dialog_success";
    private final NotificationHelper billingHelper;
    /**
     * SKU set by showTitle, which the product picker calls before purchasing; it stays null until
     * then, so success events fall back to "unknown".
     */
    private String trackingLabel = null;

    public BillingUIObserver() {
        billingHelper = new NotificationHelper(MobileSecurityApplication.getAppContext());
    }

    @Override
    public final void showProgress (int state, final FragmentActivity activity) {
        // States 0 and 4 show progress dialogs, and states 1, 2, 3 and 5 show error dialogs, all
        // under the same tag; any other state shows nothing.
        switch (state) {
            case 0:
                AppDialog.showProgressDialog(6, "iab_dialog_purchase", activity, null);
                break;
            case 1:
                AppDialog.showErrorDialog(108, null, "iab_dialog_purchase", activity, null);
                break;
            case 2:
                AppDialog.showErrorDialog(111, null, "iab_dialog_purchase", activity, null);
                break;
            case 3:
                AppDialog.showErrorDialog(109, null, "iab_dialog_purchase", activity, null);
                break;
            case 4:
                AppDialog.showProgressDialog(7, "iab_dialog_purchase", activity, null);
                break;
            case 5:
                AppDialog.showErrorDialog(110, null, "iab_dialog_purchase", activity, null);
                break;
            default:
                break;
        }
    }

    @Override
    public final void showSignIn(final FragmentActivity activity) {
        AppDialog.hideDialog("iab_dialog_purchase", activity);
    }

    @Override
    public final void showSkuChoices(FragmentManager caller, List <SkuDetails> products, String callerTag) {
        FragmentTransaction fragmentTransaction = caller.beginTransaction();
        ProductListDialogFragment newFragment = ProductListDialogFragment.newInstance(products, callerTag);
        newFragment.show(fragmentTransaction, "ProductListDialogFragment");
    }

    @Override
    public final void showMessage(final FragmentActivity activity, String subscriptionURL) {
        // A null URL hides the purchase dialog and opens the subscription web page with language
        // parameters added; any other value shows the success dialog and records the tracking
        // event.
        if (subscriptionURL == null) {
            AppDialog.hideDialog("iab_dialog_purchase", activity);
            UiHelper.openUrl(activity, UiHelper.appendLanguageParams("https://subscription.example/"));
        }
        else {
            AppDialog.showInfoDialog(605, successDialogTag, activity, new AppDialog.IDialogListener() {
                @Override
                public final void onDialogKey(int keyCode, String tag) {}

                @Override
                public final void onDialogResult(int resultCode, String tag) {
                    // Closing the success dialog restarts the same activity class with a
                    // purchase-success extra; with CLEAR_TOP, an instance already in the task is
                    // brought to the top and the activities above it are closed.
                    if (successDialogTag.equals(tag)) {
                        Intent mIntent = new Intent(activity, activity.getClass());
                        mIntent.putExtra("intent_purchase_success", true);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(mIntent);
                    }
                }
            });
            TrackingHelper.getInstance().trackEvent(20, trackingLabel != null ? trackingLabel : "unknown");
        }
    }

    @Override
    public final void showError(int errorType) {
        // Error types 1 to 3 each map to one notification code; other types are ignored.
        switch (errorType) {
            case 1:
                billingHelper.showNotification(-32);
                break;
            case 2:
                billingHelper.showNotification(-31);
                break;
            case 3:
                billingHelper.showNotification(-33);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the picker by the same tag showSkuChoices used, so the two tag strings must match.
     */
    @Override
    public final void showPurchaseComplete(FragmentManager caller) {
        ((DialogFragment) caller.findFragmentByTag("ProductListDialogFragment")).dismiss();
    }

    @Override
    public final void showTitle(String sku) {
        trackingLabel = sku;
    }

    public static class ProductListDialogFragment extends DialogFragment {
        /**
         * Products travel as a Parcelable array in the arguments, together with the tag of the
         * BillingFragment to report back to, so the picker can be rebuilt after recreation.
         */
        public static ProductListDialogFragment newInstance(List<SkuDetails> products, String callerTag) {
            ProductListDialogFragment productListDialogFragment = new ProductListDialogFragment();
            Bundle args = new Bundle();
            args.putParcelableArray("products", products.toArray(new SkuDetails[products.size()]));
            args.putString("caller_tag", callerTag);
            productListDialogFragment.setArguments(args);
            return productListDialogFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(2131361841, container);

            // Rebuilds the list in its original order, so each list position matches the adapter
            // row that is clicked.
            Parcelable[] parcelables = getArguments().getParcelableArray("products");
            final List<SkuDetails> products = new LinkedList<>();
            for (Parcelable p : parcelables) {
                SkuDetails d = (SkuDetails) p;
                products.add(d);
            }
            ProductListAdapter adapter = new ProductListAdapter(getActivity(), products);

            ListView listView = view.findViewById(2131231161);
            listView.setAdapter(adapter);

            final ProductListDialogFragment self = this;

            ((ListView) view.findViewById(2131231161)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    self.dismiss();
                    // The click dismisses the picker, then looks up the BillingFragment by the
                    // saved caller tag.
                    BillingFragment billingFragment = (BillingFragment) self.getFragmentManager().findFragmentByTag(self.getArguments().getString("caller_tag"));
                    SkuDetails p = (SkuDetails) products.get(position);
                    Object[] os = {p.sku, p.itemType};
                    // Only when a helper is present: the state must be WAIT_USER_PRODUCT_PROMPT
                    // and becomes PURCHASING, the SKU is reported through showTitle for tracking,
                    // and the purchase starts with the fragment's payload.
                    if (billingFragment.helper != null) {
                        Assert.assertTrue(billingFragment.state == BillingFragment.State.WAIT_USER_PRODUCT_PROMPT);
                        billingFragment.state = BillingFragment.State.PURCHASING;
                        billingFragment.listener.showTitle(p.sku);
                        billingFragment.helper.purchase(billingFragment.getActivity(), p.sku, p.itemType, billingFragment.payload);
                    }
                }
            });

            return view;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Cancelling without a choice returns the BillingFragment from the product prompt to
            // IDLE.
            BillingFragment billingFragment = (BillingFragment) getFragmentManager().findFragmentByTag(getArguments().getString("caller_tag"));
            Assert.assertTrue(billingFragment.state == BillingFragment.State.WAIT_USER_PRODUCT_PROMPT);
            billingFragment.state = BillingFragment.State.IDLE;
        }
    }

    /**
     * Adapter for the picker rows, each showing a product's title and description.
     */
    static class ProductListAdapter extends ArrayAdapter<SkuDetails> {
        private final Context context;
        private final List<SkuDetails> products;

        public ProductListAdapter(Context context, List<SkuDetails> products) {
            super(context, 2131361873, products);
            this.context = context;
            this.products = products;
        }

        final class ViewHolder {
            TextView title;
            TextView subscription;

            ViewHolder(View row) {
                this.title = row.findViewById(2131231065);
                this.subscription = row.findViewById(2131231064);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // Inflates a row only when no recycled view is given, and stores a ViewHolder in its
            // tag so reused rows skip the view lookups.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(2131361873, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            }
            else {
                holder = (ViewHolder) rowView.getTag();
            }

            SkuDetails p = products.get(position);
            holder.title.setText(p.title);
            holder.subscription.setText(p.description);
            return rowView;
        }
    }
}
