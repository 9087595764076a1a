/*
 * Plays the game's side of the music player through NowPlayingProxy and prints the results after
 * each step. Each step prints the service state as the proxy reports it, the posted notifications
 * and any UnityPlayer.sentMessages entries not yet printed. The order of calls matters.
 * startService only records a start intent, buildService then creates the service from that intent
 * and delivers its start command, and only after that do setup and initPlayer run. Later steps
 * build on the playlist and play order set earlier.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import jp.jalrito.musicplayerplugin.NowPlayingProxy;
import jp.jalrito.musicplayerplugin.NowPlayingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's scripts' part with the music player (through NowPlayingProxy, the native stand-in playing) and
 * prints the service's state and each UnitySendMessage after every step.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private NowPlayingProxy proxy;
    /**
     * Counts the sentMessages already printed, carried across steps so that each message is
     * printed exactly once.
     */
    private int printed;

    @Test
    public void play() throws Exception {
        proxy = new NowPlayingProxy(app);
        proxy.startService("MusicPlayer");
        // Robolectric does not run a started service by itself, so the recorded intent is used to
        // create the service and call onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(NowPlayingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        proxy.setup("MusicPlayer");
        proxy.initPlayer(0x7001L);
        step("startService, setup, initPlayer");

        // Each argument is a pipe-separated list with one entry per track, and the last argument,
        // 3, matches their length. "||" gives three empty entries.
        proxy.setupPlaylist("201|202|203", "bgm_title|bgm_field|bgm_battle", "Title Theme|Field|Battle",
                "Sound Team|Sound Team|Sound Team", "1500|1500|1500", "||", "t1|t2|t3", 3);
        proxy.setPlayOrder("0|1|2", 0, false, NowPlayingService.REPEAT_ALL);
        step("setupPlaylist (3 tracks of 1.5 s), setPlayOrder 0|1|2, repeat all");
        proxy.playTrack(0, 200, 1);
        step("playTrack(0, 200 ms, gen 1)");
        proxy.skipToNext();
        step("skipToNext");
        proxy.pausePlayback();
        Thread.sleep(300);
        step("pausePlayback, 300 ms later");
        proxy.resumePlayback();
        step("resumePlayback");

        proxy.onEnterBackground();
        // Polls at most 40 times. Each pass sleeps 100 ms of real time and advances the main
        // looper by 100 ms, so the wait is capped near 4 s. It stops as soon as the current track
        // index leaves 1, the track that skipToNext moved to.
        for (int i = 0; i < 40 && proxy.getCurrentTrackIndex() == 1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        step("onEnterBackground; the native playback time reached 1.5 s and the service's timer played the next track");
        proxy.onEnterForeground();
        step("onEnterForeground");
        proxy.requestStatus();
        step("requestStatus");
        proxy.dismiss();
        step("dismiss");
    }

    private void step(String what) {
        System.out.println("== " + what);
        System.out.println("   service: " + (proxy.isServiceCreated() ? "running" : "gone") + ", player set: "
                + proxy.isAlive() + ", track " + proxy.getCurrentTrackIndex() + ", elapsed "
                + proxy.getCurrentElapsedMs() + " ms, paused " + proxy.getIsPaused());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("   notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", " + n.actions.length + " controls");
        }
        // Starts from the count already printed, so only messages added since the previous step
        // are shown.
        for (; printed < UnityPlayer.sentMessages.size(); printed++) {
            String[] m = UnityPlayer.sentMessages.get(printed);
            System.out.println("   UnitySendMessage(" + m[0] + ", " + m[1] + ", \"" + m[2] + "\")");
        }
    }
}
