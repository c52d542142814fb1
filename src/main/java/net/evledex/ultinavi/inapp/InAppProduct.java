package net.evledex.ultinavi.inapp;

import net.evledex.ultinavi.datamodels.SbCollectionItem;

/**
 * One purchasable upgrade, moving the app from fromVersion to toVersion. appStoreID is the store's
 * product key.
 */
public class InAppProduct extends SbCollectionItem {
	
	public static enum AppVersionType {
		  Free
		, Silver
		, Gold
		, Platinum
		;
		
		/**
		 * 1, 2 and 3 map to Silver, Gold and Platinum, matching their ordinals. Every other value,
		 * including 0, negatives and anything above 3, gives Free.
		 */
		public static AppVersionType FromInt(int value) {
			AppVersionType ret;
			
			switch (value) {
				case 1:
					ret = AppVersionType.Silver;
					break;
				case 2:
					ret = AppVersionType.Gold;
					break;
				case 3:
					ret = AppVersionType.Platinum;
					break;
				default:
					ret = AppVersionType.Free;
					break;
			}
			return ret;
		}
		
		/**
		 * Returns the edition name as text, with Free as the default branch.
		 */
		public String getVersionString() {
			String ret;
			switch (this) {
				case Gold:
					ret = "Gold";
					break;
				case Silver:
					ret = "Silver";
					break;
				case Platinum:
					ret = "Platinum";
					break;
				default:
					ret = "Free";
			}					
			
			return ret;
		}
	}
	
	public static enum InAppProductType {
		  Unknown
		, AppUpgrade
		;
	}
	
	private InAppProductType mProductType;
	/**
	 * @return the productType
	 */
	public InAppProductType productType() {
		return mProductType;
	}

	/**
	 * @param productType the productType to set
	 */
	public void setProductType(InAppProductType productType) {
		this.mProductType = productType;
	}

	private String mName;
	/**
	 * @return the name
	 */
	public String name() {
		return mName;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	private String mSummary;
	/**
	 * @return the summary
	 */
	public String summary() {
		return mSummary;
	}
	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.mSummary = summary;
	}

	private String mText;
	/**
	 * @return the text
	 */
	public String text() {
		return mText;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.mText = text;
	}

	private int mImageResId;
	/**
	 * @return the imageResId
	 */
	public int imageResId() {
		return mImageResId;
	}

	/**
	 * @param imageResId the imageResId to set
	 */
	public void setImageResId(int imageResId) {
		this.mImageResId = imageResId;
	}

	private String mAppStoreID;
	/**
	 * @return the appStoreID
	 */
	public String appStoreID() {
		return mAppStoreID;
	}

	/**
	 * @param appStoreID the appStoreID to set
	 */
	public void setAppStoreID(String appStoreID) {
		this.mAppStoreID = appStoreID;
	}

	private AppVersionType mFromVersion;
	/**
	 * @return the fromVersion
	 */
	public AppVersionType fromVersion() {
		return mFromVersion;
	}

	/**
	 * @param fromVersion the fromVersion to set
	 */
	public void setFromVersion(AppVersionType fromVersion) {
		this.mFromVersion = fromVersion;
	}

	private AppVersionType mToVersion;
	/**
	 * @return the toVersion
	 */
	public AppVersionType toVersion() {
		return mToVersion;
	}

	/**
	 * @param toVersion the toVersion to set
	 */
	public void setToVersion(AppVersionType toVersion) {
		this.mToVersion = toVersion;
	}

	private String mPriceLocale;

	/**
	 * @return the priceLocale
	 */
	public String priceLocale() {
		return mPriceLocale;
	}

	/**
	 * @param priceLocale the priceLocale to set
	 */
	public void setPriceLocale(String priceLocale) {
		this.mPriceLocale = priceLocale;
	}

	private double mPrice;

	/**
	 * @return the price
	 */
	public double price() {
		return mPrice;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(double price) {
		this.mPrice = price;
	}

	private boolean mRetrievedFromAppStore;

	/**
	 * @return the retrievedFromAppStore
	 */
	public boolean retrievedFromAppStore() {
		return mRetrievedFromAppStore;
	}

	/**
	 * @param retrievedFromAppStore the retrievedFromAppStore to set
	 */
	public void setRetrievedFromAppStore(boolean retrievedFromAppStore) {
		this.mRetrievedFromAppStore = retrievedFromAppStore;
	}
	
	/**
	 * Product type is not set here and stays null. Price stays 0, locale null and
	 * retrievedFromAppStore false until they are set.
	 */
	public InAppProduct(String name, String summary, int imageResId, String appStoreID, AppVersionType fromVersion, AppVersionType toVersion) {
        this.setName(name);
        this.setSummary(summary);
        this.setImageResId(imageResId);
        this.setAppStoreID(appStoreID);
        this.setFromVersion(fromVersion);
        this.setToVersion(toVersion);
    }

	/**
	 * Restores the price state of a freshly built product: no locale and a price of 0.
	 * retrievedFromAppStore is left as it is.
	 */
	public void clearPrice() {
        this.setPriceLocale(null);
        this.setPrice(0);
    }
	
}
