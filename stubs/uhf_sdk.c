/*
 * Stand-in for uhf_sdk, the vendor's native library of the UHF RFID reader module, and for the
 * reader behind it. It is not that library: it plays a reader plainly from a tag file, which is the
 * serial device that open_serial names, one tag a line: EPC, TID and USER memory in hex, then the
 * RSSI, e.g. "E2000017221101441890AB12 E28011052000 00112233 -52". Each tag also has a reserved
 * bank of 8 zero bytes: kill password (bytes 0-3), access password (bytes 4-7).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_daltavel_linkage_Linkage_##name
#define MAX_TAGS 64
#define BANK_SIZE 66
#define NOT_ACCESSIBLE 3
#define NO_CHANGE 4

/* Banks 0 reserved, 1 EPC, 2 TID, 3 USER; perm by lock region 0 kill password, 1 access password,
   2 EPC, 3 TID, 4 USER. */
typedef struct {
    unsigned char bank[4][BANK_SIZE];
    int len[4];
    int rssi, killed, perm[5];
} Tag;

static JavaVM *jvm;
static jclass linkageClass, inventoryDataClass, rwParamsClass;

/* Guards the tag field and the settings the inventory thread reads. */
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static Tag tags[MAX_TAGS];
static int tagCount;

static int portOpen, initialised, powered = 1, remote;
static int linkProfile, antennaPower, singleFrequency, region;
static int inventoryParams[2], tagGroup[3], dynamicQ[3], fixedQ[1], criteria[3];
static unsigned char maskData[BANK_SIZE];
static int maskLength;
static const char *inventoryParamsNames[] = {"tidLength", "userLength", NULL};
static const char *tagGroupNames[] = {"selected", "session", "target", NULL};
static const char *dynamicQNames[] = {"startQValue", "minQValue", "maxQValue", NULL};
static const char *fixedQNames[] = {"qValue", NULL};
static const char *criteriaNames[] = {"status", "offset", "length", NULL};

static volatile int running;
static int threadStarted;
static pthread_t inventoryThread;

static jclass globalClass(JNIEnv *env, const char *name) {
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    linkageClass = globalClass(env, "com/daltavel/linkage/Linkage");
    inventoryDataClass = globalClass(env, "com/daltavel/structures/InventoryData");
    rwParamsClass = globalClass(env, "com/daltavel/structures/RW_Params");
    return JNI_VERSION_1_6;
}

static void callBack(JNIEnv *env, const char *name, const char *sig, jobject arg) {
    (*env)->CallStaticVoidMethod(env, linkageClass,
            (*env)->GetStaticMethodID(env, linkageClass, name, sig), arg);
}

static jobject newObject(JNIEnv *env, jclass cls) {
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static jint setInt(JNIEnv *env, jobject o, const char *name, int v) {
    if (!o) return -1;
    (*env)->SetIntField(env, o, field(env, o, name, "I"), v);
    return 0;
}

/* Copies n bytes into the object's array field, up to the array's size; a null field gets a new
   array of n bytes. */
static void putBytes(JNIEnv *env, jobject o, const char *name, const unsigned char *b, int n) {
    jfieldID f = field(env, o, name, "[B");
    jbyteArray a = (*env)->GetObjectField(env, o, f);
    if (!a) {
        a = (*env)->NewByteArray(env, n);
        (*env)->SetObjectField(env, o, f, a);
    }
    int size = (*env)->GetArrayLength(env, a);
    (*env)->SetByteArrayRegion(env, a, 0, n < size ? n : size, (const jbyte *)b);
}

/* Copies up to max bytes of a Java array into b, zero-filled past them; a null array gives none. */
static int getBytes(JNIEnv *env, jbyteArray a, unsigned char *b, int max) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > max) n = max;
    memset(b, 0, max);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b);
    return n;
}

/* In remote mode sends the command's name (its JNI name less the "1" of each "_1") through
   Bluetooth_CallBack; then tells whether the module can take commands. */
