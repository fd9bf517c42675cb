package com.renratro.android.util.logging.microlog.appender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.util.testers.TestCrashlyticsAppenderReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;
import net.sf.microlog.core.PropertyConfigurator;
import net.sf.microproperties.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogAppendersTest
{
    /** The appenders the log configuration names take the program's log: the test receiver's two errors become crash reports and lines of the device log. */
    @Test
    public void configuredAppendersTakeTheLog() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        freshLog();
        ReflectionHelpers.callInstanceMethod(app, "configureLogging");
        app.sendBroadcast(new Intent().setClassName(app, TestCrashlyticsAppenderReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();

        String plain = null;
        String withCause = null;
        for (String report : read(new File(app.getFilesDir(), "crash-reports")).split("\n\n"))
        {
            if (report.contains("StaticMessage=CrashlyticsAppender test without exception")) plain = report;
            if (report.contains("StaticMessage=CrashlyticsAppender test with exception")) withCause = report;
        }
        assertFalse(plain.contains("Caused by"));
        assertTrue(withCause.contains("Caused by: java.lang.NullPointerException"));

        String log = read(new File(app.getDir("logs", 0), "blossom-log.current"));
        assertTrue(log.contains("CrashlyticsAppender test without exception"));
        assertTrue(log.contains("CrashlyticsAppender test with exception"));
    }

    /** The rolling log rolls at the size its settings give: the full file becomes the previous one, the next entry starts a new current file. */
    @Test
    public void logRollsAtTheConfiguredSize() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        freshLog();
        Properties settings = new Properties();
        settings.setProperty("microlog.appender", RollingFileAppender.class.getName());
        settings.setProperty("microlog.appender.RollingFileAppender.logsize", "10");
        new PropertyConfigurator().configure(settings);
        Logger log = LoggerFactory.getLogger(LogAppendersTest.class);
        log.error("first entry");
        log.error("second entry");

        File dir = app.getDir("logs", 0);
        String previous = read(new File(dir, "blossom-log.previous"));
        String current = read(new File(dir, "blossom-log.current"));
        assertTrue(previous.contains("first entry") && !previous.contains("second entry"));
        assertTrue(current.contains("second entry") && !current.contains("first entry"));
    }

    /** As in a new process: microlog opens the appenders only at the first entry after the configuration, once a process. */
    private static void freshLog()
    {
        LoggerFactory.shutdown();
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
