/*
 * Holds the cached reputation of one package and decides when that cache entry has gone stale.
 * Freshness depends on three things: lastUpdateTime, where -1 means never fetched or invalidated;
 * the locale the data was fetched in, compared with the reputation store's current locale; and a
 * time-to-live that the store supplies per rating.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.LeakTracer;
import com.zenrivio.debug.Tracer;

import java.util.List;

public class BaseReputation {
	
	private final String tag = "BaseReputation";

	/**
	 * Rating Unknown
	 */
	public final static int RATING_UNKNOWN    = 0;
	
	/**
	 * Rating Good
	 */
	public final static int RATING_GOOD		  = 1;
	
	/**
	 * Rating Low Risk
	 */
	public final static int RATING_LOW 	      = 2;
	
	/**
	 * Rating Medium Risk
	 */
	public final static int RATING_MEDIUM     = 3; 
	
	/**
	 * Rating High Risk
	 */
	public final static int RATING_HIGH       = 4;
	
	/**
	 * locale for unknown
	 */
	public final static String LOCALE_UNKNOWN = "unknown";
		
	/**
	 * Package Name
	 */
	public String pkgName;
	
	/**
	 * Reputation Score
	 */
	public int score = 0;
	
	/**
	 * Reputation rating
	 * @see #RATING_GOOD
	 * @see #RATING_LOW 
	 * @see #RATING_MEDIUM   
	 * @see #RATING_HIGH     
	 */
	public int rating = RATING_UNKNOWN;
	
	/**
	 * Developer Score
	 */
	public int devScore = 0;
	
	/**
	 * Locale
	 */
	public String locale = LOCALE_UNKNOWN;
	
	/**
	 * App reputation description list
	 */
	public List<ReputationDesc> descList;
	
	/**
	 * last Update Time
	 */
	public long lastUpdateTime = -1;
	
	/**
	 * reputation type
	 */
	public int type = 0;
	
	public BaseReputation() {
		LeakTracer.m(this, tag);
	}
	
	void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}
	
	void setLocale(String locale) {
		this.locale = locale;
	}
	
	boolean isLocaleStale(Context context) {
		// The factory result is cast to ReputationStoreImpl to reach getCurrentLocale, so the
		// factory must return that type.
		ReputationStoreImpl store = (ReputationStoreImpl) ReputationStoreFactory.getInstance(context);
		String currentLocale = store.getCurrentLocale();
		// Only an entry with a rating can be locale-stale; an unknown rating is never reported
		// stale here, whatever its locale.
		if (rating != RATING_UNKNOWN && !currentLocale.equalsIgnoreCase(locale))
			return true;
		else
			return false;		
	}
	boolean isExpired(ReputationStore store) {
		// A value of -1 marks an entry that was never fetched or was cleared by invalidate(), so
		// it is always expired.
		if (lastUpdateTime == -1)
			return true;
	    String currentLocale = ((ReputationStoreImpl)store).getCurrentLocale();
		// A null store locale skips the locale check, unlike in isLocaleStale.
		if (currentLocale != null && !currentLocale.equalsIgnoreCase(locale))
			return true;
		long currentTime = System.currentTimeMillis();
		long ttl;
		// Low, medium, high and any unrecognised rating all share the risky TTL.
		switch (rating) {
			case RATING_UNKNOWN:
				ttl = store.getUnknownTtl();
				break;
			case RATING_GOOD:
				ttl = store.getGoodTtl();
				break;
			case RATING_LOW:
			case RATING_MEDIUM:
			case RATING_HIGH:
			default:
				ttl = store.getRiskyTtl();
				break;
		}
		if (Tracer.isLoggable(tag, Log.DEBUG))
			Tracer.d(tag, "pkg = " + pkgName + " currentTime - lastUpdateTime = " +
				 (currentTime - lastUpdateTime) + " ttl = " + ttl);
		// Example: updated at 1000 ms, now 4000 ms, TTL 3000 ms gives 3000 >= 3000, so the entry
		// counts as expired exactly at the TTL boundary.
		if (currentTime - lastUpdateTime >= ttl)
			return true;
		else
			return false;
	}
	
	void invalidate() {
		// Setting -1 makes the next isExpired call return true, whatever the rating or locale.
		lastUpdateTime = -1;
	}

	void resetLocale() {
		this.locale = LOCALE_UNKNOWN;
	}

	@Override
	public String toString() {
		String ret = "pkgName = " + pkgName + "\n" +
					 "score = " + score + "\n" +
					 "rating = " + rating + "\n" + "\n" +
					 "devScore = " + devScore + "\n" +
					 "locale = " + locale + "\n" +
					  "lastUpdateTime = " + lastUpdateTime + "\n";
		if (descList != null) {
			ret += "==Descriptions: \n";
			for (ReputationDesc desc : descList) {
				ret += "name = " + desc.name + "\n" +
				"desc = " + desc.desc + "\n" +
				"group = " + desc.group + "\n" +
				"rating = " + desc.rating + "\n";
			}
		}
		return ret;
	}
}
