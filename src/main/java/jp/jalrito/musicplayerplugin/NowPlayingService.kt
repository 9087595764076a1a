/*
 * Keeps a MediaSession and a foreground media notification in step with a track list and a play
 * order, and can play the tracks itself through a CriAtomBridge player handle. The game calls
 * setup, initPlayer and setupPlaylist first, then optionally setPlayOrder or generateShuffle.
 * Play, pause, resume, seek and skip requests come from the game, from the session callback, or
 * from notification buttons that return through onStartCommand. Each of them goes through
 * setPosition and then changed(), which reschedules the timer, redraws the now-playing info and
 * sends the status text to the game. Position is either a frozen positionMs or a running clock
 * base, and elapsedMs prefers the bridge's own playback time while the service's playback is live.
 * While timing is set, a main-looper tick polls the clock and moves on when the track's duration
 * is reached.
 */
package jp.jalrito.musicplayerplugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.unity3d.player.UnityPlayer

/**
 * 再生中情報（MediaSession とメディア通知）を出し、ゲームがバックグラウンドの間は CriAtomBridge で再生を進める Service。
 * 変化のたびに callbackObject の OnNowPlayingStatus へ "index|elapsedMs|paused|gen" を送る。
 */
class NowPlayingService : Service() {

    /**
     * Constants shared with the game side, plus the handle to the running service.
     */
    companion object {
        private const val TAG = "NowPlayingService"
        /** Separator of every ...Flat list and of the status text. */
        const val SEPARATOR = "|"
        /**
         * Repeat modes that setPlayOrder stores and move reads; any value other than REPEAT_OFF
         * makes an out-of-range position wrap.
         */
        const val REPEAT_OFF = 0
        const val REPEAT_ONE = 1
        const val REPEAT_ALL = 2
        /**
         * The method name that sendStatus calls on callbackObject through UnitySendMessage.
         */
        const val STATUS_METHOD = "OnNowPlayingStatus"
        /**
         * Actions carried by the notification's PendingIntents; onStartCommand maps each one back
         * to a playback method.
         */
        private const val ACTION_PREVIOUS = "jp.jalrito.musicplayerplugin.PREVIOUS"
        private const val ACTION_PLAY = "jp.jalrito.musicplayerplugin.PLAY"
        private const val ACTION_PAUSE = "jp.jalrito.musicplayerplugin.PAUSE"
        private const val ACTION_NEXT = "jp.jalrito.musicplayerplugin.NEXT"
        private const val CHANNEL_ID = "now_playing"
        /**
         * A single fixed id, so each startForeground call in updateNowPlaying replaces the same
         * notification instead of adding one.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * Upper bound on the tick delay: the clock is checked at least every half second, or
         * sooner when less than that remains.
         */
        private const val TICK_MS = 500L

        /**
         * Set in onCreate and cleared by dismiss; onDestroy dismisses only while this still points
         * at the service being destroyed.
         */
        var instance: NowPlayingService? = null
    }

    /**
     * One row of setupPlaylist's flat lists. acbHn and cueName go to CriAtomBridge.setCueName,
     * durationMs drives the timer, and id becomes the session's media id.
     */
    private class Track(
        val acbHn: Long, val cueName: String, val title: String, val artist: String,
        val durationMs: Long, val artworkPath: String, val id: String
    )

