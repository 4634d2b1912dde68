/*
 * Stand-in for the native library LogSystem (libLogSystem.so) that com.cyvoria.log.LogSystem loads;
 * the original is not to be had. Written from the Java side: the setters copy the values the Java
 * fields hold, startJniCommunication keeps a session with the log server, startUploadFile packs the
 * given files into one zip and sends it to the upload server, and the results come back through
 * the Java callbacks onRegisterAck, shouldEnableLogging and didUploadLogFile.
 *
 * The host: when the Java system property ereader.api.host (the one setting that points the app's
 * servers at another machine, e.g. "http://127.0.0.1:8080/") is set, its host replaces the one the
 * Java side names; the port numbers stay the ones it gives.
 *
 * Protocol, TCP, lines ending in "\n":
 *   session (LogSystemManager.LOG_SERVER_CONNECTION_PORT):
 *     client: REGISTER {"uuid":..,"vendor":..,"model":..,"osVer":..,"appVer":..,"account":..}
 *     server, any number of lines until it closes or stopJniCommunication is called:
 *       ACK <json>   -> onRegisterAck(json)
 *       LOG ON       -> shouldEnableLogging(true)
 *       LOG OFF      -> shouldEnableLogging(false)
 *   upload (LogSystemManager.LOG_SERVER_UPLOAD_PORT), one per connection:
 *     client: UPLOAD <account> <zip file name> <byte count>, then that many bytes: a zip (stored
 *             entries, named by the files' base names) of those given files that exist
 *     server: OK when it has stored them -> didUploadLogFile(true); anything else -> false
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { UUID, VENDOR, MODEL, OS_VER, APP_VER, ACCOUNT, DEVICE_FIELDS };
static const char *device_field_names[DEVICE_FIELDS] = { "uuid", "vendor", "model", "osVer", "appVer", "account" };
static char *device[DEVICE_FIELDS];

static char *upload_host;
static int upload_port;
static char **log_files;
static int log_file_count;
static char *zip_path;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int session_fd = -1;

/* A malloc'd copy of a String field of the LogSystem object, or NULL. */
static char *string_field(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring value = (jstring) (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    if (value == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static int int_field(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"));
}

static void call_boolean(JNIEnv *env, jobject self, const char *name, int value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, name, "(Z)V"), value ? JNI_TRUE : JNI_FALSE);
}

/* The host to connect to: the setting's host when it is set, else the given one (malloc'd). */
static char *target_host(JNIEnv *env, const char *named)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring setting = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "ereader.api.host"));
    if (setting == NULL)
        return named ? strdup(named) : NULL;
    const char *chars = (*env)->GetStringUTFChars(env, setting, NULL);
    const char *start = strstr(chars, "://");
    start = start ? start + 3 : chars;
    size_t len = strcspn(start, ":/");
    char *host = len ? strndup(start, len) : (named ? strdup(named) : NULL);
    (*env)->ReleaseStringUTFChars(env, setting, chars);
    return host;
}

