/*
 * Shows the app version and a contact link, and sells a one-off in-app purchase that removes ads.
 * onCreate binds the views and calls iabSetup. When setup succeeds, it queries the inventory, and
 * queryFinishedListener shows either the priced remove-ads button or the thanks text. A button
 * click starts the purchase flow, whose result returns through onActivityResult into the helper
 * and then to the purchase listener. Both paths record the outcome in PrefManager. A progress view
 * is visible while a request runs. onDestroy disposes the helper, and every callback first checks
 * for a null helper or a finishing activity so that late results are ignored.
 */
package com.calvovia.fireader;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity
    implements View.OnClickListener {

    /**
     * One SKU id is used to query details, to launch the purchase and to recognise the purchase in
     * results.
     */
    private final String SKU_REMOVE_ADS = "remove_ads";
    /**
     * The helper is null before setup and after iabDispose. Callbacks treat null as a sign that
     * the activity is gone.
     */
    private IabHelper mIabHelper;
    private PrefManager mPrefManager;

    private TextView mAdsText;
    private TextView mAdsError;
    private View mButtonRepeat;
    private Button mButtonRemoveAds;
    private View mProgress;

    /**
     * Exceptions thrown by dispose are printed and swallowed, so the field is always cleared
     * afterwards.
     */
    private void iabDispose() {
        if (mIabHelper != null) {
            try {
                mIabHelper.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mIabHelper = null;
    }

    /**
     * Called from onCreate and from the repeat button. Any earlier helper is disposed first so
     * that only one is ever live. The UI is then reset to show only the progress view.
     */
    private void iabSetup() {
        if (mIabHelper != null) {
            iabDispose();
        }

        mAdsError.setVisibility(View.GONE);
        mButtonRepeat.setVisibility(View.GONE);
        mButtonRemoveAds.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        String base64EncodedPublicKey = Utils.generatePublicKey(
                getResources().getString(R.string.iab_key), 'c', 'A', 1, 3, 3.14);

        mIabHelper = new IabHelper(this, base64EncodedPublicKey);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Setup completes asynchronously, so onDestroy may already have disposed the
                // helper by the time this runs.
                if (mIabHelper == null || isFinishing()) {
                    // The activity was destroyed.
                    return;
                }

                // On failure, the error text and the repeat button let the user run iabSetup
                // again.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e("FiReader", "Problem setting up In-app Billing: "
                            + result);
                    mAdsError.setText(R.string.ads_connect_error);
                    mAdsError.setVisibility(View.VISIBLE);
                    mButtonRepeat.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } else {
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    List<String> moreSkus = new ArrayList<String>();
                    moreSkus.add(SKU_REMOVE_ADS);
                    // Passing true asks for SKU details as well as purchases. The listener needs
                    // those details for the price.
                    mIabHelper.queryInventoryAsync(true, moreSkus,
                            queryFinishedListener);
                }
            }
        });
    }

    /**
     * Does nothing until setup has created a helper. The button is hidden so it cannot be tapped
     * twice while the flow is open.
     */
    private void startRemoveAds() {
        if (mIabHelper != null) {
            mButtonRemoveAds.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    if (mIabHelper == null || isFinishing()) {
                        // The activity was destroyed.
                        return;
                    }

                    // A failed purchase restores the button, hides the progress view and stores
                    // ads as not removed.
                    if (result.isFailure()) {
                        Log.e("FiReader", "Problem while purchasing " + result);
                        trackEventRemoveAds(false);
                        // Handle failed purchase here.
                        Toast.makeText(AboutActivity.this,
                                R.string.ads_purchase_error, Toast.LENGTH_LONG)
                                .show();
                        mButtonRemoveAds.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        mPrefManager.setAdsRemoved(false);
                        return;
                    } else if (purchase.getSku().equals(SKU_REMOVE_ADS)) {
                        trackEventRemoveAds(true);
                        // You have successfully purchased inapp.
                        mAdsText.setText(R.string.ads_text_thanks);
                        mProgress.setVisibility(View.GONE);
                        mPrefManager.setAdsRemoved(true);
                    }
                }
            };
            String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
            // Request code 10001 must match the case in onActivityResult. That method forwards the
            // result to the helper, which then calls purchaseFinishedListener.
            mIabHelper.launchPurchaseFlow(this, SKU_REMOVE_ADS, 10001,
                    purchaseFinishedListener, payload);
        }
    }

    /**
     * This is a field initializer, so the listener already exists when iabSetup runs from
     * onCreate.
     */
    IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mIabHelper == null || isFinishing()) {
                return;
            }

            if (result.isFailure()) {
                Log.e("FiReader", "Problem listenning In-app Billing inventory: " + result);
                mAdsError.setText(R.string.ads_get_inventory_error);
                mAdsError.setVisibility(View.VISIBLE);
                mButtonRepeat.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            } else {
                // sku details:
                String price = null;
                SkuDetails details = inventory.getSkuDetails(SKU_REMOVE_ADS);
                // Missing details for the SKU are treated like a failed query, and the user is
                // offered a retry.
                if (details == null) {
                    Log.e("FiReader", "Problem getting details of SKU_REMOVE_ADS.");
                    mAdsError.setText(R.string.ads_get_inventory_error);
                    mAdsError.setVisibility(View.VISIBLE);
                    mButtonRepeat.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } else {
                    price = details.getPrice();
                    // The store's localized price is passed as the first format argument of the
                    // ads_remove string.
                    mButtonRemoveAds.setText(MessageFormat.format(getResources()
                                    .getString(R.string.ads_remove), price));

                    // With no purchase record, the button is offered and the flag is cleared. With
                    // one, the thanks text is shown and the flag is set. The preference is
                    // therefore rewritten from the store's state each time the query succeeds.
                    if (inventory.getPurchase(SKU_REMOVE_ADS) == null) {
                        mButtonRemoveAds.setVisibility(View.VISIBLE);
                        mPrefManager.setAdsRemoved(false);
                    } else {
                        mAdsText.setText(R.string.ads_text_thanks);
                        mPrefManager.setAdsRemoved(true);
                    }

                    mProgress.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase request code is passed to the helper. Any other code is ignored here.
        switch (requestCode) {
            case 10001:
                if (mIabHelper != null) {
                    mIabHelper.handleActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRepeat:
                iabSetup();
                break;
            case R.id.buttonRemoveAds:
                startRemoveAds();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and RuntimeVars are initialised before the dark-theme flag is read. The flag
        // is read before super.onCreate because the theme must be set before the activity's views
        // are created.
        mPrefManager = new PrefManager(this);
        RuntimeVars.init(this, mPrefManager);

        if (RuntimeVars.USE_DARK_THEME) {
            setTheme(R.style.Theme_Fishki_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mAdsText = (TextView) findViewById(R.id.adsText);
        mAdsError = (TextView) findViewById(R.id.adsError);
        mButtonRepeat = findViewById(R.id.buttonRepeat);
        mButtonRemoveAds = (Button) findViewById(R.id.buttonRemoveAds);
        mProgress = findViewById(R.id.progress);

        // The purchase controls stay hidden until the inventory query decides which of them to
        // show.
        mAdsError.setVisibility(View.GONE);
        mButtonRepeat.setVisibility(View.GONE);
        mButtonRemoveAds.setVisibility(View.GONE);
        mButtonRepeat.setOnClickListener(this);
        mButtonRemoveAds.setOnClickListener(this);

        TextView textVersion = (TextView) findViewById(R.id.version);
        try {
            PackageInfo packageInfo;
            // If the version lookup fails, the version text is hidden instead of the exception
            // propagating.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            textVersion.setText(MessageFormat.format(getResources().getString(R.string.app_version), version));
        } catch (Exception e) {
            Log.e("FiReader", "Exception occured while getting version: " + e.getMessage());
            textVersion.setVisibility(View.GONE);
            e.printStackTrace();
        }

        TextView textEmail = (TextView) findViewById(R.id.email);
        // LinkMovementMethod makes links in the email text respond to taps.
        textEmail.setMovementMethod(LinkMovementMethod.getInstance());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iabSetup();
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
        // Disposing clears mIabHelper, so any pending billing callback returns without touching
        // the views.
        iabDispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the activity, and other items are left to the superclass.
        boolean isMenuCatched = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                isMenuCatched = true;
                finish();
                break;
            default:
                isMenuCatched = super.onOptionsItemSelected(item);
                break;
        }
        return isMenuCatched;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen view is sent on every resume, not only on first creation.
        trackScreen("About");
    }
}
