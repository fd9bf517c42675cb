package com.zenrivio.android.storage.db;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.StorageEncryptor;

/**
 * Encrypted Cursor implementation.
 * 
 * This will wrap the cursor object and return the values in a decrypted form.
 * The other cursor getters will delegate the call to its wrapped cursor object.
 */
public final class EncCursor extends CursorWrapper {

	private static final String TAG = EncCursor.class.getSimpleName();

	private StorageEncryptor encryptor;

	private Cursor cursor;

	private String tableName;
	private EncryptedSQLiteOpenHelper helper;

	public EncCursor(Cursor wrappedCursor, String tableName, EncryptedSQLiteOpenHelper helper, StorageEncryptor encryptor) {
		super(wrappedCursor);

		this.cursor = wrappedCursor;
		this.encryptor = encryptor;
		this.helper = helper;
		this.tableName = tableName;
	}

	/*
	 * Private method to decrypt the encrypted value.
	 */
	private String decryptValue(String encryptedValue) {
		// Any decryption failure yields an empty string. The numeric getters cannot parse that and
		// throw NumberFormatException.
		String retValue = "";

		try {
			retValue = encryptor.decode(encryptedValue);
		} catch (Exception e) {
			/*
			 * Suppressing the decryption exception since we dont want to stop
			 * the users interaction with a non encrypted table
			 */
			if (Tracer.isLoggable(TAG, Log.ERROR))
				Tracer.e(TAG, "Cursor: Values unable to decrypt");
		}
		return retValue;
	}

	/*
	 * Returns true when the column value is stored in plain form and must be
	 * returned as is.
	 */
	private boolean shouldDecrypt(int columnIndex) {
		// The value is plain when there is no encryptor, the result has no IS_ENC column, IS_ENC
		// is 0 in the current row, or the column is listed as not encrypted. Because of the row
		// check, the answer can differ row by row. super.getInt avoids recursing into the
		// overridden getInt.
		boolean ret = encryptor == null || getColumnIndex("IS_ENC") < 0
				|| super.getInt(getColumnIndex("IS_ENC")) == 0 || SQLiteUtility
						.isColumnNotEncrypted(tableName, cursor.getColumnName(columnIndex), this, helper);
		return ret;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getBlob(columnIndex);
		else
			return decryptValue(new String(super.getBlob(columnIndex))).getBytes();
	}

	@Override
	public double getDouble(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getDouble(columnIndex);
		else
			return Double.valueOf(decryptValue(super.getString(columnIndex)));
	}

	@Override
	public float getFloat(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getFloat(columnIndex);
		else
			return Float.valueOf(decryptValue(super.getString(columnIndex)));
	}

	@Override
	public int getInt(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getInt(columnIndex);
		else
			return Integer.valueOf(decryptValue(super.getString(columnIndex)));
	}

	@Override
	public long getLong(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getLong(columnIndex);
		else
			return Long.valueOf(decryptValue(super.getString(columnIndex)));
	}

	@Override
	public short getShort(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getShort(columnIndex);
		else
			return Short.valueOf(decryptValue(super.getString(columnIndex)));
	}

	@Override
	public String getString(int columnIndex) {
		if (shouldDecrypt(columnIndex))
			return super.getString(columnIndex);
		else
			return decryptValue(super.getString(columnIndex));
	}
}
