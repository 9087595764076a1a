/*
 * Exposes the native entry points of a CRI Atom player bridge to Kotlin, with integer constants
 * used alongside them. Most calls take a Long player handle, and the cue calls also take a Long
 * ACB handle. The first access to the object runs init, which loads the native libraries before
 * any external call can run.
 */
package jp.jalrito.musicplayerplugin

/**
 * Bridge to CRI Atom native presenter for Android.
 * Direct JNI calls to the game's native CRI Atom library.
 */
object CriAtomBridge {
    /**
     * Runs once, on first use of the object; c++_shared is loaded before cri_atom_bridge so the
     * shared C++ runtime is already present when the bridge library loads.
     */
    init {
        System.loadLibrary("c++_shared")
        System.loadLibrary("cri_atom_bridge")
    }

    const val LOOP_DISABLED = -2

    /**
     * Status codes numbered 0 to 4, in order from STOP to REMOVED.
     */
    const val STATUS_STOP = 0
    const val STATUS_PREP = 1
    const val STATUS_PLAYING = 2
    const val STATUS_PLAYEND = 3
    const val STATUS_REMOVED = 4

    /**
     * start returns an Int, and the status and time queries below take an Int playback id rather
     * than the Long player handle.
     */
    @JvmStatic external fun start(playerHn: Long): Int
    @JvmStatic external fun stop(playerHn: Long)
    @JvmStatic external fun setVolume(playerHn: Long, volume: Float)
    @JvmStatic external fun pause(playerHn: Long, sw: Int)
    @JvmStatic external fun updateAll(playerHn: Long)
    @JvmStatic external fun limitLoopCount(playerHn: Long, count: Int)
    @JvmStatic external fun setCueName(playerHn: Long, acbHn: Long, cueName: String)
    @JvmStatic external fun setStartTime(playerHn: Long, startMs: Long)
    @JvmStatic external fun getPlaybackStatus(playbackId: Int): Int
    @JvmStatic external fun getPlaybackTime(playbackId: Int): Long
    @JvmStatic external fun setEnvelopeAttackTime(playerHn: Long, ms: Float)
    @JvmStatic external fun setEnvelopeReleaseTime(playerHn: Long, ms: Float)
    @JvmStatic external fun getCueDurationMs(acbHn: Long, cueName: String): Long
}
