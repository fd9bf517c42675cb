package com.zenrivio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandDispatcherTest {
    static final List<String> executed = new ArrayList<String>();

    static class PingCommand extends Command {
        PingCommand(String token) {
            super(token);
        }

        @Override
        public void execute() {
            executed.add(getToken() + ":" + getField("n"));
        }
    }

    @Test
    public void commandIsCreatedSentAndTheServersCommandRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommandManager.registerFactory(new CommandFactory() {
            @Override
            public Command createCommand(String token) {
                return "ping".equals(token) || "pong".equals(token) ? new PingCommand(token) : null;
            }
        });
        final List<String> bodies = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "pong -n 2~3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        try {
            ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                    "http://localhost:" + server.getAddress().getPort() + "/");
            Command ping = CommandManager.getInstance(context).createCommand("ping");
            ping.putField("y", "1");
            ping.setDirection(Command.Direction.OUTGOING_SERVER_ACK);
            final String[] outcome = {null};
            CommandDispatcher dispatcher = new CommandDispatcher(context, true);
            dispatcher.setListener(new CommandListener() {
                @Override
                public void onSuccess(Command[] commands, String response) {
                    outcome[0] = "ok:" + commands.length;
                }

                @Override
                public void onError(Command[] commands, int error) {
                    outcome[0] = "error:" + error;
                }
            });
            dispatcher.addCommand(ping);
            dispatcher.send();

            assertEquals("ping -y 1\n", bodies.get(0));
            // the sent command, then the reply's
            assertEquals("ok:2", outcome[0]);
            assertTrue(executed.contains("pong:2-3"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dispatchSendsThroughTheServerCommandWorker() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "http://localhost:1/");
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        CommandDispatcher dispatcher = new CommandDispatcher(context, false);
        dispatcher.setListener(new CommandListener() {
            @Override
            public void onSuccess(Command[] commands, String response) {
            }

            @Override
            public void onError(Command[] commands, int code) {
                done.countDown();
            }
        });
        dispatcher.addCommand(new PingCommand("ping"));
        dispatcher.dispatch();
        for (int i = 0; i < 1200 && done.getCount() > 0; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            done.await(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(0, done.getCount());
    }
}
