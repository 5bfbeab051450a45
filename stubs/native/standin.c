/*
 * Stand-in for the app's native libraries (NetTools, RtpTools, CPUDetector, the player_* players
 * and ffmp07), which are not served anywhere. One library holds them all, linked under each name
 * that System.loadLibrary asks for, so they share one state:
 * - NetTools: detectNatType sends a real STUN binding request (RFC 5389) from the local port and
 *   sets externalIp/externalPort from the mapped address; no camera is ever found on the LAN.
 * - RtpTools: keeps the RTP addresses and session that the players use.
 * - players: videoStart binds the local video and audio ports and counts the RTP packets that
 *   arrive; received PCMA audio is decoded for fetchAudioData; transferVoice sends the microphone
 *   as PCMA RTP to the camera; recordStart writes the received video payload to the file. The
 *   GL calls draw nothing: the host has no GL renderer.
 * - CPUDetector: reports no ARM features.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t audio_ready = PTHREAD_COND_INITIALIZER;

static char dst_audio_ip[64], dst_video_ip[64], src_audio_ip[64], src_video_ip[64];
static int dst_audio_port, dst_video_port, src_audio_port, src_video_port;
static char call_id[128], session_id[128];
static int video_encrypted;

static int video_sock = -1, audio_sock = -1;
static pthread_t receiver;
static volatile int receiving;
static long video_packets;
static FILE *record_file;

#define RING 16000
static short ring[RING];
static int ring_head, ring_count;
static uint16_t send_seq;
static uint32_t send_ts, send_ssrc = 0x52414d49;

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = 0;
    if (from == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

/* ITU-T G.711 A-law */
static short alaw_decode(unsigned char a) {
    a ^= 0x55;
    int t = (a & 0x0f) << 4;
    int seg = (a & 0x70) >> 4;
    if (seg == 0) t += 8;
    else if (seg == 1) t += 0x108;
    else { t += 0x108; t <<= seg - 1; }
    return (a & 0x80) ? t : -t;
}

static unsigned char alaw_encode(short pcm) {
    int sign = pcm >= 0 ? 0x80 : 0;
    int v = pcm >= 0 ? pcm : -pcm - 1;
    if (v > 32635) v = 32635;
    int seg = 0;
    for (int s = v >> 8; s > 0 && seg < 7; s >>= 1) seg++;
    int mant = seg == 0 ? (v >> 4) & 0x0f : (v >> (seg + 3)) & 0x0f;
    return (unsigned char)((sign | (seg << 4) | mant) ^ 0x55);
}

