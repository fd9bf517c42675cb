package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ixsarix.resources.R;

/**
 * Each constant pairs a numeric type code with a label, a content URI to scan and the columns
 * joined into a row's change-detection string. The codes do not follow declaration order, so
 * ordinal() cannot stand in for mnType.
 */
public enum DataTypes {
    SMS 			(0, R.string.ws_sms, Uri.parse("content://sms"), new String[] {"_id", "date"}                ),
    CONTACTS		(1, R.string.ws_contacts, Contacts.People.CONTENT_URI, new String[] {"_id", "name", "notes"}   ),
    /**
     * CONTACTS2 has code 8, an empty URI and no hash columns, and getBackupType never returns it.
     */
    CONTACTS2		(8, R.string.ws_contacts, Uri.parse(""), new String[] { }   ),
    APPTS			(2, R.string.ws_appts, null, new String[] { }   ),
    CALL_LOGS		(3, R.string.ws_call_logs, CallLog.Calls.CONTENT_URI, new String[] {"_id", "date"}    ),
    
  PHOTOS			(4, R.string.ws_photos, MediaStore.Images.Media.INTERNAL_CONTENT_URI, new String[] {"_id", "date_added", "date_modified"}    ),
  PHOTOS_MC		(5, R.string.ws_photos, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "date_added", "date_modified"}    ),
  VIDEOS		(6, R.string.ws_videos, MediaStore.Video.Media.INTERNAL_CONTENT_URI, new String[] {"_id", "date_added", "date_modified"}    ),
  VIDEOS_MC		(7, R.string.ws_videos, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {"_id", "date_added", "date_modified"}    );
  
    private int mnLabelId;
    public int mnType;
    public Uri mUri;
    public String[] mstrColsForHash;
    public static final String TAG = "DataTypes";
        
    DataTypes(int nType, int nLabelId, Uri uri, String[] hashCols) {
        mnType = nType;
        mUri = uri;
        mstrColsForHash = hashCols;
        mnLabelId = nLabelId;
    }
    
    /**
     * Maps a code back to its constant. Code 8 and any unlisted code return null, so callers must
     * check the result.
     */
    public static DataTypes getBackupType(int nType) {
    	DataTypes backupType = null;
        switch (nType) {
            case 0:
            	backupType = SMS;
                break;
            case 1:
            	backupType = CONTACTS;
            	break;
            case 2:
            	backupType = APPTS;
            	break;
            case 3:
            	backupType = CALL_LOGS;
            	break;
            case 4:
            	backupType = PHOTOS;
            	break; 
            case 5:
            	backupType = PHOTOS_MC;
            	break;
            case 6:
            	backupType = VIDEOS;
            	break;
            case 7:
            	backupType = VIDEOS_MC;
            	break;
            default:
                break;
        }
        return backupType;
    } 
    
    public int getType() {
        return mnType;
    }
    
    /**
     * The cursor must already sit on a row. The result joins every column of that row as plain
     * text and is not a digest. For CONTACTS the same person's phone, organization and
     * contact-method rows are appended, so editing any of them changes the string.
     */
    public String getHashString(Context context, Cursor c) {
        StringBuilder buf = new StringBuilder(30);
        for (int nId = 0; nId < c.getColumnCount(); nId++) {
            buf.append(c.getString(nId));
        }
        
        if (this == DataTypes.CONTACTS) {
            buf.append(getCustomContactsHashString(context, c));
        }
        return buf.toString();
    }
    
    protected String getCustomContactsHashString(Context context, Cursor contacts) {
        // Column 0 of the contacts cursor must be the person _id, which is why _id comes first in
        // CONTACTS' hash columns.
        int nId = contacts.getInt(0);
        String [] phonesCols = new String[] { "_id", "number", "type", "isprimary" };
        String [] organcsCols = new String[] { "_id", "company", "title", "isprimary" };
        String [] methodsCols = new String[] { "_id", "type", "data" };
        
        StringBuilder buf =  new StringBuilder(50)
            .append(getHashComponent(context, Contacts.Phones.CONTENT_URI, 
            		"person=" + nId, phonesCols))
            .append(getHashComponent(context, Contacts.Organizations.CONTENT_URI,
            		"person=" + nId, organcsCols))
            .append(getHashComponent(context, Contacts.ContactMethods.CONTENT_URI,
            		"person=" + nId, methodsCols));
        
        // strInfo only feeds the debug log below and does not change the returned string.
        String strInfo = "";
        for (int iColId = 0; iColId< 4; iColId++) {
        	strInfo += phonesCols[iColId] + " ";
        }
        for (int iColId = 0; iColId< 4; iColId++) {
        	strInfo += organcsCols[iColId] + " ";
        }
        for (int iColId = 0; iColId< 3; iColId++) {
        	strInfo += methodsCols[iColId] + " ";
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Info = " + strInfo);
        }
        
        return buf.toString();        
    }
    
    /**
     * Appends every non-null column of every matching row in query order. Null columns are
     * skipped, so a null value and a missing row add the same nothing. The cursor is closed even
     * when reading throws.
     */
    public String getHashComponent(Context context, Uri uri, String strWhere, String[] cols) {
      StringBuilder buf = new StringBuilder(30);
        Cursor cs = null;
        try {
            cs =
                context.getContentResolver().query(uri, cols, strWhere, null, null);
            int nColCount = cs.getColumnCount();
            if (cs.moveToFirst()) {
                while (!cs.isAfterLast()) {
                    for (int i = 0; i < nColCount; i++) {
                        if (!cs.isNull(i)) {
                            buf.append(cs.getString(i));
                        }
                    }
                    cs.moveToNext();
                }
            }
        } finally {
            if (cs != null) 
            	cs.close();
        } 
        
        return buf.toString();
    }
    
    public String toString(Context context) {
        return context.getString(mnLabelId);
    }
    
    /**
     * Gives the singular form for a count of one, so a label such as "Photos" becomes "Photo".
     * Zero or several items keep the label unchanged.
     */
    public String adjustName(Context context, int nItems) {
    		String strName = toString(context);
    		if ((nItems == 1) && (strName.endsWith("s"))) {
      		strName = strName.substring(0, strName.length() - 1);
      	 }
    		
    		if(Logger.isLoggable(TAG, Log.DEBUG)) {
    			Logger.debug("Datatypes ... ", "item name String returned : "+ strName);
    		}
    		
  		 return strName;
  	 }
}
