/*
 * Stand-in for the native emulator core (libdrastic), which can't be had here. It emulates
 * nothing: it keeps the state that the app hands it and computes what the app asks of the files
 * it is given (an .nds ROM's header and banner, save-state files, cheat lists).
 *
 * The frame: the top screen shows the running ROM's icon, scaled up; the bottom screen shows the
 * last input that reached the core (one column a held key, a white square at the touch point), so
 * a snapshot tells what the app handed over.
 *
 * Save states: <user dir>/savestates/<ROM name>_<slot>.dss. Header of 68 bytes, little-endian:
 * 0 "DSTS", 4 game code, 8 ROM title (28 bytes), 36 flags (1 = payload size present, bits 2-3 the
 * BIOS bits of BiosChecker, 32 = play time present), 44 play time in seconds, 52 attributes, 56 version bytes, 64 payload size. The
 * payload is both screens in BGR555, 256x192 each, top first.
 *
 * Cheats: the cheat database is <user dir>/usrcheat.dat, plain text:
 *   # a comment
 *   game CODE            the cheats below belong to the ROM whose game code is CODE
 *   folder M NAME|NOTE   a folder; M is 1 when several of its cheats may be on at once
 *   cheat NAME|NOTE      a cheat in the last folder (before any folder: no folder, id -1)
 *   XXXXXXXX YYYYYYYY    code words of the last cheat
 * The state of a game's cheats is kept in <user dir>/cheats/<ROM name>.cht, written by
 * updateCheats(true): "on N" and "open N" lines for database cheats and folders, then one
 * "custom E NAME|W1 W2 ..." line per custom cheat.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#define SW 256
#define SH 192
#define SCREEN (SW * SH)
#define HEADER 68
#define MAXCHEATS 512
#define MAXFOLDERS 128
#define MAXWORDS 256
#define VERSION_WORD 0x00000502 /* bytes r2.5.0.0 */

typedef struct { char name[128]; char note[128]; int folder; int enabled; int words; uint32_t code[MAXWORDS]; } cheat_t;
typedef struct { char name[128]; char note[128]; int multi; int expanded; } folder_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char user_dir[1024], system_dir[1024], rom_path[1024], nickname[64];
static int firmware_data, volume, autosave_interval, hinge_closed, whitenoise, fast_forward;
static long long config_flags, custom_clock;
static float lua_axes[4];
static volatile int running, quit_requested, paused, saving, saving_slot = -1;
static int pad_keys, pad_touch = -1, pad_autofire, frames;
static time_t started;
static long play_seconds;
static uint32_t rom_palette[16];
static uint8_t rom_icon[1024];
static char rom_code[5], rom_title[28];
static int rom_loaded;
static uint16_t loaded_top[SCREEN], loaded_bottom[SCREEN];
static int show_loaded;
static cheat_t cheats[MAXCHEATS], custom[MAXCHEATS];
static folder_t folders[MAXFOLDERS];
static int cheat_count, folder_count, custom_count;

static uint32_t rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static void wr32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static uint32_t bgr555_to_argb(unsigned c)
{
    unsigned r = c & 31, g = (c >> 5) & 31, b = (c >> 10) & 31;
    return 0xFF000000u | (r << 19 | (r >> 2) << 16) | (g << 11 | (g >> 2) << 8) | (b << 3 | b >> 2);
}
static unsigned argb_to_bgr555(uint32_t c) { return ((c >> 19) & 31) | (((c >> 11) & 31) << 5) | (((c >> 3) & 31) << 10); }

static char *jstr(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return out;
}

/* The ROM's name: file name without its extension. */
static void rom_name(char *out, size_t size)
{
    const char *slash = strrchr(rom_path, '/');
    snprintf(out, size, "%s", slash ? slash + 1 : rom_path);
    char *dot = strrchr(out, '.');
    if (dot) *dot = 0;
}

static long file_size(FILE *f) { long pos = ftell(f), size; fseek(f, 0, SEEK_END); size = ftell(f); fseek(f, pos, SEEK_SET); return size; }

