package com.renratro.android.pss.report.storage;

import java.io.Serializable;

/**
 * One directory of the storage report: its path and the bytes its files take.
 */
@SuppressWarnings("serial")
public class DirectoryInfo implements Serializable {
    public String Path;
    public long SizeBytes;
}
