/*
 * Lets callers reach NowPlayingService through a static instance reference, forwarding each call
 * and its arguments unchanged. startService is the one call that works without a running service:
 * it launches the service with an Intent. Every other call reads NowPlayingService.instance. While
 * that reference is null, commands are silently dropped and getters return fixed defaults. So the
 * service must be started, and its instance must exist, before setup, initPlayer, setupPlaylist or
 * playback control have any effect.
 */
package jp.jalrito.musicplayerplugin

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * NowPlayingService のラッパー。
 * すべての呼び出しを Service インスタンスへ委譲する。
 */
class NowPlayingProxy(private val context: Context) {

    companion object {
        private const val TAG = "NowPlayingProxy"
    }

    /** Service が生存しているか */
    val isServiceCreated: Boolean
        get() = NowPlayingService.instance != null

    /** PlayerHn が設定済みか */
    val isAlive: Boolean
        get() = NowPlayingService.instance?.isPlayerInitialized() ?: false

    /**
     * Service を起動する。
     * @param callbackObj コールバック受信オブジェクト名
     */
    fun startService(callbackObj: String) {
        // The callback name travels as the "callbackObject" extra of the start Intent; setup
        // passes a name straight to an instance that already exists.
        val intent = Intent(context, NowPlayingService::class.java).apply {
            putExtra("callbackObject", callbackObj)
        }
        // startService returns before the service is created, so proxy calls made right after it
        // may find instance still null and do nothing.
        context.startService(intent)
        Log.d(TAG, "startService: callbackObject=$callbackObj")
    }

    /** Service のセットアップを行う */
    fun setup(callbackObj: String) {
        // Does nothing if the service has not been created yet.
        NowPlayingService.instance?.setup(callbackObj)
    }

    /** CriAtomPlayer ハンドルを Service に渡す */
    fun initPlayer(playerHn: Long) {
        // The handle is handed over as a raw Long; the proxy does not check that it is non-zero.
        NowPlayingService.instance?.initPlayer(playerHn)
    }

    /** PlayerHn を解放する */
    fun releasePlayer() {
        NowPlayingService.instance?.releasePlayer()
    }

    /**
     * Service に ACB ハンドルリスト、CueName リスト、表示用メタデータを送る。
     * @param acbHnsFlat 各トラックの ACB ハンドル
     * @param cueNamesFlat 各トラックの CueName
     * @param trackNamesFlat 各トラックのタイトル
     * @param artistsFlat 各トラックのアーティスト名
     * @param durationsFlat 各トラックの再生時間ミリ秒
     * @param artworkPathsFlat 各トラックのアートワークパス
     * @param trackIds 各トラックのID
     */
    fun setupPlaylist(
        acbHnsFlat: String,
        cueNamesFlat: String,
        trackNamesFlat: String,
        artistsFlat: String,
        durationsFlat: String,
        artworkPathsFlat: String,
        trackIds: String,
        count: Int
    ) {
        // The flat strings and count are passed through unparsed, and the proxy does no length or
        // consistency check.
        NowPlayingService.instance?.setupPlaylist(
            acbHnsFlat, cueNamesFlat, trackNamesFlat, artistsFlat, durationsFlat, artworkPathsFlat, trackIds, count
        )
    }

    /**
     * Service サイドでトラックを再生する。
     * @param startMs 再生開始位置（ミリ秒）
     */
    fun playTrack(index: Int, startMs: Long, gen: Int) {
        // gen is forwarded as-is; the proxy never compares or stores it.
        NowPlayingService.instance?.playTrack(index, startMs, gen)
    }

    /** Service サイドのトラックタイマーを開始する。 */
    fun startTrackTimer(durationMs: Long, elapsedMs: Long, currentIndex: Int, gen: Int) {
        NowPlayingService.instance?.startTrackTimer(durationMs, elapsedMs, currentIndex, gen)
    }

    /** Service サイドのトラックタイマーを停止する。 */
    fun stopTrackTimer() {
        NowPlayingService.instance?.stopTrackTimer()
    }

    /** Service サイドの再生を停止する。 */
    fun stopPlayback() {
        NowPlayingService.instance?.stopPlayback()
    }

    /**
     * Service に再生順序を設定する。
     */
    fun setPlayOrder(orderFlat: String, currentPos: Int, isShuffle: Boolean, repeatMode: Int) {
        // orderFlat and repeatMode are not validated here.
        NowPlayingService.instance?.setPlayOrder(orderFlat, currentPos, isShuffle, repeatMode)
    }

    /**
     * Service に現在位置を渡してシャッフルを再生成する。
     */
    fun generateShuffle(currentNaturalIndex: Int) {
        NowPlayingService.instance?.generateShuffle(currentNaturalIndex)
    }

    /** Service に基準音量をセットする */
    fun setBaseVolume(volume: Float) {
        NowPlayingService.instance?.setBaseVolume(volume)
    }

    /** 次のトラックへスキップする */
    fun skipToNext() {
        NowPlayingService.instance?.skipToNext()
    }

    /** 前のトラックへスキップする */
    fun skipToPrevious() {
        NowPlayingService.instance?.skipToPrevious()
    }

    /** 再生を一時停止する */
    fun pausePlayback() {
        NowPlayingService.instance?.pausePlayback()
    }

    /**
     * Resumes on the service side; dropped if the service has not been created.
     */
    fun resumePlayback() {
        NowPlayingService.instance?.resumePlayback()
    }

    /**
     * Sets the service's paused flag directly.
     */
    fun setIsPaused(paused: Boolean) {
        NowPlayingService.instance?.setIsPaused(paused)
    }

    /** 再生状態と再生位置を Service に通知する */
    fun updatePlaybackState(isPlaying: Boolean, positionMs: Long) {
        NowPlayingService.instance?.updatePlaybackState(isPlaying, positionMs)
    }

    /** バックグラウンド遷移通知 */
    fun onEnterBackground() {
        NowPlayingService.instance?.onEnterBackground()
    }

    /** フォアグラウンド復帰通知 */
    fun onEnterForeground() {
        NowPlayingService.instance?.onEnterForeground()
    }

    /** 再生中情報をクリアする */
    fun clearNowPlayingInfo() {
        NowPlayingService.instance?.clearNowPlayingInfo()
    }

    /** 指定位置へシークする */
    fun seekTo(positionMs: Long) {
        NowPlayingService.instance?.seekTo(positionMs)
    }

    /** ステータスの再送出を要求する */
    fun requestStatus() {
        NowPlayingService.instance?.requestStatus()
    }

    /** Service を終了する */
    fun dismiss() {
        NowPlayingService.instance?.dismiss()
    }

    /** Service サイドの現在トラックインデックスを取得 */
    fun getCurrentTrackIndex(): Int {
        // Returns -1 without a service, which cannot clash with a real index such as 0.
        return NowPlayingService.instance?.getCurrentTrackIndex() ?: -1
    }

    /** Service サイドの経過時間を取得 */
    fun getCurrentElapsedMs(): Long {
        // Returns 0 without a service, which looks the same as a track at its very start.
        return NowPlayingService.instance?.getCurrentElapsedMs() ?: 0L
    }

    /** Service サイドのポーズ状態を取得 */
    fun getIsPaused(): Boolean {
        // Returns false without a service, the same value as a service that is not paused.
        return NowPlayingService.instance?.getIsPaused() ?: false
    }
}
