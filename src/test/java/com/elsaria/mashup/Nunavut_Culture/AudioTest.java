/*
 * Drives the audio screen through Robolectric with the connectivity manager reporting no active
 * network. It checks the track list, the transport buttons, repeat and shuffle, sharing, and a
 * track that fails to open. Setup registers a local receiver that appends each state extra
 * broadcast by the service to `states`, then builds the activity and takes the AudioService
 * instance from the host. The helpers tap views, rows or options items and then call host.run(),
 * as each test does before any assertion reads state.
 */
package com.elsaria.mashup.Nunavut_Culture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The audio screen offline, where the playlist is built inline from the track arrays. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private AppHost host;
    private ActivityController<Audio491487> controller;
    private Audio491487 screen;
    private AudioService service;
    /**
     * Playback states in the order they were broadcast, for example Preparing then Playing. Tests
     * compare the whole list, so any extra broadcast also fails them.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void start() throws Exception {
        host = new AppHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is set before the activity is built, so the screen sees no network from its first
        // start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        IntentFilter filter = new IntentFilter("com.elsaria.mashup.Nunavut_Culture.broadcast.STATE_CHANGED");
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the activity is built so states sent while the screen
        // and service start up are recorded as well.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.STATE"));
            }
        }, filter);
        controller = Robolectric.buildActivity(Audio491487.class).setup();
        screen = controller.get();
        // The same service instance stays in use for the whole test, including after an activity
        // is rebuilt, so later checks read its state directly.
        service = host.service(AudioService.class);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder; this
     * works because all three rows are laid out.
     */
    private TextView row(int position) {
        return (TextView) list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // A RoboMenuItem carries only the id, so this relies on the screen choosing its action by
        // item id alone.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void playRow(int position) {
        row(position).performClick();
        host.run();
    }

    @Test
    public void screenListsTheBundledTracksWithIdleControls() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Drum Song", row(0).getText().toString());
        assertEquals("Qilaut", row(2).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        playRow(1);
        // Exactly two entries also shows that nothing was broadcast during setup before the row
        // was tapped.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Throat Singing", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        // The bar's range is the track length in milliseconds, while the total label shows the
        // same length as 0:02.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the playing row is activated, which is how the list marks the current track.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed-time view blinks. Its visibility is sampled at 600 ms and
        // again at 1100 ms, and the two samples must differ.
        host.advance(600);
        int first = elapsed.getVisibility();
        host.advance(500);
        assertNotEquals(first, elapsed.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // After resuming, the view must be visible again whatever phase the blink was in.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Throat Singing", text(R.id.track_title));
        click(R.id.prev);
        // From index 1, prev goes to 0 and then wraps to 2, the last track.
        click(R.id.prev);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true mimics a drag. The position is checked
        // with >= because playback can move on after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertTrue(service.getCurrentPosition() >= 1500);
        // 1500 ms shows as 0:01, so the label drops the fraction instead of rounding up.
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndFollowsTheRepeatModeAndShuffleOrder() {
        playRow(2);
        // Advancing 100 ms past the track length lets the track reach its end.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("repeat off stops after the last track", AudioService.State.Stopped, service.getState());

        // The first click on the repeat indicator selects repeat-one, and a second click selects
        // repeat-all. The shuffle-and-repeat test relies on the same order.
        click(R.id.indicator_repeat);
        playRow(1);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("one track plays it again", 1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        playRow(2);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("all tracks goes round", 0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        // The order is read only after shuffle is turned on, and repeat-all is still in effect.
        // Starting at the first shuffled index, the track that follows it must be the second.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        playRow(order.get(0));
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndReadBack() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The repeat mode is stored as its name under REPEAT_MODE in private preferences, mode 0,
        // which the rebuilt activity reads back.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.elsaria.mashup.Nunavut_Culture.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        controller.pause().stop().destroy();
        // A new activity instance must restore both menu checks from what the first one kept.
        Audio491487 again = Robolectric.buildActivity(Audio491487.class).setup().get();
        host.run();
        // ContextMenuBuilder serves only as a concrete Menu to inflate the options menu into.
        ContextMenuBuilder menu = new ContextMenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack() {
        playRow(0);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the listening_to string formatted with the current track title.
        assertEquals(screen.getString(R.string.listening_to, "Drum Song"), send.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(2).createContextMenu(menu);
        MenuItem share = null;
        // The loop looks for the item in group 4, the share entry of a row's context menu, and
        // keeps the last match.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        // Sharing from a row sends that row's title, Qilaut, not the track that is playing.
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.listening_to, "Qilaut"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // Play is pressed with no track selected first, before the playlist folder is pointed at
        // "missing".
        screen.findViewById(R.id.play).performClick();
        host.run();
        service.getPlaylist().folder = "missing";
        playRow(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        // When a track fails to open, playback stops and the title label shows the error with the
        // track's name.
        assertEquals(screen.getString(R.string.error_unable_to_play, "Throat Singing"), text(R.id.track_title));
    }
}