/* Reads the part of a ROM at [offset, offset+len); an archive entry must be stored uncompressed. */
static int read_rom(const char *path, long offset, uint8_t *buf, long len)
{
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    uint8_t zip[30];
    long base = 0;
    if (fread(zip, 1, 30, f) == 30 && rd32(zip) == 0x04034b50) {
        unsigned method = zip[8] | zip[9] << 8, name_len = zip[26] | zip[27] << 8, extra = zip[28] | zip[29] << 8;
        if (method != 0) { fclose(f); return 0; }
        base = 30 + name_len + extra;
    }
    int ok = fseek(f, base + offset, SEEK_SET) == 0 && fread(buf, 1, len, f) == (size_t)len;
    fclose(f);
    return ok;
}

static unsigned crc16(const uint8_t *p, int len)
{
    unsigned crc = 0xFFFF;
    for (int i = 0; i < len; i++) {
        crc ^= p[i];
        for (int b = 0; b < 8; b++) crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    return crc;
}

/* 0 not a ROM, 1 decrypted, 2 encrypted (needs the real ARM7 BIOS), 3 homebrew. */
static int rom_type(const char *path)
{
    uint8_t h[0x200], secure[8];
    if (!read_rom(path, 0, h, sizeof h)) return 0;
    if (crc16(h, 0x15E) != (unsigned)(h[0x15E] | h[0x15F] << 8)) return 0;
    if (rd32(h + 0x20) < 0x4000) return 3;
    if (!read_rom(path, 0x4000, secure, 8)) return 0;
    if (rd32(secure) == 0xE7FFDEFF || (rd32(secure) == 0 && rd32(secure + 4) == 0)) return 1;
    return 2;
}

static int rom_icon_data(const char *path, uint32_t *palette, uint8_t *pixels, uint8_t *title, char *code, char *short_title)
{
    uint8_t h[0x200], banner[0x440];
    if (!rom_type(path) || !read_rom(path, 0, h, sizeof h)) return 0;
    if (code) { memcpy(code, h + 0x0C, 4); code[4] = 0; }
    if (short_title) { memcpy(short_title, h, 12); short_title[12] = 0; }
    uint32_t at = rd32(h + 0x68);
    if (at == 0 || !read_rom(path, at, banner, sizeof banner)) return 0;
    for (int i = 0; i < 16; i++) palette[i] = i == 0 ? 0 : bgr555_to_argb(banner[0x220 + i * 2] | banner[0x221 + i * 2] << 8);
    /* 4x4 tiles of 8x8 pixels, two pixels a byte, low nibble first. */
    for (int y = 0; y < 32; y++)
        for (int x = 0; x < 32; x++) {
            int tile = (y / 8) * 4 + x / 8, b = banner[0x20 + tile * 32 + (y % 8) * 4 + (x % 8) / 2];
            pixels[y * 32 + x] = (x & 1) ? b >> 4 : b & 15;
        }
    memcpy(title, banner + 0x340, 256);
    return 1;
}

static void compute_frame(uint32_t *top, uint32_t *bottom)
{
    for (int i = 0; i < SCREEN; i++) { top[i] = 0xFF000000u; bottom[i] = 0xFF202020u; }
    if (show_loaded) {
        for (int i = 0; i < SCREEN; i++) { top[i] = bgr555_to_argb(loaded_top[i]); bottom[i] = bgr555_to_argb(loaded_bottom[i]); }
        return;
    }
    if (rom_loaded)
        for (int y = 0; y < SH; y++)
            for (int x = 32; x < 224; x++) top[y * SW + x] = rom_palette[rom_icon[(y / 6) * 32 + (x - 32) / 6]] | 0xFF000000u;
    for (int k = 0; k < 16; k++)
        if (pad_keys & (1 << k))
            for (int y = 0; y < SH; y++)
                for (int x = k * 16; x < k * 16 + 14; x++) bottom[y * SW + x] = 0xFF40C040u;
    if (pad_touch >= 0) {
        int tx = (pad_touch >> 16) & 0xFFFF, ty = pad_touch & 0xFFFF;
        for (int y = ty - 2; y <= ty + 2; y++)
            for (int x = tx - 2; x <= tx + 2; x++)
                if (x >= 0 && x < SW && y >= 0 && y < SH) bottom[y * SW + x] = 0xFFFFFFFFu;
    }
}

static void save_path(char *out, size_t size, int slot)
{
    char name[512];
    rom_name(name, sizeof name);
    snprintf(out, size, "%s/savestates/%s_%d.dss", user_dir, name, slot);
}

static int bios_flags(void)
{
    char p[1100];
    struct stat st;
    int flags = 0;
    snprintf(p, sizeof p, "%s/system/nds_bios_arm7.bin", system_dir);
    if (stat(p, &st) != 0) flags |= 1;
    snprintf(p, sizeof p, "%s/system/nds_bios_arm9.bin", system_dir);
    if (stat(p, &st) != 0) flags |= 2;
    return flags;
}

static void do_save(int slot)
{
    static uint32_t top[SCREEN], bottom[SCREEN];
    static uint8_t buf[HEADER + SCREEN * 4];
    char path[1100];
    saving = 1;
    saving_slot = slot;
    snprintf(path, sizeof path, "%s/savestates", user_dir);
    mkdir(path, 0777);
    save_path(path, sizeof path, slot);
    compute_frame(top, bottom);
    memset(buf, 0, HEADER);
    memcpy(buf, "DSTS", 4);
    memcpy(buf + 4, rom_code, 4);
    memcpy(buf + 8, rom_title, sizeof rom_title);
    wr32(buf + 36, 1 | bios_flags() << 2 | 32);
    wr32(buf + 44, (uint32_t)(play_seconds + (running ? time(NULL) - started : 0)));
    wr32(buf + 56, 0);
    buf[56] = (VERSION_WORD >> 24) & 255; buf[57] = (VERSION_WORD >> 16) & 255; buf[58] = (VERSION_WORD >> 8) & 255; buf[59] = VERSION_WORD & 255;
    wr32(buf + 64, SCREEN * 4);
    for (int i = 0; i < SCREEN; i++) {
        unsigned t = argb_to_bgr555(top[i]), b = argb_to_bgr555(bottom[i]);
        buf[HEADER + i * 2] = t; buf[HEADER + i * 2 + 1] = t >> 8;
        buf[HEADER + SCREEN * 2 + i * 2] = b; buf[HEADER + SCREEN * 2 + i * 2 + 1] = b >> 8;
    }
    FILE *f = fopen(path, "wb");
    if (f) { fwrite(buf, 1, sizeof buf, f); fclose(f); }
    saving = 0;
    saving_slot = -1;
}

/* Reads both snapshots of a save file; 0 when it is not a complete save. */
static int read_snapshots(const char *path, uint16_t *top, uint16_t *bottom, long *seconds)
{
    static uint8_t buf[HEADER + SCREEN * 4];
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    int ok = file_size(f) == (long)sizeof buf && fread(buf, 1, sizeof buf, f) == sizeof buf && memcmp(buf, "DSTS", 4) == 0;
    fclose(f);
    if (!ok) return 0;
    for (int i = 0; i < SCREEN; i++) {
        top[i] = buf[HEADER + i * 2] | buf[HEADER + i * 2 + 1] << 8;
        bottom[i] = buf[HEADER + SCREEN * 2 + i * 2] | buf[HEADER + SCREEN * 2 + i * 2 + 1] << 8;
    }
    if (seconds) *seconds = rd32(buf + 44);
    return 1;
}

static int do_load(int slot)
{
    char path[1100];
    long seconds;
    save_path(path, sizeof path, slot);
    if (!read_snapshots(path, loaded_top, loaded_bottom, &seconds)) return 0;
    play_seconds = seconds;
    started = time(NULL);
    show_loaded = 1;
    return 1;
}

/* ---- cheats ---- */

static void split_note(char *text, char *name, char *note)
{
    char *bar = strchr(text, '|');
    if (bar) *bar = 0;
    snprintf(name, 128, "%s", text);
    snprintf(note, 128, "%s", bar ? bar + 1 : "");
}

static void cheat_state_path(char *out, size_t size)
{
    char name[512];
    rom_name(name, sizeof name);
    snprintf(out, size, "%s/cheats/%s.cht", user_dir, name);
}

static void load_cheats(void)
{
    char path[1100], line[1024];
    cheat_count = folder_count = custom_count = 0;
    snprintf(path, sizeof path, "%s/usrcheat.dat", user_dir);
    FILE *f = fopen(path, "r");
    int ours = 0, folder = -1;
    cheat_t *last = NULL;
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        unsigned a, b;
        int multi;
        if (strncmp(line, "game ", 5) == 0) {
            ours = rom_loaded && strncmp(line + 5, rom_code, 4) == 0;
            folder = -1;
            last = NULL;
        } else if (!ours) {
            continue;
        } else if (sscanf(line, "folder %d", &multi) == 1 && folder_count < MAXFOLDERS) {
            folder_t *fo = &folders[folder_count];
            char *text = strchr(line + 7, ' ');
            split_note(text ? text + 1 : "", fo->name, fo->note);
            fo->multi = multi;
            fo->expanded = 0;
            folder = folder_count++;
        } else if (strncmp(line, "cheat ", 6) == 0 && cheat_count < MAXCHEATS) {
            last = &cheats[cheat_count++];
            memset(last, 0, sizeof *last);
            split_note(line + 6, last->name, last->note);
            last->folder = folder;
        } else if (last && sscanf(line, "%x %x", &a, &b) == 2 && last->words + 2 <= MAXWORDS) {
            last->code[last->words++] = a;
            last->code[last->words++] = b;
        }
    }
    if (f) fclose(f);
    cheat_state_path(path, sizeof path);
    f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        int n;
        if (sscanf(line, "on %d", &n) == 1 && n >= 0 && n < cheat_count) cheats[n].enabled = 1;
        else if (sscanf(line, "open %d", &n) == 1 && n >= 0 && n < folder_count) folders[n].expanded = 1;
        else if (sscanf(line, "custom %d", &n) == 1 && custom_count < MAXCHEATS) {
            cheat_t *c = &custom[custom_count++];
            memset(c, 0, sizeof *c);
            c->enabled = n;
            char *text = strchr(line + 7, ' '), *bar = text ? strchr(text, '|') : NULL;
            if (bar) *bar = 0;
            snprintf(c->name, sizeof c->name, "%s", text ? text + 1 : "");
            for (char *w = bar ? strtok(bar + 1, " ") : NULL; w && c->words < MAXWORDS; w = strtok(NULL, " "))
                c->code[c->words++] = (uint32_t)strtoul(w, NULL, 16);
        }
    }
    if (f) fclose(f);
}

