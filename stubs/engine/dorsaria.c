/*
 * Stand-in for libdorsaria, the app's native game engine, which is not in this repository and is
 * not rebuilt. It answers every native method of NativeEngine and GameFiles the way the Java code
 * expects, with a plain game of its own: no picture (frames go to gameFrame, the HUD), a square
 * wave for sound, and just enough play to reach every scene that GameOverlayView draws.
 * The Maven build compiles it with gcc against the running JDK's headers and Debian's libzip.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zip.h>

#define DATA_FILE "dorsaria.dat"
#define DATA_MAGIC "DORSARIA-DATA 1\n"
#define SAVE_FILE "native-save.bin"
#define SAVE_FORMAT "dorsaria-save-1"
#define TICKS 20 /* steps a second, one every 50 ms */
#define RATE 22050
#define MAX_LIVES 9

enum { PLAY = 1, LOADING = 2, COMPLETE = 3, GAME_OVER = 4, WELL_DONE = 5, BOSS = 6 };

typedef struct {
    char magic[4];
    int32_t scene, level, food, lives, time, energy, banner, boss, timer, clock, drain, hero;
    int64_t score;
} game_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static game_t game;
static volatile int stopping, paused, running, played, hd = 1;
static int held_left, held_right;
static char folder[4096];
static jobject surface_ref;
static double phase;

static int has_magic(const char *path) {
    char head[sizeof DATA_MAGIC] = {0};
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    size_t n = fread(head, 1, sizeof DATA_MAGIC - 1, f);
    fclose(f);
    return n == sizeof DATA_MAGIC - 1 && memcmp(head, DATA_MAGIC, n) == 0;
}

static int valid_dir(const char *dir) {
    char path[4200];
    snprintf(path, sizeof path, "%s/" DATA_FILE, dir);
    return has_magic(path);
}

static void open_level(int level) {
    game.scene = LOADING; game.level = level; game.timer = TICKS;
    game.food = 0; game.time = 99; game.energy = 10; game.banner = 0; game.clock = game.drain = 0;
    game.boss = 0; game.hero = 10;
}

static void lose_life(void) {
    game.lives--;
    if (game.lives <= 0) { game.lives = 0; game.scene = GAME_OVER; game.timer = 2 * TICKS; return; }
    game.time = 99; game.energy = 10; game.clock = game.drain = 0;
}

/* One 50 ms step; returns 1 when the game is over and run is to return. */
static int step(void) {
    if (held_left && game.hero > 0) game.hero -= 2;
    if (held_right && game.hero < 150) game.hero += 2;
    switch (game.scene) {
    case LOADING:
        if (--game.timer > 0) break;
        if (game.level == 7) { game.scene = BOSS; game.boss = 317; }
        else { game.scene = PLAY; game.banner = 1; game.timer = TICKS; }
        break;
    case PLAY: case BOSS:
        if (game.banner && --game.timer <= 0) game.banner = 0;
        if (++game.clock >= TICKS) { game.clock = 0; game.time--; }
        if (++game.drain >= 10 * TICKS) { game.drain = 0; game.energy--; }
        if (game.time <= 0 || game.energy <= 0) lose_life();
        break;
    case COMPLETE:
        if (--game.timer <= 0) open_level(game.level + 1);
        break;
    case GAME_OVER: case WELL_DONE:
        if (--game.timer <= 0) return 1;
        break;
    }
    return 0;
}

static void save_path(char *path, size_t size) { snprintf(path, size, "%s/" SAVE_FILE, folder); }

static int read_save(const char *path, game_t *out) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    size_t n = fread(out, 1, sizeof *out, f);
    fclose(f);
    return n == sizeof *out && memcmp(out->magic, "DSAV", 4) == 0;
}

/* A key press or release, or one of MainActivity's quick actions; returns a message code or NULL. */
static const char *press(int code, int down) {
    if (!running) return NULL;
    if (code == 276) held_left = down;
    if (code == 275) held_right = down;
    if (!down) return NULL;
    char path[4200];
    save_path(path, sizeof path);
    switch (code) {
    case ' ':
        if (game.scene == PLAY) { game.score += 100; game.food = game.food + 5 > 45 ? 45 : game.food + 5; }
        else if (game.scene == BOSS) {
            game.score += 100; game.boss -= 5;
            if (game.boss <= 272) { game.scene = WELL_DONE; game.timer = 2 * TICKS; }
        }
        break;
    case 273:
        if (game.scene != PLAY) break;
        if (game.food >= 45) { game.scene = COMPLETE; game.timer = 2 * TICKS; game.banner = 0; game.score += game.food * 10 + game.lives * 1000; }
        else { game.banner = 2; game.timer = TICKS; }
        break;
    case '\r': case 27: case 'y':
        game.banner = 0;
        break;
    case 1006: {
        if (game.scene == BOSS) return "boss_unsupported";
        FILE *f = fopen(path, "wb");
        if (!f) return "save_failed";
        memcpy(game.magic, "DSAV", 4);
        int ok = fwrite(&game, sizeof game, 1, f) == 1;
        return fclose(f) == 0 && ok ? "save_ok" : "save_failed";
    }
    case 1009: {
        game_t saved;
        if (!read_save(path, &saved)) return "load_failed";
        game = saved;
        return "load_ok";
    }
    case 1008: game.energy = 10; return "heal_ok";
    case 1010:
        if (game.lives >= MAX_LIVES) return "life_limit";
        game.lives++;
        return "life_added";
    }
    return NULL;
}