static int bound_socket(const char *ip, int port) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    addr.sin_addr.s_addr = (ip && ip[0]) ? inet_addr(ip) : htonl(INADDR_ANY);
    if (bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static void *receive_loop(void *unused) {
    unsigned char packet[2048];
    while (receiving) {
        struct pollfd fds[2] = {{video_sock, POLLIN, 0}, {audio_sock, POLLIN, 0}};
        if (poll(fds, 2, 100) <= 0)
            continue;
        if (fds[0].revents & POLLIN) {
            ssize_t n = recv(video_sock, packet, sizeof packet, 0);
            if (n > 12) {
                pthread_mutex_lock(&lock);
                video_packets++;
                if (record_file)
                    fwrite(packet + 12, 1, n - 12, record_file);
                pthread_mutex_unlock(&lock);
            }
        }
        if (fds[1].revents & POLLIN) {
            ssize_t n = recv(audio_sock, packet, sizeof packet, 0);
            if (n > 12 && (packet[1] & 0x7f) == 8) {
                pthread_mutex_lock(&lock);
                for (ssize_t i = 12; i < n; i++) {
                    ring[(ring_head + ring_count) % RING] = alaw_decode(packet[i]);
                    if (ring_count < RING) ring_count++;
                    else ring_head = (ring_head + 1) % RING;
                }
                pthread_cond_signal(&audio_ready);
                pthread_mutex_unlock(&lock);
            }
        }
    }
    return NULL;
}

static void video_stop(void) {
    if (receiving) {
        receiving = 0;
        pthread_join(receiver, NULL);
    }
    pthread_mutex_lock(&lock);
    if (video_sock >= 0) close(video_sock);
    if (audio_sock >= 0) close(audio_sock);
    video_sock = audio_sock = -1;
    pthread_mutex_unlock(&lock);
}

static void video_start(void) {
    video_stop();
    pthread_mutex_lock(&lock);
    video_packets = 0;
    ring_head = ring_count = 0;
    video_sock = bound_socket(src_video_ip, src_video_port);
    audio_sock = bound_socket(src_audio_ip, src_audio_port);
    pthread_mutex_unlock(&lock);
    if (video_sock < 0 || audio_sock < 0) {
        fprintf(stderr, "player stand-in: cannot bind RTP ports %d/%d: %s\n", src_video_port, src_audio_port, strerror(errno));
        return;
    }
    receiving = 1;
    pthread_create(&receiver, NULL, receive_loop, NULL);
}

static jint fetch_audio(JNIEnv *env, jshortArray buf, jint max) {
    pthread_mutex_lock(&lock);
    if (ring_count == 0) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += 20 * 1000000L;
        if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
        pthread_cond_timedwait(&audio_ready, &lock, &until);
    }
    int n = ring_count < max ? ring_count : max;
    short out[RING];
    for (int i = 0; i < n; i++)
        out[i] = ring[(ring_head + i) % RING];
    ring_head = (ring_head + n) % RING;
    ring_count -= n;
    pthread_mutex_unlock(&lock);
    if (n > 0)
        (*env)->SetShortArrayRegion(env, buf, 0, n, out);
    return n;
}

static void transfer_voice(JNIEnv *env, jshortArray data, jint len) {
    if (len <= 0 || !dst_audio_ip[0])
        return;
    short *pcm = (*env)->GetShortArrayElements(env, data, NULL);
    for (int off = 0; off < len; off += 160) {
        int n = len - off < 160 ? len - off : 160;
        unsigned char packet[12 + 160];
        packet[0] = 0x80;
        packet[1] = 8;
        packet[2] = send_seq >> 8; packet[3] = send_seq & 0xff;
        packet[4] = send_ts >> 24; packet[5] = send_ts >> 16; packet[6] = send_ts >> 8; packet[7] = send_ts;
        packet[8] = send_ssrc >> 24; packet[9] = send_ssrc >> 16; packet[10] = send_ssrc >> 8; packet[11] = send_ssrc;
        for (int i = 0; i < n; i++)
            packet[12 + i] = alaw_encode(pcm[off + i]);
        send_seq++;
        send_ts += n;
        struct sockaddr_in to = {0};
        to.sin_family = AF_INET;
        to.sin_port = htons(dst_audio_port);
        to.sin_addr.s_addr = inet_addr(dst_audio_ip);
        pthread_mutex_lock(&lock);
        int fd = audio_sock >= 0 ? audio_sock : socket(AF_INET, SOCK_DGRAM, 0);
        sendto(fd, packet, 12 + n, 0, (struct sockaddr *)&to, sizeof to);
        if (fd != audio_sock) close(fd);
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
}

static void record_start(JNIEnv *env, jstring path) {
    char file[1024];
    copy_string(env, path, file, sizeof file);
    pthread_mutex_lock(&lock);
    if (record_file) fclose(record_file);
    record_file = fopen(file, "wb");
    pthread_mutex_unlock(&lock);
}

static void record_stop(void) {
    pthread_mutex_lock(&lock);
    if (record_file) fclose(record_file);
    record_file = NULL;
    pthread_mutex_unlock(&lock);
}

#define PLAYER(C) \
JNIEXPORT void JNICALL Java_player_##C##_destroyScreen(JNIEnv *e, jobject o) {} \
JNIEXPORT void JNICALL Java_player_##C##_adjustScreen(JNIEnv *e, jobject o, jint w, jint h, jfloat f) {} \
JNIEXPORT void JNICALL Java_player_##C##_initScreen(JNIEnv *e, jobject o, jint sw, jint sh, jint vw, jint vh) {} \
JNIEXPORT void JNICALL Java_player_##C##_displayBitMap(JNIEnv *e, jobject o, jbyteArray rgb, jint w, jint h) {} \
JNIEXPORT void JNICALL Java_player_##C##_resetScreen(JNIEnv *e, jobject o) {} \
JNIEXPORT void JNICALL Java_player_##C##_displayView(JNIEnv *e, jobject o) {} \
JNIEXPORT jint JNICALL Java_player_##C##_getBufferPacketAmount(JNIEnv *e, jobject o) { \
    pthread_mutex_lock(&lock); int n = ring_count / 160; pthread_mutex_unlock(&lock); return n; } \
