/*
 * Stand-in for the maker's native push-to-talk engine "poc" (not to be had): the native methods of
 * com.jaltatix.PocEngine that the app calls. The push-to-talk server is not rebuilt: the accounts,
 * groups and members it knows come from the data file that the environment variable POC_SERVER_DATA
 * names (stubs/poc-server.txt, described in the README), and its other members are simulated: each
 * finished talk comes back to this terminal as the group's talk from another member. The calls
 * queue their work; TaskRun, the engine loop, carries it out and reports it through PocEngine's
 * static callbacks on the thread that runs it. Each Init starts a new loop: an older one returns.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_jaltatix_PocEngine_##name
#define BLOCK 320 /* bytes of 8 kHz 16-bit mono PCM in one PlayData: 20 ms */
#define MAX_USERS 64
#define MAX_GROUPS 64
#define MAX_MEMBERS 64
#define TEXT 128

struct user { jlong id; char account[TEXT], password[TEXT], name[TEXT]; int gps; };
struct member { jlong id; int privilege; };
struct group { jlong id; char name[TEXT]; int tmp, monitor, count; struct member members[MAX_MEMBERS]; };

enum { LOGIN, CANCEL_LOGIN, LOGOUT, ENTER, LEAVE, MONITOR, UNMONITOR, INVITE, START_PTT, END_PTT, RECORD, TIME_OUT };
struct job { int type; jlong arg; jlong *ids; jbyte *data; int count; struct job *next; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;     /* all the state below */
static pthread_mutex_t run_lock = PTHREAD_MUTEX_INITIALIZER; /* one loop works at a time */
static struct job *head, *tail;
static int generation;                 /* the latest Init's */
static __thread int thread_generation; /* the Init of the thread's own loop */

/* kept from the calls */
static char account[TEXT], password[TEXT], url[TEXT], file_path[512], down_file_path[512];
static int ptt_limit, audio_format, audio_adaptive, language, heartbeat_mode, log_type, heart_time;
static int location_type, upload_class;
static char location[512], upload_msg[512];

/* the server's data, read at each Login, and the session */
static struct user users[MAX_USERS], self;
static struct group server_groups[MAX_GROUPS], groups[MAX_GROUPS + 1]; /* the account's, and a temporary one */
static int user_count, server_group_count, group_count, logged_in;
static jlong active_group, talk_group;
static int talking, playing;
static int talks, timed_talk; /* talks started, and the one that the PTT timer was set for */
static jbyte *talk, *relay;
static size_t talk_length, talk_size, relay_length, relay_size, relay_position;

static void callback(JNIEnv *env, jclass cls, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (method != NULL) {
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, cls, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) { /* a failing callback does not stop the engine */
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Logs what the engine keeps, as android.util.Log under the tag "poc". */
static void note(JNIEnv *env, const char *format, ...)
{
    char text[1024];
    va_list args;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    if (log != NULL) {
        jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "poc"), message = (*env)->NewStringUTF(env, text);
        if (i != NULL && tag != NULL && message != NULL) {
            (*env)->CallStaticIntMethod(env, log, i, tag, message);
        }
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, message);
        (*env)->DeleteLocalRef(env, log);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

/* Keeps a string, and logs it under the name given, if any. */
static void keep(JNIEnv *env, char *to, size_t size, jstring from, const char *name)
{
    const char *text = from == NULL ? NULL : (*env)->GetStringUTFChars(env, from, NULL);
    pthread_mutex_lock(&lock);
    snprintf(to, size, "%s", text == NULL ? "" : text);
    pthread_mutex_unlock(&lock);
    if (name != NULL) {
        note(env, "%s %s", name, text == NULL ? "" : text);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, from, text);
    }
}

static jint set(JNIEnv *env, int *to, jint value, const char *name)
{
    pthread_mutex_lock(&lock);
    *to = value;
    pthread_mutex_unlock(&lock);
    note(env, "%s %d", name, value);
    return 0;
}

static int queue(int type, jlong arg, jlong *ids, jbyte *data, int count)
{
    struct job *job = calloc(1, sizeof *job);
    if (job == NULL) {
        return -1;
    }
    job->type = type;
    job->arg = arg;
    job->ids = ids;
    job->data = data;
    job->count = count;
    pthread_mutex_lock(&lock);
    if (tail != NULL) {
        tail->next = job;
    } else {
        head = job;
    }
    tail = job;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The state's helpers below are called under the lock. */
static struct user *user_by_id(jlong id)
{
    for (int i = 0; i < user_count; i++) {
        if (users[i].id == id) {
            return &users[i];
        }
    }
    return NULL;
}

static int group_index(jlong id)
{
    for (int i = 0; i < group_count; i++) {
        if (groups[i].id == id) {
            return i;
        }
    }
    return -1;
}

static struct member *member_at(jint group, jint user)
{
    if (group < 0 || group >= group_count || user < 0 || user >= groups[group].count) {
        return NULL;
    }
    return &groups[group].members[user];
}

/* Reads the server's data file: NULL, or why it could not. */
static const char *load_server(void)
{
    const char *name = getenv("POC_SERVER_DATA");
    FILE *file = name == NULL ? NULL : fopen(name, "r");
    char line[2048];
    if (file == NULL) {
        return "the server's data (POC_SERVER_DATA) cannot be read";
    }
    user_count = server_group_count = 0;
    while (fgets(line, sizeof line, file) != NULL) {
        char *rest = line, *field[6], *save, *item;
        int n = 0;
        line[strcspn(line, "\r\n")] = 0;
        while (n < 6 && rest != NULL) {
            field[n++] = strsep(&rest, "|");
        }
        if (n == 6 && strcmp(field[0], "user") == 0 && user_count < MAX_USERS) {
            struct user *user = &users[user_count++];
            user->id = atoll(field[1]);
            snprintf(user->account, TEXT, "%s", field[2]);
            snprintf(user->password, TEXT, "%s", field[3]);
            snprintf(user->name, TEXT, "%s", field[4]);
            user->gps = atoi(field[5]);
        } else if (n == 4 && strcmp(field[0], "group") == 0 && server_group_count < MAX_GROUPS) {
            struct group *group = &server_groups[server_group_count++];
            memset(group, 0, sizeof *group);
            group->id = atoll(field[1]);
            snprintf(group->name, TEXT, "%s", field[2]);
            for (item = strtok_r(field[3], ",", &save); item != NULL && group->count < MAX_MEMBERS;
                 item = strtok_r(NULL, ",", &save)) {
                long long id;
                int privilege;
                if (sscanf(item, "%lld:%d", &id, &privilege) == 2) {
                    group->members[group->count].id = id;
                    group->members[group->count++].privilege = privilege;
                }
            }
        }
    }
    fclose(file);
    return NULL;
}

/* ShowLoginView with the address and port of the url ("host:port"). */
static void show_login_view(JNIEnv *env, jclass cls)
{
    char address[TEXT], *colon;
    int port = 0;
    pthread_mutex_lock(&lock);
    snprintf(address, sizeof address, "%s", url);
    pthread_mutex_unlock(&lock);
    colon = strrchr(address, ':');
    if (colon != NULL) {
        *colon = 0;
        port = atoi(colon + 1);
    }
    callback(env, cls, "ShowLoginView", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, address), (jint) port);
}

/* Ends the session: a talk being recorded or played stops, and the account's groups go. */
static void end_session(JNIEnv *env, jclass cls)
{
    int was_talking, was_playing;
    pthread_mutex_lock(&lock);
    was_talking = talking;
    was_playing = playing;
    talking = playing = logged_in = group_count = 0;
    active_group = 0;
    memset(&self, 0, sizeof self);
    pthread_mutex_unlock(&lock);
    if (was_talking) {
        callback(env, cls, "StopRecord", "()V");
    }
    if (was_playing) {
        callback(env, cls, "StopPlay", "()V");
    }
}

static void login(JNIEnv *env, jclass cls)
{
    const char *reason;
    struct user *user = NULL;
    callback(env, cls, "ShowLoginingView", "()V");
    end_session(env, cls);
    pthread_mutex_lock(&lock);
    reason = url[0] == 0 ? "no server address" : load_server();
    for (int i = 0; reason == NULL && user == NULL && i < user_count; i++) {
        user = strcmp(users[i].account, account) == 0 ? &users[i] : NULL;
    }
    if (reason == NULL) {
        reason = user == NULL ? "unknown account" : strcmp(user->password, password) != 0 ? "wrong password" : NULL;
    }
    if (reason == NULL) {
        self = *user;
        logged_in = 1;
        for (int g = 0; g < server_group_count; g++) {
            for (int m = 0; m < server_groups[g].count; m++) {
                if (server_groups[g].members[m].id == self.id) {
                    groups[group_count++] = server_groups[g];
                    break;
                }
            }
        }
    }
    pthread_mutex_unlock(&lock);
    if (reason == NULL) {
        callback(env, cls, "ShowUserListView", "()V");
        callback(env, cls, "UpdateGroup", "()V");
    } else {
        callback(env, cls, "SetInfo", "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, reason), (jint) 0);
        show_login_view(env, cls);
    }
}

/* A temporary group of this account and the known invited users, replacing an earlier one. */
static void invite(JNIEnv *env, jclass cls, jlong *ids, int count)
{
    struct group group = {0};
    char names[MAX_MEMBERS][TEXT];
    int made;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < server_group_count; i++) {
        if (server_groups[i].id >= group.id) {
            group.id = server_groups[i].id + 1;
        }
    }
    group.tmp = 1;
    snprintf(group.name, TEXT, "%s's temporary group", self.name);
    group.members[group.count++].id = self.id;
    for (int i = 0; i < count && group.count < MAX_MEMBERS; i++) {
        int known = ids[i] != self.id && user_by_id(ids[i]) != NULL;
        for (int m = 0; m < group.count; m++) {
            known = known && group.members[m].id != ids[i];
        }
        if (known) {
            snprintf(names[group.count], TEXT, "%s", user_by_id(ids[i])->name);
            group.members[group.count++].id = ids[i];
        }
    }
    made = logged_in && group.count > 1;
    if (made) {
        group_count -= group_count > 0 && groups[group_count - 1].tmp;
        groups[group_count++] = group;
        active_group = group.id;
    }
    pthread_mutex_unlock(&lock);
    for (int m = 1; made && m < group.count; m++) {
        callback(env, cls, "HandleInviteTmpGroup", "(ILjava/lang/String;I)V", (jint) group.members[m].id,
                 (*env)->NewStringUTF(env, names[m]), (jint) group.id);
    }
    if (made) {
        callback(env, cls, "UpdateGroup", "()V");
    }
}

static void start_ptt(JNIEnv *env, jclass cls)
{
    int state, limit;
    pthread_mutex_lock(&lock);
    if (talking) {
        pthread_mutex_unlock(&lock);
        return;
    }
    state = playing ? 2 : active_group == 0 ? 3 : 0;
    if (state == 0) {
        talking = 1;
        talk_group = active_group;
        talk_length = 0;
        talks++;
        if (ptt_limit > 0) {
            timed_talk = talks;
        }
    }
    limit = ptt_limit;
    pthread_mutex_unlock(&lock);
    callback(env, cls, "HandleStartPTT", "(I)V", (jint) state);
    if (state == 0 && limit > 0) {
        callback(env, cls, "SetTimer", "(J)V", (jlong) limit * 1000);
    }
    if (state == 0) {
        callback(env, cls, "StartRecord", "()V");
    }
}

/* Ends the talk; the server relays it, and it comes back from another member of its group. */
static void end_talk(JNIEnv *env, jclass cls)
{
    int g;
    jlong talker = 0, group;
    char name[TEXT] = "";
    pthread_mutex_lock(&lock);
    if (!talking) {
        pthread_mutex_unlock(&lock);
        return;
    }
    talking = 0;
    group = talk_group;
    g = group_index(group);
    for (int m = 0; g >= 0 && talker == 0 && m < groups[g].count; m++) {
        struct user *user = user_by_id(groups[g].members[m].id);
        if (user != NULL && user->id != self.id) {
            talker = user->id;
            snprintf(name, sizeof name, "%s", user->name);
        }
    }
    if (talker != 0 && talk_length > 0) {
        jbyte *buffer = relay;
        size_t size = relay_size;
        relay = talk;
        relay_size = talk_size;
        relay_length = talk_length;
        relay_position = 0;
        talk = buffer;
        talk_size = size;
        playing = 1;
    } else {
        talker = 0;
    }
    pthread_mutex_unlock(&lock);
    callback(env, cls, "StopRecord", "()V");
    if (talker != 0) {
        jlongArray ids = (*env)->NewLongArray(env, 1);
        (*env)->SetLongArrayRegion(env, ids, 0, 1, &talker);
        callback(env, cls, "SetTalkerEx", "([JJLjava/lang/String;Z)V", ids, group, (*env)->NewStringUTF(env, name), JNI_TRUE);
        callback(env, cls, "StartPlay", "()V");
    }
}

/* One block of the relayed talk, or its end. */
static void play_block(JNIEnv *env, jclass cls)
{
    int done;
    pthread_mutex_lock(&lock);
    done = playing && relay_position >= relay_length;
    if (done) {
        playing = 0;
    }
    pthread_mutex_unlock(&lock);
    if (done) {
        callback(env, cls, "StopPlay", "()V");
        return;
    }
    callback(env, cls, "PlayData", "(I)V", (jint) BLOCK);
    pthread_mutex_lock(&lock);
    relay_position += BLOCK;
    pthread_mutex_unlock(&lock);
}

static void run(JNIEnv *env, jclass cls, struct job *job)
{
    int g, state;
    switch (job->type) {
    case LOGIN:
        login(env, cls);
        break;
    case CANCEL_LOGIN:
        end_session(env, cls);
        show_login_view(env, cls);
        break;
    case LOGOUT:
        end_session(env, cls);
        callback(env, cls, "ShowLogoutView", "()V");
        break;
    case ENTER:
        pthread_mutex_lock(&lock);
        g = group_index(job->arg);
        if (g >= 0) {
            active_group = job->arg;
        }
        pthread_mutex_unlock(&lock);
        callback(env, cls, "HandleEnterGroup", "(JI)V", job->arg, (jint) (g >= 0 ? 0 : 1));
        if (g >= 0) {
            callback(env, cls, "UpdateGroup", "()V");
        }
        break;
    case LEAVE:
        pthread_mutex_lock(&lock);
        job->arg = active_group;
        active_group = 0;
        pthread_mutex_unlock(&lock);
        state = job->arg != 0 ? 0 : 5; /* 5: there is no group to leave */
        callback(env, cls, "HandleLeaveGroup", "(JI)V", job->arg, (jint) state);
        if (state == 0) {
            callback(env, cls, "UpdateGroup", "()V");
        }
        break;
    case MONITOR:
    case UNMONITOR:
        pthread_mutex_lock(&lock);
        g = group_index(job->arg);
        if (g >= 0) {
            groups[g].monitor = job->type == MONITOR;
        }
        pthread_mutex_unlock(&lock);
        if (g >= 0) {
            callback(env, cls, "UpdateGroup", "()V");
        }
        break;
    case INVITE:
        invite(env, cls, job->ids, job->count);
        break;
    case START_PTT:
        start_ptt(env, cls);
        break;
    case END_PTT:
        end_talk(env, cls);
        break;
    case TIME_OUT:
        pthread_mutex_lock(&lock);
        state = timed_talk == talks; /* the timer of an earlier talk ends no later one */
        pthread_mutex_unlock(&lock);
        if (state) {
            end_talk(env, cls);
        }
        break;
    case RECORD:
        pthread_mutex_lock(&lock);
        if (talking && talk_length + job->count > talk_size) {
            size_t size = (talk_length + job->count) * 2;
            jbyte *buffer = realloc(talk, size);
            if (buffer != NULL) {
                talk = buffer;
                talk_size = size;
            }
        }
        if (talking && talk_length + job->count <= talk_size) {
            memcpy(talk + talk_length, job->data, job->count);
            talk_length += job->count;
        }
        pthread_mutex_unlock(&lock);
        break;
    }
}

NATIVE(jint, Init)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    thread_generation = ++generation;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(jint, TaskRun)(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    for (;;) {
        struct job *job;
        int was_playing;
        pthread_mutex_lock(&lock);
        if (generation != thread_generation) {
            pthread_mutex_unlock(&lock);
            break;
        }
        job = head;
        if (job != NULL) {
            head = job->next;
            tail = head == NULL ? NULL : tail;
        }
        was_playing = playing;
        pthread_mutex_unlock(&lock);
        pthread_mutex_lock(&run_lock);
        if ((*env)->PushLocalFrame(env, 64) == 0) {
            if (job != NULL) {
                run(env, cls, job);
            } else if (was_playing) {
                play_block(env, cls);
            }
            (*env)->PopLocalFrame(env, NULL);
        }
        pthread_mutex_unlock(&run_lock);
        if (job != NULL) {
            free(job->ids);
            free(job->data);
            free(job);
        } else {
            callback(env, cls, "HandleUsleep", "(J)V", (jlong) (was_playing ? 20000 : 10000));
        }
    }
    callback(env, cls, "TaskRunReturn", "()V");
    return 0;
}

NATIVE(jint, SetParam)(JNIEnv *env, jobject thiz, jstring user, jstring pwd, jstring address)
{
    keep(env, account, sizeof account, user, NULL);
    keep(env, password, sizeof password, pwd, NULL);
    keep(env, url, sizeof url, address, NULL);
    return 0;
}

NATIVE(jint, SetParamEncode)(JNIEnv *env, jobject thiz, jstring address, jstring user, jstring pwd)
{
    return Java_com_jaltatix_PocEngine_SetParam(env, thiz, user, pwd, address);
}

NATIVE(jint, SetUrl)(JNIEnv *env, jobject thiz, jstring address)
{
    keep(env, url, sizeof url, address, NULL);
    return 0;
}

NATIVE(void, SetFilePath)(JNIEnv *env, jobject thiz, jstring path) { keep(env, file_path, sizeof file_path, path, NULL); }
NATIVE(void, SetDownFilePath)(JNIEnv *env, jobject thiz, jstring path) { keep(env, down_file_path, sizeof down_file_path, path, NULL); }

NATIVE(jint, Login)(JNIEnv *env, jobject thiz) { return queue(LOGIN, 0, NULL, NULL, 0); }
NATIVE(jint, CancelLogin)(JNIEnv *env, jobject thiz) { return queue(CANCEL_LOGIN, 0, NULL, NULL, 0); }
NATIVE(jint, Logout)(JNIEnv *env, jobject thiz) { return queue(LOGOUT, 0, NULL, NULL, 0); }
NATIVE(jint, EnterGroup)(JNIEnv *env, jobject thiz, jlong id) { return queue(ENTER, id, NULL, NULL, 0); }
NATIVE(jint, LeaveGroup)(JNIEnv *env, jobject thiz) { return queue(LEAVE, 0, NULL, NULL, 0); }
NATIVE(jint, AddMonitorGroup)(JNIEnv *env, jobject thiz, jlong id) { return queue(MONITOR, id, NULL, NULL, 0); }
NATIVE(jint, RemoveMonitorGroup)(JNIEnv *env, jobject thiz, jlong id) { return queue(UNMONITOR, id, NULL, NULL, 0); }
NATIVE(jint, StartPTT)(JNIEnv *env, jobject thiz) { return queue(START_PTT, 0, NULL, NULL, 0); }
NATIVE(jint, EndPTT)(JNIEnv *env, jobject thiz) { return queue(END_PTT, 0, NULL, NULL, 0); }
NATIVE(void, TimeOut)(JNIEnv *env, jobject thiz) { queue(TIME_OUT, 0, NULL, NULL, 0); }

NATIVE(jint, InviteTmpGroup)(JNIEnv *env, jobject thiz, jlongArray userIds)
{
    int count = userIds == NULL ? 0 : (*env)->GetArrayLength(env, userIds);
    jlong *ids = malloc(sizeof(jlong) * (count + 1));
    if (ids == NULL) {
        return -1;
    }
    if (count > 0) {
        (*env)->GetLongArrayRegion(env, userIds, 0, count, ids);
    }
    return queue(INVITE, 0, ids, NULL, count);
}

NATIVE(void, RecordData)(JNIEnv *env, jobject thiz, jbyteArray pcm, jint size)
{
    int count = pcm == NULL ? 0 : (*env)->GetArrayLength(env, pcm);
    jbyte *data;
    count = size < count ? size : count;
    data = count > 0 ? malloc(count) : NULL;
    if (data != NULL) {
        (*env)->GetByteArrayRegion(env, pcm, 0, count, data);
        queue(RECORD, 0, NULL, data, count);
    }
}

/* Fills the block from the relayed talk, with silence past its end. */
NATIVE(void, GetAudioData)(JNIEnv *env, jobject thiz, jbyteArray pcm, jint size)
{
    int count = pcm == NULL ? 0 : (*env)->GetArrayLength(env, pcm);
    jbyte *block;
    count = size < count ? size : count;
    block = count > 0 ? calloc(count, 1) : NULL;
    if (block == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    if (playing && relay_position < relay_length) {
        size_t left = relay_length - relay_position;
        memcpy(block, relay + relay_position, left < (size_t) count ? left : (size_t) count);
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetByteArrayRegion(env, pcm, 0, count, block);
    free(block);
}

NATIVE(jint, SetPttTimeLimit)(JNIEnv *env, jobject thiz, jint seconds) { return set(env, &ptt_limit, seconds, "PTT time limit (s)"); }
NATIVE(jint, SetAudioFormat)(JNIEnv *env, jobject thiz, jint level) { return set(env, &audio_format, level, "audio format"); }
NATIVE(void, SetAudioAdaptive)(JNIEnv *env, jobject thiz, jint mode) { set(env, &audio_adaptive, mode, "audio adaptive"); }
NATIVE(jint, SetLanguage)(JNIEnv *env, jobject thiz, jint lang) { return set(env, &language, lang, "language"); }
NATIVE(void, SetHeartbeatMode)(JNIEnv *env, jobject thiz, jint mode) { set(env, &heartbeat_mode, mode, "heartbeat mode"); }
NATIVE(jint, SetLogType)(JNIEnv *env, jobject thiz, jint mode) { return set(env, &log_type, mode, "log type"); }
NATIVE(jint, SetHeartTime)(JNIEnv *env, jobject thiz, jint time) { return set(env, &heart_time, time, "heart time"); }
NATIVE(void, SetLocationType)(JNIEnv *env, jobject thiz, jchar type) { set(env, &location_type, type, "location type"); }

NATIVE(void, SetLocation)(JNIEnv *env, jobject thiz, jstring place) { keep(env, location, sizeof location, place, "location"); }

NATIVE(void, UserUploadMsg)(JNIEnv *env, jobject thiz, jint classId, jstring classification)
{
    set(env, &upload_class, classId, "upload class");
    keep(env, upload_msg, sizeof upload_msg, classification, "upload message");
}

NATIVE(jint, GetGpsInterval)(JNIEnv *env, jobject thiz)
{
    int gps;
    pthread_mutex_lock(&lock);
    gps = logged_in ? self.gps : 0;
    pthread_mutex_unlock(&lock);
    return gps;
}

NATIVE(jlong, GetID)(JNIEnv *env, jobject thiz)
{
    jlong id;
    pthread_mutex_lock(&lock);
    id = self.id;
    pthread_mutex_unlock(&lock);
    return id;
}

/* A string of the state, copied under the lock: the account, the name, a group's or a member's name. */
static jstring text(JNIEnv *env, int what, jint g, jint u)
{
    char copy[TEXT] = "";
    struct user *user;
    pthread_mutex_lock(&lock);
    user = what == 3 && member_at(g, u) != NULL ? user_by_id(member_at(g, u)->id) : NULL;
    snprintf(copy, sizeof copy, "%s", what == 0 ? self.account : what == 1 ? self.name
             : what == 2 && g >= 0 && g < group_count ? groups[g].name : user != NULL ? user->name : "");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, copy);
}

NATIVE(jstring, GetAccount)(JNIEnv *env, jobject thiz) { return text(env, 0, 0, 0); }
NATIVE(jstring, GetSelfName)(JNIEnv *env, jobject thiz) { return text(env, 1, 0, 0); }
NATIVE(jstring, GetGroupName)(JNIEnv *env, jobject thiz, jint g) { return text(env, 2, g, 0); }
NATIVE(jstring, GetGroupUserName)(JNIEnv *env, jobject thiz, jint g, jint u) { return text(env, 3, g, u); }

static jlong group_value(jint index, int what)
{
    jlong value = 0;
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < group_count) {
        struct group *group = &groups[index];
        value = what == 0 ? group->id : what == 1 ? group->tmp : what == 2 ? group->monitor : group->count;
    }
    pthread_mutex_unlock(&lock);
    return value;
}

NATIVE(jint, GroupCount)(JNIEnv *env, jobject thiz)
{
    int count;
    pthread_mutex_lock(&lock);
    count = group_count;
    pthread_mutex_unlock(&lock);
    return count;
}

NATIVE(jlong, GetActiveGroupId)(JNIEnv *env, jobject thiz)
{
    jlong id;
    pthread_mutex_lock(&lock);
    id = active_group;
    pthread_mutex_unlock(&lock);
    return id;
}

NATIVE(jlong, GetGroupId)(JNIEnv *env, jobject thiz, jint g) { return group_value(g, 0); }
NATIVE(jint, GroupIsTmpGroup)(JNIEnv *env, jobject thiz, jint g) { return (jint) group_value(g, 1); }
NATIVE(jint, GroupIsMonitor)(JNIEnv *env, jobject thiz, jint g) { return (jint) group_value(g, 2); }
NATIVE(jint, GroupUserCount)(JNIEnv *env, jobject thiz, jint g) { return (jint) group_value(g, 3); }

NATIVE(jlong, GetGroupUserId)(JNIEnv *env, jobject thiz, jint g, jint u)
{
    jlong id;
    pthread_mutex_lock(&lock);
    id = member_at(g, u) != NULL ? member_at(g, u)->id : 0;
    pthread_mutex_unlock(&lock);
    return id;
}

/* Every member is online: the other members are simulated. */
NATIVE(jint, GetGroupUserStatus)(JNIEnv *env, jobject thiz, jint g, jint u)
{
    int online;
    pthread_mutex_lock(&lock);
    online = member_at(g, u) != NULL;
    pthread_mutex_unlock(&lock);
    return online;
}

/* One type of user: terminals. */
NATIVE(jint, GetGroupUserType)(JNIEnv *env, jobject thiz, jint g, jint u) { return 0; }

NATIVE(jint, GetGroupUserPrivilege)(JNIEnv *env, jobject thiz, jint g, jint u)
{
    int privilege;
    pthread_mutex_lock(&lock);
    privilege = member_at(g, u) != NULL ? member_at(g, u)->privilege : 0;
    pthread_mutex_unlock(&lock);
    return privilege;
}
