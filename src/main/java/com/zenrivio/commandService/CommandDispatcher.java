package com.zenrivio.commandService;

import android.content.Context;

import com.ixsarix.utils.QuaveVexJob;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends commands (requests and acks) to the command server in one post, one command a line (a
 * datapost's data right after its line), and
 * runs the commands that the server sends back. Listeners hear the outcome.
 */
public class CommandDispatcher {
    private static final String TAG = "CommandDispatcher";
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_SERVER = 2;
    public static final int ERROR_CANCELLED = 3;

    public boolean autoRetry = true;

    private final Context mContext;
    private final boolean mBackground;
    private final List<Command> mCommands = new ArrayList<Command>();
    private final List<CommandListener> mListeners = new CopyOnWriteArrayList<CommandListener>();
    private volatile boolean mCancelled;
    private com.ixsarix.core.ActivationState mCancelToken;

    /**
     * @param background true for sends that no user waits on (acks)
     */
    public CommandDispatcher(Context context, boolean background) {
        mContext = context.getApplicationContext();
        mBackground = background;
    }

    /** A dispatcher that a transfer can stop: a cancelled token fails the send as cancelled. */
    public CommandDispatcher(Context context, boolean background, com.ixsarix.core.ActivationState cancelToken) {
        this(context, background);
        mCancelToken = cancelToken;
    }

    /**
     * Sends the commands: in the background (as dispatch) or on a thread of its own; the other two
     * flags (retry, quiet) are not used by this dispatcher.
     */
    public void execute(boolean background, boolean retry, boolean quiet) {
        if (background) {
            dispatch();
        } else {
            new Thread(this::send, "CommandDispatcher").start();
        }
    }

    public boolean isBackground() {
        return mBackground;
    }

    public synchronized void addCommand(Command command) {
        mCommands.add(command);
    }

    public synchronized Command[] getCommands() {
        return mCommands.toArray(new Command[0]);
    }

    public void setListener(CommandListener listener) {
        mListeners.clear();
        addListener(listener);
    }

    public void addListener(CommandListener listener) {
        if (null != listener) {
            mListeners.add(listener);
        }
    }

    public void cancel() {
        mCancelled = true;
    }

    /**
     * Sends in the background: the server command worker takes the dispatchers registered with it.
     */
    public void dispatch() {
        BaseWSWorker.registerServerInterfaceObject(this);
        JobScheduler2.schedule(mContext, ServerCommandWorker.class, QuaveVexJob.SEND_CMDS_TO_SERVER.getId(), 0L, false, false);
    }

    /** As execute: the fourth flag (urgent) is not used by this dispatcher either. */
    public void dispatch(boolean background, boolean retry, boolean quiet, boolean urgent) {
        execute(background, retry, quiet);
    }

    /**
     * Sends on the calling thread.
     */
    public void send() {
        Command[] commands = getCommands();
        for (Command command : commands) {
            command.onPrepare();
        }
        try {
            sendPrepared(commands);
        } finally {
            for (Command command : commands) {
                command.onFinish();
            }
        }
    }

    private void sendPrepared(Command[] commands) {
        if (mCancelled || (mCancelToken != null && mCancelToken.isCancelled())) {
            notifyError(commands, ERROR_CANCELLED);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Command command : commands) {
            for (String line : command.toStringArray()) {
                byte[] bytes = (line + '\n').getBytes(java.nio.charset.StandardCharsets.UTF_8);
                body.write(bytes, 0, bytes.length);
            }
            // The bytes appended to a command (a datapost's data, its -l length) follow its line.
            body.write(command.getBuffer(), 0, command.getLength());
        }
        String url = ConfigManager.getInstance(mContext).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
        String response;
        try {
            response = post(url, body.toByteArray());
        } catch (IOException e) {
            Logger.warn(TAG, "send to " + url + " failed", e);
            notifyError(commands, ERROR_NETWORK);
            return;
        }
        if (null == response) {
            notifyError(commands, ERROR_SERVER);
            return;
        }
        // Listeners hear the sent commands, then the reply's (a restore reads its stats there).
        List<Command> heard = new java.util.ArrayList<Command>(java.util.Arrays.asList(commands));
        for (String line : response.split("\n")) {
            Command incoming = CommandParser.parse(mContext, line, "");
            if (null != incoming) {
                incoming.execute();
                heard.add(incoming);
            }
        }
        for (CommandListener listener : mListeners) {
            listener.onSuccess(heard.toArray(new Command[0]), response);
        }
    }

    private void notifyError(Command[] commands, int error) {
        for (CommandListener listener : mListeners) {
            listener.onError(commands, error);
        }
    }

    /**
     * @return the reply body, or null when the server answered with an error status
     */
    private static String post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
