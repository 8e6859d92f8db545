package com.daldanor.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** What the tests share beside AppHost: a local broadcast recorder and an HTTP server. */
final class TestSupport {
    static final int BODY_SIZE = 20000;
    /** Counted down when a path with "slow" in it is asked for. */
    static CountDownLatch slowRequest = new CountDownLatch(1);

    /** Records the local broadcasts of the given actions, in order. */
    static List<Intent> record(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The last part of each action: "...broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED". */
    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    static Intent last(List<Intent> intents, String name) {
        Intent found = null;
        for (Intent intent : intents) if (intent.getAction().endsWith("." + name)) found = intent;
        return found;
    }

    /**
     * Serves BODY_SIZE bytes of audio/wav for any path; 404 for the missing names, text/html for a
     * path with "page" in it, and a pause in the middle for one with "slow" in it.
     */
    static HttpServer serve(int port, String... missing) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (Arrays.asList(missing).contains(path.substring(1))) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, BODY_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[BODY_SIZE / 2]);
                out.flush();
                if (path.contains("slow")) {
                    slowRequest.countDown();
                    Thread.sleep(1000);
                }
                out.write(new byte[BODY_SIZE / 2]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }
}
