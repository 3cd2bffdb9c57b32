/*
 * Stand-in for the native library `lucy_mobile_bridge` (the peer-to-peer transport to the user's
 * device, which can't be had here). It holds exactly the three native methods that
 * run.lucy.app.NativeAndroidIrohBridge declares and carries each request over plain TCP to the
 * device-agent stand-in (stubs/java/run/lucy/stubs/agent).
 *
 * Ticket: "lucy-stub-agent:<host>:<port>", handed out by the control-plane stand-in.
 * Wire: request  = u32 big-endian length + payload;
 *       response = any number of (u32 big-endian length + frame), then the agent closes.
 * Each response frame goes to FrameCallback.onFrame; the path is reported once as "direct"
 * (a TCP connection straight to the agent, no relay).
 *
 * Robolectric gives each sandbox configuration its own class loader, and the JVM lets one library
 * file be loaded by one class loader only. So the build puts copies of this library in several
 * folders of java.library.path (target/native, target/native/s2 ...), and JNI_OnLoad renames the
 * file it was loaded from to "<name>.loaded": the next sandbox's System.loadLibrary no longer finds
 * it there and loads the next copy. The build makes fresh copies every time.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <unistd.h>

#define TICKET_PREFIX "lucy-stub-agent:"
#define MAX_FRAME_BYTES (256u * 1024u * 1024u)

/* Local (non-interposable) symbol: dladdr on it names this library's own file, never another's. */
static void own_file_marker(void) {}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm;
    (void)reserved;
    Dl_info info;
    if (dladdr((void *)&own_file_marker, &info) != 0 && info.dli_fname != NULL) {
        const char *base = strrchr(info.dli_fname, '/');
        base = base == NULL ? info.dli_fname : base + 1;
        if (strcmp(base, "liblucy_mobile_bridge.so") != 0) return JNI_VERSION_1_6;
        char hidden[4096];
        if (snprintf(hidden, sizeof(hidden), "%s.loaded", info.dli_fname) < (int)sizeof(hidden)) {
            rename(info.dli_fname, hidden);
        }
    }
    return JNI_VERSION_1_6;
}

static void throw_io(JNIEnv *env, const char *message) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static int write_all(int fd, const unsigned char *data, size_t size) {
    while (size > 0) {
        ssize_t n = send(fd, data, size, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        data += n;
        size -= (size_t)n;
    }
    return 0;
}

/* 1 = read all, 0 = clean end of stream before the first byte, -1 = error or short read. */
static int read_all(int fd, unsigned char *data, size_t size) {
    size_t done = 0;
    while (done < size) {
        ssize_t n = recv(fd, data + done, size - done, 0);
        if (n < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        if (n == 0) return done == 0 ? 0 : -1;
        done += (size_t)n;
    }
    return 1;
}

/* Parses "lucy-stub-agent:<host>:<port>" and connects; returns the socket or -1 (exception set). */
static int connect_ticket(JNIEnv *env, const char *ticket) {
    char message[512];
    size_t prefix_len = strlen(TICKET_PREFIX);
    if (strncmp(ticket, TICKET_PREFIX, prefix_len) != 0) {
        throw_io(env, "device connection ticket is not a device-agent stand-in ticket");
        return -1;
    }
    const char *address = ticket + prefix_len;
    const char *colon = strrchr(address, ':');
    if (colon == NULL || colon == address || colon[1] == '\0') {
        throw_io(env, "device connection ticket has no host:port");
        return -1;
    }
    size_t host_len = (size_t)(colon - address);
    char host[256];
    if (host_len >= sizeof(host)) {
        throw_io(env, "device connection ticket host is too long");
        return -1;
    }
    memcpy(host, address, host_len);
    host[host_len] = '\0';
    if (host[0] == '[' && host_len > 2 && host[host_len - 1] == ']') {
        memmove(host, host + 1, host_len - 2);
        host[host_len - 2] = '\0';
    }

    struct addrinfo hints;
    struct addrinfo *found = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, colon + 1, &hints, &found);
    if (rc != 0) {
        snprintf(message, sizeof(message), "device agent address %s unresolved: %s", address, gai_strerror(rc));
        throw_io(env, message);
        return -1;
    }
    int fd = -1;
    int last_errno = 0;
    for (struct addrinfo *ai = found; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) {
            last_errno = errno;
            continue;
        }
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        last_errno = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    if (fd < 0) {
        snprintf(message, sizeof(message), "device agent %s unreachable: %s", address, strerror(last_errno));
        throw_io(env, message);
    }
    return fd;
}

static jboolean call_bytes(JNIEnv *env, jobject callback, jmethodID method, const unsigned char *data, size_t size) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize)size);
    if (array == NULL) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, array, 0, (jsize)size, (const jbyte *)data);
    (*env)->CallVoidMethod(env, callback, method, array);
    (*env)->DeleteLocalRef(env, array);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

