/*
 * Holds a list of ThirdPartyApp entries that can be passed through a Parcel. writeToParcel writes
 * the list as a typed list, and the Parcel constructor reads it back in the same form using
 * ThirdPartyApp.CREATOR. getThirdPartyAppList returns the live list, so callers change this object
 * directly.
 */
package com.ixsarix.appReminder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallReminderAppList implements Parcelable {
    
    List<ThirdPartyApp> app_reminder = new ArrayList<ThirdPartyApp> ();

    public InstallReminderAppList() {
        super();
    }
    
    public List<ThirdPartyApp> getThirdPartyAppList() {
        return app_reminder;
    }
    
    public int getCount() {
        return (app_reminder!=null)?app_reminder.size():0;
    }
    
    /** Prints each app on its own line.
     */
    public String toString()
    {
        // Builds one line per app, each followed by "\n". An empty list gives "".
        String ret = "";
        Iterator<ThirdPartyApp> iter = app_reminder.iterator();

        while (iter.hasNext()) {
            ret += (iter.next()).toString();
            ret += "\n";
        }
        return ret;
    }
    
    //parcelable implementation
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel parcel, int arg1) {
        // Must match readFromParcel: both use the typed-list format with ThirdPartyApp entries.
        parcel.writeTypedList(app_reminder);
        
    }
    
    public static final Parcelable.Creator<InstallReminderAppList> CREATOR
    = new Parcelable.Creator<InstallReminderAppList>() {

        public InstallReminderAppList createFromParcel(Parcel in) {
            return new InstallReminderAppList(in);
        }

        public InstallReminderAppList[] newArray(int size) {
            // Any call that needs an array of this type from the creator fails here.
            throw new UnsupportedOperationException();
        }
    };
    
    public InstallReminderAppList(Parcel in) {
        // Runs the field initialiser first, so the list exists before readTypedList fills it.
        this();
        readFromParcel(in);
    }
    
    private void readFromParcel(Parcel in){
        in.readTypedList(app_reminder,ThirdPartyApp.CREATOR);
       
    }

}