    /**
     * Posts to the main looper, so tick and the session updates it triggers run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules until the clock reaches durationMs, then advances automatically. Example:
     * duration 180000 and elapsed 179800 give a 200 ms delay; the next tick sees 180000 or more
     * and calls move(1, true), which honours REPEAT_ONE.
     */
    private val tick = Runnable { if (elapsedMs() < durationMs) schedule() else move(1, true) }
    /**
     * Looked up on first use, after the service has its context, rather than while the object is
     * being constructed.
     */
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private var session: MediaSession? = null
    /**
     * Target object name for UnitySendMessage; set by setup or by the start intent's extra.
     */
    private var callbackObject = ""
    /**
     * 0 means no player, and every bridge call checks for it; releasePlayer also resets
     * playbackId, so live() stays false afterwards.
     */
    private var playerHn = 0L
    private var tracks = listOf<Track>()
    /**
     * Track indices in play order; orderPos is the current place in it. setupPlaylist resets this
     * to natural order at position 0.
     */
    private var order = listOf<Int>()
    private var orderPos = 0
    private var repeatMode = REPEAT_OFF
    private var baseVolume = 1f
    /**
     * Stays -1 until the first setCurrent; while it is -1, schedule posts no tick and
     * updateNowPlaying finds no track and shows nothing.
     */
    private var currentIndex = -1
    /**
     * Generation of the last accepted request. playTrack and startTrackTimer drop a lower value,
     * and internal moves reuse the stored value, so they always pass.
     */
    private var gen = 0
    /**
     * The id returned by CriAtomBridge.start, or -1 when the service is not playing itself
     * (stopped, released, or a track the game plays).
     */
    private var playbackId = -1
    private var durationMs = 0L
    /**
     * Mirrors the running flag of the last setPosition call, inverted.
     */
    private var paused = false
    // The position while the clock stands; clockBase: while it runs, the elapsedRealtime at position 0.
    private var positionMs = 0L
    private var clockBase: Long? = null
    // The service drives playback: its timer goes on to the next track when one ends.
    private var timing = false

    override fun onCreate() {
        super.onCreate()
        // Published so the game-facing calls can reach this service instance.
        instance = this
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Takes the callbackObject extra, and the notification's controls. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The extra is optional: notification intents carry none and leave the earlier target in
        // place.
        intent?.getStringExtra("callbackObject")?.let { callbackObject = it }
        when (intent?.action) {
            ACTION_PREVIOUS -> skipToPrevious()
            ACTION_PLAY -> resumePlayback()
            ACTION_PAUSE -> pausePlayback()
            ACTION_NEXT -> skipToNext()
        }
        // The service is not recreated with a null intent after the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Guards against clearing an instance that a newer service has already set.
        if (instance === this) dismiss()
        super.onDestroy()
    }

