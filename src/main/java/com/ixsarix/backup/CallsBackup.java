package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.utils.CommonPhoneUtils;

public final class CallsBackup extends BaseBackup {
	private static final String TAG = "CallsBackup";
	
	public CallsBackup(Context context, RestoreListener listener) {
		super(context, listener);
		dataType = DataTypes.CALL_LOGS;
	}
	
    /**
     * Returns the call as an XML fragment. Returns null when the row no longer exists or the call
     * was made after the recorded unsafe SIM time; backupData skips null records.
     */
    public String getRecordString(int local) {
        Cursor smsCursor = null;
        String returnString = null;
        smsCursor = contentResolver.query(dataType.mUri, Columns.toStringArray(),
                Columns._id.toString() + "=" + local, null, null);
        // The zero timestamp means a missing row never trips the SIM time check below.
        java.sql.Timestamp timeStamp = new java.sql.Timestamp(0);
        if (smsCursor != null) {
            try {
                if (smsCursor.moveToFirst()) {
                    String date = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", smsCursor
                            .getLong(Columns.date.mnColIndex));
                    long time = smsCursor.getLong(Columns.date.mnColIndex);
                    timeStamp = new java.sql.Timestamp(time);
                    String number = smsCursor.getString(Columns.address.mnColIndex);
                    int type = mapCallType(smsCursor.getInt(Columns.type.mnColIndex));
                    String name = "";
                    if (!TextUtils.isEmpty(number)) {
                    	name = getPersonName(number);
                    }
                    returnString = buildCallXml(local, date, number, name, smsCursor
                            .getInt(Columns.duration.mnColIndex), type);
                }
            } finally {
                smsCursor.close();
            }
        }
        if ((unsafeSimInsertedTime != 0) && (timeStamp.getTime() != 0) && (timeStamp.getTime() > unsafeSimInsertedTime)) {
            Logger.debug(TAG, "call log is created after unsafe sim is inserted");
            returnString = null;
        }
        return returnString;
    }	
	
	/**
	 * Falls back to the number itself when the lookup row has no name, and to an empty string when
	 * the lookup returns no cursor. An exception leaves the number.
	 */
	private String getPersonName(String number) {
		Cursor cursor = null;
		String name = number;
		try {
			// Device tier below 5 uses the legacy contacts lookup.
			if(CommonPhoneUtils.getDeviceTier(context)<5){
				cursor = LegacyContactAccounts.lookupName(contentResolver, number);
			}else{
				cursor = ContactAccounts.lookupName(contentResolver, number);
			}

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if(!cursor.isNull(0)) {
						name = cursor.getString(0);
					}
				}
			} else {
				name = "";
			}
		} catch (Exception e) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.e(TAG, "getPersonName(" + number + ")", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return name;
	}	
	
	private String buildCallXml(int id, String date, String number, String name, int duration, int callType) {
		// Set up the string builder
		StringBuilder sb = new StringBuilder(100);
		// Build the string from the different Call columns.
		sb.append("<Call>\n");
		sb.append("<Id>").append(id).append("</Id>\n");
		sb.append("<Time>").append(date).append("</Time>\n");
		sb.append("<Number>").append(number).append("</Number>\n");
		sb.append("<Name>").append(name).append("</Name>\n");
		sb.append("<Duration>").append(duration).append("</Duration>\n");
		sb.append("<Folder>").append(callType).append("</Folder>\n");
		sb.append("</Call>\n");
		// String build completed. Return the result.
		return sb.toString();
	}
	
	
	private int mapCallType(int androidCallType) {
		// Any Android type other than incoming, outgoing or missed maps to 1.
		int callType = 1;
		switch (androidCallType) {
		// Android's incoming call type, map it to type 1.
		case android.provider.CallLog.Calls.INCOMING_TYPE: 
			callType = 1;
			break;
		// Android's outgoing call type, map it to type 2.
		case android.provider.CallLog.Calls.OUTGOING_TYPE:
			callType = 2;
			break;
		// Android's missed call type, map it to type 3.
		case android.provider.CallLog.Calls.MISSED_TYPE: 
			callType = 3;
			break;
		}
		
		return callType;
	}

    /**
     * mnColIndex must equal each constant's position, since toStringArray projects columns in
     * declaration order and the cursor is read by these indexes. address maps to the provider's
     * number column.
     */
    public enum Columns {
        _id(0, "_id"),
        date(1, "date"),
        address(2, "number"),
        duration(3, "duration"),
        type(4, "type");

        int mnColIndex;
        String strColumn;

        Columns(int colIndex, String column) {
            mnColIndex = colIndex;
            strColumn = column;
        }

        static String[] toStringArray() {
            String[] strings = new String[values().length];
            int i = 0;
            for (Columns c : values()) {
                strings[i++] = c.toString();
            }
            return strings;
        }

        public String toString() {
            return strColumn;
        }

    }
    
	/**
	 * Server ids are the call log _id values, so no mapping is needed.
	 */
	@Override
	int toLocalId(int localId) {
		return localId;
	}	
}