static int connect_to(const char *host, int port)
{
    struct addrinfo hints = { 0 }, *res, *ai;
    char service[16];
    int fd = -1;
    if (host == NULL)
        return -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static int send_all(int fd, const void *data, size_t len)
{
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0)
            return -1;
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads one line without its "\n"; returns its length, or -1 at the end of the stream. */
static int read_line(int fd, char *line, int size)
{
    int len = 0;
    char c;
    while (recv(fd, &c, 1, 0) == 1) {
        if (c == '\n') {
            if (len > 0 && line[len - 1] == '\r')
                len--;
            line[len] = 0;
            return len;
        }
        if (len < size - 1)
            line[len++] = c;
    }
    return -1;
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_setJniDeviceinfo(JNIEnv *env, jobject self)
{
    for (int i = 0; i < DEVICE_FIELDS; i++) {
        free(device[i]);
        device[i] = string_field(env, self, device_field_names[i]);
    }
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_setJniLogFileUploadInfo(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jobjectArray paths = (jobjectArray) (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "logFilePaths", "[Ljava/lang/String;"));
    for (int i = 0; i < log_file_count; i++)
        free(log_files[i]);
    free(log_files);
    free(upload_host);
    free(zip_path);
    upload_host = string_field(env, self, "logUploadIpAddress");
    upload_port = int_field(env, self, "logUploadPortNumber");
    zip_path = string_field(env, self, "zipFilePath");
    log_file_count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    log_files = calloc(log_file_count + 1, sizeof(char *));
    for (int i = 0; i < log_file_count; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
        log_files[i] = chars ? strdup(chars) : NULL;
        if (chars)
            (*env)->ReleaseStringUTFChars(env, path, chars);
    }
}

/* Appends s to the JSON text in out as a quoted string. */
static void json_string(char *out, size_t size, const char *s)
{
    size_t len = strlen(out);
    if (len + 1 < size)
        out[len++] = '"';
    for (; s && *s && len + 7 < size; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\')
            len += snprintf(out + len, size - len, "\\%c", c);
        else if (c < 0x20)
            len += snprintf(out + len, size - len, "\\u%04x", c);
        else
            out[len++] = (char) c;
    }
    if (len + 1 < size)
        out[len++] = '"';
    out[len] = 0;
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_startJniCommunication(JNIEnv *env, jobject self)
{
    char *named = string_field(env, self, "ipAddress");
    char *host = target_host(env, named);
    int fd = connect_to(host, int_field(env, self, "portNumber"));
    free(named);
    free(host);
    if (fd < 0)
        return;
    pthread_mutex_lock(&lock);
    session_fd = fd;
    pthread_mutex_unlock(&lock);

    char line[8192] = "REGISTER {";
    for (int i = 0; i < DEVICE_FIELDS; i++) {
        size_t len = strlen(line);
        snprintf(line + len, sizeof line - len, "%s\"%s\":", i ? "," : "", device_field_names[i]);
        json_string(line, sizeof line - 2, device[i] ? device[i] : "");
    }
    strcat(line, "}\n");
    if (send_all(fd, line, strlen(line)) != 0)
        return;
    while (read_line(fd, line, sizeof line) >= 0) {
        if (strncmp(line, "ACK ", 4) == 0) {
            jstring json = (*env)->NewStringUTF(env, line + 4);
            jclass cls = (*env)->GetObjectClass(env, self);
            (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onRegisterAck", "(Ljava/lang/String;)V"), json);
        } else if (strcmp(line, "LOG ON") == 0 || strcmp(line, "LOG OFF") == 0) {
            call_boolean(env, self, "shouldEnableLogging", strcmp(line, "LOG ON") == 0);
        }
        if ((*env)->ExceptionCheck(env))
            return;
    }
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_stopJniCommunication(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (session_fd >= 0)
        shutdown(session_fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_closeSocket(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (session_fd >= 0)
        close(session_fd);
    session_fd = -1;
    pthread_mutex_unlock(&lock);
}

static uint32_t crc32_of(const unsigned char *data, size_t len)
{
    uint32_t crc = 0xFFFFFFFFu;
    for (size_t i = 0; i < len; i++) {
        crc ^= data[i];
        for (int k = 0; k < 8; k++)
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return ~crc;
}

static void put16(FILE *f, unsigned v) { fputc(v & 0xFF, f); fputc((v >> 8) & 0xFF, f); }
static void put32(FILE *f, uint32_t v) { put16(f, v & 0xFFFF); put16(f, v >> 16); }

/* Writes the files that exist into a zip of stored entries at path; returns 0 on success. */
static int write_zip(const char *path)
{
    FILE *zip = fopen(path, "wb");
    if (zip == NULL)
        return -1;
    time_t now = time(NULL);
    struct tm *t = localtime(&now);
    unsigned dos_time = (t->tm_hour << 11) | (t->tm_min << 5) | (t->tm_sec / 2);
    unsigned dos_date = ((t->tm_year - 80) << 9) | ((t->tm_mon + 1) << 5) | t->tm_mday;
    uint32_t *offsets = calloc(log_file_count + 1, sizeof(uint32_t));
    uint32_t *crcs = calloc(log_file_count + 1, sizeof(uint32_t));
    uint32_t *sizes = calloc(log_file_count + 1, sizeof(uint32_t));
    int *kept = calloc(log_file_count + 1, sizeof(int));
    int entries = 0;
    for (int i = 0; i < log_file_count; i++) {
        FILE *in = log_files[i] ? fopen(log_files[i], "rb") : NULL;
        if (in == NULL)
            continue;
        fseek(in, 0, SEEK_END);
        long size = ftell(in);
        fseek(in, 0, SEEK_SET);
        unsigned char *data = malloc(size > 0 ? size : 1);
        size_t got = fread(data, 1, size, in);
        fclose(in);
        const char *name = strrchr(log_files[i], '/') ? strrchr(log_files[i], '/') + 1 : log_files[i];
        kept[entries] = i;
        offsets[entries] = (uint32_t) ftell(zip);
        crcs[entries] = crc32_of(data, got);
        sizes[entries] = (uint32_t) got;
        put32(zip, 0x04034b50); put16(zip, 10); put16(zip, 0); put16(zip, 0);
        put16(zip, dos_time); put16(zip, dos_date);
        put32(zip, crcs[entries]); put32(zip, sizes[entries]); put32(zip, sizes[entries]);
        put16(zip, strlen(name)); put16(zip, 0);
        fwrite(name, 1, strlen(name), zip);
        fwrite(data, 1, got, zip);
        free(data);
        entries++;
    }
    uint32_t directory = (uint32_t) ftell(zip);
    for (int e = 0; e < entries; e++) {
        const char *path_e = log_files[kept[e]];
        const char *name = strrchr(path_e, '/') ? strrchr(path_e, '/') + 1 : path_e;
        put32(zip, 0x02014b50); put16(zip, 20); put16(zip, 10); put16(zip, 0); put16(zip, 0);
        put16(zip, dos_time); put16(zip, dos_date);
        put32(zip, crcs[e]); put32(zip, sizes[e]); put32(zip, sizes[e]);
        put16(zip, strlen(name)); put16(zip, 0); put16(zip, 0); put16(zip, 0); put16(zip, 0);
        put32(zip, 0); put32(zip, offsets[e]);
        fwrite(name, 1, strlen(name), zip);
    }
    uint32_t directory_size = (uint32_t) ftell(zip) - directory;
    put32(zip, 0x06054b50); put16(zip, 0); put16(zip, 0); put16(zip, entries); put16(zip, entries);
    put32(zip, directory_size); put32(zip, directory); put16(zip, 0);
    free(offsets); free(crcs); free(sizes); free(kept);
    return fclose(zip) == 0 ? 0 : -1;
}

/* Sends the zip at path; returns 1 when the server answers OK. */
static int send_zip(int fd, const char *path)
{
    FILE *in = fopen(path, "rb");
    if (in == NULL)
        return 0;
    fseek(in, 0, SEEK_END);
    long size = ftell(in);
    fseek(in, 0, SEEK_SET);
    const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    const char *account = device[ACCOUNT] && *device[ACCOUNT] ? device[ACCOUNT] : "-";
    char line[1024];
    snprintf(line, sizeof line, "UPLOAD %s %s %ld\n", account, name, size);
    int ok = send_all(fd, line, strlen(line)) == 0;
    char buffer[65536];
    size_t n;
    while (ok && (n = fread(buffer, 1, sizeof buffer, in)) > 0)
        ok = send_all(fd, buffer, n) == 0;
    fclose(in);
    return ok && read_line(fd, line, sizeof line) >= 0 && strcmp(line, "OK") == 0;
}

JNIEXPORT void JNICALL Java_com_cyvoria_log_LogSystem_startUploadFile(JNIEnv *env, jobject self)
{
    int done = 0;
    if (zip_path != NULL && write_zip(zip_path) == 0) {
        char *host = target_host(env, upload_host);
        int fd = connect_to(host, upload_port);
        free(host);
        if (fd >= 0) {
            done = send_zip(fd, zip_path);
            close(fd);
        }
    }
    call_boolean(env, self, "didUploadLogFile", done);
}
