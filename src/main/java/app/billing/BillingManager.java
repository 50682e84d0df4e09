/*
 * Binds to the Play Store in-app billing service as soon as it is constructed. Once the connection
 * comes up, it starts two background threads: one collects purchases through PurchaseData, and the
 * other hands SKU details to the owning MainActivity. The connected flag tracks the binding, and
 * the restoring and querying flags stop either load from running twice at once. Results reach the
 * activity through onPurchasesLoaded and onSkuDetailsLoaded, called from those worker threads.
 * destroy unbinds and clears the connection, and a repeat call does nothing more than log.
 */
package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quaveren.weather.pocketweather.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class BillingManager {

    /**
     * Owning activity, which supplies the context for binding and receives both load callbacks.
     */
    private final MainActivity activity;
    private final String packageName;

    private ServiceConnection connection;
    private boolean connected = false;
    private ArrayList items;
    /**
     * These two flags guard requestSkuDetails and queryPurchases, so a second call while that
     * worker thread is still running returns at once.
     */
    private boolean querying = false;
    private boolean restoring = false;

    public BillingManager(final MainActivity activity) {
        Log.d("exampleDevBM", "BillingManager");

        this.activity = activity;
        this.packageName = this.activity.getPackageName();

        // Binding starts here, so both loads begin when the system reports the connection, with no
        // further call from the activity.
        bindBillingService();
    }

    private void bindBillingService() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared, and the connection object is kept so destroy can still
                // unbind it.
                connected = false;
                Log.d("exampleDevBM", " onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected = true;

                if (!isConnected()) {
                    destroy();
                } else {
                    // Each load runs on its own thread, so the two callbacks can reach the
                    // activity in either order.
                    queryPurchases();
                    requestSkuDetails();

                    Log.d("exampleDevBM", " onServiceConnected");
                }

            }
        };
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android 5.0 and later reject implicit intents
        // passed to bindService.
        billing.setPackage("com.android.vending");

        // A failed bind is only logged, so connected stays false and no load starts.
        try {
            if (this.activity != null) {
                this.activity.bindService(billing, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            Log.e("exampleDevBM", "bindService error!");
        }
    }

    private void queryPurchases() {

        if (this.restoring) {
            return;
        }

        // The flag is set before the thread starts, so a call arriving while the thread runs
        // returns early.
        this.restoring = true;

        new Thread(new Runnable() {
            public void run() {

                try {
                    PurchaseData purchaseData = new PurchaseData();

                    // Wait until no continuation token is left before delivering the purchases.
                    String continueToken = purchaseData.getToken();

                    // The loop repeats until getToken returns null, and only then is the purchase
                    // list delivered.
                    while (continueToken != null) {
                        continueToken = purchaseData.getToken();
                    }

                    // The activity receives the list on this worker thread, not the main thread.
                    activity.onPurchasesLoaded(purchaseData.getPurchases());

                } catch (Exception e) {
                    Log.e("exampleDevBM", "get purchases error!" + Arrays.toString(e.getStackTrace()));
                    restoring = false;
                }

                // The flag is cleared on success and on failure, so a later connection can run the
                // load again.
                restoring = false;
            }
        }).start();
    }

    private boolean isConnected() {
        return connected;
    }

    private void requestSkuDetails() {

        if (this.querying) {
            return;
        }

        this.querying = true;

        new Thread(new Runnable() {
            public void run() {

                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("remove_ads");

                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                try {
                    activity.onSkuDetailsLoaded(BillingManager.this.items);
                } catch (Exception e) {
                    Log.e("exampleDevBM", "query sku error!");
                    querying = false;
                }
                querying = false;
            }
        }).start();
    }

    public void destroy() {

        Log.d("exampleDevBM", "onDestroy");

        if (this.connection != null) {
            // This must be the same connection object that was passed to bindService.
            this.activity.unbindService(this.connection);

            Log.d("exampleDevBM", "onDestroyed");

        }
        // Nulling the connection makes a second destroy call skip unbindService.
        this.connection = null;
        this.connected = false;
    }

}