JNIEXPORT jboolean JNICALL Java_player_##C##_rtpReceived(JNIEnv *e, jobject o) { \
    pthread_mutex_lock(&lock); int got = video_packets > 0; pthread_mutex_unlock(&lock); return got; } \
JNIEXPORT void JNICALL Java_player_##C##_videoStart(JNIEnv *e, jobject o) { video_start(); } \
JNIEXPORT void JNICALL Java_player_##C##_videoStop(JNIEnv *e, jobject o) { video_stop(); } \
JNIEXPORT void JNICALL Java_player_##C##_releaseNativeResource(JNIEnv *e, jobject o) {} \
JNIEXPORT jint JNICALL Java_player_##C##_fetchAudioData(JNIEnv *e, jobject o, jshortArray b, jint m) { return fetch_audio(e, b, m); } \
JNIEXPORT void JNICALL Java_player_##C##_transferVoice(JNIEnv *e, jobject o, jshortArray d, jint l) { transfer_voice(e, d, l); }
#define ENCRYPTION(C) \
JNIEXPORT void JNICALL Java_player_##C##_disableVideoEncrypt(JNIEnv *e, jobject o) { video_encrypted = 0; } \
JNIEXPORT void JNICALL Java_player_##C##_setVideoPassword(JNIEnv *e, jobject o, jbyteArray p, jint l) { video_encrypted = 1; }
#define RECORDER(C) \
JNIEXPORT void JNICALL Java_player_##C##_recordStart(JNIEnv *e, jobject o, jint a, jint b, jint c, jstring path) { record_start(e, path); } \
JNIEXPORT void JNICALL Java_player_##C##_recordStop(JNIEnv *e, jobject o) { record_stop(); }

PLAYER(RtpPlayer) RECORDER(RtpPlayer)
PLAYER(PlayerNeon) RECORDER(PlayerNeon) ENCRYPTION(PlayerNeon)
PLAYER(PlayerV5) ENCRYPTION(PlayerV5)
PLAYER(PlayerV6) ENCRYPTION(PlayerV6)
PLAYER(PlayerV6VFP) ENCRYPTION(PlayerV6VFP)
PLAYER(PlayerV7VFP3) ENCRYPTION(PlayerV7VFP3)

/* PlayerNeon reads the frame through GL instead; without GL there is no frame to give. */
JNIEXPORT jbyteArray JNICALL Java_player_PlayerNeon_catchBMPScreen(JNIEnv *e, jobject o) { return NULL; }

JNIEXPORT jlong JNICALL Java_player_PlayerAdapter_getCpuFeature(JNIEnv *e, jclass c) { return 0; }