static void key(JNIEnv *env, jobject thiz, jint code, jboolean pressed) {
    pthread_mutex_lock(&lock);
    const char *message = press(code, pressed);
    pthread_mutex_unlock(&lock);
    if (!message) return;
    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "gameMessage", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, send, (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_prepare(JNIEnv *env, jobject thiz) {
    stopping = 0; paused = 0;
}

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_surface(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&lock);
    if (surface_ref) (*env)->DeleteGlobalRef(env, surface_ref);
    surface_ref = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_hd(JNIEnv *env, jobject thiz, jboolean on) { hd = on; }

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_pause(JNIEnv *env, jobject thiz, jboolean p) { paused = p; }

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_stop(JNIEnv *env, jobject thiz) { stopping = 1; }

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_key(JNIEnv *env, jobject thiz, jint code, jboolean pressed) {
    key(env, thiz, code, pressed);
}

JNIEXPORT void JNICALL Java_com_dorsaria_player_NativeEngine_keyFromSource(JNIEnv *env, jobject thiz, jint mask, jint code, jboolean pressed) {
    key(env, thiz, code, pressed);
}

/* Blocks until stop() or the end of the game; the third argument is the mode, optimized or original. */
JNIEXPORT jstring JNICALL Java_com_dorsaria_player_NativeEngine_run(JNIEnv *env, jobject thiz, jstring dir, jint level, jboolean optimized, jboolean resume) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    int valid = valid_dir(path);
    if (valid) snprintf(folder, sizeof folder, "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    if (!valid) return (*env)->NewStringUTF(env, "Game files are missing");
    jclass type = (*env)->GetObjectClass(env, thiz);
    jmethodID frame = (*env)->GetMethodID(env, type, "gameFrame", "(IIJIIIIII)V");
    jmethodID audio = (*env)->GetMethodID(env, type, "writeAudio", "([SI)V");
    short samples[RATE / TICKS * 2];
    char save[4200];
    pthread_mutex_lock(&lock);
    memset(&game, 0, sizeof game);
    game.lives = 3;
    open_level(level);
    save_path(save, sizeof save);
    if (resume) { game_t saved; if (read_save(save, &saved)) game = saved; }
    held_left = held_right = 0;
    running = played = 1;
    pthread_mutex_unlock(&lock);
    int over = 0;
    while (!stopping && !over) {
        usleep(1000000 / TICKS);
        if (paused || stopping) continue;
        pthread_mutex_lock(&lock);
        over = step();
        game_t now = game;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, thiz, frame, now.scene, now.level, (jlong) now.score, now.food,
                now.lives, now.time, now.energy, now.banner, now.boss);
        double pitch = 110.0 * (now.scene + 1) / RATE;
        for (int i = 0; i < RATE / TICKS; i++) {
            phase += pitch;
            samples[2 * i] = samples[2 * i + 1] = phase - (long) phase < .5 ? 1500 : -1500;
        }
        jshortArray block = (*env)->NewShortArray(env, RATE / TICKS * 2);
        (*env)->SetShortArrayRegion(env, block, 0, RATE / TICKS * 2, samples);
        (*env)->CallVoidMethod(env, thiz, audio, block, RATE);
        (*env)->DeleteLocalRef(env, block);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    running = 0;
    return NULL;
}

/* 160x100 ARGB: the sky by level, the food bar, the ground and the hero where it stands. */
JNIEXPORT jintArray JNICALL Java_com_dorsaria_player_NativeEngine_savePreview(JNIEnv *env, jclass type) {
    if (!played) return NULL;
    static jint px[160 * 100];
    pthread_mutex_lock(&lock);
    game_t now = game;
    pthread_mutex_unlock(&lock);
    for (int y = 0; y < 100; y++)
        for (int x = 0; x < 160; x++) {
            jint c = 0xFF000000 | (0x20 + 0x18 * (now.level % 8)) << 16 | 0x5080A0;
            if (y < 6 && x < now.food * 160 / 45) c = 0xFFE6BD7A;
            if (y >= 80) c = 0xFF2E5A3A;
            if (x >= now.hero && x < now.hero + 10 && y >= 62 && y < 80) c = 0xFFDC2449;
            px[y * 160 + x] = c;
        }
    jintArray out = (*env)->NewIntArray(env, 160 * 100);
    (*env)->SetIntArrayRegion(env, out, 0, 160 * 100, px);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_dorsaria_player_NativeEngine_inspectSave(JNIEnv *env, jclass type, jbyteArray bytes) {
    game_t s;
    if (!bytes || (*env)->GetArrayLength(env, bytes) != sizeof s) return NULL;
    (*env)->GetByteArrayRegion(env, bytes, 0, sizeof s, (jbyte *) &s);
    if (memcmp(s.magic, "DSAV", 4) != 0) return NULL;
    char json[256];
    snprintf(json, sizeof json, "{\"format\":\"" SAVE_FORMAT "\",\"level\":%d,\"score\":%lld,\"lives\":%d,\"food\":%d,\"energy\":%d,\"time\":%d}",
            s.level, (long long) s.score, s.lives, s.food, s.energy, s.time);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jboolean JNICALL Java_com_dorsaria_player_GameFiles_validPath(JNIEnv *env, jclass type, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    int valid = valid_dir(path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return valid;
}

JNIEXPORT jstring JNICALL Java_com_dorsaria_player_GameFiles_preparePath(JNIEnv *env, jclass type, jstring dir) {
    return Java_com_dorsaria_player_GameFiles_validPath(env, type, dir) ? NULL : (*env)->NewStringUTF(env, "Game data is missing or damaged");
}

/* The archive's address: the system property dorsaria.download, else the stand-in server on this machine. */
JNIEXPORT jstring JNICALL Java_com_dorsaria_player_GameFiles_downloadURL(JNIEnv *env, jclass type) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "dorsaria.download"),
            (*env)->NewStringUTF(env, "http://127.0.0.1:18731/game.zip"));
}

static void make_dirs(char *path) {
    for (char *p = path + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(path, 0755); *p = '/'; }
}

static const char *unpack(zip_t *zip, const char *target) {
    zip_int64_t index = zip_name_locate(zip, DATA_FILE, 0);
    char head[sizeof DATA_MAGIC] = {0};
    zip_file_t *data = index < 0 ? NULL : zip_fopen_index(zip, index, 0);
    zip_int64_t n = data ? zip_fread(data, head, sizeof DATA_MAGIC - 1) : -1;
    if (data) zip_fclose(data);
    if (n != sizeof DATA_MAGIC - 1 || memcmp(head, DATA_MAGIC, n) != 0) return "No game data in the archive";
    char path[4400], buffer[16384];
    for (zip_int64_t i = 0; i < zip_get_num_entries(zip, 0); i++) {
        const char *name = zip_get_name(zip, i, 0);
        if (!name || name[0] == '/' || strstr(name, "..")) continue;
        snprintf(path, sizeof path, "%s/game/%s", target, name);
        make_dirs(path);
        if (name[strlen(name) - 1] == '/') continue;
        zip_file_t *in = zip_fopen_index(zip, i, 0);
        FILE *out = in ? fopen(path, "wb") : NULL;
        zip_int64_t read = 0;
        while (out && (read = zip_fread(in, buffer, sizeof buffer)) > 0) fwrite(buffer, 1, read, out);
        if (in) zip_fclose(in);
        if (!out || fclose(out) != 0 || read < 0) return "Cannot write the game files";
    }
    snprintf(path, sizeof path, "%s/game", target);
    return valid_dir(path) ? NULL : "Cannot write the game files";
}

JNIEXPORT jstring JNICALL Java_com_dorsaria_player_GameFiles_installPath(JNIEnv *env, jclass type, jstring targetPath, jstring archivePath, jboolean downloaded) {
    const char *target = (*env)->GetStringUTFChars(env, targetPath, NULL);
    const char *archive = (*env)->GetStringUTFChars(env, archivePath, NULL);
    int error = 0;
    zip_t *zip = zip_open(archive, ZIP_RDONLY, &error);
    const char *result = zip ? unpack(zip, target) : "Not a zip archive";
    if (zip) zip_discard(zip);
    (*env)->ReleaseStringUTFChars(env, targetPath, target);
    (*env)->ReleaseStringUTFChars(env, archivePath, archive);
    return result ? (*env)->NewStringUTF(env, result) : NULL;
}
