package com.elsaria.mashup.Nunavut_Culture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the host's part that Robolectric leaves out, and no more: creates each service of the
 * manifest once and registers its binder, hands every started intent to its service's
 * onStartCommand, runs IntentServices' loopers and AsyncTasks, and stands in for the device's audio
 * (every track lasts two seconds), for mounted storage and for a media store that takes rows by file path (mediaRows).
 */
final class AppHost {

    static final int TRACK_MILLIS = 2000;

    private static final Pattern ACTION = Pattern.compile("com\\.elsaria\\.mashup\\.Nunavut_Culture[A-Za-z0-9_.]*\\.action\\.[A-Z_]+");

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    final List<ContentValues> mediaRows = new ArrayList<>();
    private int startId;

    AppHost() throws Exception {
        // Each test is a fresh process: no receivers are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows());
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            services.put(info.name, service);
            ComponentName component = new ComponentName(app, type);
            IBinder binder = service.onBind(new Intent(app, type));
            // Robolectric finds a binder by the whole bind intent: one with no action and one
            // for each action that the service's code names.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, binder);
            try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
                Matcher actions = ACTION.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                while (actions.find()) {
                    Intent intent = new Intent(actions.group(), null, app, type);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    /** Runs the app until nothing is left to do: main looper, started services, service loopers. */
    void run() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (!shadowOf(looper).isIdle()) {
                        busy = true;
                        shadowOf(looper).idle();
                    }
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Hands each started intent to its service's onStartCommand; true when there were any. */
    boolean deliver() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            services.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    /** Lets the given time pass on the main looper, then runs the app. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** The device's media store: rows found by their "_data" path, added with an "_id". */
    private final class MediaRows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (ContentValues row : mediaRows) {
                if (args != null && args[0].equals(row.getAsString("_data"))) {
                    cursor.addRow(new Object[]{row.getAsLong("_id")});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put("_id", mediaRows.size() + 1L);
            row.put("uri", uri.toString());
            mediaRows.add(row);
            return ContentUris.withAppendedId(uri, mediaRows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
