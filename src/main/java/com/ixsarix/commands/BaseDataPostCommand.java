package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.command.CommandListener;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.mss.registration.commands.BaseCommand;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Date;

/**
 * Posts a file's data with header fields to the server. It is created disabled.
 */
public class BaseDataPostCommand extends BaseCommand {
    
    public enum Keys {
    	t, 
    	f,
    	o,
    	l,
    	at,
    	ver,
    	loc, 
    	ctsp,
    	ci
    }

    protected BaseDataPostCommand(String tag, Context context)
    {
    	super(context, tag);
    	setEnabled(false);
    }

    public void sendData(boolean continued, String fileID, String name, String path,
                         long createTime, int action, int crc, String ct, String location,
                         String sp, CommandListener listener) {

        // The XML metadata is prepended only on the first chunk. Later chunks are sent with t set
        // to "1".
        if(!continued) {
            String metaData = buildMetaData(fileID, name, path, new Date(System.currentTimeMillis()).toString(), createTime);

            if (Tracer.isLoggable("BaseDataPostCommand", Log.DEBUG))
                Tracer.d("BaseDataPostCommand", "DL, metaData = " + metaData);

            appendData(metaData.getBytes());
        }

        putField(Keys.t.toString(), continued ? "1" : "0");
        putField(Keys.f.toString(), ""+fileID);
        putField(Keys.o.toString(), "0");
        // l is the number of bytes in the buffer at this point. On the first chunk that includes
        // the metadata.
        putField(Keys.l.toString(), ""+length);
        putField(Keys.at.toString(), "" +action);


        // ci is sent only for a positive crc.
        if(crc > 0) {
            putField(Keys.ci.toString(), "" +crc);
        }
        if(!TextUtils.isEmpty(location)) {
            putField(Keys.loc.toString(), location);
        }
        // ctsp is sent only when both ct and sp are non-empty, as their concatenation.
        if(!TextUtils.isEmpty(ct) && !TextUtils.isEmpty(sp)) {
            putField(Keys.ctsp.toString(), ct + sp);
        }

        CommandDispatcher dispatcher = new CommandDispatcher(context, false);
        dispatcher.addCommand(this);
        dispatcher.addListener(listener);

        dispatcher.dispatch(true, false, false, false);
    }

    private String buildMetaData(String id, String name, String path, String mTime, long fileSize) {
        StringBuilder metaData = new StringBuilder(100);
        metaData.append("<File>\n")
            .append("<Id>").append(id).append("</Id>\n")
            .append("<Name>").append(name).append("</Name>\n")
            .append("<Path>").append(path).append("</Path>\n")
            .append("<Time>").append(mTime).append("</Time>\n")
            .append("<Size>").append(fileSize).append("</Size>\n")
            .append("<CRC>").append("").append("</CRC>\n")
            .append("<Action>").append("").append("</Action>\n")
            .append("</File>\n");
        return metaData.toString();
    }
    

    @Override
    public void onPrepare() {
        String version;
        try {
            version = CommonPhoneUtils.getProductVersion(context);
        } catch(Exception e) {
            // Falls back to the app version code when reading the full product version throws.
            version = ConfigManager.getAppVersionCode(context);
        }
        putField(Keys.ver.toString(), version);
    }
    
    /**
     * Appends data to the buffer, growing it when needed.
     *
     * @param abSrce Data
     */
    public void appendData(byte[] abSrce) {
        // Null or empty input leaves the buffer and length unchanged.
        if (abSrce != null && abSrce.length > 0) {
            int iNewSize = length + abSrce.length;
            if (iNewSize > buffer.length) {
                // The buffer grows to the larger of double the length and the needed size. For
                // example, with length 100 and capacity 100, appending 30 bytes gives 200, and
                // appending 250 bytes gives 350.
                byte[] abDst = new byte[Math.max(length << 1, iNewSize)];
                System.arraycopy(buffer, 0, abDst, 0, length);
                buffer = abDst;
            }

            System.arraycopy(abSrce, 0, buffer, length, abSrce.length);
            length = iNewSize;
        }
    }

    @Override
    public void onFinish() {}

    @Override
    public void execute() {
        // Nothing to do: the data goes to the server, which runs nothing here
    }

}
