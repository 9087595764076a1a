/*
 * Stand-in for the game's native sound-engine bridge libcri_atom_bridge.so (the engine can't be had here): the 13 JNI
 * functions of jp.jalrito.musicplayerplugin.CriAtomBridge as a plain player that makes no sound. Per player handle it
 * keeps the cue (ACB handle and cue name), start time, volume, pause switch, loop limit and envelope times. start()
 * begins a playback with a new id; it is PLAYING until its player is stopped (then REMOVED), and its time is the start
 * time plus the wall-clock time it has played, pauses left out. It holds no cue data, so cue lengths are unknown (-1).
 */
#include <jni.h>
#include <string.h>
#include <time.h>

enum { STATUS_PLAYING = 2, STATUS_REMOVED = 4, MAX_PLAYERS = 16, MAX_PLAYBACKS = 64 };

typedef struct {
    jlong handle, acb, start_ms;
    char cue[256];
    float volume, attack_ms, release_ms;
    int paused, loop_limit;
} Player;

typedef struct {
    int id, status, paused;
    Player *player;
    float volume;
    jlong position_ms, resumed_at; /* position when last resumed, and the wall clock then */
} Playback;

static Player players[MAX_PLAYERS];
static Playback playbacks[MAX_PLAYBACKS];
static int next_id = 1;

static jlong now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* The player kept for a handle; a new handle takes a free slot (the last one when all are taken). */
static Player *player(jlong handle) {
    int i;
    for (i = 0; i < MAX_PLAYERS - 1 && players[i].handle && players[i].handle != handle; i++) {}
    if (players[i].handle != handle) {
        memset(&players[i], 0, sizeof(Player));
        players[i].handle = handle;
        players[i].volume = 1.0f;
        players[i].loop_limit = -1;
    }
    return &players[i];
}

static Playback *playback(int id) {
    Playback *p = &playbacks[(unsigned) id % MAX_PLAYBACKS];
    return id > 0 && p->id == id ? p : NULL;
}

static void set_paused(Playback *p, int paused) {
    jlong now = now_ms();
    if (paused && !p->paused) p->position_ms += now - p->resumed_at;
    if (!paused && p->paused) p->resumed_at = now;
    p->paused = paused;
}

#define FOR_PLAYBACKS_OF(hn) \
    for (Player *pl = player(hn); pl; pl = NULL) \
        for (Playback *p = playbacks; p < playbacks + MAX_PLAYBACKS; p++) \
            if (p->player == pl && p->status == STATUS_PLAYING)
#define FN(ret, name) JNIEXPORT ret JNICALL Java_jp_jalrito_musicplayerplugin_CriAtomBridge_##name

FN(jint, start)(JNIEnv *env, jclass cls, jlong hn) {
    Player *pl = player(hn);
    if (!pl->cue[0]) return -1;
    Playback *p = &playbacks[(unsigned) next_id % MAX_PLAYBACKS];
    memset(p, 0, sizeof(Playback));
    p->id = next_id++;
    p->status = STATUS_PLAYING;
    p->player = pl;
    p->volume = pl->volume;
    p->position_ms = pl->start_ms;
    p->resumed_at = now_ms();
    pl->paused = 0;
    return p->id;
}

FN(void, stop)(JNIEnv *env, jclass cls, jlong hn) {
    FOR_PLAYBACKS_OF(hn) p->status = STATUS_REMOVED;
}

FN(void, setVolume)(JNIEnv *env, jclass cls, jlong hn, jfloat volume) { player(hn)->volume = volume; }

FN(void, pause)(JNIEnv *env, jclass cls, jlong hn, jint sw) {
    player(hn)->paused = sw != 0;
    FOR_PLAYBACKS_OF(hn) set_paused(p, sw != 0);
}

/* Applies the player's current parameters (its volume) to its playbacks. */
FN(void, updateAll)(JNIEnv *env, jclass cls, jlong hn) {
    FOR_PLAYBACKS_OF(hn) p->volume = pl->volume;
}

FN(void, limitLoopCount)(JNIEnv *env, jclass cls, jlong hn, jint count) { player(hn)->loop_limit = count; }

FN(void, setCueName)(JNIEnv *env, jclass cls, jlong hn, jlong acb, jstring name) {
    Player *pl = player(hn);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pl->acb = acb;
    strncpy(pl->cue, chars, sizeof(pl->cue) - 1);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

FN(void, setStartTime)(JNIEnv *env, jclass cls, jlong hn, jlong ms) { player(hn)->start_ms = ms; }

FN(jint, getPlaybackStatus)(JNIEnv *env, jclass cls, jint id) {
    Playback *p = playback(id);
    return p ? p->status : STATUS_REMOVED;
}

FN(jlong, getPlaybackTime)(JNIEnv *env, jclass cls, jint id) {
    Playback *p = playback(id);
    if (!p || p->status != STATUS_PLAYING) return -1;
    return p->position_ms + (p->paused ? 0 : now_ms() - p->resumed_at);
}

FN(void, setEnvelopeAttackTime)(JNIEnv *env, jclass cls, jlong hn, jfloat ms) { player(hn)->attack_ms = ms; }

FN(void, setEnvelopeReleaseTime)(JNIEnv *env, jclass cls, jlong hn, jfloat ms) { player(hn)->release_ms = ms; }

FN(jlong, getCueDurationMs)(JNIEnv *env, jclass cls, jlong acb, jstring name) { return -1; }
