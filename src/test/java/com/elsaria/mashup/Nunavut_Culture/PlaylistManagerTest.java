/*
 * Exercises the playlist manager service behind the audio screen: loading a saved list, expanding
 * the track arrays, saving, cancelling, and its error outcomes. It also checks autoplay pending
 * intents sent to a service that has no list. A local receiver records every manager broadcast as
 * its action suffix plus an optional status, so tests compare sequences such as
 * "PLAYLIST_NOT_LOADED NOT_FOUND". Commands are sent to the manager directly as explicit intents
 * through startManager, and host.run() follows each step.
 */
package com.elsaria.mashup.Nunavut_Culture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio screen online, where the playlist manager loads, expands and saves the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * MANAGER prefixes both the action names and the broadcast names, while EXTRA prefixes the
     * extras.
     */
    private static final String MANAGER = "com.elsaria.mashup.Nunavut_Culture.Audio491487.PlaylistManager.";
    private static final String EXTRA = "com.elsaria.mashup.Nunavut_Culture.PlaylistManager.extra.";

    private AppHost host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The prefix and "broadcast." are cut off, and a status is appended after a space
                // when present. For example, PLAYLIST_NOT_LOADED with status STALE becomes
                // "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio491487> startScreen() {
        ActivityController<Audio491487> controller = Robolectric.buildActivity(Audio491487.class).setup();
        // The receiver was registered in setup, so the broadcasts sent during screen start-up are
        // already in `heard`.
        host.run();
        return controller;
    }

    private int rows(Audio491487 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private File playlistFile() {
        return new File(host.app.getFilesDir(), "Audio491487_playlist.json");
    }

    private PlaylistManagerStatus status() {
        // Reads the last status the manager stored, not one taken from a broadcast.
        return Audio491487_PlaylistManager.readStatus(host.app);
    }

    private void startManager(String action, String filename) {
        // The action is MANAGER + "action." + a name such as LOAD, SAVE or CANCEL, and the
        // filename is added only when it is given.
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio491487_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        host.app.startService(intent);
    }

    /** Starts the screen, takes its autoplay intent for a track and empties the service's list. */
    private PendingIntent autoplayIntoAServiceWithoutAList(int index, String title) {
        Audio491487 screen = startScreen().get();
        // getPendingIntentForAutoPlay is not public, so it is called through reflection with the
        // track index and title.
        PendingIntent autoplay = ReflectionHelpers.callInstanceMethod(screen, "getPendingIntentForAutoPlay",
                ClassParameter.from(int.class, index), ClassParameter.from(String.class, title));
        // Clearing the service's playlist forces the autoplay intent to find a list for itself.
        host.service(AudioService.class).setPlaylist(null);
        return autoplay;
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheList() throws Exception {
        Audio491487 screen = startScreen().get();
        // On a first start there is no file, so the list is expanded from the arrays and then
        // saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(3, rows(screen));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals("Qilaut", saved.getJSONArray("items").getJSONObject(2).getString("title"));
    }

    @Test
    public void aSavedListIsLoadedWithinADayAndExpandedAgainWhenStale() throws Exception {
        // The first screen creates the file and destroying it saves, which gives the second start
        // something to load.
        startScreen().pause().stop().destroy();
        host.run();
        heard.clear();
        Audio491487 screen = startScreen().get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(3, rows(screen));

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
        // The timestamp is set two days back, 172,800,000 ms, which is more than a day old and so
        // reported as STALE.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(playlistFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        heard.clear();
        screen = startScreen().get();
        // Only the first three broadcasts are compared, so later saves cannot break the check.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(0, 3));
        assertEquals(3, rows(screen));
    }

    @Test
    public void refreshShowsProgressWhileExpanding() {
        Audio491487 screen = startScreen().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Inflating into a builder gives a real refresh item whose action view the screen can set
        // and clear.
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // The progress bar is shown right after selection and before host.run(), and it is removed
        // once the expansion is broadcast.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));
        assertEquals(null, refresh.getActionView());
    }

    @Test
    public void stopSavesAndRestartReloads() {
        ActivityController<Audio491487> controller = startScreen();
        heard.clear();
        // Stopping the screen sends exactly one save.
        controller.pause().stop();
        host.run();
        assertEquals(List.of("PLAYLIST_SAVED"), heard);
        controller.restart();
        host.run();
        // Index 1 follows the save at index 0.
        assertEquals("PLAYLIST_LOADED", heard.get(1));
    }

    @Test
    public void cancelLoadAndSaveOrLoadWithoutWhatTheyNeedEndInErrors() throws Exception {
        // With no current playlist, SAVE ends in ERROR with ERROR_SAVING.
        Audio491487_PlaylistManager.setCurrentPlaylist(null);
        startManager("SAVE", "Audio491487_playlist.json");
        host.run();
        assertEquals(List.of("ERROR ERROR_SAVING"), heard);

        // LOAD with no filename is an ERROR, not a NOT_LOADED.
        startManager("LOAD", null);
        host.run();
        assertEquals("ERROR ERROR_LOADING", heard.get(1));

        // A file that cannot be parsed gives NOT_LOADED with ERROR_LOADING, and the manager no
        // longer reports itself as loading.
        Files.write(playlistFile().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        startManager("LOAD", "Audio491487_playlist.json");
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(2));
        assertFalse(Audio491487_PlaylistManager.isLoading(host.app));

        startManager("LOAD", "Audio491487_playlist.json");
        // CANCEL is queued before host.run(), so it meets the load that is still pending.
        startManager("CANCEL", null);
        host.run();
        assertEquals("ERROR CANCELLED_LOADING", heard.get(3));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void autoplayIntentLoadsTheSavedListIntoAServiceWithoutOneAndPlays() throws Exception {
        PendingIntent autoplay = autoplayIntoAServiceWithoutAList(2, "Qilaut");
        AudioService service = host.service(AudioService.class);

        // send() fires the pending intent. The service must then load the saved three-track list
        // and start index 2.
        autoplay.send();
        host.run();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Qilaut", service.getCurrentItem().title);
    }

    @Test
    public void autoplayWithNoSavedListPlaysFromTheListThatTheScreenExpands() throws Exception {
        PendingIntent autoplay = autoplayIntoAServiceWithoutAList(1, "Throat Singing");
        AudioService service = host.service(AudioService.class);
        // The file is deleted only after the screen has started and saved it, so the autoplay load
        // finds nothing and the list has to be expanded again.
        playlistFile().delete();
        heard.clear();

        autoplay.send();
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), heard.subList(0, 2));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Throat Singing", service.getCurrentItem().title);
    }
}