/* RtpTools */
JNIEXPORT void JNICALL Java_sIP_RtpTools_setCallId(JNIEnv *e, jobject o, jstring s) { copy_string(e, s, call_id, sizeof call_id); }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setSessionId(JNIEnv *e, jobject o, jstring s) { copy_string(e, s, session_id, sizeof session_id); }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setVideoPassword(JNIEnv *e, jobject o, jbyteArray p, jint l) { video_encrypted = 1; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_disableVideoEncrypt(JNIEnv *e, jobject o) { video_encrypted = 0; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setAudioIpAndPort(JNIEnv *e, jobject o, jstring ip, jint port) {
    copy_string(e, ip, dst_audio_ip, sizeof dst_audio_ip); dst_audio_port = port; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setVideoIpAndPort(JNIEnv *e, jobject o, jstring ip, jint port) {
    copy_string(e, ip, dst_video_ip, sizeof dst_video_ip); dst_video_port = port; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setLocalAudioIpAndPort(JNIEnv *e, jobject o, jstring ip, jint port) {
    copy_string(e, ip, src_audio_ip, sizeof src_audio_ip); src_audio_port = port; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_setLocalVideoIpAndPort(JNIEnv *e, jobject o, jstring ip, jint port) {
    copy_string(e, ip, src_video_ip, sizeof src_video_ip); src_video_port = port; }
JNIEXPORT void JNICALL Java_sIP_RtpTools_resetConnectonInfo(JNIEnv *e, jobject o) {
    dst_audio_ip[0] = dst_video_ip[0] = src_audio_ip[0] = src_video_ip[0] = 0;
    dst_audio_port = dst_video_port = src_audio_port = src_video_port = 0; }

/* NetTools */
JNIEXPORT void JNICALL Java_sIP_NetTools_setAudioIpAndPort(JNIEnv *e, jobject o, jstring ip, jint port) {
    copy_string(e, ip, dst_audio_ip, sizeof dst_audio_ip); dst_audio_port = port; }

JNIEXPORT jstring JNICALL Java_sIP_NetTools_dectectLocalCamera(JNIEnv *e, jobject o, jstring a, jstring b, jstring c,
        jstring d, jstring f, jint g) {
    return NULL;
}

/* NAT types: 0 no NAT (the mapped address is the local one), 1 behind a NAT, 4 no STUN answer. */
JNIEXPORT jint JNICALL Java_sIP_NetTools_detectNatType(JNIEnv *env, jobject self, jstring server, jint server_port, jint local_port) {
    char ip[64];
    copy_string(env, server, ip, sizeof ip);
    int fd = bound_socket(NULL, local_port);
    if (fd < 0)
        return 4;
    struct timeval wait = {1, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
    unsigned char request[20] = {0x00, 0x01, 0x00, 0x00, 0x21, 0x12, 0xa4, 0x42};
    for (int i = 8; i < 20; i++)
        request[i] = rand() & 0xff;
    struct sockaddr_in to = {0};
    to.sin_family = AF_INET;
    to.sin_port = htons(server_port);
    to.sin_addr.s_addr = inet_addr(ip);
    unsigned char answer[512];
    ssize_t n = -1;
    for (int attempt = 0; attempt < 3 && n < 20; attempt++) {
        sendto(fd, request, sizeof request, 0, (struct sockaddr *)&to, sizeof to);
        n = recv(fd, answer, sizeof answer, 0);
        if (n >= 20 && (answer[0] != 0x01 || answer[1] != 0x01 || memcmp(answer + 8, request + 8, 12) != 0))
            n = -1;
    }
    close(fd);
    if (n < 20)
        return 4;
    for (ssize_t at = 20; at + 4 <= n;) {
        int type = answer[at] << 8 | answer[at + 1];
        int length = answer[at + 2] << 8 | answer[at + 3];
        unsigned char *value = answer + at + 4;
        if ((type == 0x0020 || type == 0x0001) && length >= 8 && value[1] == 0x01) {
            int port = value[2] << 8 | value[3];
            uint32_t addr = (uint32_t)value[4] << 24 | value[5] << 16 | value[6] << 8 | value[7];
            if (type == 0x0020) {
                port ^= 0x2112;
                addr ^= 0x2112a442;
            }
            char mapped[32];
            snprintf(mapped, sizeof mapped, "%u.%u.%u.%u", addr >> 24, (addr >> 16) & 0xff, (addr >> 8) & 0xff, addr & 0xff);
            jclass type_class = (*env)->GetObjectClass(env, self);
            (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, type_class, "externalIp", "Ljava/lang/String;"),
                    (*env)->NewStringUTF(env, mapped));
            (*env)->SetIntField(env, self, (*env)->GetFieldID(env, type_class, "externalPort", "I"), port);
            return port == local_port ? 0 : 1;
        }
        at += 4 + ((length + 3) & ~3);
    }
    return 4;
}
