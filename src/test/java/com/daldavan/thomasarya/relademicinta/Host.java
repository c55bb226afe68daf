/*
 * Test helper that plays the device's part for Robolectric tests and serves test files over HTTP.
 * A test builds one Host, calls service or bindable for the services it needs, then calls waitFor,
 * which keeps starting the services the app queued, idling the main looper and checking the test's
 * condition. record registers local broadcast receivers whose lists find and has search by action
 * suffix. serve answers requests according to the missing set and the slow latch. close must run
 * after each test: it destroys the created services, unregisters the receivers, opens the slow
 * latch so held replies finish, and deletes the cache files.
 */
package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to a test: starts the services the app asked
 * for (one instance per service, as Android keeps them), hands a bound service's binder over and
 * idles the main looper. Also serves files over HTTP on this machine.
 */
class Host {
    /**
     * The application Robolectric set up for the current test; every call below uses it as the
     * context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, filled lazily by service; tests check containsKey to
     * learn whether the app ever caused a service to be created, since calling service would
     * create it.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Classes registered by bindable; startRequested uses it to tell a bind from a start.
     */
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Counts up across all starts, so each onStartCommand gets a new id: the first gets 1, the
     * second 2.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds, creates and stores the instance only on first request, so later
        // calls, startRequested and bindable all reach the same object and onCreate runs once.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Makes bindService of the class connect to this host's instance. */
    void bindable(Class<? extends Service> cls) {
        bound.add(cls);
        // The binder comes from onBind of the shared instance, so calls through the app's
        // connection act on the object the test inspects; this also creates the service if it did
        // not exist yet.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service(cls).onBind(new Intent(app, cls)));
    }

    /**
     * Starts every service the app asked to start, in order. Robolectric lists a bind (an intent
     * without action to a bindable service) as a start; that one is skipped.
     */
    @SuppressWarnings("unchecked")
    void startRequested() {
        // Drains Robolectric's queue of started-service intents until it returns null, so each
        // request is handled once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // Resolves the target class from the component the intent names; an unknown class
                // name surfaces as a test failure.
                Class<Service> cls = (Class<Service>) Class.forName(i.getComponent().getClassName());
                if (i.getAction() == null && bound.contains(cls)) {
                    continue;
                }
                service(cls).onStartCommand(i, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the host until the condition holds, for 20 s at most. */
    void waitFor(BooleanSupplier condition) {
        // Each round advances the main looper by 10 ms, then sleeps 10 ms of real time so
        // background threads such as downloads also move on; the 20000 ms deadline is wall-clock
        // time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Starting queued services each round lets a start requested by the previous round's
            // work run before the condition is checked.
            startRequested();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }

    private final List<BroadcastReceiver> recorders = new ArrayList<>();

    /**
     * Destroys the services, drops the recorders (LocalBroadcastManager outlives a test) and
     * empties the cache folder.
     */
    void close() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        for (BroadcastReceiver r : recorders) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        }
        // Releases any reply of a slow path still waiting in serve, so its server thread can
        // finish.
        slow.countDown();
        // listFiles gives null when the folder does not exist, which the loop treats as empty;
        // delete removes only plain files and empty folders.
        File[] cached = new File(AudioCacheMap.DUMMY_CACHE_MAP.getDirectory()).listFiles();
        for (File f : (cached != null ? cached : new File[0])) {
            f.delete();
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        // A filter must hold every category an intent carries, so adding the default one lets
        // broadcasts that set it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        recorders.add(recorder);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return got;
    }

    /** The last recorded broadcast of the action, or null. */
    static Intent find(List<Intent> got, String action) {
        Intent found = null;
        for (Intent i : got) {
            // Matches on the suffix after a dot, so callers pass the short name: an action ending
            // in broadcast.PLAYLIST_LOADED matches PLAYLIST_LOADED; the loop keeps the last match.
            if (i.getAction().endsWith("." + action)) {
                found = i;
            }
        }
        return found;
    }

    static boolean has(List<Intent> got, String action) {
        return find(got, action) != null;
    }

    /** Paths that answer 404. */
    final Set<String> missing = new HashSet<>();

    /** Opened to let a reply of a "slow" path finish. */
    final CountDownLatch slow = new CountDownLatch(1);

    /**
     * Serves audio at /NAME.wav, a page at /NAME.html, and 404 for the missing paths. A path with "slow"
     * sends half its bytes, then waits for the slow latch.
     */
    HttpServer serve(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every body is 40000 bytes, each equal to the path's length cast to a byte, so
            // different paths give different content: a 19-character path yields 40000 bytes of
            // value 19.
            byte[] body = new byte[40000];
            java.util.Arrays.fill(body, (byte) path.length());
            if (missing.contains(path)) {
                // A length of -1 tells HttpServer to send no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
                // The full length is announced up front, so the client sees the reply as
                // incomplete until the second half arrives.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Sends the first 20000 bytes and flushes them so the client receives them
                    // before any wait.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.contains("slow")) {
                        // Waits for the latch to open, at most 20 s; the remaining 20000 bytes are
                        // sent either way.
                        slow.await(20, TimeUnit.SECONDS);
                    }
                    out.write(body, body.length / 2, body.length / 2);
                } catch (Exception e) {
                    // the client went away
                }
            }
            // Ends the exchange on both the 404 and the 200 path.
            exchange.close();
        });
        server.start();
        return server;
    }
}
