package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public final class SMSBackup extends BaseBackup {
    /**
     * Declaration order must match mnColIndex. toStringArray builds the projection in declaration
     * order, while reads use mnColIndex.
     */
    public enum Columns {
        _id(0), 
        body(1), 
        date(2), 
        address(3), 
        type(4), 
        thread_id(5);
        
        int mnColIndex;
        
        Columns(int nColIndex) {
            mnColIndex = nColIndex;
        }
        
        static String[] toStringArray() {
            Columns[] arynEnums = values();
            String[] arystr = new String[arynEnums.length];
            int nCount = 0;
            for(Columns n : arynEnums) {
                arystr[nCount++] = n.toString();
            }
            return arystr;
        }
    }
    
    public SMSBackup(Context context, RestoreListener listener) {
        super(context, listener);
        dataType = DataTypes.SMS;        
    }
    
    @Override
    public void countNewData() {
    	// Tiers up to 8 use the base scan, and higher tiers use the raw projection below.
    	int deviceTier = CommonPhoneUtils.getDeviceTier(context);
    	if (deviceTier <= 8) {
    		super.countNewData();
    	} else {
            if (Logger.isLoggable("SMSBackup", Log.DEBUG)) {
                Logger.debug("SMSBackup", "Getting new data count for " + dataType);
            }
    		state = BackupState.GETTING_STATS;
    		statsReady = false;
    		notifyStateChanged();
    	      
    		Cursor cs = null;
    		try {             
    			// The hash columns are joined into a single projection entry, for example "_id,
    			// date from sms --". The trailing "--" turns anything the provider adds after the
    			// projection into an SQL comment.
    			StringBuffer buf = new StringBuffer(30);
    			for (int nName=0; nName <dataType.mstrColsForHash.length; nName++) {
    				buf.append(dataType.mstrColsForHash[nName]);
    				if (nName != (dataType.mstrColsForHash.length - 1)) {
    					buf.append(", ");
    				}    	            	
    			}
    			buf.append(" from sms --");
    			cs = contentResolver.query(dataType.mUri, 
    					new String[] { 
    						buf.toString()}, null, null, null);
    			// Pending hashes are rebuilt from scratch on each run. The cancel flag is reset
    			// only after the query has been issued.
    			pendingHashes.clear();
    			cancelController.reset();
    			if (cs != null) {
    				try {
			            // Progress for this scan is reported within the range 0..50.
			            updateProgress(0, cs.getCount(), 0, 50);
						if (cs.moveToFirst()) {
						while (!cs.isAfterLast() &&
							!cancelController.isCancelled()) {
							updateProgress(cs.getPosition(), cs.getCount(), 
									0, 50);
							// A row becomes pending only if its stored hash differs, its second
							// column is not -1, and getRecordString can build a record for it.
							// That last test runs at least one extra query per changed row. It
							// also drops messages dated after the unsafe-SIM time.
							String hash = dataType.getHashString(context, cs);
							int id = cs.getInt(0);
			                if (!this.hashStore.contains(id, 
			                		this.dataType.mnType, hash)) {
			                	int type = cs.getInt(1);
			                    if ((type != -1) && this.hasRecord(id)) { 
			                        pendingHashes.put(new Integer(id), hash);
			                    }
			                }
							cs.moveToNext();
						}
					}
    				} finally {
    					cs.close();
						// The cursor is nulled after closing so the outer finally does not close
						// it a second time.
						cs = null;
	    	        }
    				// After a cancel, this counts only the rows scanned up to that point.
    				totalCount = pendingHashes.size();
    			}
	    		// Check if we are cancelling
	            if (state == BackupState.CANCELLING) {
	                // Change the status to CANCELLED
	                state = BackupState.CANCELLED;
	            } else {
	                state = BackupState.GOT_STATS;
	                statsReady = true;
	            }
	            notifyStateChanged();
    		} finally {
    			if (cs != null) {
    				cs.close();
    			}
    		}
    	}
    }
    
    /**
     * Runs the same scan as countNewData but without progress, cancellation or state changes, and
     * it still replaces pendingHashes. Returns the pending count, or 0 when the query returns no
     * cursor.
     */
    @Override
    public int getPriority() {
        Cursor cs = null;
        try {             
          StringBuffer buf = new StringBuffer(30);
          for (int nName=0; nName <dataType.mstrColsForHash.length; nName++) {
    				buf.append(dataType.mstrColsForHash[nName]);
    				if (nName != (dataType.mstrColsForHash.length - 1)) {
    					buf.append(", ");
    				}    	            	
    			}
          buf.append(" from sms --");
            cs = contentResolver.query( 
            		dataType.mUri, new String[] {
              buf.toString()}, null, null, null);
            pendingHashes.clear();
            if (cs != null) {
                if (cs.moveToFirst()) {
                    while (!cs.isAfterLast()) {
                        String hash = dataType.getHashString(context, cs);
                        int id = cs.getInt(0);
                        if (!this.hashStore.contains(id, this.dataType.mnType, hash)) {
                            int type = cs.getInt(1);
                            if (type != -1 && this.hasRecord(id)) {
                                pendingHashes.put(new Integer(id), hash);
                            }
                        }
                        cs.moveToNext();
                    }
                }
                cs.close();
                cs = null;
                return pendingHashes.size();
            }
            return 0;
        } finally {
            if (cs != null) {
            	cs.close();
            }
        }
    }
    
    @Override
    public String getRecordString(int nDataId) {
    	String strBody = null;
    	String strXml = null;
    	long originalDateInMillis = 0;
        Cursor c = null;
    	int deviceTier = CommonPhoneUtils.getDeviceTier(context);
    	if (deviceTier <= 8) {
    	  c = contentResolver.query(dataType.mUri, Columns.toStringArray(), 
                Columns._id.toString() + "=" + nDataId, null, null);
      } else {
        StringBuffer buf = new StringBuffer(30);
        
        String[] mstrColsForHash = Columns.toStringArray();
                
        for (int nName=0; nName < mstrColsForHash.length; nName++) {
          buf.append(mstrColsForHash[nName]);
  				if (nName != (mstrColsForHash.length - 1)) {
  					buf.append(", ");
  				}    	            	
  			}
        // Uses the same projection form, with the row filter placed inside the projection entry
        // itself.
        buf.append(" from sms where ")
          .append(Columns._id.toString())
          .append(" = ")
          .append(nDataId)
          .append(" --");
  	          
          c = contentResolver.query(dataType.mUri, new String[] {
            buf.toString()}, null, null, null);
      }
        
        if (c == null) {
            if (Logger.isLoggable("SMSBackup", Log.DEBUG)) {
                Logger.debug("SMSBackup", "null cursor returned for row " + nDataId);
            }
            return null;
        }
        
        try {
            if (c.moveToFirst()) {
                try {
                    int type = c.getInt(Columns.type.mnColIndex);
                    strBody = c.getString(Columns.body.mnColIndex);
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss.SSS", Locale.US);
                    // The stored date is shifted by (type % 7) * 100 + (id % 100) ms, for example
                    // +245 for type 2 and id 345. The shifted value only feeds the Time text, and
                    // the unsafe-SIM check uses the unshifted date.
                    long dateInMillis = c.getLong(Columns.date.mnColIndex) 
                        + (type%7)*100 + (nDataId % 100);
                    String strTime = formatter.format(new Date(dateInMillis));
                    originalDateInMillis = c.getLong(Columns.date.mnColIndex);
                    String strAddress = c.getString(Columns.address.mnColIndex);
                    if (strAddress == null) {
                        // When the row has no address, the thread's recipients are used instead.
                        strAddress = getAddressByThreadId(c.getInt(Columns.thread_id.mnColIndex));
                    }
                    String strName = strAddress != null ? lookupContactName(strAddress) : "";
                    strXml = buildXml(nDataId, strBody, strTime, strAddress, strName, 
                            mapFolder(type));
                } catch(Exception e) {
                    Logger.e("SMSBackup", "Exception thrown in creating SMS metadata ", e);
                }
            }
        } finally {
            c.close();
        }
        
        // Messages dated after the unsafe-SIM time return null. The check is skipped when no date
        // was read, because originalDateInMillis then stays 0.
        if (originalDateInMillis != 0 && unsafeSimInsertedTime != 0 && 
            originalDateInMillis > unsafeSimInsertedTime) {
            if (Logger.isLoggable("SMSBackup", Log.DEBUG)) {
                Logger.debug("SMSBackup", "SMS " + strBody + " is created after unsafe sim is inserted");
            }
            return null;                        
        }
        
        return strXml;        
    }
    
    /**
     * Splits recipient_ids on whitespace, resolves each id through canonical_addresses and joins
     * the addresses with ";". An error stops the loop but keeps the addresses already found.
     * Returns null when none were found.
     */
    private String getAddressByThreadId(int nThreadId) {
        StringBuffer buf = new StringBuffer();
        try {
            StringBuffer bufQuery = new StringBuffer(64);
            bufQuery.append("recipient_ids from threads where _id = ");
            bufQuery.append(nThreadId);
            bufQuery.append(" --");

            Cursor c = null;
            try {
                c = this.contentResolver.query(
                    this.dataType.mUri, new String[] {bufQuery.toString()},
                    null, null, null);
                if (c == null) {
                    return null;
                }
                if (c.moveToNext()) {
                    String strRecipientIds = c.getString(0);
					if (strRecipientIds != null) {
                        StringTokenizer st = new StringTokenizer(strRecipientIds);
                        while (st.hasMoreTokens()) {
                            bufQuery.setLength(0);
                            bufQuery.append("address from canonical_addresses where _id = ");
                            bufQuery.append(st.nextToken());
                            bufQuery.append(" --");
                            
                            Cursor addressCursor = this.contentResolver.query(
                                    this.dataType.mUri, new String[] {bufQuery.toString()},
                                    null, null, null);
                            if (addressCursor != null) {
                                try {
                                    if (addressCursor.moveToNext()) {
                                        if (buf.length() > 0) {
                                            buf.append(";");
                                        }
                                        buf.append(addressCursor.getString(0));
                                    }
                                } finally {
                                    addressCursor.close();
                                }                                    
                            }
                        }
                    }
                }
            } finally {
				if (c != null) {
				    c.close();
				}
            }
        } catch (Exception e) {
            Logger.e("SMSBackup", "Exception thrown in geting SMS address by thread_id ", e);
        }
        return buf.length() > 0 ? buf.toString() : null;
    }
    
    /**
     * Matches the formatted number exactly against the phones table. Returns "" when there is no
     * match or the name is null.
     */
    private String lookupContactName(String strPhoneNumber) {
        Cursor cs = contentResolver.query(Contacts.Phones.CONTENT_URI,
                new String[] { "name" },
                "number=?",
                new String[] { PhoneNumberUtils.formatNumber(strPhoneNumber) }, null);
        String strName = "";
        if (cs != null) {
            try {
                if (cs.moveToFirst()
                        && !cs.isNull(0)) {
                    strName = cs.getString(0);
                }
            }
            finally {
                cs.close();
            }            
        }
        return strName;
    }
    
    /**
     * escapeXml returns null for a null value, and StringBuilder appends a null String as the text
     * "null".
     */
    private String buildXml(int nId, String strBody, String strTime, String strPhoneNumber, String strName, int nFolder) {
        StringBuilder buf = new StringBuilder(100);
        buf.append("<SMS>\n")
        .append("<Id>")
        .append(nId)
        .append("</Id>\n")
        .append("<Text>")
        .append(escapeXml(strBody))
        .append("</Text>\n")
        .append("<Time>")
        .append(strTime)
        .append("</Time>\n")
        .append("<Number>")
        .append(escapeXml(strPhoneNumber))
        .append("</Number>\n")
        .append("<Name>")
        .append(escapeXml(strName))
        .append("</Name>\n")
        .append("<Folder>")
        .append(nFolder)
        .append("</Folder>\n")
        .append("</SMS>\n");
        
        return buf.toString();
    }
    
    private static String escapeXml(String strValue) {
        // Escapes markup characters such as < and & so message text cannot break the XML.
        return strValue == null ? null : TextUtils.htmlEncode(strValue);
    }
    
    private boolean hasRecord(int id) {
        return getRecordString(id) != null;
    }
    
    // Maps the SMS message type column to the backup folder number
    private int mapFolder(int type) {
        // Types 2 and 4 map to folder 2, and types 3, 5 and 6 map to folder 3. Type 0 maps to
        // folder 0, and type 1 or any other value maps to folder 1.
        switch (type) {
            case 0:
                return 0;
            case 2:
            case 4:
                return 2;
            case 3:
            case 5:
            case 6:
                return 3;
            default:
                return 1;
        }
    }
    
    @Override
    int toLocalId(int smsId) {
      return smsId;
  }

}
