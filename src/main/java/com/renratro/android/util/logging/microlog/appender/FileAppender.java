/*
 * Writes log output to a file in the app's private storage through Android's Context file calls,
 * under the single name held in fileName. openOutputStream opens that file for appending and keeps
 * its FileChannel, and getLogSize reads the size from that channel. clear and close both work on
 * the shared outputStream, and clear reopens it only while a stream is held.
 */
package com.renratro.android.util.logging.microlog.appender;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.sf.microlog.core.appender.AbstractFileAppender;

/**
 * This appender appends logs to a private file
 */
public class FileAppender extends AbstractFileAppender {

    protected String fileName = "blossom-log";
    private FileChannel fileChannel;

    @Override
    public void clear() {
        // The file is deleted first; closing and reopening the stream then gives an empty file at
        // the same name, because MODE_APPEND creates the file when it is missing.
        context.deleteFile( fileName );
        if ( null != outputStream ) {
            try {
                outputStream.close();
                openOutputStream();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        if ( null != outputStream ) {
            outputStream.close();
            // Setting the stream to null stops a later clear from reopening it after close.
            outputStream = null;
        }
        logOpen = false;
    }

    @Override
    protected void createFile( String file ) throws IOException {
        // Does nothing
    }

    @Override
    protected String createFileURI() {
        return fileName;
    }

    @Override
    public long getLogSize() {
        // -1 is returned when the channel cannot report its size.
        long filesize = -1;
        try {
            filesize = fileChannel.size();
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return filesize;
    }

    @Override
    protected void openOutputStream() throws IOException {
        FileOutputStream stream = context.openFileOutput( fileName, Context.MODE_APPEND );

        // The channel comes from the same stream, so its size follows the file this appender
        // writes to.
        fileChannel = stream.getChannel();

        outputStream = stream;
    }
}
