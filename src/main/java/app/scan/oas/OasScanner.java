/*
 * Base for on-access scanners: keeps the application context (not the caller's context) and the
 * ScanController that subclasses register enumerators with, and declares start, stop and scanner
 * name.
 */
package app.scan.oas;

import android.content.Context;

import app.manager.ScanController;

/**
 * Base class for OAS scanner.
 */
public abstract class OasScanner {
    protected Context context = null;
    protected boolean enabled = false;
    protected ScanController scanScheduler = null;

    public OasScanner(Context context, ScanController scanScheduler) {
        this.context = context.getApplicationContext();
        this.scanScheduler = scanScheduler;
    }

    public abstract void stop();

    public abstract void start();

    public abstract String getScannerName();
}