static int command(JNIEnv *env, const char *jniName) {
    if (remote) {
        char frame[64];
        int n = 0;
        for (const char *c = jniName; *c; c++)
            if (!(*c == '1' && c > jniName && c[-1] == '_')) frame[n++] = *c;
        frame[n++] = '\n';
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)frame);
        callBack(env, "Bluetooth_CallBack", "([B)V", a);
        if ((*env)->ExceptionCheck(env)) return 0;
    }
    return initialised && powered;
}

static int hex(const char *s, unsigned char *out) {
    int n = 0;
    while (n < BANK_SIZE && sscanf(s + 2 * n, "%2hhx", &out[n]) == 1) n++;
    return n;
}

/* Adds the tag lines of f to the field. */
static void load(FILE *f) {
    char line[512], epc[160], tid[160], user[160];
    int rssi;
    pthread_mutex_lock(&mutex);
    while (tagCount < MAX_TAGS && fgets(line, sizeof line, f))
        if (sscanf(line, "%159s %159s %159s %d", epc, tid, user, &rssi) == 4) {
            Tag *t = &tags[tagCount++];
            memset(t, 0, sizeof *t);
            t->len[0] = 8;
            t->len[1] = hex(epc, t->bank[1]);
            t->len[2] = hex(tid, t->bank[2]);
            t->len[3] = hex(user, t->bank[3]);
            t->rssi = rssi;
        }
    pthread_mutex_unlock(&mutex);
}

/* A live tag that meets the post-match criteria: with status 0 every one, else one whose EPC bytes
   from offset, length long, equal maskData's bytes at the same place. */
static int live(const Tag *t) {
    int offset = criteria[1], length = criteria[2];
    return !t->killed && (!criteria[0] || (offset >= 0 && length >= 0
            && offset + length <= t->len[1] && offset + length <= maskLength
            && !memcmp(t->bank[1] + offset, maskData + offset, length)));
}

/* Index of the first live tag from i on; tagCount when there is none. */
static int nextLive(int i) {
    while (i < tagCount && !live(&tags[i])) i++;
    return i;
}

static Tag *firstLive(void) {
    int i = nextLive(0);
    return i < tagCount ? &tags[i] : NULL;
}

static void reportTag(JNIEnv *env, const Tag *t, int tidLength, int userLength) {
    (*env)->PushLocalFrame(env, 16);
    jobject data = newObject(env, inventoryDataClass);
    if (tidLength > t->len[2]) tidLength = t->len[2];
    if (userLength > t->len[3]) userLength = t->len[3];
    putBytes(env, data, "EPC_Data", t->bank[1], t->len[1]);
    putBytes(env, data, "TID_Data", t->bank[2], tidLength);
    putBytes(env, data, "USER_Data", t->bank[3], userLength);
    setInt(env, data, "epcLength", t->len[1]);
    setInt(env, data, "tidLength", tidLength);
    setInt(env, data, "userLength", userLength);
    setInt(env, data, "RSSI", t->rssi);
    setInt(env, data, "antennaPortNum", 0);
    callBack(env, "inventoryCallBack", "(Lcom/daltavel/structures/InventoryData;)V", data);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
}