static int save_cheats(void)
{
    char path[1100];
    snprintf(path, sizeof path, "%s/cheats", user_dir);
    mkdir(path, 0777);
    cheat_state_path(path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    for (int i = 0; i < cheat_count; i++) if (cheats[i].enabled) fprintf(f, "on %d\n", i);
    for (int i = 0; i < folder_count; i++) if (folders[i].expanded) fprintf(f, "open %d\n", i);
    for (int i = 0; i < custom_count; i++) {
        fprintf(f, "custom %d %s|", custom[i].enabled, custom[i].name);
        for (int w = 0; w < custom[i].words; w++) fprintf(f, "%s%08X", w ? " " : "", custom[i].code[w]);
        fputc('\n', f);
    }
    return fclose(f) == 0;
}

static void set_rom(const char *path)
{
    char short_title[13];
    snprintf(rom_path, sizeof rom_path, "%s", path);
    rom_loaded = rom_icon_data(path, rom_palette, rom_icon, (uint8_t[256]){0}, rom_code, short_title);
    if (!rom_loaded) memset(rom_code, 0, sizeof rom_code);
    memset(rom_title, 0, sizeof rom_title);
    if (rom_loaded) memcpy(rom_title, short_title, 12);
    pad_keys = 0;
    pad_touch = -1;
    show_loaded = 0;
    play_seconds = 0;
    started = time(NULL);
    load_cheats();
}

static jbyteArray bytes(JNIEnv *env, const char *s)
{
    jbyteArray a = (*env)->NewByteArray(env, strlen(s));
    (*env)->SetByteArrayRegion(env, a, 0, strlen(s), (const jbyte *)s);
    return a;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_aldetro_drastic_DraSticJNI_##name
#define ARGS JNIEnv *env, jclass cls

FN(void, onInit)(ARGS, jobject activity, jint version, jint sdk, jint flags)
{
#if defined(__aarch64__)
    int mode = 3;
#elif defined(__x86_64__)
    int mode = 4;
#elif defined(__i386__)
    int mode = 2;
#else
    int mode = 0;
#endif
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "cpuMode", "I"), mode);
}
FN(void, setUserDirectory)(ARGS, jstring path) { jstr(env, path, user_dir, sizeof user_dir); }
FN(void, setFirmwareUserdata)(ARGS, jstring nick, jint data) { jstr(env, nick, nickname, sizeof nickname); firmware_data = data; }
FN(void, setAudioVolume)(ARGS, jint v) { volume = v; }
FN(void, setAutosaveInterval)(ARGS, jint s) { autosave_interval = s; }
FN(void, applyConfig)(ARGS, jlong flags) { config_flags = flags; }
FN(void, setHingeStatus)(ARGS, jboolean closed) { hinge_closed = closed; }
FN(void, setWhitenoiseFeed)(ARGS, jboolean on) { whitenoise = on; }
FN(void, luaUpdateAxisValues)(ARGS, jfloat x, jfloat y, jfloat rx, jfloat ry) { lua_axes[0] = x; lua_axes[1] = y; lua_axes[2] = rx; lua_axes[3] = ry; }
FN(jstring, getVersionString)(ARGS, jint type) { return (*env)->NewStringUTF(env, "r2.5.0.0a"); }
FN(jstring, getInfoString)(ARGS)
{
    char info[512];
    snprintf(info, sizeof info, "Core: stand-in\nROM: %s\nFrames: %d\nVolume: %d\nAutosave: %ds\nAuto-fire: %x",
             rom_loaded ? rom_code : "none", frames, volume, autosave_interval, pad_autofire);
    return (*env)->NewStringUTF(env, info);
}

