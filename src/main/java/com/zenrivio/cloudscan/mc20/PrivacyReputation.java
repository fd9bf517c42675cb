/*
 * Extends the base reputation with privacy data for one package: a category with its own score and
 * rating, notable and whitelist flags, a summary and a list of risky libraries. The constructor
 * sets sentinel defaults, so fields that are never filled read as invalid, unknown or false.
 * toString renders the whole record, including each library's URLs.
 */
package com.zenrivio.cloudscan.mc20;

import android.text.TextUtils;

import java.util.List;

public class PrivacyReputation extends BaseReputation {
	/* privacy property values */
	public static final int PRIVACY_PROP_IS_FALSE = 0;
	public static final int PRIVACY_PROP_IS_TRUE  = 1;
	/**
	 * Sentinel value for categoryScore meaning no category score has been set.
	 */
	public static int PRIVACY_CATEGORY_SCORE_INVALID = -10000;
	
	/**
	 * Category score
	 */
	public int categoryScore;
	
	/**
	 * rating related with category score
	 */
	public int categoryRating;
	
	/**
	 *  privacy property enabled or disable
	 */
	public int notable;	

	/**
	 *  privacy white listed
	 */
	public int whiteListed;	
	
	/**
	 * descriptive summary
	 */
	public String summary;
	
	/**
	 * category code
	 */
	public String categoryCode;
	
	/**
	 * category
	 */
	public String category;
	
	/**
	 * risky library
	 */
	public List<RiskyLib> riskyLib;
	
	public PrivacyReputation(String pkgName){
		super();
		categoryScore = PRIVACY_CATEGORY_SCORE_INVALID;
		categoryRating = BaseReputation.RATING_UNKNOWN;
		notable = PRIVACY_PROP_IS_FALSE;
		whiteListed = PRIVACY_PROP_IS_FALSE;
		this.pkgName = pkgName;
	}
	
	public boolean isCategoryAvailable(){
		// TextUtils.isEmpty treats both a null and an empty category as unavailable.
		return !TextUtils.isEmpty(this.category);
	}
	
	public void setAppWhiteListed(int value) {
		whiteListed = value;
	}
	
	@Override
	public String toString() {
		String ret = "====Privacy Reputation\n" +
					super.toString() +
				     "categoryScore = " + categoryScore + "\n" +
				     "category = " + category + "\n" +
				     "notable = " + notable + "\n" +
				     "categoryRating = " + categoryRating + "\n" +
				     "categoryCode = " + categoryCode + "\n" +
				     "summary = " + summary + "\n";
		// A null riskyLib list leaves the library section out entirely.
		if (riskyLib != null) {
			ret += "==riskyLib: \n";
			for (RiskyLib lib : riskyLib) {
				ret += "lib.name = " + lib.name + "\n" +
				       "lib.rating = " + lib.rating + "\n" +
				       "lib.score = " + lib.score + "\n";
				// A library with a null URL list still prints its name, rating and score.
				if (lib.urlList != null) {
					ret += "=riskyLib.URL: \n";
					for (String url : lib.urlList) {
						ret += "lib.url = " + url + "\n";
					}
				}
			}
		}
		return ret;
	}
	
	
}