static void *inventoryLoop(void *arg) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    while (running) {
        for (int i = 0; running; i++) {
            Tag t;
            int found, tidLength, userLength;
            pthread_mutex_lock(&mutex);
            i = nextLive(i);
            found = i < tagCount;
            if (found) t = tags[i];
            tidLength = inventoryParams[0];
            userLength = inventoryParams[1];
            pthread_mutex_unlock(&mutex);
            if (!found) break;
            reportTag(env, &t, tidLength, userLength);
        }
        usleep(50000);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stopInventory(void) {
    if (!threadStarted) return;
    running = 0;
    threadStarted = 0;
    if (pthread_equal(pthread_self(), inventoryThread)) pthread_detach(inventoryThread);
    else pthread_join(inventoryThread, NULL);
}

static void startInventory(JNIEnv *env, const char *name) {
    if (!command(env, name) || threadStarted) return;
    running = 1;
    threadStarted = 1;
    pthread_create(&inventoryThread, NULL, inventoryLoop, NULL);
}

JNIEXPORT jint FN(open_1serial)(JNIEnv *env, jobject self, jstring port) {
    const char *path = (*env)->GetStringUTFChars(env, port, NULL);
    FILE *f = fopen(path, "r");
    (*env)->ReleaseStringUTFChars(env, port, path);
    if (!f) return -1;
    stopInventory();
    tagCount = 0;
    load(f);
    fclose(f);
    portOpen = 1;
    return 0;
}

JNIEXPORT jint FN(close_1serial)(JNIEnv *env, jobject self) {
    stopInventory();
    tagCount = 0;
    portOpen = initialised = 0;
    return 0;
}

JNIEXPORT jint FN(initRFID)(JNIEnv *env, jobject self) {
    command(env, "initRFID");
    if ((*env)->ExceptionCheck(env) || !(portOpen || remote) || !powered) return -1;
    initialised = 1;
    return 0;
}

JNIEXPORT void FN(deinitRFID)(JNIEnv *env, jobject self) {
    command(env, "deinitRFID");
    stopInventory();
    initialised = 0;
}

JNIEXPORT jbyteArray FN(getVersion)(JNIEnv *env, jobject self, jobject value) {
    static const char version[] = "uhf_sdk stand-in 1.0";
    int n = sizeof version - 1;
    if (!command(env, "getVersion")) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)version);
    setInt(env, value, "value", n);
    return a;
}

JNIEXPORT void FN(startInventory__)(JNIEnv *env, jobject self) {
    startInventory(env, "startInventory");
}

JNIEXPORT void FN(startInventory__I)(JNIEnv *env, jobject self, jint startMode) {
    startInventory(env, "startInventory");
}

JNIEXPORT void FN(stopInventory)(JNIEnv *env, jobject self) {
    command(env, "stopInventory");
    stopInventory();
}

JNIEXPORT void FN(powerOnRFModule)(JNIEnv *env, jobject self) {
    command(env, "powerOnRFModule");
    powered = 1;
}

JNIEXPORT void FN(powerOffRFModule)(JNIEnv *env, jobject self) {
    command(env, "powerOffRFModule");
    stopInventory();
    powered = 0;
}

/* Sends a read, write, lock or kill result through RW_CallBack; t is null when no tag answered. */
static void reportResult(JNIEnv *env, int type, int status, const Tag *t,
        const unsigned char *data, int length) {
    jobject rw = newObject(env, rwParamsClass);
    setInt(env, rw, "type", type);
    setInt(env, rw, "status", status);
    if (t) {
        putBytes(env, rw, "EPCData", t->bank[1], t->len[1]);
        setInt(env, rw, "EPCLen", t->len[1]);
        setInt(env, rw, "RSS", t->rssi);
    }
    if (data) {
        putBytes(env, rw, "ReadData", data, length);
        setInt(env, rw, "DataLen", length);
    }
    callBack(env, "RW_CallBack", "(Lcom/daltavel/structures/RW_Params;)V", rw);
}

/* 1 when no tag answered, 4 when password is not its access password, else 0. */
static int tagStatus(const Tag *t, const unsigned char *password) {
    return !t ? 1 : memcmp(password, t->bank[0] + 4, 4) ? 4 : 0;
}

/* Status of an access to words [offset, offset + words) of a bank: 0 allowed, 1 no tag, 2 outside
   the bank, 3 locked, 4 wrong access password. */
static int accessStatus(const Tag *t, const unsigned char *password, int bank, int offset, int words,
        int write) {
    int status = tagStatus(t, password);
    if (status) return status;
    if (bank < 0 || bank > 3 || offset < 0 || words < 0 || 2 * (offset + words) > t->len[bank])
        return 2;
    if (bank) return write && t->perm[bank + 1] == NOT_ACCESSIBLE ? 3 : 0;
    for (int r = 0; r < 2; r++)
        if (t->perm[r] == NOT_ACCESSIBLE && offset < 2 * r + 2 && offset + words > 2 * r) return 3;
    return 0;
}