    fun setup(callbackObj: String) {
        callbackObject = callbackObj
        // Only the first call creates the channel and the session; later calls just retarget
        // callbackObject.
        if (session != null) return
        // Notification channels exist only from API 26; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= 26) notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW)
        )
        session = MediaSession(this, TAG).apply {
            // Media buttons and system controls call the same methods as the notification buttons
            // and the game.
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = resumePlayback()
                override fun onPause() = pausePlayback()
                override fun onSkipToNext() = skipToNext()
                override fun onSkipToPrevious() = skipToPrevious()
                override fun onSeekTo(pos: Long) = seekTo(pos)
            })
            // The session must be active to receive media-button and transport commands.
            isActive = true
        }
    }

    /**
     * True from a nonzero initPlayer until releasePlayer.
     */
    fun isPlayerInitialized() = playerHn != 0L

    fun initPlayer(playerHn: Long) {
        this.playerHn = playerHn
    }

    /** The game frees the handle: the service no longer plays through it. */
    fun releasePlayer() {
        playerHn = 0L
        // With playbackId reset, elapsedMs falls back to the clock fields.
        playbackId = -1
    }

    fun setupPlaylist(
        acbHnsFlat: String, cueNamesFlat: String, trackNamesFlat: String, artistsFlat: String,
        durationsFlat: String, artworkPathsFlat: String, trackIds: String, count: Int
    ) {
        // Track i takes field i of each list. count decides the length, a missing field becomes
        // empty, and an unparsable handle or duration becomes 0. Example: durationsFlat "1000|x"
        // with count 3 gives durations 1000, 0 and 0.
        val lists = listOf(acbHnsFlat, cueNamesFlat, trackNamesFlat, artistsFlat, durationsFlat, artworkPathsFlat, trackIds)
            .map { it.split(SEPARATOR) }
        tracks = List(count) { i ->
            val v = lists.map { it.getOrElse(i) { "" } }
            Track(v[0].toLongOrNull() ?: 0L, v[1], v[2], v[3], v[4].toLongOrNull() ?: 0L, v[5], v[6])
        }
        // Any earlier shuffle is discarded; setPlayOrder has to follow a new playlist to keep one.
        order = tracks.indices.toList()
        orderPos = 0
    }

    /** Plays track [index] from [startMs]; a request older than the last one ([gen] below it) is dropped. */
    fun playTrack(index: Int, startMs: Long, gen: Int) {
        // An out-of-range index returns silently; resumePlayback before any track passes -1 and
        // stops here.
        val track = tracks.getOrNull(index) ?: return
        // An equal gen is accepted, which lets resume, seek and move pass the current gen.
        if (gen < this.gen || playerHn == 0L) return
        // Set before starting, so the status sent by changed() reports the new index and gen.
        setCurrent(index, gen, track.durationMs)
        // Stops whatever the handle is playing before re-cueing it.
        CriAtomBridge.stop(playerHn)
        CriAtomBridge.setCueName(playerHn, track.acbHn, track.cueName)
        CriAtomBridge.setStartTime(playerHn, startMs)
        // Each new playback takes the stored base volume, including one set while no player
        // existed.
        CriAtomBridge.setVolume(playerHn, baseVolume)
        // The cue plays once, so its end is what the timer waits for.
        CriAtomBridge.limitLoopCount(playerHn, CriAtomBridge.LOOP_DISABLED)
        // The returned id is what live() and elapsedMs query afterwards.
        playbackId = CriAtomBridge.start(playerHn)
        // Starts the fallback clock at startMs, used whenever the bridge does not report the
        // playback as playing.
        setPosition(startMs, true)
        changed()
    }

    /** Times the track the game plays ([elapsedMs] of [durationMs] done) and goes on when it ends. */
    fun startTrackTimer(durationMs: Long, elapsedMs: Long, currentIndex: Int, gen: Int) {
        // No player check here: the game plays this track, and the service only times it.
        if (gen < this.gen) return
        setCurrent(currentIndex, gen, durationMs)
        // Forces elapsedMs onto the clock instead of a leftover bridge playback.
        playbackId = -1
        setPosition(elapsedMs, true)
        timing = true
        schedule()
    }

    fun stopTrackTimer() {
        timing = false
        // schedule removes any pending tick, and with timing false it posts no new one.
        schedule()
    }

    /**
     * Stops at position 0 in the paused state, and sends that as status.
     */
    fun stopPlayback() = stopAt(0L)

    /** [orderFlat]: track indices in play order, shuffled or not ([isShuffle]); [currentPos]: the current track's place in it. */
    fun setPlayOrder(orderFlat: String, currentPos: Int, isShuffle: Boolean, repeatMode: Int) {
        // Non-numeric entries are dropped; an empty string gives an empty order, in which case
        // move does nothing.
        order = orderFlat.split(SEPARATOR).mapNotNull { it.toIntOrNull() }
        // Not range-checked here; move checks the computed position against the order's bounds
        // instead.
        orderPos = currentPos
        this.repeatMode = repeatMode
    }

    /** A new random play order that starts with the current track. */
    fun generateShuffle(currentNaturalIndex: Int) {
        // sortedBy is stable and false sorts before true, so the current index moves to the front
        // while the rest keep their shuffled order. Example: shuffled [3, 0, 2, 1] with current 2
        // gives [2, 3, 0, 1].
        order = tracks.indices.shuffled().sortedBy { it != currentNaturalIndex }
        orderPos = 0
    }

    fun setBaseVolume(volume: Float) {
        // Stored even without a player, so the next playTrack applies it.
        baseVolume = volume
        if (playerHn == 0L) return
        CriAtomBridge.setVolume(playerHn, volume)
        CriAtomBridge.updateAll(playerHn)
    }

    /**
     * Manual skips pass auto = false, so REPEAT_ONE wraps instead of replaying the same track.
     */
    fun skipToNext() = move(1, false)

    fun skipToPrevious() = move(-1, false)

    fun pausePlayback() {
        // Pause flag 1 here; resumePlayback passes 0.
        if (playerHn != 0L) CriAtomBridge.pause(playerHn, 1)
        // Freezes the clock at the current elapsed time.
        setPosition(elapsedMs(), false)
        changed()
    }

    fun resumePlayback() {
        // Without a live playback (stopped, released, or timed for the game), replays the current
        // track from the stored position with the current gen; playTrack drops this when there is
        // no player or no track.
        if (!live()) return playTrack(currentIndex, elapsedMs(), gen)
        CriAtomBridge.pause(playerHn, 0)
        // Restarts the clock from the bridge's current time.
        setPosition(elapsedMs(), true)
        changed()
    }

    /** The game paused or resumed the player itself. */
    fun setIsPaused(paused: Boolean) {
        // Only the state the service reports changes: no bridge call is made and, because refresh
        // is used rather than changed, no status is sent.
        setPosition(elapsedMs(), !paused)
        refresh()
    }

    /** The game's own playback state, for the now-playing info. */
    fun updatePlaybackState(isPlaying: Boolean, positionMs: Long) {
        // The game's reported position replaces the clock, in the same way as setIsPaused.
        setPosition(positionMs, isPlaying)
        refresh()
    }

    fun onEnterBackground() {
        // In the background the service takes over: when a tick reaches the end, move plays the
        // next track through the bridge.
        timing = true
        schedule()
    }

    fun onEnterForeground() {
        timing = false
        // changed() cancels the pending tick and sends the game the current status to carry on
        // from.
        changed()
    }

    fun clearNowPlayingInfo() {
        // STATE_NONE and null metadata blank the session, and stopForeground(true) removes the
        // notification. The session itself stays active, so setup does not recreate it.
        session?.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_NONE, 0L, 0f).build())
        session?.setMetadata(null)
        stopForeground(true)
    }

    /**
     * While paused this stops at the new position, and resume later replays from there. While
     * playing it restarts the current track at that position. Example: paused, seekTo(60000), then
     * play restarts the track at 60000.
     */
    fun seekTo(positionMs: Long) = if (paused) stopAt(positionMs) else playTrack(currentIndex, positionMs, gen)

    /**
     * Sends the status without touching the timer or the notification.
     */
    fun requestStatus() = sendStatus()

    fun dismiss() {
        // The timer stops first, so no tick can start a track after stopPlayback. stopPlayback
        // sends a final status, and setup can then build a new session because session is null.
        stopTrackTimer()
        stopPlayback()
        clearNowPlayingInfo()
        session?.release()
        session = null
        instance = null
        stopSelf()
    }

    fun getCurrentTrackIndex() = currentIndex

    fun getCurrentElapsedMs() = elapsedMs()

    fun getIsPaused() = paused

    /** Goes [step] places along the play order; at an end, repeat all (or one, when skipping) wraps, off stops. */
    private fun move(step: Int, auto: Boolean) {
        val n = order.size
        if (n == 0) return
        // An automatic advance under REPEAT_ONE stays at the same place.
        var pos = if (auto && repeatMode == REPEAT_ONE) orderPos else orderPos + step
        // Example with n = 3: from orderPos 2, step 1 gives 3, which wraps to 0 under any repeat
        // mode and stops playback when repeat is off. From 0, step -1 gives -1, which wraps to 2,
        // or restarts the first track when repeat is off.
        if (pos !in 0 until n) pos = when {
            repeatMode != REPEAT_OFF -> (pos + n) % n
            step < 0 -> 0
            else -> return stopPlayback()
        }
        // The new track always starts at 0 with the current generation.
        playTrack(order[pos], 0L, gen)
    }

    private fun setCurrent(index: Int, gen: Int, durationMs: Long) {
        this.gen = gen
        currentIndex = index
        this.durationMs = durationMs
        // orderPos follows the first occurrence of the index in order; an index that is not in
        // order leaves orderPos where it was.
        order.indexOf(index).let { if (it >= 0) orderPos = it }
    }

    private fun stopAt(positionMs: Long) {
        if (playerHn != 0L) CriAtomBridge.stop(playerHn)
        // Cleared even without a player, so elapsedMs uses positionMs.
        playbackId = -1
        setPosition(positionMs, false)
        changed()
    }

    /**
     * Live only for the service's own playback while the bridge reports it as playing.
     */
    private fun live() = playbackId >= 0 && CriAtomBridge.getPlaybackStatus(playbackId) == CriAtomBridge.STATUS_PLAYING

    /**
     * The order of preference is the bridge time, then the running clock, then the frozen
     * position. Example: clockBase 10000 with elapsedRealtime 25000 gives 15000.
     */
    private fun elapsedMs(): Long =
        if (live()) CriAtomBridge.getPlaybackTime(playbackId)
        else clockBase?.let { SystemClock.elapsedRealtime() - it } ?: positionMs

    private fun setPosition(ms: Long, running: Boolean) {
        positionMs = ms
        paused = !running
        // Example: ms 5000 at elapsedRealtime 100000 stores base 95000, so elapsedMs reads 5000
        // plus the time passed since.
        clockBase = if (running) SystemClock.elapsedRealtime() - ms else null
    }

    private fun schedule() {
        // Removing the tick first keeps at most one tick pending.
        handler.removeCallbacks(tick)
        if (timing && !paused && currentIndex >= 0) {
            // The remaining time is clamped to 0..500. Examples: 300 ms left gives 300, a fresh
            // track gives 500, and a position past the end (or a duration of 0) gives 0, so the
            // track advances at once.
            handler.postDelayed(tick, (durationMs - elapsedMs()).coerceIn(0L, TICK_MS))
        }
    }

    /**
     * Updates the timer and the notification without messaging the game; changed() adds that.
     */
    private fun refresh() {
        schedule()
        updateNowPlaying()
    }

    private fun changed() {
        refresh()
        sendStatus()
    }

    /**
     * Example text: "2|15000|false|4" for index 2, 15 s elapsed, playing, generation 4.
     */
    private fun sendStatus() = UnityPlayer.UnitySendMessage(
        callbackObject, STATUS_METHOD, listOf(currentIndex, elapsedMs(), paused, gen).joinToString(SEPARATOR)
    )

    private fun updateNowPlaying() {
        val s = session ?: return
        // With no session or no current track, nothing is posted.
        val track = tracks.getOrNull(currentIndex) ?: return
        // BitmapFactory returns null when the file can't be decoded, and the metadata and
        // notification are then built without art.
        val art = BitmapFactory.decodeFile(track.artworkPath)
        s.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, track.id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, track.durationMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, art)
                .build()
        )
        // The advertised actions match the callbacks set in setup.
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_SEEK_TO or
                    PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(if (paused) PlaybackState.STATE_PAUSED else PlaybackState.STATE_PLAYING, elapsedMs(),
                    if (paused) 0f else 1f)
                .build()
        )
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(resources.getIdentifier("notification_icon", "drawable", packageName))
            .setContentTitle(track.title)
            .setContentText(track.artist)
            .setLargeIcon(art)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(action(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS))
            .addAction(if (paused) action(android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
                else action(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE))
            .addAction(action(android.R.drawable.ic_media_next, "Next", ACTION_NEXT))
            .setStyle(Notification.MediaStyle().setMediaSession(s.sessionToken).setShowActionsInCompactView(0, 1, 2))
            .build()
        // Called on every update: it posts or replaces the notification and keeps the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Every PendingIntent uses request code 0 but a different action, so each button gets its own
     * intent, which onStartCommand dispatches.
     */
    private fun action(icon: Int, title: String, action: String) = Notification.Action.Builder(
        Icon.createWithResource(this, icon), title,
        PendingIntent.getService(
            this, 0, Intent(this, NowPlayingService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE
        )
    ).build()
}
