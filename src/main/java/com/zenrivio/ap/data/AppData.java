/*
 * Holds one app's identity and reputation data for the app list, with public fields filled by
 * callers. It offers a copy constructor, a checked flag for selection, and ordering by app name.
 * Equality is by identity, while the hash comes from the package name.
 */
package com.zenrivio.ap.data;

import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.utils.AppDataItem;

import java.io.Serializable;
import java.util.List;

/**
 * Represent a generic holder class of app manager data.
 */
public class AppData implements AppDataItem, Serializable, Comparable
{
	private static final long serialVersionUID = -7933981902790561099L;
	
	public String pkgName;
    public String appName;
    public String appCategory;
    public String appCategoryCode;
    public String notableDesc;
    public int appCategoryRating;
    public int appRating;
    public int appScore;
    public boolean isNotable;
    public boolean isTrusted;
    public boolean hasCategory;
    public boolean isSystemApp;
    public boolean isWhiteListApp;
    /**
     * Private, unlike the other fields, and reached only through setChecked and isChecked. It is
     * the one field with an initializer, and the copy constructor carries it over.
     */
    private boolean isChecked = false;
    public List<ReputationDesc> descList;

    public AppData() {
        pkgName = null;
        appName = null;
        appCategory = null;
        appCategoryCode = null;
        notableDesc = null;
        appCategoryRating = 0;
        appRating = 0;
        appScore = 0;
        isNotable = false;
        isTrusted = false;
        hasCategory = false;
        isSystemApp = false;
        isWhiteListApp = false;
        descList = null;
    }
  
    public void setChecked(boolean v)
    {
    	isChecked = v;
    }
    
    public boolean isChecked()
    {
    	return isChecked;
    }
    
    /**
     * The copy shares the same descList reference as the source, so changes to that list show in
     * both objects.
     */
    public AppData(final AppData other) {
        pkgName = other.pkgName;
        appName = other.appName;
        appCategory = other.appCategory;
        appCategoryCode = other.appCategoryCode;
        appCategoryRating = other.appCategoryRating;
        appRating = other.appRating;
        appScore = other.appScore;
        notableDesc = other.notableDesc;
        isNotable = other.isNotable;
        isTrusted = other.isTrusted;
        hasCategory = other.hasCategory;
        isSystemApp = other.isSystemApp;
        isWhiteListApp = other.isWhiteListApp;
        isChecked = other.isChecked;
        descList = other.descList;
    }

    /**
     * A null argument compares as equal (0). A null appName on this side sorts first (-1) before
     * the other name is looked at.
     */
    public int compareName(final AppData o)
    {
        if(o == null)
        {
        	return 0;
        }
        if(appName == null) return -1;
        return appName.compareTo(o.appName);
    }

    @Override
    public int hashCode() {
    	// Throws NullPointerException when pkgName is null, as it is right after the no-argument
    	// constructor.
    	return pkgName.hashCode();
    }

    public boolean equals(Object o) {
        return this == o;
    }
    
    @Override
	public int compareTo(Object another) {
		// Casts to AppData, so comparing with any other type throws ClassCastException.
		return compareName((AppData)another);
	}
    
}
