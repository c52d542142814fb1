/*
 * Stand-in for the interface of the Play Store's in-app billing service (version 3), which apps
 * build from its AIDL file. Bound with the action com.android.vending.billing.InAppBillingService.BIND
 * in the package com.android.vending; answers are Bundles with RESPONSE_CODE (0 = OK). Only
 * in-process binders are served (stubs/billing/store/billing/PlayStoreBilling answers the calls).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle: ITEM_ID_LIST; answer: DETAILS_LIST of JSON {productId, price, price_amount_micros, …}. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answer: BUY_INTENT, a PendingIntent whose screen returns RESPONSE_CODE and the purchase. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Answer: INAPP_PURCHASE_ITEM_LIST, the SKUs owned. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
