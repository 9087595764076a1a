/*
 * Drives the music player service through NowPlayingProxy the way the game does, reading back both
 * the proxy's getters and the status messages sent to the game. Setup starts the service through
 * the proxy. Robolectric only records a started service, so the test builds NowPlayingService from
 * that recorded intent and runs its first start command. Only then are the player, playlist and
 * play order set. Status messages are split on | into track index, elapsed ms, paused flag and
 * gen, and each playTrack call passes the gen that comes back there.
 */
package jp.jalrito.musicplayerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The music player as the game's scripts drive it, through NowPlayingProxy. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingProxyTest {
    /**
     * The proxy works on the test application, the same context whose started services and
     * notifications the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NowPlayingProxy proxy = new NowPlayingProxy(app);
    /**
     * Controller of the service the proxy started; tests read its shadow for foreground state and
     * feed it the intents of notification actions.
     */
    private ServiceController<NowPlayingService> service;

    @Before
    public void startAndSetUp() {
        UnityPlayer.sentMessages.clear();
        proxy.startService("MusicPlayer");
        // Android creates the started service and hands it the intent.
        service = Robolectric.buildService(NowPlayingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        proxy.setup("MusicPlayer");
        proxy.initPlayer(0x5eedL);
        // Each field is |-separated with one entry per track, and the last argument is the track
        // count, 3. The fields give three tracks of 60000 ms each, and the "||" field splits into
        // three empty entries.
        proxy.setupPlaylist("101|102|103", "bgm_a|bgm_b|bgm_c", "Song A|Song B|Song C", "Ann|Bob|Cy",
                "60000|60000|60000", "||", "ta|tb|tc", 3);
        // The second argument is the position in the order of the current track; later tests pass
        // it again after changing order or repeat mode.
        proxy.setPlayOrder("0|1|2", 0, false, NowPlayingService.REPEAT_OFF);
    }

    @After
    public void dismiss() {
        // dismiss after each test stops the service and removes its notification, so nothing
        // carries over to the next test.
        proxy.dismiss();
    }

    @Test
    public void playsTheTrackFromTheStartPositionAndShowsItWithWorkingControls() {
        assertTrue(proxy.isServiceCreated());
        assertTrue(proxy.isAlive());
        // Plays track 0 from 5000 ms with gen 1, which the status below reports back as its fourth
        // field.
        proxy.playTrack(0, 5000, 1);

        assertEquals(0, proxy.getCurrentTrackIndex());
        long elapsed = proxy.getCurrentElapsedMs();
        // Elapsed time keeps running from the 5000 ms start, so only a range is checked.
        assertTrue("elapsed " + elapsed, elapsed >= 5000 && elapsed < 8000);
        String[] status = lastStatus();
        assertEquals("0", status[0]);
        assertTrue(Long.parseLong(status[1]) >= 5000);
        assertEquals("false", status[2]);
        assertEquals("1", status[3]);

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Posted as the foreground service's notification, so that the system keeps the service in the background.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertEquals(shown, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("Song A", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TEXT));
        // Delivering the action's saved intent as a start command does what the button would: here
        // it moves from track 0 to track 1.
        Intent next = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
        service.withIntent(next).startCommand(0, 2);
        assertEquals(1, proxy.getCurrentTrackIndex());
    }

    @Test
    public void skipsGoByPlayOrderAndRepeatMode() {
        // Worked order 2,0,1 from track 2: previous at the first position restarts track 2, two
        // nexts give 0 and 1, and next at the last position keeps track 1 but pauses.
        proxy.setPlayOrder("2|0|1", 0, false, NowPlayingService.REPEAT_OFF);
        proxy.playTrack(2, 0, 1);
        List<Integer> seen = new ArrayList<>();
        proxy.skipToPrevious(); // the first track starts again
        seen.add(proxy.getCurrentTrackIndex());
        proxy.skipToNext();
        seen.add(proxy.getCurrentTrackIndex());
        proxy.skipToNext();
        seen.add(proxy.getCurrentTrackIndex());
        proxy.skipToNext(); // the last one: playback stops
        seen.add(proxy.getCurrentTrackIndex());
        assertTrue(proxy.getIsPaused());
        assertEquals("true", lastStatus()[2]);

        // With REPEAT_ALL from position 2 (track 1), next wraps to the start of the order (track
        // 2) and previous returns to track 1.
        proxy.setPlayOrder("2|0|1", 2, false, NowPlayingService.REPEAT_ALL);
        proxy.skipToNext();
        seen.add(proxy.getCurrentTrackIndex());
        proxy.skipToPrevious();
        seen.add(proxy.getCurrentTrackIndex());
        proxy.setPlayOrder("2|0|1", 2, false, NowPlayingService.REPEAT_ONE);
        // Under REPEAT_ONE a manual next still moves on, here wrapping from track 1 to track 2,
        // and playback is running again.
        proxy.skipToNext();
        seen.add(proxy.getCurrentTrackIndex());
        assertEquals(List.of(2, 0, 1, 1, 2, 1, 2), seen);
        assertFalse(proxy.getIsPaused());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndHoldsEveryTrackOnce() {
        proxy.playTrack(1, 0, 1);
        for (int round = 0; round < 8; round++) {
            int current = proxy.getCurrentTrackIndex();
            // The new order starts with the current track, so previous at its first position
            // replays it, and the two nexts must reach the other two tracks. Eight rounds try
            // several shuffled orders.
            proxy.generateShuffle(current);
            proxy.skipToPrevious(); // at the start of the new order: the same track again
            assertEquals(current, proxy.getCurrentTrackIndex());
            Set<Integer> seen = new HashSet<>(List.of(current));
            proxy.skipToNext();
            seen.add(proxy.getCurrentTrackIndex());
            proxy.skipToNext();
            seen.add(proxy.getCurrentTrackIndex());
            assertEquals(Set.of(0, 1, 2), seen);
        }
    }

    @Test
    public void pauseHoldsThePositionAndResumeGoesOnFromIt() throws Exception {
        proxy.playTrack(0, 1000, 1);
        proxy.pausePlayback();
        assertTrue(proxy.getIsPaused());
        assertEquals("true", lastStatus()[2]);
        long held = proxy.getCurrentElapsedMs();
        Thread.sleep(60);
        // While paused, elapsed time must not move across a 60 ms sleep.
        assertEquals(held, proxy.getCurrentElapsedMs());

        proxy.resumePlayback();
        assertFalse(proxy.getIsPaused());
        assertEquals("false", lastStatus()[2]);
        Thread.sleep(60);
        long now = proxy.getCurrentElapsedMs();
        // After resume, time runs on from the held value: at least 50 of the 60 ms slept must
        // show, with an upper bound for slow runs.
        assertTrue(now + " after " + held, now >= held + 50 && now < held + 3000);
    }

    @Test
    public void inTheBackgroundTheTimerGoesOnWhenATrackEnds() {
        // In the background the service's own timer ends tracks. startTrackTimer takes duration,
        // elapsed, index and gen: 60000 - 59800 leaves 200 ms, so after 100 ms track 0 still plays
        // and after 300 ms track 1 does.
        proxy.onEnterBackground();
        proxy.startTrackTimer(60000, 59800, 0, 3);
        idle(100);
        assertEquals(0, proxy.getCurrentTrackIndex());
        idle(200);
        assertEquals(1, proxy.getCurrentTrackIndex());
        String[] status = lastStatus();
        assertEquals("1|false|3", status[0] + "|" + status[2] + "|" + status[3]);

        // With REPEAT_ONE the timer replays track 1 at its end and sends exactly one status
        // message.
        proxy.setPlayOrder("0|1|2", 1, false, NowPlayingService.REPEAT_ONE);
        proxy.startTrackTimer(60000, 59900, 1, 3);
        int sent = UnityPlayer.sentMessages.size();
        idle(200);
        assertEquals(1, proxy.getCurrentTrackIndex());
        assertEquals(sent + 1, UnityPlayer.sentMessages.size());

        proxy.setPlayOrder("0|1|2", 2, false, NowPlayingService.REPEAT_OFF);
        // With REPEAT_OFF, track 2 is the last in the order, so its end stops playback and keeps
        // index 2, paused.
        proxy.startTrackTimer(60000, 59900, 2, 3);
        idle(200);
        assertEquals(2, proxy.getCurrentTrackIndex());
        assertTrue(proxy.getIsPaused());

        proxy.startTrackTimer(60000, 59900, 0, 3);
        proxy.onEnterForeground(); // the game drives again: the timer no longer moves on
        idle(200);
        assertEquals(0, proxy.getCurrentTrackIndex());
    }

    @Test
    public void aStaleGenIsNotTakenForTheCurrentOne() {
        proxy.onEnterBackground();
        proxy.playTrack(1, 0, 5);
        // Gen 4 is older than the gen 5 already given. The asserts expect track 1 and gen 5 to
        // stay current through this call and a timer started with gen 4, with one status in all.
        proxy.playTrack(0, 0, 4);
        proxy.startTrackTimer(60000, 59990, 2, 4);
        idle(300);
        assertEquals(1, proxy.getCurrentTrackIndex());
        assertFalse(proxy.getIsPaused());
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals("5", lastStatus()[3]);
    }

    @Test
    public void dismissEndsTheServiceAndCallsWithoutOneDoNothing() {
        proxy.playTrack(0, 0, 1);
        // dismiss makes the service stop itself and leave the foreground, removes its
        // notification, and the proxy then reports no created service.
        proxy.dismiss();
        assertFalse(proxy.isServiceCreated());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        proxy.startService("MusicPlayer"); // not yet created
        int sent = UnityPlayer.sentMessages.size();
        // Without a created service these calls send nothing, and the getters below give defaults:
        // index -1, elapsed 0, not paused, not alive.
        proxy.playTrack(1, 0, 2);
        proxy.skipToNext();
        proxy.requestStatus();
        assertFalse(proxy.isAlive());
        assertEquals(-1, proxy.getCurrentTrackIndex());
        assertEquals(0L, proxy.getCurrentElapsedMs());
        assertFalse(proxy.getIsPaused());
        assertEquals(sent, UnityPlayer.sentMessages.size());
    }

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock ahead and runs posts that fall due, so the
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last status sent to the game: index, elapsed ms, paused, gen. */
    private static String[] lastStatus() {
        // Takes the newest message and checks that it is the status call to the MusicPlayer object
        // before splitting its argument.
        String[] message = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("MusicPlayer", message[0]);
        assertEquals(NowPlayingService.STATUS_METHOD, message[1]);
        return message[2].split("\\|");
    }
}
