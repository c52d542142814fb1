/*
 * Holds the in-app upgrade products and finds them by store identifier. standardCollection builds
 * the fixed catalogue, one product per upgrade path from a lower edition tier to a higher one. The
 * six-argument add creates each product and returns it so its text can be set in a chained call.
 * clearPrices and getProductIdentifiers walk the whole collection in insertion order.
 */
package net.evledex.ultinavi.inapp;

import java.util.ArrayList;

import net.evledex.ultinavi.datamodels.SbCollection;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

public class InAppProductsCollection extends SbCollection<InAppProduct> {

	private static final long serialVersionUID = 5261288847488206294L;

	/**
	 * Returns the first product whose store ID matches, or null when none does; product names
	 * repeat, so the store ID is the key to search on.
	 */
	public InAppProduct itemWithIdentifier(String identifier) {
		InAppProduct ret = null;
        for (InAppProduct item : this) {
        	if (item.appStoreID().equals(identifier)) {
        		ret = item;
        		break;
        	}
        }
        return ret;
    }
	
	/**
	 * Returns the new product so callers can set more fields, as standardCollection does with
	 * setText.
	 */
	public InAppProduct add(String name, String summary, int imageResId, String appStoreID, AppVersionType fromVersion, AppVersionType toVersion) {
        InAppProduct ret;
        ret = new InAppProduct(name, summary, imageResId, appStoreID, fromVersion, toVersion);
        this.add(ret);
        return ret;
    }
	
	/**
	 * Every product's price locale becomes null and its price 0.
	 */
	public void clearPrices() {
        for (InAppProduct iap : this) {
            iap.clearPrice();
        }
    }
	
	/**
	 * One identifier per product, in collection order.
	 */
	public ArrayList<String> getProductIdentifiers() {
        ArrayList<String> list = new ArrayList<String>();
        for (InAppProduct iap : this) {
            list.add(iap.appStoreID());
        }
        return list;
    }
	
	public static InAppProductsCollection standardCollection() {
		InAppProductsCollection collection = new InAppProductsCollection();
				
        // Free can move to any of the three paid tiers.
        collection.add("Upgrade to Silver", "upgrade to silver edition", 0
        		, "ver.free.to.silver", AppVersionType.Free, AppVersionType.Silver).setText("sample detailed text here ....");
        collection.add("Upgrade to Gold", "upgrade to gold edition", 0
        		, "ver.free.to.gold", AppVersionType.Free, AppVersionType.Gold).setText("sample detailed text here ....");
        collection.add("Upgrade to Platinum", "upgrade to platinum edition", 0
        		, "ver.free.to.platinum", AppVersionType.Free, AppVersionType.Platinum).setText("sample detailed text here ....");
        
        // Silver can move to Gold or Platinum.
        collection.add("Upgrade to Gold", "upgrade to gold edition", 0
        		, "ver.silver.to.gold", AppVersionType.Silver, AppVersionType.Gold).setText("sample detailed text here ....");
        collection.add("Upgrade to Platinum", "upgrade to platinum edition", 0
        		, "ver.silver.to.platinum", AppVersionType.Silver, AppVersionType.Platinum).setText("sample detailed text here ....");
        
        // Gold can move only to Platinum, and no product starts from Platinum. Every image
        // resource id in this catalogue is 0.
        collection.add("Upgrade to Platinum", "upgrade to platinum edition", 0
        		, "ver.gold.to.platinum", AppVersionType.Gold, AppVersionType.Platinum).setText("sample detailed text here ....");
        
        return collection;
    }
}