FN(void, startGame)(ARGS, jstring system, jstring rom, jint slot, jlong flags, jint reserved, jboolean cache, jlong clock)
{
    char path[1024];
    pthread_mutex_lock(&lock);
    jstr(env, system, system_dir, sizeof system_dir);
    if (!user_dir[0]) snprintf(user_dir, sizeof user_dir, "%s", system_dir);
    config_flags = flags;
    custom_clock = clock;
    set_rom(jstr(env, rom, path, sizeof path));
    if (slot >= 0) do_load(slot);
    running = 1;
    quit_requested = 0;
    pthread_mutex_unlock(&lock);
    time_t last_autosave = time(NULL);
    while (!quit_requested) {
        usleep(16000);
        if (paused) continue;
        pthread_mutex_lock(&lock);
        frames++;
        if (autosave_interval > 0 && time(NULL) - last_autosave >= autosave_interval) {
            do_save(9);
            last_autosave = time(NULL);
        }
        pthread_mutex_unlock(&lock);
    }
    pthread_mutex_lock(&lock);
    play_seconds += time(NULL) - started;
    running = 0;
    pthread_mutex_unlock(&lock);
}
FN(jboolean, insertGame)(ARGS, jstring rom, jint slot, jboolean cache, jlong clock)
{
    char path[1024];
    jstr(env, rom, path, sizeof path);
    if (!rom_type(path)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    custom_clock = clock;
    set_rom(path);
    if (slot >= 0) do_load(slot);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}
FN(void, resetDS)(ARGS)
{
    char path[1024];
    pthread_mutex_lock(&lock);
    snprintf(path, sizeof path, "%s", rom_path);
    set_rom(path);
    pthread_mutex_unlock(&lock);
}
FN(void, pauseSystem)(ARGS, jint p) { paused = p; }
FN(void, quitSystem)(ARGS) { quit_requested = 1; }
FN(void, releaseSystem)(ARGS) { pthread_mutex_lock(&lock); rom_loaded = 0; rom_path[0] = 0; cheat_count = folder_count = custom_count = 0; pthread_mutex_unlock(&lock); }
FN(void, getScreenBuffers)(ARGS, jintArray top, jintArray bottom)
{
    static uint32_t t[SCREEN], b[SCREEN];
    pthread_mutex_lock(&lock);
    compute_frame(t, b);
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, top, 0, SCREEN, (jint *)t);
    (*env)->SetIntArrayRegion(env, bottom, 0, SCREEN, (jint *)b);
}
/* Two loads in 1/16 percent steps: frames run against time, and the share of paused time. */
FN(jint, getPerformanceCounters)(ARGS)
{
    if (!running) return -1;
    return (paused ? 0 : 1600) << 16 | (fast_forward ? 3200 : 1600);
}
FN(jboolean, getRumbleState)(ARGS) { return JNI_FALSE; }
FN(void, setPadInput)(ARGS, jint keys, jint touch, jint autofire, jboolean ffwd)
{
    pthread_mutex_lock(&lock);
    pad_keys = keys & 0x7FFFFFFF;
    pad_touch = keys < 0 ? touch : -1;
    pad_autofire = autofire;
    fast_forward = ffwd;
    show_loaded = 0;
    pthread_mutex_unlock(&lock);
}

