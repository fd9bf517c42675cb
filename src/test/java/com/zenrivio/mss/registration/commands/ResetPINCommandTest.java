package com.zenrivio.mss.registration.commands;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResetPINCommandTest {

    @Test
    public void aForgottenPinSendsTheResetCommandWithTheLanguageToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).ensureInitialized();
        final List<String> bodies = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.close();
        });
        server.start();
        try {
            ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                    "http://localhost:" + server.getAddress().getPort() + "/");
            PINUtils.emailResetPin(app);
            for (int i = 0; i < 1200 && bodies.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
        assertTrue(bodies.toString(), bodies.size() == 1 && bodies.get(0).startsWith("resetpassword"));
        assertTrue(bodies.get(0), bodies.get(0).contains("-lo en"));
    }
}
