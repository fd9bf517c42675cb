package com.renratro.android.pss.report.storage;

import java.io.Serializable;

@SuppressWarnings("serial")
public class StorageInfo implements Serializable {	
	public long SystemStorageTotaldBytes;
	public long ExternalStorageTotalBytes;
	public long ExternalStorageAvailableBytes;
	public long InternalStorageAvailableBytes;
	public long InternalStorageTotalBytes;
    public String ExternalStoragePath;
    public String InternalStoragePath;
}
