package com.zenrivio.help;

import android.content.Context;
import android.util.Xml;

import com.zenrivio.android.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Reads help texts from the help assets: each asset is a &lt;help&gt; list of &lt;text id="..."&gt;
 * elements holding HTML. A text is shown inline, or written with a style sheet as the help page
 * that a web view opens.
 */
public class HelpTextLoader {
    private static final String TAG = "HelpTextLoader";
    private static final String HELP_FILE = "help.html";
    private final Context mContext;

    public HelpTextLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The HTML of the text with this id in the asset; empty when there is none. */
    public String loadText(String assetName, String id) {
        InputStream in = null;
        try {
            in = mContext.getAssets().open(assetName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && id.equals(parser.getAttributeValue(null, "id"))) {
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "No help text " + id + " in " + assetName, e);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception e) {
                    // closed
                }
            }
        }
        return "";
    }

    /** Writes the text with this id as the help page, styled by css, and returns its path. */
    public String prepareHelpFile(String assetName, String id, String css) {
        File file = new File(getHelpFilePath());
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write("<html><head><meta charset=\"UTF-8\"><style>" + css + "</style></head><body>"
                    + loadText(assetName, id) + "</body></html>");
        } catch (Exception e) {
            Logger.warn(TAG, "Help page not written", e);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // closed
                }
            }
        }
        return file.getAbsolutePath();
    }

    /** The help page that prepareHelpFile writes. */
    public String getHelpFilePath() {
        return new File(mContext.getFilesDir(), HELP_FILE).getAbsolutePath();
    }
}
