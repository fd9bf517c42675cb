/*
 * Carries one app's name map, package name, download URL and icon file name, and lets them cross
 * Android component boundaries as a Parcel. writeToParcel and the CREATOR's parseParcel must
 * handle the four fields in the same order.
 */
package com.ixsarix.appReminder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ThirdPartyApp implements Parcelable {
    
    /**
     * A map of name strings, written whole with writeMap and rebuilt with readHashMap, so it is
     * replaced rather than merged when unparcelled.
     */
    private HashMap<String,String> name = new HashMap<String,String>();
    private String package_name;
    private String download_url;
    private String file_icon;
    
    public ThirdPartyApp() {
        super();
    }
    
    public HashMap<String,String> getAppName() {
        return name;
    }
    public String getPackageName() {
        return package_name;
    }
    public String getFileIcon() {
        return file_icon;
    }
    
    /** Prints all fields of the app.
     */
    public String toString() {
        // Includes download_url, which has no getter, so this is the only place outside the Parcel
        // that shows it.
        String ret = "appName:" + this.name.toString() + 
            " package_name: " + package_name + 
            " download_url: " + download_url +
            " file_icon:" + file_icon;
        return ret;
    }
    
    //parcelable implementation
    public int describeContents() {
        return 0;
    }
    
    /**
     * The write order is name, package_name, download_url, file_icon; parseParcel reads them back
     * in that order, so reordering either side shifts every later field.
     */
    public void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeMap(name);
        parcel.writeString(package_name);
        parcel.writeString(download_url);
        parcel.writeString(file_icon);
    }
    
    public static final Parcelable.Creator<ThirdPartyApp> CREATOR
    = new Parcelable.Creator<ThirdPartyApp>() {

        public ThirdPartyApp createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public ThirdPartyApp[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
        
        // Builds an instance with the no-argument constructor and then overwrites every field
        // straight from the Parcel.
        public ThirdPartyApp parseParcel (Parcel in){
        	ThirdPartyApp ret = new ThirdPartyApp();     	
        	ret.name = in.readHashMap(HashMap.class.getClassLoader());
        	ret.package_name = in.readString();
        	ret.download_url = in.readString();
        	ret.file_icon = in.readString();
            return ret;
        }
    };

}
