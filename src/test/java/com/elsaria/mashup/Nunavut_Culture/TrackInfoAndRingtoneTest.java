/*
 * Starts a loopback HttpServer on a free port that counts every request in statusRequests and
 * answers only /7.html with a fixed status page. It maps every file-descriptor data source to the
 * key "bundled track" so metadata can be registered under that key. A local receiver records
 * SetRingtoneService results by action suffix. Rows are driven through pick, which builds a row's
 * context menu and selects an item by group id: 1 to 3 set ringtone, notification and alarm, and 6
 * shows info. The app op for writing settings and the storage permission are switched per test to
 * reach each branch.
 */
package com.elsaria.mashup.Nunavut_Culture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio screen's context menu: track info, and setting a track as a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    private static final String RINGTONE = "com.elsaria.mashup.Nunavut_Culture.SetRingtoneService.";

    private HttpServer server;
    /**
     * Shared by both servers in the stream test, so it counts every status request made in that
     * test.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private AppHost host;
    private Audio491487 screen;
    private AudioService service;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Northern Lights, live</body></html>".getBytes(StandardCharsets.UTF_8);
            // Items point at /stream, so the page the screen fetches must be /7.html on the same
            // host and port. Any other path gets no response headers and is simply closed.
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
            exchange.close();
        });
        server.start();
        host = new AppHost();
        // Every descriptor-based data source becomes "bundled track", matching the key that
        // addMetadata uses below.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled track");
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(RINGTONE.length()));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio491487.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void pick(int position, int group) {
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(2);
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group + " for row " + position);
    }

    /**
     * This replaces an entry in the service's own playlist, so the context menu acts on the new
     * item.
     */
    private void setItem(int position, String fileName, AudioItem.Type type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.fileName = fileName;
        item.title = "Radio";
        item.type = type;
        service.getPlaylist().items.set(position, item.build());
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view returns null, so an assertion on null checks that the section is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies writing system settings, and MODE_ALLOWED grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsOwnMetadata() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drummers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        pick(0, 6);
        // A progress dialog is shown first while metadata loads, and the info dialog shown last
        // replaces it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && !(info instanceof ProgressDialog));
        assertEquals(screen.getString(R.string.track_has_no_title), dialogText(R.id.title_text));
        // The artist and year are joined by a newline, and the stream section stays hidden for a
        // bundled track.
        assertEquals("Drummers\n2020", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPageAndSkipsOneThatFailed() throws Exception {
        setItem(0, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", AudioItem.Type.LIVE_STREAM);
        pick(0, 6);
        String stream = dialogText(R.id.shoutcast_text);
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));
        // The title must keep everything after the numeric fields, including the comma inside
        // "Northern Lights, live".
        assertTrue(dialogText(R.id.title_text).endsWith("Northern Lights, live"));

        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        down.start();
        setItem(1, "http://127.0.0.1:" + down.getAddress().getPort() + "/stream", AudioItem.Type.LIVE_STREAM);
        pick(1, 6);
        assertEquals(null, dialogText(R.id.shoutcast_text));
        // Two requests have been made so far, one to each server.
        assertEquals(2, statusRequests.get());
        pick(1, 6);
        assertEquals(null, dialogText(R.id.shoutcast_text));
        // Picking the failed stream again makes no new request, so a status page that failed once
        // is not fetched again.
        assertEquals(2, statusRequests.get());
        down.stop(0);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationAndAlarmSound() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The arrays line up by index with menu groups i + 1: ringtone, then notification, then
        // alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] track;
        // The bytes of row 1's asset are the reference every copy must match exactly.
        try (InputStream in = host.app.getAssets().open("Audio491487/playlist_925701_715535_491487/tone_554.ogg")) {
            track = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {
            pick(1, i + 1);
            assertEquals("RINGTONE_SET", heard.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_554.ogg");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals(copy.getAbsolutePath(), host.mediaRows.get(i).getAsString("_data"));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // Each default sound is the media row's URI plus its id, and the ids are 1, 2 and 3 in
            // insertion order.
            assertEquals(host.mediaRows.get(i).getAsString("uri") + "/" + (i + 1), sound.toString());
        }
        assertEquals(true, host.mediaRows.get(0).getAsBoolean("is_ringtone"));
        assertEquals(true, host.mediaRows.get(2).getAsBoolean("is_alarm"));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForThenTheSoundIsSet() {
        allowWriteSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2, group 2, asks for the notification sound while writing settings is denied, which
        // shows a confirmation dialog.
        pick(2, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Intent settings = request.intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Request code 50 is what the screen must receive back before it retries, and nothing has
        // been set yet.
        assertEquals(50, request.requestCode);
        assertEquals(List.of(), heard);

        allowWriteSettings(true);
        // Once settings are allowed, the returned result completes the pending request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals(List.of("RINGTONE_SET"), heard);
    }

    @Test
    public void refusedStorageLiveStreamsAndPhonelessRingtonesSetNothing() {
        allowWriteSettings(true);
        pick(0, 3);
        // A result of -1 is PERMISSION_DENIED for the alarm request with code 3, so no sound is
        // set.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.run();

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setItem(0, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", AudioItem.Type.LIVE_STREAM);
        pick(0, 2);
        // A live stream cannot become a sound, and the toast names the kind of sound requested.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // With no phone type, a bare group-1 item is enough to reach the ringtone branch without a
        // row view.
        menu.add(1, 1, 0, "ringtone");
        screen.onContextItemSelected(menu.getItem(0));
        host.run();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three cases broadcast a result.
        assertEquals(List.of(), heard);
    }
}