FN(void, saveState)(ARGS, jint slot, jboolean snapshot) { pthread_mutex_lock(&lock); do_save(slot); pthread_mutex_unlock(&lock); }
FN(void, loadState)(ARGS, jint slot) { pthread_mutex_lock(&lock); do_load(slot); pthread_mutex_unlock(&lock); }
FN(jboolean, isSaving)(ARGS) { return saving; }
FN(jint, getSavingSlot)(ARGS) { return saving_slot; }
FN(void, getSnapshots16Direct)(ARGS, jstring path, jintArray top, jintArray bottom)
{
    static uint16_t t16[SCREEN], b16[SCREEN];
    static uint32_t t[SCREEN], b[SCREEN];
    char p[1024];
    if (!read_snapshots(jstr(env, path, p, sizeof p), t16, b16, NULL)) return;
    for (int i = 0; i < SCREEN; i++) { t[i] = bgr555_to_argb(t16[i]); b[i] = bgr555_to_argb(b16[i]); }
    (*env)->SetIntArrayRegion(env, top, 0, SCREEN, (jint *)t);
    (*env)->SetIntArrayRegion(env, bottom, 0, SCREEN, (jint *)b);
}
FN(void, getSnapshots16TopGreyscale)(ARGS, jstring path, jintArray top)
{
    static uint16_t t16[SCREEN], b16[SCREEN];
    static uint32_t t[SCREEN];
    char p[1024];
    if (!read_snapshots(jstr(env, path, p, sizeof p), t16, b16, NULL)) return;
    for (int i = 0; i < SCREEN; i++) {
        uint32_t c = bgr555_to_argb(t16[i]);
        unsigned grey = (((c >> 16) & 255) * 3 + ((c >> 8) & 255) * 6 + (c & 255)) / 10;
        t[i] = 0xFF000000u | grey << 16 | grey << 8 | grey;
    }
    (*env)->SetIntArrayRegion(env, top, 0, SCREEN, (jint *)t);
}

