/*
 * Utilities that drive the in-app purchase flow: getPaymentMethod reads the configured payment
 * method and normalises it to 1, 3 or 4 (or another configured value), and startODT or
 * getODTPendingIntent send the user to the screen for that method. The helpers around it build
 * in-app product ids, format subscription prices and discounts, and build a browser buy URL with
 * login and product-key parameters. They also send a buy-initiated analytics event.
 * checkPaymentMode runs a PaymentModeChecker and reacts to each state on the UI thread, sharing
 * the static wait dialog and bFinish flag across those callbacks.
 */
package com.ixsarix.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenrivio.activation.fragments.PostODTHandler;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.commandService.NetworkUtils;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.provision.ProvisionStore;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.AvailableSubscriptionsActivity;
import com.ixsarix.activities.PurchaseRedirectActivity;
import com.ixsarix.activities.WaitDialog;
import com.ixsarix.core.ActivationState;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PaymentModeChecker;
import com.ixsarix.managers.PriceStateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stateless apart from three static fields, so every call path shares the currency cache, the wait
 * dialog and the finish flag.
 */
public class ODTUtils {
	private static final String TAG = "ODTUtils";
	private static final String PRODUCT_KEY_PARAM = "epk=";
    private static final String LOGIN_PARAM = "login=";
	/**
	 * Built once by getPurchaseCurrency from a string-array resource and then reused for the life
	 * of the process.
	 */
	private static HashMap<String, String> mCurrencyMap = null;
	/**
	 * Wait dialog shown by checkPaymentMode while the checker reports state 2; it is dismissed and
	 * cleared before any later state is handled.
	 */
	static WaitDialog mProgDialog = null;
    /**
     * Set by each checkPaymentMode call and read by its callbacks, which reset it to false once
     * they have decided whether to finish the activity.
     */
    static boolean bFinish = false;

	/**
	 * Intent extra keys; SUBSCRIPTION_LIST carries the full parsed model list and
	 * SUBSCRIPTION_SELECTED carries a single model.
	 */
	public static final String ASP = "asp";
	public static final String SUBSCRIPTION_LIST = "subscription_list";
	public static final String SUBSCRIPTION_SELECTED = "subscription_selected";
	public static final String AUTO_RENEW = "auto_renew";
	
	
    public static boolean isODTEnabled(Context context){
        return ConfigManager.getInstance(context.getApplicationContext()).getBoolConfig(Configuration.ODT_ALLOWED);
    }
	
	/**
	 * The context is not used; the only effect is the success flag on the PostODTHandler
	 * singleton.
	 */
	public static void purchaseSucceeded(Context context){
        PostODTHandler.getInstance().setPurchaseSucceeded(true);
        Logger.debug(TAG, "purchase succeeded");
	}
	
	/**
	 * Returns true only when a purchase activity was started; any method other than 1, 3 or 4
	 * (including 2) shows the common purchase error and returns false.
	 */
	public static boolean startODT(Context context){		
		int nPurchaseMethod = getPaymentMethod(context);
		
		// The analytics event is sent only for the eBIZ and web methods, before dispatch, so it is
		// reported even if starting the activity then fails.
		if(nPurchaseMethod == 1 || nPurchaseMethod == 4) {
			reportBuyInitiatedAnalytics(context);
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "startODT() method = " + nPurchaseMethod);
		
	    switch(nPurchaseMethod){
		case 1://eBIZ Purchase
			return startEBizPurchase(context);
		case 3://InApp Purchase
			return startInAppPurchase(context);
		case 4://Web Purchase
			return startWebPurchase(context);
		default:
			MessageDialogUtils.showMessage(context, SettingsStore.getInstance(context).getAppName() , 
					context.getString(R.string.ws_purchase_error_common), null);
		}
		
		return false;
	}
	
	/**
	 * Returns null for any method other than 1, 3 or 4, and also for method 3 when isRenewAllowed
	 * is false.
	 */
	public static PendingIntent getODTPendingIntent(Context context){
		PendingIntent pi = null;
		int nPurchaseMethod = getPaymentMethod(context);
		switch(nPurchaseMethod){
		case 1://eBIZ Purchase
			pi = getEBizPurchasePendingIntent(context);
		break;
		case 3://InApp Purchase
			pi = getInAppPurchasePendingIntent(context);
		break;
		case 4://Web purchase
			pi = getWebPurchasePendingIntent(context);
		}
		return pi;
	}
	
