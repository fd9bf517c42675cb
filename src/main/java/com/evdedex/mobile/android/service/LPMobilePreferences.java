/*
 * Persists the chat button's appearance settings, the welcome text and the visitor ID in a private
 * SharedPreferences file. The Branding object is stored separately, by Java serialization, in a
 * file named "branding" in the app's private "data" directory. load fills an LPMobileAppSettings
 * from the stored values, using defaults for missing keys, then attaches whatever retrieveBranding
 * returns; savePreferences writes the same keys back plus a save timestamp. isLaunch and
 * setLastUsedTime share a last-used timestamp to decide whether more than 30 minutes have passed
 * since the last recorded use.
 */
package com.evdedex.mobile.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LPMobilePreferences {

	
	/**
	 * Name of the SharedPreferences file that every method here reads and writes.
	 */
	public static final String LOOK_IO_PREFERENCES = "LPMobilePreferences";	
	
	private static final String BUTTON_VISIBLITY= "buttonVisiblity";
	private static final String BUTTON_TEXT = "buttonText";
	private static final String BUTTON_TEXT_COLOR = "buttonTextColor";
	private static final String BUTTON_TINT = "buttonTint";	
	private static final String WELCOME_TEXT = "welcomeText";	
	private static final String LAST_SAVED = "lastSaved";
    private static final String LAST_USED = "lastUsed";
	private static final String VISITOR_ID = "visitorId";
	
	/**
	 * Missing keys fall back to the LPMobileAppSettings defaults for text, colour and tint, to 0
	 * for visibility, and to null for the welcome text and visitor ID.
	 */
	public static void load(Context context, LPMobileAppSettings appSettings)
	{
		SharedPreferences preferences = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
		appSettings.setButtonText( preferences.getString(BUTTON_TEXT, LPMobileAppSettings.DEFAULT_BUTTON_TEXT));
		appSettings.setButtonTextColor(preferences.getString(BUTTON_TEXT_COLOR, LPMobileAppSettings.DEFAULT_TEXT_COLCR));
		appSettings.setButtonTint(preferences.getString(BUTTON_TINT, LPMobileAppSettings.DEFAULT_BUTTON_TINT));
		appSettings.setButtonVisibility(preferences.getInt(BUTTON_VISIBLITY, 0));
		appSettings.setWelcomeText(preferences.getString(WELCOME_TEXT, null));
		appSettings.setVisitorID(preferences.getString(VISITOR_ID, null));
		
		// The branding passed here is null when no file exists or the file cannot be read.
		appSettings.setRetrievedBranding(retrieveBranding(context));
	}

	public static void savePreferences(Context context, LPMobileAppSettings appSettings)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(BUTTON_TEXT, appSettings.getButtonText());
		editor.putString(BUTTON_TEXT_COLOR, appSettings.getButtonTextColor());		
		editor.putString(BUTTON_TINT, appSettings.getButtonTint());
		editor.putInt(BUTTON_VISIBLITY, appSettings.getButtonVisibility());
		editor.putString(WELCOME_TEXT, appSettings.getWelcomeText());		
		editor.putLong(LAST_SAVED, System.currentTimeMillis());
		editor.putString(VISITOR_ID, appSettings.getVisitorID());
		// commit writes synchronously, so the calling thread blocks until the preferences are on
		// disk.
		editor.commit();
	}

    /**
     * With nothing stored the timestamp reads as 0, so the first call after install returns true;
     * a last use 40 minutes ago gives a difference of 2,400,000 ms, above 1,800,000, so it also
     * returns true.
     */
    static boolean isLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE);
        float lastTime = preferences.getFloat(LAST_USED,0);
        // more than 30 minutes since last use
        if(System.currentTimeMillis() - lastTime > 1.8E06F)
            return true;
        return false;
    }

    public static void setLastUsedTime(Context context)
    {
        // Stored with putFloat to match the getFloat in isLaunch, because SharedPreferences throws
        // ClassCastException when a key is read as a different type than it was written.
        context.getSharedPreferences(LOOK_IO_PREFERENCES, Context.MODE_PRIVATE).edit().putFloat(LAST_USED, System.currentTimeMillis()).commit();
    }

    public static void saveBrandingToFile(Context context, Branding branding)
	{
        // Only branding with both a non-empty string and a non-empty hash is written; otherwise
        // any existing file is left unchanged.
        if((branding!=null) && (!ServiceHelper.isEmpty(branding.getBrandingStr())) && !(ServiceHelper.isEmpty(branding.getBrandingHash())))
        {
            if(LPMobileLog.isDebug())
            LPMobileLog.d("<saveBrandingToFile> Start serialize new Branding obj to file");

            File dir = context.getDir("data", Context.MODE_PRIVATE);		// create directory
            File branding_file = new File(dir,"branding");
            FileOutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(branding_file);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                out.writeObject(branding);
                out.flush();
                // Closing the object stream also closes fileOut; the second close in the finally
                // block covers the case where writing throws before this line.
                out.close();
            }
            catch (IOException e)
            {
                LPMobileLog.e(e.toString());
            }
            finally
            {
                if (fileOut != null)
                {
                    try { fileOut.close(); } catch (IOException ignored) { }
                }
            }
        }
        else
        {
            if(LPMobileLog.isDebug())
                LPMobileLog.d("<saveBrandingToFile> Failed to serialized Branding obj to file");
        }
	}

    /**
     * Returns null when the file is absent or unreadable or holds a class that cannot be resolved;
     * the empty Branding created first is replaced on every path that returns.
     */
    public static Branding retrieveBranding(Context context)
    {
        Branding branding = new Branding();
        File dir = context.getDir("data", Context.MODE_PRIVATE);		// get directory
        File branding_file = new File(dir,"branding");
        FileInputStream fiis = null;
        ObjectInputStream obiis;
        Object anObject;
        try {
            fiis = new FileInputStream(branding_file);
            obiis = new ObjectInputStream(fiis);
            anObject = obiis.readObject();
            branding = (Branding)anObject;								//cast Object to Branding object
            obiis.close();
        }
        catch(IOException iEx)
        {
            if(LPMobileLog.isDebug())
            LPMobileLog.d(iEx.toString());
            branding=null;
        }
        catch(ClassNotFoundException CNFEx)
        {
            if(LPMobileLog.isDebug())
            LPMobileLog.d(CNFEx.toString());
            branding=null;
        }
        finally
        {
            if (fiis != null)
            {
                try { fiis.close(); } catch (IOException ignored) { }
            }
        }

        return branding;
    }

}