FN(jboolean, isNdsFile)(ARGS, jstring path)
{
    char p[1024];
    const char *dot = strrchr(jstr(env, path, p, sizeof p), '.');
    return dot && (strcasecmp(dot, ".nds") == 0 || strcasecmp(dot, ".zip") == 0);
}
FN(jint, getRomType)(ARGS, jstring path) { char p[1024]; return rom_type(jstr(env, path, p, sizeof p)); }
FN(jboolean, getRomIconData)(ARGS, jstring path, jintArray palette, jbyteArray pixels, jbyteArray title)
{
    char p[1024];
    uint32_t pal[16];
    uint8_t pix[1024], t[256];
    if (!rom_icon_data(jstr(env, path, p, sizeof p), pal, pix, t, NULL, NULL)) return JNI_FALSE;
    (*env)->SetIntArrayRegion(env, palette, 0, 16, (jint *)pal);
    (*env)->SetByteArrayRegion(env, pixels, 0, 1024, (jbyte *)pix);
    (*env)->SetByteArrayRegion(env, title, 0, 256, (jbyte *)t);
    return JNI_TRUE;
}

#define IN(n, count) ((n) >= 0 && (n) < (count))
FN(jint, getCheatFolderCount)(ARGS) { return folder_count; }
FN(jbyteArray, getCheatFolderName)(ARGS, jint i) { return bytes(env, IN(i, folder_count) ? folders[i].name : ""); }
FN(jbyteArray, getCheatFolderNote)(ARGS, jint i) { return bytes(env, IN(i, folder_count) ? folders[i].note : ""); }
FN(jboolean, getCheatFolderExpanded)(ARGS, jint i) { return IN(i, folder_count) && folders[i].expanded; }
FN(void, setCheatFolderExpanded)(ARGS, jint i, jboolean e) { if (IN(i, folder_count)) folders[i].expanded = e; }
FN(jboolean, getCheatFolderMultiSelect)(ARGS, jint i) { return IN(i, folder_count) && folders[i].multi; }
FN(jint, getCheatCount)(ARGS) { return cheat_count; }
FN(jint, getCheatFolderId)(ARGS, jint i) { return IN(i, cheat_count) ? cheats[i].folder : -1; }
FN(jbyteArray, getCheatName)(ARGS, jint i) { return bytes(env, IN(i, cheat_count) ? cheats[i].name : ""); }
FN(jbyteArray, getCheatNote)(ARGS, jint i) { return bytes(env, IN(i, cheat_count) ? cheats[i].note : ""); }
FN(jboolean, getCheatEnabled)(ARGS, jint i) { return IN(i, cheat_count) && cheats[i].enabled; }
FN(void, setCheatEnabled)(ARGS, jint i, jboolean e) { if (IN(i, cheat_count)) cheats[i].enabled = e; }
FN(void, updateCheats)(ARGS, jboolean save) { pthread_mutex_lock(&lock); if (save && rom_path[0]) save_cheats(); pthread_mutex_unlock(&lock); }

