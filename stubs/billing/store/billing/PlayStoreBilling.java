/*
 * Stand-in for the Play Store's in-app billing service as the app binds it (see
 * com.android.vending.billing.IInAppBillingService): it knows the app's products and their prices,
 * but no payment is ever made: a purchase is answered "user cancelled" and nothing is owned.
 * Tests hand it to bindService: shadowOf(application).setComponentNameAndServiceForBindService(…).
 */
package billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Locale;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? RESULT_OK : 3;
    }

    /** Every SKU asked for costs 1.99 EUR a step up: free.to.silver 1.99, free.to.gold 3.98, … */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] v = sku.split("\\.");
            int steps = editions().indexOf(v[v.length - 1]) - editions().indexOf(v[1]);
            details.add(String.format(Locale.US, "{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"€%.2f\",\"price_amount_micros\":%d,\"price_currency_code\":\"EUR\"}",
                    sku, steps * 1.99, steps * 1990000L));
        }
        Bundle b = answer(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = answer(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }

    private static java.util.List<String> editions() {
        return java.util.Arrays.asList("free", "silver", "gold", "platinum");
    }

    private static Bundle answer(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