	/**
	 * Starts from the subscriptions screen, but when renewal is allowed the intent is swapped for
	 * getInAppPurchaseIntent, which picks a screen by how many price points are stored.
	 */
	private static boolean startInAppPurchase(Context context){
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "startInAppPurchase() ");
		Intent intent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.getIntentObj(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(isRenewAllowed(context)){
			intent = getInAppPurchaseIntent(context);
		}
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the flag
		// is set again because the intent may have been replaced.
		if(!(context instanceof Activity))
		{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try{			
			context.startActivity(intent);	
		} catch(Exception e){
			Logger.error(TAG, "startInAppPurchase", e);
			return false;
		}
		return true;
	}
	
	/**
	 * No PendingIntent is made unless renewal is allowed, so callers must handle null.
	 */
	private static PendingIntent getInAppPurchasePendingIntent(Context context){
		PendingIntent pi = null;
		if(isRenewAllowed(context)){
			// From Android 12 (S) on, a PendingIntent has to state its mutability, so
			// FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT with request code 0 makes a
			// matching existing PendingIntent take the new extras.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				 pi = PendingIntent.getActivity(context, 0, getInAppPurchaseIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			 } else {
				 pi = PendingIntent.getActivity(context, 0, getInAppPurchaseIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
			 }
			
		}
		return pi;
	}
	
	private static Intent getInAppPurchaseIntent(Context context){
		getPaymentMethod(context);
		Intent intent;
		// Price points come from stored JSON; parseJson returns an empty list for empty input, so
		// the size checks below never see null.
		ArrayList<SubscriptionModel> models = parseJson(DataStorage.getInstance(context).getPricePointsJson());
		// Two or more models open the list screen with all of them; one model opens the purchase
		// screen with that model preselected; zero opens the purchase screen with no selection
		// extra.
		if(models.size() > 1){
			intent = QuaveVexIntents.SHOW_AVAILABLE_SUBSCRIPTIONS_ACTIVITY.getIntentObj(context);
			intent.putExtra(SUBSCRIPTION_LIST, models);
		}else{
			intent = QuaveVexIntents.SHOW_PURCHASE_ACTIVITY.getIntentObj(context);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(models.size() > 0){
				intent.putExtra(SUBSCRIPTION_SELECTED, models.get(0));
			}
		}
		return intent;
	}
	
	private static boolean startEBizPurchase(Context context){
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "startEBizPurchase() ");
	    Intent intent = getEBizPurchaseIntent(context);
		if(intent != null){
			if(!(context instanceof Activity))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try{
				context.startActivity(intent);
			} catch(Exception e){
				Logger.error(TAG, "startEBizPurchase", e);
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	private static PendingIntent getEBizPurchasePendingIntent(Context context){
		PendingIntent pi = null;
		
		// Same API-level split as the in-app case: FLAG_IMMUTABLE is required from S on.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			 pi = PendingIntent.getActivity(context, 0, getEBizPurchaseIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		 } else {
			pi = PendingIntent.getActivity(context, 0, getEBizPurchaseIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
		 }
		
		
		return pi;
	}
	
	private static Intent getEBizPurchaseIntent(Context context){
		Intent intent = QuaveVexIntents.SHOW_EBIZ_PAYMENT.getIntentObj(context);
		return intent;
	}
	
	private static boolean startWebPurchase(Context context){
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "startWebPurchase()");
		Intent intent = getWebPurchaseIntent(context);
		if(intent != null){
			if(!(context instanceof Activity))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try{
				context.startActivity(intent);
				// When called from an Activity, that activity is cast to PurchaseRedirectActivity
				// and closed after the checkout screen starts; a failed cast is caught below and
				// makes the method return false.
				if(context instanceof Activity)
					((PurchaseRedirectActivity)context).finish();
			} catch(Exception e){
				Logger.error(TAG, "startWebPurchase", e);
				return false;
			}
			return true;
		}
		
		return false;
	}
	
	private static PendingIntent getWebPurchasePendingIntent(Context context){
		PendingIntent p = null;
		// Same API-level split as the other PendingIntent builders.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			 p = PendingIntent.getActivity(context, 0, getWebPurchaseIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		 } else {
			p = PendingIntent.getActivity(context, 0, getWebPurchaseIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
		 }
		
		
		return p;
	}
	
	private static Intent getWebPurchaseIntent(Context context){
		Intent intent = QuaveVexIntents.SHOW_WEBCHECKOUT_ACTIVITY.getIntentObj(context);
		return intent;
	}
	
	/**
	 * Phones and tablets read separate config keys for the default product id.
	 */
	public static String getDefaultInAppPurchaseProductId(Context context){
		if(!SettingsStore.getInstance(context).isTabletDevice())
			return ConfigManager.getInstance(context).getStringConfig(Configuration.ODT_SP_DEFAULT_PRODUCT_ID);
		else
			return ConfigManager.getInstance(context).getStringConfig(Configuration.ODT_TABLET_DEFAULT_PRODUCT_ID);
	}
	
	public static String getInAppPurchaseProductId(Context context){
		return getInAppPurchaseProductId(context, "");
	}
	
	/**
	 * An empty or null ASP falls back to the configured affiliate/SKU pair for this device type.
	 * The chosen value is stored as the purchase ASP before it is normalised, and the returned id
	 * has commas and dashes turned into underscores, e.g. "a-b,c" becomes "a_b_c".
	 */
	public static String getInAppPurchaseProductId(Context context, String strAsp){
		String ASP = "";
		if(TextUtils.isEmpty(strAsp))
			ASP = getAffIdSKUPair(context);
		else
			ASP = strAsp;	
		DataStorage.getInstance(context).setPurchaseAsp(ASP);
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Purchase ASP = " + ASP);
		return ASP.replace(',', '_').replace('-', '_');
	}
	
	/**
	 * Appends "_" and the marketplace prefix only when the prefix is non-empty, e.g. default id
	 * "p" with prefix "m" gives "p_m", and an empty prefix gives "p".
	 */
	public static String getNewDefaultInAppPurchaseProductId(Context context,String strMarketplacePrefix){
		String ODTProductId = getDefaultInAppPurchaseProductId(context);
		StringBuffer ODTProductIdstrbuf = new StringBuffer(ODTProductId);
		if(!TextUtils.isEmpty(strMarketplacePrefix))
		{
			ODTProductIdstrbuf.append("_");
			ODTProductIdstrbuf.append(strMarketplacePrefix);
		}
		return ODTProductIdstrbuf.toString();
	}
	
	/**
	 * Same suffix rule as above, applied to the id from getInAppPurchaseProductId, which also
	 * stores the purchase ASP as a side effect.
	 */
	public static String getNewInAppPurchaseProductId(Context context, String strAsp, String strMarketplacePrefix){
		String ODTProductId = getInAppPurchaseProductId(context, strAsp);
		StringBuffer ODTProductIdstrbuf = new StringBuffer(ODTProductId);
		if(!TextUtils.isEmpty(strMarketplacePrefix))
		{
			ODTProductIdstrbuf.append("_");
			ODTProductIdstrbuf.append(strMarketplacePrefix);
		}
		return ODTProductIdstrbuf.toString();
	}
	
	
	public static String getProvisionId(Context context){
		String provisionId = "";
		provisionId = ProvisionStore.getString(context, "provisioning_id");
		
		return provisionId;
	}
	
	/**
	 * The configured ASP id is a template filled by StringFormatter with the stored ASP id
	 * parameter and the currency for the current network.
	 */
	public static String getInAppPurchaseASPId(Context context){		
		String aspId = ConfigManager.getInstance(context).getStringConfig(Configuration.ODT_ASP_ID);
		aspId = StringFormatter.format(aspId, new String[]{DataStorage.getInstance(context).getAspIdParam()
				, getPurchaseCurrency(context)});
		return aspId;
	} 
	
	/**
	 * get the purchase currency.
	 */
	private static synchronized String getPurchaseCurrency(Context context){
		// Lazy one-time build; synchronized so two threads cannot both create and fill the map.
		if(mCurrencyMap == null){
			mCurrencyMap = new HashMap();
			CharSequence[] currency = context.getResources().getTextArray(R.array.ws_purchase_currencies);
			if(currency != null){
				for(CharSequence a : currency){
					try{
						// Each resource entry is expected as "mcc,currency"; an entry with no
						// comma throws on strOut[1] and is skipped, and a repeated MCC keeps the
						// last value.
						String[] strOut = a.toString().split(",");
						mCurrencyMap.put(strOut[0], strOut[1]);
					}
					catch(Exception e){

					}
				}
			}
		}
		// An MCC with no entry in the map, including a null MCC, falls back to the configured
		// default currency.
		String mymcc = CommonPhoneUtils.getMCC(context);
		String currency = mCurrencyMap.get(mymcc);
		if(currency == null)
			currency = ConfigManager.getInstance(context).getStringConfig(Configuration.ODT_DEFAULT_CURRENCY);
		return currency;
	}
	
	private static String getAffIdSKUPair(Context context){
		String strPair = "";
		ConfigManager configManager = ConfigManager.getInstance(context);
		// Tablets and phones read different affiliate/SKU pair keys.
		Configuration config = SettingsStore.getInstance(context).isTabletDevice() ? Configuration.AFFID_SKU_PAIR_TAB : Configuration.AFFID_SKU_PAIR;  
		strPair = configManager.getStringConfig(config);
		return strPair;
	}
	
	
	
	/**
	 * A null activity returns at once. Otherwise the finish flag is stored statically and a
	 * PaymentModeChecker is started, whose listener may be called several times with new states.
	 */
	public static void checkPaymentMode(final Activity activity,
			ActivationState oldState, final boolean bFinish_){
		if(activity == null )
			return;
	    bFinish = bFinish_;
		
        Logger.debug(TAG, "Check Payment Mode");
        
        new PaymentModeChecker(activity, new PriceStateListener()
        {
            @Override
            public void newState(final int newState)
            {
                if(Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "New clu state" + newState);
                
                // Every state is handled on the UI thread because it shows or dismisses dialogs
                // and may finish the activity.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Any visible wait dialog is dismissed first, so state 2 always shows
                            // a fresh one and every other state leaves none showing.
                            if (mProgDialog != null && mProgDialog.isShowing())
                            {
                                mProgDialog.dismiss();
                                mProgDialog = null;
                            }
                            ConfigManager cm = ConfigManager.getInstance(activity);
                            switch(newState){
                                
                                case 2:
                                    if (mProgDialog == null)
                                    {
                                        mProgDialog = WaitDialog.show(activity, SettingsStore.getInstance(activity).getAppName(),
                                                activity.getString(R.string.ws_purchase_wait_title));
                                    }
                                    break;
                                    
                                // State 4 starts the purchase: the web method with the product-key
                                // flag set goes to the browser buy URL, and every other case goes
                                // through startODT.
                                case 4:
                                    int purchaseMethod = ODTUtils.getPaymentMethod(activity);
                                    boolean addProductKeyServerToBuyUrl = cm.getBoolConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL);
                                    if(Logger.isLoggable(TAG, Log.DEBUG))
                                        Logger.debug(TAG, "newState() method = " + purchaseMethod + ", addProductKeyServerToBuyUrl = " + addProductKeyServerToBuyUrl);
                                    if (purchaseMethod == 4 
                                            && addProductKeyServerToBuyUrl)
                                    {
                                        ODTUtils.startBSCommandInBrowser(activity);
                                    }
                                    else
                                    {
                                        ODTUtils.startODT(activity);
                                    }
                                    // Finish activity irrespective of whether buy command is successful or failed
                                    if(bFinish)
                                    {
                                        // Only the eBIZ and in-app methods finish the activity
                                        // here; web purchase already closes a
                                        // PurchaseRedirectActivity in startWebPurchase.
                                        if(purchaseMethod == 1 
                                                || purchaseMethod == 3){
                                            activity.finish();
                                        }
                                        bFinish = false;
                                    }
                                    break;
                                    
                                case 3:
                                    int paymentMethod = ODTUtils.getPaymentMethod(activity);
                                    boolean addProductKeySvrBuyUrl = cm.getBoolConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL);
                                    boolean showBuyNowPageInBrowser = cm.getBoolConfig(Configuration.SHOW_BUY_NOW_PAGE_IN_BROWSER);
                                    // State 3 starts the purchase only when the method is not
                                    // in-app and the buy page is not meant for the browser; the
                                    // inner switch then decides about finishing.
                                    if (paymentMethod != 3 
                                            && !showBuyNowPageInBrowser)
                                    {
                                        ODTUtils.startODT(activity);
                                    }
                                    
									switch (paymentMethod) {
									case 1:
										if (bFinish)
											activity.finish();
										bFinish = false;
										break;
									// For the in-app method the activity is finished only after
									// the user clicks the ERROR_NO_INTERNET dialog.
									case 3:
										DialogUtils
												.showDialog(activity,
														Constants.DialogID.ERROR_NO_INTERNET,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																if (bFinish) {
																	activity.finish();
																}
																bFinish = false;
															}
														});
										break;
									// For the web method the dialog is shown only when the product
									// key belongs in the buy URL; neither branch finishes the
									// activity.
									case 4:
										if (addProductKeySvrBuyUrl) {
											DialogUtils
													.showDialog(activity,
															Constants.DialogID.ERROR_NO_INTERNET,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface arg0,
																		int arg1) {
																	bFinish = false;
																}
															});
										} else {
											bFinish = false;
										}
										break;
									default:
										bFinish = false;
									}
									break;
                                // State 5 cancels the dialog and clears it; after the dismissal at
                                // the top the field is already null here.
                                case 5:
                                    if (mProgDialog != null)
                                    {
                                        mProgDialog.cancel();
                                        mProgDialog = null;
                                    }
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error(TAG, "exception", e);
                        }
                    }
                });
            }
            
        }, oldState).start();
	}
	
	/**
	 * Returns a new list: empty for empty input, otherwise each array element that maps to a model
	 * with a non-empty price. An exception inside the loop stops it but keeps the models added so
	 * far, so a bad third element still returns the first two.
	 */
	public static ArrayList<SubscriptionModel> parseJson(String strJason){
		ArrayList<SubscriptionModel> modelList = new ArrayList<SubscriptionModel>();
		if(!TextUtils.isEmpty(strJason)){
			Gson gson = new Gson();
			JsonArray jsonArray = new JsonParser().parse(strJason).getAsJsonArray();
			if(jsonArray.size() > 0){
				try{
					for(int nIndex = 0; nIndex < jsonArray.size(); nIndex ++){
						JsonElement element = jsonArray.get(nIndex);
						SubscriptionModel subscriptionModel = gson.fromJson(element, SubscriptionModel.class);
						if(subscriptionModel != null && !TextUtils.isEmpty(subscriptionModel.getPrice()))
						{
							modelList.add(subscriptionModel);
						}
					}
				} catch(Exception e){
					Logger.error(TAG, "get subscription models from json...", e);
				}
			}
		}
		return modelList;
	}
	
	/**
	 * Free and trial users may always renew; other users only when the whole days left are at most
	 * ODT_RENEWAL_BANNER_CHECK_DAY.
	 */
	private static boolean isRenewAllowed(Context context){
		ConfigManager cm = ConfigManager.getInstance(context);
		DataStorage ds = DataStorage.getInstance(context);
		boolean bShowRenewalAlert = false;
		boolean isFreeUser = cm.isFree();
		boolean isTrialUser = cm.isTrial();
		long daysLeft = 0;
        long lValidity = ds.getRemainingValidity(false);
        // Validity is in milliseconds and rounded up to whole days, e.g. 1 ms gives 1 day and
        // 86,400,001 ms gives 2. A negative value leaves daysLeft at 0, which allows renewal
        // whenever the configured day is 0 or more.
        if(lValidity >= 0){
        	daysLeft = (lValidity + 86400000 - 1) / 86400000;
        }
        int expiryDate = cm.getIntConfig(Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        bShowRenewalAlert = isFreeUser || isTrialUser || daysLeft <= expiryDate;
        return bShowRenewalAlert;
	}
	
	/**
	 * A non-numeric duration makes Integer.parseInt throw out of this method; an empty duration
	 * counts as 0 days and uses the default text.
	 */
	public static String getSubscriptionDisplayText(Context context, SubscriptionModel model){
		int days = 0;
		if(!TextUtils.isEmpty(model.getDuration()))
			days = Integer.parseInt(model.getDuration());
		String currencyCode = model.getCurrency();
		if(Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Currency Code = " + currencyCode);
		// An empty currency becomes USD; Currency.getInstance throws for a code it does not know.
		if(TextUtils.isEmpty(currencyCode))
			currencyCode = "USD";
		String strCurr = "";
		// On API level 7 an INR price shows the code itself rather than a symbol; every other case
		// uses the locale symbol.
		if((android.os.Build.VERSION.SDK_INT != 7) || (!currencyCode.equalsIgnoreCase("INR")))
			strCurr = java.util.Currency.getInstance(currencyCode).getSymbol();
		else
			strCurr = currencyCode;
		ConfigManager configManager = ConfigManager.getInstance(context);
		
		/** Check whether its amazon campaign price:
		 * installed from amazon and within the amazon campaign period.
		 */
		boolean blsAmazonCampaignPrice = isAmazonCampaignPriceDuration(context,  currencyCode);
		
		StringBuffer sb = new StringBuffer();
		String price = "";
		int nType = 0;/*0 : discount as second value, 1: duration as second value*/
		// 30 and 365 days choose the monthly or yearly text, with a payment or subscription
		// wording depending on whether the caller is the subscriptions screen. Any other duration
		// uses the default text with nType 1, so the duration replaces the discount as the second
		// format value.
		switch(days){
		case 30:
			if(context instanceof AvailableSubscriptionsActivity)
				sb.append(context.getResources().getString(R.string.monthly_payment_text));
			else
				sb.append(context.getResources().getString(R.string.monthly_subscription_text));

			price = (blsAmazonCampaignPrice == true) ? 
					(strCurr + " " + configManager.getStringConfig(Configuration.AMAZON_CAMPAIGN_MONTHLY_PRICE)) : (strCurr + " " + model.getPrice()); 

			break;
		case 365:
			if(context instanceof AvailableSubscriptionsActivity)
				sb.append(context.getResources().getString(R.string.yearly_payment_text));
			else
				sb.append(context.getResources().getString(R.string.yearly_subscription_text));

			price = (blsAmazonCampaignPrice == true) ? 
					(strCurr + " " + configManager.getStringConfig(Configuration.AMAZON_CAMPAIGN_YEARLY_PRICE)) : (strCurr + " " + model.getPrice());
			
			break;
		default:
			sb.append(context.getResources().getString(R.string.default_subscription_text));
			price = strCurr + " " + model.getPrice();
			nType = 1;
			break;
		}
		
		String discountPrice = "";
		// A discount is considered only when the model has one. During the campaign the configured
		// discount string is used instead of the model's.
		if(!TextUtils.isEmpty(model.getDiscountPercentage())){
			int discount = 0;
			if(blsAmazonCampaignPrice == true)
				/* set discount percent value */
				discountPrice = configManager.getStringConfig(Configuration.AMAZON_CAMPAIGN_DISCOUNT_PRICE);
			else
				discountPrice = model.getDiscountPercentage();
			
			// A non-numeric discount leaves discount at 0, so the text is added only if the
			// configured cutoff is 0 or less.
			try{
				discount = Integer.parseInt(discountPrice);
			}
			catch(Exception e){
				if(Logger.isLoggable(TAG,Log.DEBUG))
					Logger.debug(TAG,"Discount received is not a number: " + 
							model.getDiscountPercentage() + " exception = " + e);
			}
			
			if(discount >= ConfigManager.getInstance(context).getIntConfig(Configuration.SHOW_DISCOUNT_PERCENTAGE_LOWER_CUTOFF)){
				sb.append(" ");
				sb.append(context.getResources().getString(R.string.discount_text));
			}
		}
			
		
		// The chosen text is filled with the price and either the duration (nType 1) or the
		// discount string, e.g. 45 days gives "<symbol> <price>" and "45".
		return StringFormatter.format(sb.toString(), new String[]{price, nType == 1?model.getDuration():discountPrice});
	}
	
/**
 * Check whether its campaign price, if its campaign period then its return true otherwise false
 */
	private static boolean isAmazonCampaignPriceDuration(Context context,  String currencyCode) {
		
		/** Check whether its campaign price
		 *
		 * 1. installed from amazon,
		 * 2. currency is USD or CAD, and
		 * 3. its amazon campaign period.
		 */
    	boolean blnCmpBtwDates = false;
    	
    	/** Check campaign is running */
    	if(CommonPhoneUtils.isInstalledFromAmazon(context) && (currencyCode.toLowerCase().equals("usd") 
    			|| currencyCode.toLowerCase().equals("cad"))){
    		
    		// The campaign applies only when both the install-source check and the USD/CAD check
    		// pass.
    		ConfigManager cm = ConfigManager.getInstance(context);
	    	
			// Start, end and today are all handled as MM/dd/yyyy, so the time of day is dropped
			// and the comparison is by calendar date.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	        java.util.Date startDate,endDate;
	        java.util.Date currentDate;
	        
	        try {
	        	String sDate = cm.getStringConfig(Configuration.AMAZON_CAMPAIGN_START_DATE);
				startDate = (java.util.Date)formatter.parse(sDate);

				String eDate = cm.getStringConfig(Configuration.AMAZON_CAMPAIGN_END_DATE);
				endDate = (java.util.Date)formatter.parse(eDate);
				
				/** check current date within date interval(startDate & endDate) */
				String systemDate = DateFormatUtils.formatDate(context, System.currentTimeMillis());
				// Today is formatted by DateFormatUtils and parsed back with this formatter; if
				// that text is not MM/dd/yyyy, the ParseException leaves the result false.
				currentDate = formatter.parse(systemDate);
				// Both ends are inclusive: today equal to the start or the end date still counts
				// as within the campaign.
				if(currentDate.compareTo(startDate) >= 0 && currentDate.compareTo(endDate) <= 0){
					blnCmpBtwDates = true;
				}
				
	        } catch (ParseException e) {
			}
    	}
    	
    	return blnCmpBtwDates;
	}	
	
	/**
	 * start the buy command in the browser, or check the payment mode first
	 * when the product key has to be added to the buy URL
	 */
	public static void startBuyCommandInBrowser(Activity context){
		// With the product-key flag set, the payment mode is checked first without finishing the
		// activity, and state 4 then opens the browser; otherwise the buy URL opens directly.
		if(context == null)
		{
			return;
		}
		if(ConfigManager.getInstance(context).getBoolConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL))
			ODTUtils.checkPaymentMode(context, null , false);
		else
			ODTUtils.startBSCommandInBrowser(context);
	}
	
	/**
	 * create a BS command and send it to server through the browser
	 */
	private static void startBSCommandInBrowser(Context context){
		// Any failure while building or opening the URL is logged and no browser is started.
		try{
			if(Logger.isLoggable(TAG, Log.DEBUG))
				Logger.debug(TAG, "startBSCommandInBrowser() ");
	    	ConfigManager cm = ConfigManager.getInstance(context);
		    String strServerBuyURL = cm.getConfig(Configuration.SERVER_BUY_URL).getValue();
		    String params[] = new String[2];
		    // The buy URL template is filled with the key id and the URL-encoded device id, with
		    // its dashes turned into tildes first.
		    params[0] = cm.getConfig(Configuration.ENC_KEY_ID).toString();
		    params[1] =  (NetworkUtils.encode(DeviceHelper.getId(context).replace('-', '~')));
		    strServerBuyURL = StringFormatter.format(strServerBuyURL, params);
		    
            if (cm.getBoolConfig(Configuration.ADD_LOGINPARAM_TO_SERVER_BUY_URL))
            {
                String email = RegistrationStorage.getInstance(context).getEmail();
                // An email that fails the format check is replaced by the device account email.
                if(!StringFormatter.isValidEmail(email))
                {
                    email = AccountUtils.getAccountEmail(context);
                }
                
                if (Logger.isLoggable(TAG, Log.DEBUG))
                {
                    Logger.debug(TAG, "startBSCommandInBrowser() Before altering login param in buy URL is - " + strServerBuyURL);
                }
                // The search runs on a lower-cased copy, and the email is inserted right after the
                // first "login=" in the original URL, e.g. "u?login=&x" becomes "u?login=" + email
                // + "&x". A URL without the parameter is left unchanged.
                int loginParamStartPos = strServerBuyURL.toLowerCase().indexOf(LOGIN_PARAM);
                if(loginParamStartPos >= 0)
                {
                    loginParamStartPos += LOGIN_PARAM.length();
                    strServerBuyURL = strServerBuyURL.substring(0, loginParamStartPos) + email + strServerBuyURL.substring(loginParamStartPos);
                }
            }
		    
		    if(cm.getBoolConfig(Configuration.ADD_PRODUCT_KEY_PARAM_TO_SERVER_BUY_URL))
		    {
    			String key = ProvisionStore.getString(context, "product_encrypted_key");
    			
    			if (Logger.isLoggable(TAG, Log.DEBUG))
    			{
    				Logger.debug(TAG, "startBSCommandInBrowser() Before altering epk param in buy URL is - " + strServerBuyURL);
    			}
    			// Same insertion rule for the first "epk=": the stored encrypted product key goes
    			// right after the '='.
    			int epkParamStartPos = strServerBuyURL.toLowerCase().indexOf(PRODUCT_KEY_PARAM);
    			if(epkParamStartPos >= 0)
    			{
    				epkParamStartPos += PRODUCT_KEY_PARAM.length();
    				strServerBuyURL = strServerBuyURL.substring(0, epkParamStartPos) + key + strServerBuyURL.substring(epkParamStartPos);
    			}
		    }
		    
		    if(Logger.isLoggable(TAG, Log.DEBUG))
			{
			    Logger.debug(TAG, "startBSCommandInBrowser() Hitting URL in the browser");
			}
    		// An ACTION_VIEW intent with the URL lets the system browser or another handler open
    		// the buy page.
    		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(strServerBuyURL));
    		context.startActivity(intent);
		}catch(Exception e)
		{
			Logger.error(TAG, "startBSCommandInBrowser() Exception in sending BS to server", e);
		}
	}
	
	/**
	 * Method 5 is treated as 1. In-app (3) also falls back to 1 when there is no connectivity, or
	 * on a tablet where account changes are restricted.
	 */
	public static int getPaymentMethod(Context context){
		ConfigManager cm = ConfigManager.getInstance(context);
		int payment_method = cm.getIntConfig(Configuration.ODT_PAYMENT_METHOD);
		// payment method 5 is handled as eBIZ purchase
		if(payment_method == 5)
			payment_method = 1;
		if((payment_method == 3&& !ConnectivityUtils.isAvailable(context)))
			payment_method = 1;
		// UserManager.getUserRestrictions is available from API level 18, so the account
		// restriction check is skipped on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			DataStorage ds = DataStorage.getInstance(context);
			if((payment_method == 3) && ds.isTablet()) // Means its tablet
			{
				UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
				if(um.getUserRestrictions().getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false)) // Means accounts disabled by owner, so we cant do inapp purchase
				{
					payment_method = 1;
				}
			}
		}

		return payment_method;
	}
	
	/**
	 * Turns the normalised method into the label used for analytics and the check in
	 * reportBuyInitiatedAnalytics; method 2 has a name even though startODT has no branch for it,
	 * and unknown values give "".
	 */
	public static String getPaymentMethodName(Context context){
		String paymentMethodName = "";
		int paymentMethod = getPaymentMethod(context);
		switch(paymentMethod)
		{
			case 1:
				paymentMethodName = "eBIZ";
				break;
			case 3:
				paymentMethodName = "Google Checkout";
				break;
			case 4:
				paymentMethodName = "Web";
				break;
			case 2:
				paymentMethodName = "Northwind License Keys";
				break;
			default:
				paymentMethodName = "";
		}
		return paymentMethodName;
	}
	
	/**
	 * Types 5 and 6 share the non-registered string and 1 and 4 share the paid string; any other
	 * type gives "".
	 */
	public static String getLicenseType(Context context){
		String subscriptionType = "";
		FeatureConfig licenseMgr = new LicenseManager(context);
		int licensetype_ = licenseMgr.getLicenseType();		
		switch (licensetype_) { 
		case 5: 
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_non_register);	
			break; 
		case 6:
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_non_register);	
			break; 
		case 3:
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_trial_report);	
			break; 
		case 1:
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_paid_report);
			break; 
		case 4: 
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_paid_report);
			break; 
		case 2: 
			subscriptionType = context.getString(com.zenrivio.framework.resources.R.string.basic_user_subscription_report);
			break; 
		}	
		
		return subscriptionType;
	}
	
	/**
	 * Only license types 3 and 4 count as paid here.
	 */
	public static boolean isPaidUser(Activity context){
		FeatureConfig licenseMgr = new LicenseManager(context);
		boolean isPaidUser = false;		
		if(licenseMgr.getLicenseType() == 3
				|| licenseMgr.getLicenseType() == 4)
		{
			isPaidUser = true;
		}
		return isPaidUser;
	}
	
	public static void reportBuyInitiatedAnalytics(Context context){
		ConfigManager cm = ConfigManager.getInstance(context);
		String paymentMethod = getPaymentMethodName(context);
		String licenseType = getLicenseType(context);
		String paymentUrl = "";
		// A payment URL is reported only for the web method; the others send an empty string.
		if(paymentMethod.equals("Web"))
		{
			paymentUrl = cm.getStringConfig(Configuration.ODT_PAYMENT_URL);
		}
		ReportSession session =new ReportSessionImpl(context);
		// Nothing is built or sent when reporting is disabled for the session.
		if(session.isEnabled()){
			Report report = ReportFactory.createReport("event");
			report.putField("event","payment_buy_initiated");
			report.putField("feature","General");
			report.putField("category","Payment");
			report.putField("action","Buy Initiated");
			report.putField("label",paymentMethod);
			report.putField("Product_HitScopeLicense", licenseType);
			report.putField("Product_Purchase_WebURL", paymentUrl);
			report.putField("interactive",String.valueOf(true));
			report.putField("userInitiated",String.valueOf(true));
			session.send(report);
		}
	}
}