FN(jint, getCustomCheatCount)(ARGS) { return custom_count; }
FN(jbyteArray, getCustomCheatName)(ARGS, jint i) { return bytes(env, IN(i, custom_count) ? custom[i].name : ""); }
FN(jintArray, getCustomCheatData)(ARGS, jint i)
{
    if (!IN(i, custom_count)) return NULL;
    jintArray a = (*env)->NewIntArray(env, custom[i].words);
    (*env)->SetIntArrayRegion(env, a, 0, custom[i].words, (jint *)custom[i].code);
    return a;
}
FN(jboolean, getCustomCheatEnabled)(ARGS, jint i) { return IN(i, custom_count) && custom[i].enabled; }
FN(void, setCustomCheatEnabled)(ARGS, jint i, jboolean e) { if (IN(i, custom_count)) custom[i].enabled = e; }
static int find_custom(const uint32_t *codes, int count)
{
    for (int i = 0; i < custom_count; i++)
        if (custom[i].words == count && memcmp(custom[i].code, codes, count * 4) == 0) return i;
    return -1;
}
FN(jint, findCustomCheat)(ARGS, jintArray codes, jint count)
{
    uint32_t c[MAXWORDS];
    if (count > MAXWORDS) return -1;
    (*env)->GetIntArrayRegion(env, codes, 0, count, (jint *)c);
    return find_custom(c, count);
}
/* 0 added, 1 refused (no codes, an odd count, too many), 2 added but the game's cheat file can't be written. */
FN(jint, addCustomCheat)(ARGS, jstring name, jintArray codes, jint count, jboolean enabled)
{
    if (count <= 0 || (count & 1) || count > MAXWORDS) return 1;
    if (custom_count >= MAXCHEATS) return 1;
    cheat_t *c = &custom[custom_count++];
    memset(c, 0, sizeof *c);
    jstr(env, name, c->name, sizeof c->name);
    for (char *bar; (bar = strchr(c->name, '|')); ) *bar = ' ';
    (*env)->GetIntArrayRegion(env, codes, 0, count, (jint *)c->code);
    c->words = count;
    c->enabled = enabled;
    return save_cheats() ? 0 : 2;
}
FN(void, removeCustomCheat)(ARGS, jint i)
{
    if (!IN(i, custom_count)) return;
    memmove(&custom[i], &custom[i + 1], (custom_count - i - 1) * sizeof *custom);
    custom_count--;
}

/* The screen filter's renderer, through which both game views draw the screens: a renderer is
 * not rebuilt here, so these draw nothing (under Robolectric no GL thread runs). */
FN(void, extfxLoad)(ARGS, jstring path, jint index, jint param) {}
FN(void, extfxSetup)(ARGS, jint sw, jint sh, jint x, jint y, jint w, jint h) {}
FN(void, extfxRender)(ARGS, jint texture, jint screen, jint first, jint count, jint w, jint h) {}
