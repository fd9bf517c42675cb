// Stand-in for the hosted log service's Android client: appends each line to a private file ("logentries-<token>") instead of sending it.
package com.logentries.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public final class AndroidLogger {

    private final FileOutputStream out;

    private AndroidLogger(FileOutputStream out) {
        this.out = out;
    }

    public static AndroidLogger getLogger(Context context, String token, boolean immediateUpload) throws IOException {
        return new AndroidLogger(context.openFileOutput("logentries-" + token, Context.MODE_APPEND));
    }

    public void log(String line) {
        try {
            out.write((line + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        out.close();
    }
}
