package com.mivorio.dev868107.app1064654;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.MediaServer;

/**
 * What the Android host does and Robolectric leaves to the test: one running instance per
 * service, whose binder bindService callers get and to which started intents are delivered.
 */
final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Starts the stand-in media server on the port the playlist arrays name. */
    static MediaServer startServer() throws IOException {
        final MediaServer server = new MediaServer(MediaServer.DEFAULT_PORT, new File("stubs/media"));
        server.start();
        return server;
    }

    /** A rule giving each test a new process and the stand-in media server. */
    static ExternalResource server() {
        return new ExternalResource() {
            private MediaServer server;

            @Override
            protected void before() throws IOException {
                newProcess();
                server = startServer();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) running.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /**
     * What a new process starts without: the registered cache map and the receivers that former
     * tests' screens and services left in the shared LocalBroadcastManager.
     */
    static void newProcess() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds of the service with each of the given actions (null: no action) get its binder. */
    static <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        final Application app = RuntimeEnvironment.getApplication();
        final T service = service(serviceClass);
        final ComponentName name = new ComponentName(app, serviceClass);
        for (String action : actions) {
            final Intent intent = new Intent(app, serviceClass).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    static AudioService bindScreenServices() {
        running.clear();
        bindable(AudioCacheService.class, (String) null);
        return bindable(AudioService.class, "com.mivorio.dev868107.app1064654.audio.action.START",
                "com.mivorio.dev868107.app1064654.audio.action.PLAY");
    }

    /**
     * Delivers the intents given to startService so far to their services. Robolectric records
     * bindService intents there too: the screens bind AudioCacheService with no action and
     * AudioService with START, which no start uses.
     */
    static void runStartedServices() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String action = intent.getAction();
            if (action == null ? intent.getComponent().getClassName().endsWith(".AudioCacheService")
                    : action.endsWith(".action.START")) {
                continue;
            }
            try {
                final Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs started services, background work and the main looper until done holds. */
    static void runUntil(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs started services and background work until the screen's list shows that many rows. */
    static void awaitRows(Activity screen, int rows) {
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
    }

    /** The screen's list, measured and laid out on a 1080x1920 screen so its row views exist. */
    static RecyclerView layoutRows(Activity screen) {
        final RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /** The row's context menu as Android shows it on a long press of the row view. */
    static AlertDialog contextMenu(Activity screen, int row) {
        ShadowLooper.idleMainLooper();
        layoutRows(screen).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of the row's context menu entries. */
    static List<String> entries(Activity screen, int row) {
        final AlertDialog menu = contextMenu(screen, row);
        final List<String> titles = titles(menu);
        menu.dismiss();
        return titles;
    }

    /** Picks the entry with that title from the row's context menu, as a user does. */
    static void pick(Activity screen, int row, String title) {
        final AlertDialog menu = contextMenu(screen, row);
        final int index = titles(menu).indexOf(title);
        if (index < 0) {
            throw new AssertionError(title + " is not in " + titles(menu));
        }
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> titles(AlertDialog menu) {
        final ListAdapter adapter = menu.getListView().getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }
}