JNIEXPORT jint FN(Radio_1ReadTag)(JNIEnv *env, jobject self, jint bank, jint offset,
        jint array_len, jbyteArray array) {
    unsigned char password[4], data[BANK_SIZE];
    Tag t;
    if (!command(env, "Radio_ReadTag")) return -1;
    getBytes(env, array, password, 4);
    pthread_mutex_lock(&mutex);
    Tag *tag = firstLive();
    int status = accessStatus(tag, password, bank, offset, array_len, 0);
    if (tag) t = *tag;
    if (!status) memcpy(data, tag->bank[bank] + 2 * offset, 2 * array_len);
    pthread_mutex_unlock(&mutex);
    reportResult(env, 0, status, tag ? &t : NULL, status ? NULL : data, 2 * array_len);
    return 0;
}

JNIEXPORT jint FN(Radio_1WriteTag)(JNIEnv *env, jobject self, jint array_len, jint bank,
        jint offset, jbyteArray array, jbyteArray pwdArray) {
    unsigned char password[4], data[BANK_SIZE];
    Tag t;
    if (!command(env, "Radio_WriteTag")) return -1;
    getBytes(env, pwdArray, password, 4);
    getBytes(env, array, data, BANK_SIZE);
    pthread_mutex_lock(&mutex);
    Tag *tag = firstLive();
    int status = accessStatus(tag, password, bank, offset, array_len, 1);
    if (!status) memcpy(tag->bank[bank] + 2 * offset, data, 2 * array_len);
    if (tag) t = *tag;
    pthread_mutex_unlock(&mutex);
    reportResult(env, 1, status, tag ? &t : NULL, NULL, 0);
    return 0;
}

JNIEXPORT jint FN(Radio_1LockTag)(JNIEnv *env, jobject self, jbyteArray pwdArray, jint mem,
        jint mode, jint query, jint write, jint read) {
    unsigned char password[4];
    Tag t;
    if (!command(env, "Radio_LockTag")) return -1;
    getBytes(env, pwdArray, password, 4);
    pthread_mutex_lock(&mutex);
    Tag *tag = firstLive();
    int status = tagStatus(tag, password);
    if (!status && (mem < 0 || mem > 4)) status = 2;
    int perm = mem >= 2 ? write : read;
    if (!status && perm != NO_CHANGE) tag->perm[mem] = perm;
    if (tag) t = *tag;
    pthread_mutex_unlock(&mutex);
    reportResult(env, 2, status, tag ? &t : NULL, NULL, 0);
    return 0;
}

JNIEXPORT jint FN(Radio_1KillTag)(JNIEnv *env, jobject self, jlong pwd, jlong epc) {
    Tag t;
    if (!command(env, "Radio_KillTag")) return -1;
    pthread_mutex_lock(&mutex);
    Tag *tag = firstLive();
    int status = 1;
    if (tag) {
        const unsigned char *b = tag->bank[0];
        jlong killPassword = (jlong)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
        status = killPassword && pwd == killPassword ? 0 : 4;
        tag->killed = !status;
        t = *tag;
    }
    pthread_mutex_unlock(&mutex);
    reportResult(env, 3, status, tag ? &t : NULL, NULL, 0);
    return 0;
}