static jboolean callback_methods(JNIEnv *env, jobject callback, jmethodID *on_frame, jmethodID *on_path) {
    if (callback == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) (*env)->ThrowNew(env, npe, "callback");
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, callback);
    *on_frame = (*env)->GetMethodID(env, cls, "onFrame", "([B)V");
    if (*on_frame == NULL) return JNI_FALSE;
    if (on_path != NULL) {
        *on_path = (*env)->GetMethodID(env, cls, "onTransportPath", "(Ljava/lang/String;)V");
        if (*on_path == NULL) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_run_lucy_app_NativeAndroidIrohBridge_nativeInitializeAndroidContext(JNIEnv *env, jobject self, jobject context) {
    (void)self;
    (void)context;
    (void)env;
    return 0;
}

JNIEXPORT jint JNICALL
Java_run_lucy_app_NativeAndroidIrohBridge_nativeSmokeEchoFrame(JNIEnv *env, jobject self, jbyteArray payload, jobject callback) {
    (void)self;
    jmethodID on_frame;
    if (!callback_methods(env, callback, &on_frame, NULL)) return -1;
    jsize size = payload == NULL ? 0 : (*env)->GetArrayLength(env, payload);
    unsigned char *data = malloc(size > 0 ? (size_t)size : 1);
    if (data == NULL) return -1;
    if (size > 0) (*env)->GetByteArrayRegion(env, payload, 0, size, (jbyte *)data);
    jboolean ok = call_bytes(env, callback, on_frame, data, (size_t)size);
    free(data);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_run_lucy_app_NativeAndroidIrohBridge_nativeSendStream(
    JNIEnv *env, jobject self, jstring ticket, jstring expected_peer_id, jstring relay_urls_json,
    jbyteArray payload, jobject callback) {
    (void)self;
    (void)expected_peer_id;
    (void)relay_urls_json;
    jmethodID on_frame, on_path;
    if (!callback_methods(env, callback, &on_frame, &on_path)) return -1;
    if (ticket == NULL) {
        throw_io(env, "device connection ticket missing");
        return -1;
    }
    const char *ticket_chars = (*env)->GetStringUTFChars(env, ticket, NULL);
    if (ticket_chars == NULL) return -1;
    int fd = connect_ticket(env, ticket_chars);
    (*env)->ReleaseStringUTFChars(env, ticket, ticket_chars);
    if (fd < 0) return -1;

    jstring path = (*env)->NewStringUTF(env, "direct");
    (*env)->CallVoidMethod(env, callback, on_path, path);
    (*env)->DeleteLocalRef(env, path);
    if ((*env)->ExceptionCheck(env)) {
        close(fd);
        return -1;
    }

    jsize size = payload == NULL ? 0 : (*env)->GetArrayLength(env, payload);
    unsigned char *request = malloc(4 + (size_t)size);
    if (request == NULL) {
        close(fd);
        throw_io(env, "out of memory");
        return -1;
    }
    uint32_t n = (uint32_t)size;
    request[0] = (unsigned char)(n >> 24);
    request[1] = (unsigned char)(n >> 16);
    request[2] = (unsigned char)(n >> 8);
    request[3] = (unsigned char)n;
    if (size > 0) (*env)->GetByteArrayRegion(env, payload, 0, size, (jbyte *)(request + 4));
    int wrote = write_all(fd, request, 4 + (size_t)size);
    free(request);
    if (wrote != 0) {
        close(fd);
        throw_io(env, "device agent write failed");
        return -1;
    }
    shutdown(fd, SHUT_WR);

    for (;;) {
        unsigned char header[4];
        int got = read_all(fd, header, 4);
        if (got == 0) break;
        if (got < 0) {
            close(fd);
            throw_io(env, "device agent connection closed inside a frame");
            return -1;
        }
        uint32_t length = ((uint32_t)header[0] << 24) | ((uint32_t)header[1] << 16) |
                          ((uint32_t)header[2] << 8) | (uint32_t)header[3];
        if (length > MAX_FRAME_BYTES) {
            close(fd);
            throw_io(env, "device agent frame too large");
            return -1;
        }
        unsigned char *frame = malloc(length > 0 ? length : 1);
        if (frame == NULL) {
            close(fd);
            throw_io(env, "out of memory");
            return -1;
        }
        if (length > 0 && read_all(fd, frame, length) != 1) {
            free(frame);
            close(fd);
            throw_io(env, "device agent connection closed inside a frame");
            return -1;
        }
        jboolean ok = call_bytes(env, callback, on_frame, frame, length);
        free(frame);
        if (!ok) {
            close(fd);
            return -1;
        }
    }
    close(fd);
    return 0;
}
