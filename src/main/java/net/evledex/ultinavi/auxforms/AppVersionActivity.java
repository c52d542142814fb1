/*
 * Shows the app's current edition and lets the user upgrade through Google Play in-app billing,
 * redeem a promo code over a signed HTTP call, or restore earlier purchases. onCreate builds four
 * table sections and binds the billing service; once it connects, InAppQueryTask loads product
 * prices and refreshSections rebuilds the rows. Tapping a product opens a confirmation dialog with
 * request id 100 (buy) or 200 (redeem), and alertDialogFinished starts either InAppBuyTask, whose
 * Play purchase screen answers in onActivityResult, or the promo request, answered in
 * evledexHttpProtocolFinished. The flags usePromoCode, redeemingInProccess and restoringInProccess
 * are shared by these handlers: they pick the subtitles and which taps are ignored, and
 * refreshSections must run after they change.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.AppVersion;
import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

@SuppressWarnings("unused")
public class AppVersionActivity extends TableViewActivity implements AlertDialogDelegate, EvledexHttpProtocolDelegate {

	/**
	 * These match the RESPONSE_CODE integers the billing service puts in its result bundles;
	 * getInAppErrorMessage maps each one to user text.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK					= 0; //Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED 		= 1; //User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2; //The network connection is down
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3; //This billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4; //Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		= 5; //Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR				= 6; //Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7; //Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8; //Failure to consume since item is not owned

    /**
     * Fetches store details for every product identifier the app knows and writes the price text,
     * price amount and retrieved flag into the matching InAppProduct; the result is null on
     * success or an error message otherwise.
     */
    public class InAppQueryTask extends AsyncTask<String, String, String> {

		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			self.queryRunning = true;
		}

		@Override
		protected String doInBackground(String... args) {
			ArrayList<String> skuList = sbNaviApplication.inAppProducts.getProductIdentifiers();
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				// Billing API version 3 with the "inapp" product type; the same version and type
				// are used for buying and restoring.
				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
					return getInAppErrorMessage(response);
				for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
					JSONObject object = new JSONObject(details);
					InAppProduct product = sbNaviApplication.inAppProducts.itemWithIdentifier(object.getString("productId"));
					// Store entries whose productId matches no local product are skipped.
					if (product != null) {
						product.setPriceLocale(object.getString("price"));
						// The store reports prices in micro-units, so 1990000 becomes 1.99.
						product.setPrice(object.getLong("price_amount_micros") / 1000000.0);
						product.setRetrievedFromAppStore(true);
					}
				}
			} catch (Exception e) {
				// Any exception, including a JSON parse error or a call on a null mService, ends
				// the whole query and becomes the returned message.
				return e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		     super.onPostExecute(result);
		     self.queryRunning = false;
		     self.onInAppQueryFinished(result);

		     return;
		}
    }
    
    /**
     * Carries the product being bought; kept in the buyParams field so onActivityResult can still
     * tell which product the purchase screen was for.
     */
    public class InAppBuyParams {
        public InAppProduct product;

        public InAppBuyParams(InAppProduct product){
            this.product = product;
        }
    }

    public class InAppBuyResult {
        public boolean success;
        public String errorMessage;

        public InAppBuyResult(){
            this.success = false;
            this.errorMessage = null;
        }
    }

    /**
     * Asks the billing service for a purchase intent and launches it; success only means the Play
     * purchase screen was started, the actual outcome arrives later in onActivityResult.
     */
    public class InAppBuyTask extends AsyncTask<InAppBuyParams, String, InAppBuyResult> {
		@Override
		protected InAppBuyResult doInBackground(InAppBuyParams... buyParamsList) {
			InAppBuyResult op = new InAppBuyResult();

            try {
				InAppBuyParams params = buyParamsList[0];
				// The developer payload is passed as an empty string.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), params.product.appStoreID(), "inapp", "");
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					// If the bundle holds no BUY_INTENT, the null dereference on the next line is
					// caught below and reported as a failed buy.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Request code 1001 is the value onActivityResult checks to recognise this
					// purchase.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					op.success = true;
				} else {
					op.errorMessage = getInAppErrorMessage(response);
				}

            } catch (Exception e) {
                op.errorMessage = e.getMessage();
                op.success = false;
            }

            return op;
		}

		@Override
        protected void onPostExecute(InAppBuyResult op) {
             super.onPostExecute(op);
             self.onInAppBuyFinished(op);
        }
    }

    /**
     * ownedSkus lists only owned identifiers that match a known product, so its size is the count
     * shown to the user.
     */
    public class InAppRestoreResult {
        public boolean success;
        public String errorMessage;
        public ArrayList<String> ownedSkus;

        public InAppRestoreResult(){
            this.success = false;
            this.errorMessage = null;
            this.ownedSkus = new ArrayList<String>();
        }
    }

    public class InAppRestoreTask extends AsyncTask<String, String, InAppRestoreResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected InAppRestoreResult doInBackground(String... params) {
            InAppRestoreResult op = new InAppRestoreResult();
            try {
                // A null continuation token asks for the first page of owned in-app items.
                Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    for (String sku : ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
                        InAppProduct product = sbNaviApplication.inAppProducts.itemWithIdentifier(sku);
                        // Each matching product is marked purchased right here in the background
                        // step; identifiers with no local product are neither marked nor counted.
                        if (product != null) {
                            sbNaviApplication.productWasPurchased(product, true);
                            op.ownedSkus.add(sku);
                        }
                    }
                    op.success = true;
                } else {
                    op.errorMessage = getInAppErrorMessage(response);
                }
            } catch (Exception e) {
                op.errorMessage = e.getMessage();
            }
            return op;
        }

        @Override
        protected void onPostExecute(InAppRestoreResult op) {
            super.onPostExecute(op);
            self.onInAppRestoreFinished(op);
       }
    }

    InAppBuyTask buyTask;
    InAppBuyParams buyParams;
	private InAppQueryTask queryTask;
	private InAppRestoreTask restoreTask;
	
	/**
	 * Lets the inner task classes call back into this activity, including its private members.
	 */
	AppVersionActivity self = this;
    GroupedTableDataSection infoSection;
	GroupedTableDataSection upgradeSection;
	GroupedTableDataSection debugSection;
	GroupedTableDataSection redeemSection;
	GroupedTableDataSection restoreSection;
	
	GroupedTableDataItem infoItem;
	GroupedTableDataItem redeemPromoIDItem = null;
	GroupedTableDataItem redeemPromoCodeItem = null;
	GroupedTableDataItem redeemPromoButtonItem = null;
    GroupedTableDataItem restoreItem = null;
	
	/**
	 * Starts true because no price query has finished yet; InAppQueryTask clears it in
	 * onPostExecute.
	 */
	private boolean queryRunning = true;
	private boolean usePromoCode = false;
	private boolean redeemingInProccess = false;
    private boolean restoringInProccess = false;

	/**
	 * Set when an upgrade row is tapped and read later by the buy confirmation, the redeem
	 * confirmation and a successful redemption.
	 */
	private InAppProduct selectedProduct = null;
	private String promoID = null;
	private String promoCode = null;
	/**
	 * Holds the upgrade byte mask for the pending redemption; -1 until a promo tap computes it.
	 */
	private int desiredUpgrade = -1;

	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();

	// The Play Store's billing service; the products are queried once it is bound.
	private IInAppBillingService mService = null;
	/**
	 * When the service connects, a fresh price query starts; on disconnect mService goes null, and
	 * a task calling it then throws, is caught, and reports a failure instead of crashing.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			if (mService != null) {
				queryTask = new InAppQueryTask();
				queryTask.execute();
			}
		}
	};

	private EvledexHttpProtocol evledexProtocol = null;
	/**
	 * Request parameter names sent with the promo redemption call.
	 */
	private static String paramNamePromoID = "promoid";
	private static String paramNamePromoCode = "promocode";
	private static String paramNameDesiredUpgrade = "desiredupgrade";
	
	/**
	 * Returns null for BILLING_RESPONSE_RESULT_OK so callers can test for null before showing an
	 * alert; an unknown code such as 12 gives "Purchase Error Code: 12".
	 */
	public static String getInAppErrorMessage(int code){
		String errMsg = null;
		switch (code){
            case BILLING_RESPONSE_RESULT_OK:
                errMsg = null;
                break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                errMsg = "Purchase cancelled";
                break;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                errMsg = "Error connecting to GooglePlay";
                break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                errMsg = "Billing is unavailable";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                errMsg = "This item is not available in the Store";
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                errMsg = "Developer Error";
                break;
            case BILLING_RESPONSE_RESULT_ERROR:
                errMsg = "General Error";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                errMsg = "This item has already been purchased before. Please press 'Restore my purchases' to restore your purchased items.";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                errMsg = "Item not owned.";
                break;
            default:
                errMsg = String.format("Purchase Error Code: %d", code);
                break;
		}
		
		return errMsg;
	}
	
	/**
	 * Fills cryptoAlgos from the application, then creates the protocol with its encryption and
	 * signing algorithms and registers this activity as delegate so replies reach
	 * evledexHttpProtocolFinished; it must run before requestPromoID.
	 */
	private void initCrypto(){
		sbNaviApplication.getCryptoAlgorithms(this.cryptoAlgos);
		this.evledexProtocol = new EvledexHttpProtocol("https://api.navi.example/webservice/", this.cryptoAlgos.encryptionAlgorithm, this.cryptoAlgos.signingAlgorithm);
		this.evledexProtocol.delegate = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		// outAnimation is the exit animation, matching the pull-in used on entry.
		this.outAnimation = R.anim.push_out_to_right;
		
		this.setButtonLeftText("<Settings");
		this.setButtonRightText("Done");

		this.setMainTitle("App Edition");
		
		//Load App Version info
		sbNaviApplication.loadAppVersionInfo();
		
		//Initialize Crypto algorithms
		initCrypto();
		
		//Create table data
		//Application version section
		
		this.infoSection = this.tableData.addSection("APP INFORMATION", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// The title starts empty; refreshSections fills in the current edition.
		this.infoItem = this.infoSection.addSimpeItem("", "the current edition of your application",0, true);
		this.infoItem.rightImageRes = R.drawable.icon_info;
		this.infoItem.setRightButtonCanBeClicked(true);

        //Upgrade Options section
        this.upgradeSection = this.tableData.addSection("UPGRADE OPTIONS", "retrieving data from GooglePlay ...", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		//Promo Code section
		this.redeemSection = this.tableData.addSection("REDEEM A PROMO CODE", "press the 'Redeem a Promo Code' above to enter your Promo Code", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
        //Restore purchases section
        this.restoreSection = this.tableData.addSection("RESTORE PURCHASES", "restore your purchases after re-install or on another device, without extra charge", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		this.restoreItem = this.restoreSection.addSimpeItem("Restore my purchases", null, 0, false);
		
		refreshSections();

		// setPackage restricts the bind to the Play Store app's billing service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	
	@Override
	protected void onDestroy() {
		// Unbinds only while a service binder is held; after a disconnect mService is null and no
		// unbind happens.
		super.onDestroy();
		if (mService != null)
			unbindService(mServiceConn);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Returns the package version name with a prefix, or an error text if the package manager
	 * cannot find this package.
	 */
	private String getVersionInfo(){
		String verName = "";
		try { verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName; 
	    } catch (PackageManager.NameNotFoundException e) { return "error retrieving version info"; };
	    return "sbNavi version " + verName;
	}

	/**
	 * Rebuilds the info row, the upgrade rows and the redeem rows from the current edition and the
	 * state flags, then redraws the table; upgradeSection's subtitle is set by callers before they
	 * call this.
	 */
	private void refreshSections(){
		//Add Upgrade options...
		AppVersionType curVersion = sbNaviApplication.appVersion();

		this.infoItem.mTitle = String.format("Current Edition: %s", curVersion.getVersionString());
		this.infoItem.mSubtitle = "the current edition of your application";
		this.infoItem.userData = curVersion;
				
		this.upgradeSection.empty();
		// retrievedItems counts every product starting at the current edition, priced or not, so
		// the "no more upgrade options" row appears only when no such product exists; while prices
		// are still loading the section simply has no rows.
		int retrievedItems = 0;
		for (InAppProduct product : sbNaviApplication.inAppProducts){
			if (product.fromVersion() == curVersion){
				retrievedItems++;
			}
			// Only products whose store details arrived are listed.
			if (product.retrievedFromAppStore() && product.fromVersion() == curVersion){
				String subTitle;
				if (this.usePromoCode) {
					// The product chosen for a redemption in progress shows "redeeming ..." while
					// the others keep the promo hint.
					if (this.redeemingInProccess && this.selectedProduct.appStoreID() == product.appStoreID()){
						subTitle = "redeeming ...";
					} else {
						subTitle = "use your promo code";
					}
				} else {
					if (product.priceLocale() != null){
						subTitle = String.format("Price: %s", product.priceLocale());
					} else {
						subTitle = "Price: ...";
					}
				}
				GroupedTableDataItem newItem = this.upgradeSection.addSimpeItem(product.name(), subTitle,product.imageResId(),true);
				newItem.rightImageRes = R.drawable.info_button;
				newItem.setRightButtonCanBeClicked(true);
				// userData carries the product so click handlers can recover it from the row.
				newItem.userData = product;
			}
		}
		if (retrievedItems == 0){
			this.upgradeSection.addSimpeItem("", "no more upgrade options", 0, false);
		}
		
		//Add promo code section
		this.redeemSection.empty();
		// The redeem section has three states: busy while a redemption runs, the toggle plus two
		// text fields in promo mode, and just the toggle otherwise.
		if (this.redeemingInProccess) {
			this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Redeeming Promo Code ...", "please wait until your promo code is processed", 0, false);
		} else if (this.usePromoCode) {
			this.redeemSection.mSubtitle = "enter the promo ID and Code in the fields above and then select your desired upgrade option";
			this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Do not use a Promo Code", "press to hide the promo code", 0, false);
			this.redeemPromoIDItem = this.redeemSection.addTextField("Promo ID", null, 0);
			this.redeemPromoCodeItem = this.redeemSection.addTextField("Promo Code", null, 0);
		} else {
			this.redeemSection.mSubtitle = "press the 'Redeem a Promo Code' above to enter your Promo Code";
			this.redeemPromoButtonItem = this.redeemSection.addSimpeItem("Redeem a Promo Code", "press to use your promo code", 0, false);
		}
		
		this.reloadData();
	}

	@Override
	public void OnGroupedTableDataSectionItemRightButtonClick(
			GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemRightButtonClick(section, item);
		if (section == this.infoSection) {
			// The exact class is compared, so userData of any other type, a subclass included, is
			// ignored.
			if (item == this.infoItem && item.userData != null && item.userData.getClass().equals(AppVersionType.class)){
				AppVersionType version = (AppVersionType)item.userData;
				sbNaviApplication.showInfoBox(
					this, 
					String.format("%s", FeaturesLimits.featuresTextForVersion(version)), 
					String.format("%s Edition", version.getVersionString()),
					"OK");
				
			}
		} else if (section == this.upgradeSection){
			if (item.userData != null && item.userData.getClass().equals(InAppProduct.class)){
				InAppProduct product = (InAppProduct)item.userData;
				AppVersionType version = product.toVersion();
				sbNaviApplication.showAlertBox(
					this, 
					String.format("%s", FeaturesLimits.featuresTextForVersion(version)), 
					product.name(),
					"OK");
			}
		}
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);

		// In promo mode a tap confirms a redemption; otherwise it confirms a purchase.
		if (section == this.upgradeSection){
			if (item.userData != null && item.userData.getClass().equals(InAppProduct.class)) {
				InAppProduct product = (InAppProduct)item.userData;
				this.selectedProduct = product;
				if (this.usePromoCode) {
					// Taps are ignored while a redemption is running.
					if (this.redeemingInProccess == false){
						updateUserValues();
						this.redeemPromoIDItem.textEdit.clearFocus();
						this.redeemPromoCodeItem.textEdit.clearFocus();
						this.promoID = redeemPromoIDItem.getTextValue();
						this.promoCode = redeemPromoCodeItem.getTextValue();
						// The mask encodes the step from the product's fromVersion to its
						// toVersion; 0 is treated as no valid upgrade and blocks the request, as
						// does an empty ID or code.
						this.desiredUpgrade = AppVersion.getByteMaskForUpgrade(this.selectedProduct.fromVersion(), this.selectedProduct.toVersion());
						if (SbUtils.stringIsNotEmpty(this.promoID) && SbUtils.stringIsNotEmpty(this.promoCode) && this.desiredUpgrade != 0){
							// Request id 200 routes the answer to the redemption branch of
							// alertDialogFinished.
							sbNaviApplication.showAlertBox(
								this, 
								String.format("Are you sure you want to redeem the Promo Code '%s' with ID '%s'?", this.promoCode, this.promoID), 
								"Confirmation",
								"Yes",
								"Cancel",
								null,
								false,
								null,
								this,
								200);
						} else{
							sbNaviApplication.showAlertBox(this, "Please fill a PromoID and a PromoCode first", "Warning", "OK");
						}
					}
				
				} else {
                    // Buying is blocked while a restore runs; request id 100 routes the answer to
                    // sendBuyRequest.
                    if (this.restoringInProccess == false) {
                        sbNaviApplication.showAlertBox(
                            this,
                            String.format("Are you sure you want to buy '%s' for %s?", product.name(), this.selectedProduct.priceLocale()),
                            "Confirmation",
                            "Yes", "Cancel",
                            null, false, null,
                            this, 100);
                    }
				}
			}
		} else if (section == this.restoreSection){
            if (item == this.restoreItem && restoringInProccess == false){
                // The flag and row title are set before refreshing so the row shows progress and
                // repeated taps are ignored until onInAppRestoreFinished clears the flag.
                this.restoringInProccess = true;
                this.restoreItem.mTitle = "Restoring my purchases ...";
                this.upgradeSection.mSubtitle = "restoring earlier purchases ...";
                refreshSections();
                this.restoreCompletedTransactions();
            }
        } else if (section == this.debugSection){

		} else if (section == this.redeemSection) {
			// Toggling promo mode is blocked during a redemption so the fields it reads cannot
			// disappear mid-request.
			if (item == this.redeemPromoButtonItem && this.redeemingInProccess == false) {
				this.usePromoCode = !this.usePromoCode;
				refreshSections();
			}
		}
	}
	
	@Override
	public void alertDialogFinished(DialogInterface dialog, int requestId, Boolean buttonYesWasPressed, Boolean checkCboxValue, String editText) {
		
		switch(requestId) {
			case 100:
				if (buttonYesWasPressed){
					sendBuyRequest();
				}
				break;

			case 200:
				if (buttonYesWasPressed) {
					// Uses the ID, code and mask stored at tap time, not the current text field
					// contents.
					requestPromoID(this.promoID, this.promoCode, this.desiredUpgrade);
				}				
				break;
		}
	}
	
	private void sendBuyRequest(){
		this.upgradeSection.mSubtitle = String.format("buying '%s' ...", this.selectedProduct.name());
		refreshSections();
		
		// Stored in a field because onActivityResult and onInAppBuyFinished read the product from
		// it later.
		this.buyParams = new InAppBuyParams(this.selectedProduct);
		this.buyTask = new InAppBuyTask();
		this.buyTask.execute(this.buyParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 1001 is the request code InAppBuyTask used to launch the purchase screen.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK){
				// Only RESULT_OK marks the product purchased; result codes other than OK and
				// CANCELED are ignored.
				sbNaviApplication.productWasPurchased(
						this.buyParams.product, true);
				this.upgradeSection.mSubtitle = "purchase was successful";
				refreshSections();
			} else if (resultCode == Activity.RESULT_CANCELED){
				String errMsg = null;
				if (intent != null) {
					Bundle b = intent.getExtras();
					// A missing code defaults to -1, which gives "Purchase Error Code: -1"; a user
					// cancel gives code 1, shown as "Purchase cancelled".
					int response = b.getInt("RESPONSE_CODE", -1);
					errMsg = AppVersionActivity.getInAppErrorMessage(response);
					
					if (errMsg != null){
						sbNaviApplication.showAlertBox(this, errMsg, "Purchase Error", "OK");
					}
				}
				this.upgradeSection.mSubtitle = "purchase was cancelled";
                // Only the subtitle changed here, so the table is redrawn without rebuilding its
                // rows.
                notifyDataSetChanged();
			}
		}
	}

	/**
	 * Success means only that the purchase screen was launched, hence "purchasing" rather than a
	 * completed purchase.
	 */
	private void onInAppBuyFinished(InAppBuyResult op) {
		if (op.success) {
			this.upgradeSection.mSubtitle = String.format("purchasing '%s' ...", this.buyParams.product.name());
		} else {
			this.upgradeSection.mSubtitle = "purchase failed";
			
			if (op.errorMessage != null) {
				sbNaviApplication.showAlertBox(this, op.errorMessage, "Purchase Error", "OK");
			}
		}
		
		refreshSections();
		
	}

    /**
     * The restore row and flag are reset first so refreshSections shows the normal row and later
     * restore taps work again.
     */
    private void onInAppRestoreFinished(InAppRestoreResult op) {
        String msg;

        restoreItem.mTitle = "Restore my purchases";
        this.restoringInProccess = false;

        if (op.success){
            // For example, 1 restored item gives "One purchase was restored successfully" and 3
            // give "3 purchases were restored successfully"; with none only the subtitle changes
            // and no alert appears.
            if (op.ownedSkus.size() > 0){
                if (op.ownedSkus.size() == 1){
                    msg = String.format("One purchase was restored successfully");
                } else {
                    msg = String.format("%d purchases were restored successfully", op.ownedSkus.size());
                }
                this.upgradeSection.mSubtitle = msg;
                sbNaviApplication.showAlertBox(this, msg, "Restore Success", "OK");
            } else {
                this.upgradeSection.mSubtitle = "no purchases found to restore";
            }
        } else {
            this.upgradeSection.mSubtitle = "purchases restore failed";
            if (op.errorMessage != null) {
                sbNaviApplication.showAlertBox(this, op.errorMessage, "Restore Error", "OK");
            }
        }

        refreshSections();
    }

    /**
     * The subtitle and rebuild happen whatever the query returned; products whose details did not
     * arrive stay hidden because refreshSections lists only retrieved ones.
     */
    private void onInAppQueryFinished(String result){
		//Update upgrade options info
		this.upgradeSection.mSubtitle = "data retrieved from GooglePlay";
		refreshSections();
	}

    private void restoreCompletedTransactions() {
        restoreTask = new InAppRestoreTask();
        restoreTask.execute("");
    }

    private void requestPromoID(String promoID, String promoCode, int desiredUpgrade){
        // The flag is set and the sections refreshed before the call so the redeem section shows
        // progress and further promo taps are ignored until the reply arrives.
        this.redeemingInProccess = true;
        refreshSections();
        // Parameters are cleared first so values left from an earlier call are not sent again.
        this.evledexProtocol.clearParameters();
        this.evledexProtocol.addParameter("platform", 2);
        this.evledexProtocol.addParameter(paramNamePromoID, promoID);
        this.evledexProtocol.addParameter(paramNamePromoCode, promoCode);
        this.evledexProtocol.addParameter(paramNameDesiredUpgrade, desiredUpgrade);
        this.evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.RedeemPromoCode, sbNaviApplication.getDeviceID(), false);
    }
    
    /**
     * Handles the server's own answer once the HTTP call itself succeeded: a Failure shows the
     * protocol's error message, and a Success applies the upgrade only when upgradeFlag is 1.
     */
    private void processRedeemPromoResult(EvledexHttpProtocol protocol){
        switch (protocol.responseStatus) {
            case Failure:
                sbNaviApplication.showAlertBox(this, protocol.protocolErrorMessage, "Error", "OK");
                break;
                
            case Success:
                Integer upgradeFlag = (Integer)protocol.payload.get("upgradeFlag");
                Integer allowedUpgrades = (Integer)protocol.payload.get("allowedUpgrades");
                Integer maskTest = (Integer)protocol.payload.get("maskTest");
                
                if (upgradeFlag.intValue() == 1){
                    //Upgrade was applied
                    sbNaviApplication.productWasPurchased(this.selectedProduct, false);
                    this.promoCode = "";
                    this.promoID = "";
                    this.usePromoCode = false;
                    sbNaviApplication.showAlertBox(
                    		this, 
                    		String.format("Your promo code was redeemed successfully and your app has been upgraded to '%s' Edition", sbNaviApplication.appVersion().getVersionString()), 
                    		"Success", 
                    		"OK");
                }
                break;
                
            default:
                break;
        }
    }


	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol caller,
			EvledexHttpProtocolVerb verb,
			EvledexHttpProtocolFinishStatus status) {
		
		switch (status) {
			case Failure:
				sbNaviApplication.showAlertBox(this, caller.errorMessage, "Error", "OK");
				break;

			case Success:
				switch (verb) {
				case RedeemPromoCode:
					// Runs before the flag is cleared so the state it changes is shown in the same
					// refresh.
					processRedeemPromoResult(caller);
					this.redeemingInProccess = false;
					this.refreshSections();
					return;

				default:
					this.redeemingInProccess = false;
					this.refreshSections();
					return;
				}

			default:
				break;
		}
		this.redeemingInProccess = false;
		this.refreshSections();
	}

}