#define INT_SETTING(set, get, var) \
    JNIEXPORT jint FN(set)(JNIEnv *env, jobject self, jint value) { \
        if (!command(env, #set)) return -1; \
        var = value; \
        return 0; \
    } \
    JNIEXPORT jint FN(get)(JNIEnv *env, jobject self, jobject value) { \
        return command(env, #get) ? setInt(env, value, "value", var) : -1; \
    }

INT_SETTING(Radio_1SetCurrentLinkProfile, Radio_1GetCurrentLinkProfile, linkProfile)
INT_SETTING(Radio_1SetAntennaPower, Radio_1GetAntennaPower, antennaPower)
INT_SETTING(Radio_1SetSingleFrequency, Radio_1GetSingleFrequency, singleFrequency)

JNIEXPORT jint FN(Radio_1MacSetRegion)(JNIEnv *env, jobject self, jobject countryRegion) {
    if (!command(env, "Radio_MacSetRegion") || !countryRegion) return -1;
    region = (*env)->CallIntMethod(env, countryRegion, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, countryRegion), "getValue", "()I"));
    return 0;
}

JNIEXPORT jint FN(Radio_1MacGetRegion)(JNIEnv *env, jobject self, jobject value) {
    return command(env, "Radio_MacGetRegion") ? setInt(env, value, "value", region) : -1;
}

/* Keeps the named int fields of o in values (set) or fills them from values (get). */
static jint objectSetting(JNIEnv *env, const char *name, jobject o, const char **names,
        int *values, int set) {
    if (!command(env, name) || !o) return -1;
    pthread_mutex_lock(&mutex);
    for (int i = 0; names[i]; i++) {
        jfieldID f = field(env, o, names[i], "I");
        if (set) values[i] = (*env)->GetIntField(env, o, f);
        else (*env)->SetIntField(env, o, f, values[i]);
    }
    pthread_mutex_unlock(&mutex);
    return 0;
}

#define OBJECT_SETTING(set, get, names, values) \
    JNIEXPORT jint FN(set)(JNIEnv *env, jobject self, jobject o) { \
        return objectSetting(env, #set, o, names, values, 1); \
    } \
    JNIEXPORT jint FN(get)(JNIEnv *env, jobject self, jobject o) { \
        return objectSetting(env, #get, o, names, values, 0); \
    }

OBJECT_SETTING(Radio_1SetInventoryParams, Radio_1GetInventoryParams, inventoryParamsNames,
        inventoryParams)
OBJECT_SETTING(Radio_1SetQueryTagGroup, Radio_1GetQueryTagGroup, tagGroupNames, tagGroup)
OBJECT_SETTING(Radio_1SetSingulationAlgorithmDyParameters,
        Radio_1GetSingulationAlgorithmDyParameters, dynamicQNames, dynamicQ)
OBJECT_SETTING(Radio_1SetSingulationAlgorithmFixedParameters,
        Radio_1GetSingulationAlgorithmFixedParameters, fixedQNames, fixedQ)

JNIEXPORT jint FN(Radio_1SetPostMatchCriteria)(JNIEnv *env, jobject self, jobject o) {
    if (objectSetting(env, "Radio_SetPostMatchCriteria", o, criteriaNames, criteria, 1)) return -1;
    pthread_mutex_lock(&mutex);
    maskLength = getBytes(env, (*env)->GetObjectField(env, o, field(env, o, "maskData", "[B")),
            maskData, BANK_SIZE);
    pthread_mutex_unlock(&mutex);
    return 0;
}

JNIEXPORT jint FN(Radio_1GetPostMatchCriteria)(JNIEnv *env, jobject self, jobject o) {
    if (objectSetting(env, "Radio_GetPostMatchCriteria", o, criteriaNames, criteria, 0)) return -1;
    putBytes(env, o, "maskData", maskData, maskLength);
    return 0;
}

JNIEXPORT void FN(setRFConnectMode)(JNIEnv *env, jobject self, jint connectMode) {
    remote = connectMode == 1;
}

/* Takes what the app read from its Bluetooth link: tag lines, added to the field. */
JNIEXPORT void FN(pushRemoteRFIDData)(JNIEnv *env, jobject self, jbyteArray data) {
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!n) return;
    char *text = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
    FILE *f = fmemopen(text, n, "r");
    if (f) {
        load(f);
        fclose(f);
    }
    free(text);
}
