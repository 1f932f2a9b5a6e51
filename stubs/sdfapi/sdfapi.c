/*
 * Stand-in for the crypto device and its vendor library libsdfapi_x64.so, which can't be had here.
 * It answers the nSDF_ natives of com.melnorix.jni.SdfJniApi and does the device's work in process
 * memory with OpenSSL's libcrypto, behind one lock. Nothing is sent anywhere.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <openssl/rand.h>

#define SDR_OK 0
#define SDR_OPENDEVICE 0x01000005
#define SDR_OPENSESSION 0x01000006
#define SDR_RANDERR 0x01000017
#define SDR_FILENOEXIST 0x01000012
#define SDR_FILEOFSERR 0x01000013
#define SDR_FILEEXSITS 0x0100001A
#define SDR_NOBUFFER 0x0100001C
#define SDR_INARGERR 0x0100001D

#define MAX_DEV 64
#define MAX_SESS 64
#define MAX_FILE 64
#define MAX_NAME 128

typedef struct { uint64_t id; } Dev;
typedef struct { uint64_t id, dev; } Sess;
typedef struct { int namelen, size; unsigned char name[MAX_NAME], *data; } File;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static uint64_t next_id = 1;
static Dev devs[MAX_DEV];
static Sess sess[MAX_SESS];
static File files[MAX_FILE];

#define FN(name) JNIEXPORT jint JNICALL Java_com_melnorix_jni_SdfJniApi_nSDF_1##name
#define FAIL(c) do { r = (c); goto end; } while (0)
/* every call but the opens starts here: the lock, then the session handle */
#define SESSION(hs) pthread_mutex_lock(&mu); if (!(s = sess_of(env, hs))) FAIL(SDR_INARGERR)
#define DONE pthread_mutex_unlock(&mu); return r

/* copies the first n bytes of a; 0 when a is null or shorter */
static int get(JNIEnv *env, jbyteArray a, void *p, int n)
{
	if (!a || n < 0 || (*env)->GetArrayLength(env, a) < n)
		return 0;
	(*env)->GetByteArrayRegion(env, a, 0, n, p);
	return 1;
}

/* a malloc'd copy of the first n bytes of a, zero-terminated */
static unsigned char *dup_in(JNIEnv *env, jbyteArray a, int n)
{
	unsigned char *p = n < 0 ? NULL : calloc(1, n + 1);
	if (p && !get(env, a, p, n)) {
		free(p);
		p = NULL;
	}
	return p;
}

static int put(JNIEnv *env, jbyteArray a, const void *p, int n)
{
	if (!a || (*env)->GetArrayLength(env, a) < n)
		return SDR_NOBUFFER;
	(*env)->SetByteArrayRegion(env, a, 0, n, p);
	return SDR_OK;
}

static void put_len(JNIEnv *env, jintArray a, int n)
{
	jint v = n;
	if (a && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static uint64_t id_of(JNIEnv *env, jbyteArray h)
{
	uint64_t id = 0;
	get(env, h, &id, 8);
	return id;
}

/* writes a new handle into h; 0 when h can't hold it */
static uint64_t new_id(JNIEnv *env, jbyteArray h)
{
	uint64_t id = next_id;
	if (put(env, h, &id, 8))
		return 0;
	next_id++;
	return id;
}

static Sess *sess_of(JNIEnv *env, jbyteArray h)
{
	uint64_t id = id_of(env, h);
	int i;
	for (i = 0; id && i < MAX_SESS; i++)
		if (sess[i].id == id)
			return &sess[i];
	return NULL;
}

static void close_sess(Sess *s)
{
	memset(s, 0, sizeof(*s));
}

static int open_dev(JNIEnv *env, jbyteArray hd)
{
	int i;
	for (i = 0; i < MAX_DEV; i++)
		if (!devs[i].id)
			return (devs[i].id = new_id(env, hd)) ? SDR_OK : SDR_INARGERR;
	return SDR_OPENDEVICE;
}

FN(OpenDevice)(JNIEnv *env, jobject o, jbyteArray hd)
{
	int r;
	pthread_mutex_lock(&mu);
	r = open_dev(env, hd);
	DONE;
}

/* the ip must be an IPv4 or IPv6 address and the port 1 to 65535; then the device in process opens */
FN(OpenDevice_1ex)(JNIEnv *env, jobject o, jbyteArray hd, jbyteArray ip, jint port)
{
	unsigned char a[16], *s = ip ? dup_in(env, ip, (*env)->GetArrayLength(env, ip)) : NULL;
	int r = SDR_INARGERR;
	pthread_mutex_lock(&mu);
	if (s && port > 0 && port < 65536 && (inet_pton(AF_INET, (char *)s, a) == 1 || inet_pton(AF_INET6, (char *)s, a) == 1))
		r = open_dev(env, hd);
	free(s);
	DONE;
}

FN(OpenDeviceWithPath)(JNIEnv *env, jobject o, jbyteArray path, jbyteArray hd)
{
	unsigned char *p = path ? dup_in(env, path, (*env)->GetArrayLength(env, path)) : NULL;
	FILE *f = p ? fopen((char *)p, "r") : NULL;
	int r = SDR_OPENDEVICE;
	pthread_mutex_lock(&mu);
	if (f) {
		fclose(f);
		r = open_dev(env, hd);
	}
	free(p);
	DONE;
}

/* closing a device closes its sessions */
FN(CloseDevice)(JNIEnv *env, jobject o, jbyteArray hd)
{
	uint64_t id = id_of(env, hd);
	int i, r = SDR_INARGERR;
	pthread_mutex_lock(&mu);
	for (i = 0; id && i < MAX_DEV; i++)
		if (devs[i].id == id) {
			devs[i].id = 0;
			r = SDR_OK;
		}
	for (i = 0; r == SDR_OK && i < MAX_SESS; i++)
		if (sess[i].id && sess[i].dev == id)
			close_sess(&sess[i]);
	DONE;
}

FN(OpenSession)(JNIEnv *env, jobject o, jbyteArray hd, jbyteArray hs)
{
	uint64_t id = id_of(env, hd);
	int i, r = SDR_INARGERR;
	pthread_mutex_lock(&mu);
	for (i = 0; id && i < MAX_DEV && devs[i].id != id; i++)
		;
	if (!id || i == MAX_DEV)
		FAIL(SDR_INARGERR);
	for (i = 0; i < MAX_SESS && sess[i].id; i++)
		;
	if (i == MAX_SESS)
		FAIL(SDR_OPENSESSION);
	if ((sess[i].id = new_id(env, hs))) {
		sess[i].dev = id;
		r = SDR_OK;
	}
end:
	DONE;
}

FN(CloseSession)(JNIEnv *env, jobject o, jbyteArray hs)
{
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
	close_sess(s);
end:
	DONE;
}

FN(LoopBack)(JNIEnv *env, jobject o, jbyteArray hs)
{
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
end:
	DONE;
}

static void put32(unsigned char *p, uint32_t v)
{
	memcpy(p, &v, 4);
}

/* IssuerName[40], DeviceName[16], DeviceSerial[16], DeviceVersion, StandardVersion, AsymAlgAbility[2],
   SymAlgAbility, HashAlgAbility, BufferSize */
FN(GetDeviceInfo)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray info)
{
	unsigned char d[100] = "sdfapi stand-in";
	Sess *s;
	int r;
	SESSION(hs);
	memcpy(d + 40, "SDF in memory", 13);
	memcpy(d + 56, "0000000000000001", 16);
	put32(d + 72, 1);
	put32(d + 76, 1);
	put32(d + 80, 0x00020100 | 0x00020200 | 0x00020400);
	put32(d + 84, 256);
	put32(d + 88, 0x00000400 | 0x0F);
	put32(d + 92, 0x00000001);
	put32(d + 96, 8192);
	r = put(env, info, d, 100);
end:
	DONE;
}

FN(GenerateRandom)(JNIEnv *env, jobject o, jbyteArray hs, jint len, jbyteArray out)
{
	unsigned char *p = NULL;
	Sess *s;
	int r;
	SESSION(hs);
	if (len < 0 || !(p = malloc(len + 1)))
		FAIL(SDR_INARGERR);
	if (RAND_bytes(p, len) != 1)
		FAIL(SDR_RANDERR);
	r = put(env, out, p, len);
end:
	free(p);
	DONE;
}

/* files are named by the first namelen bytes */
static File *file_of(JNIEnv *env, jbyteArray name, int namelen, int *r)
{
	unsigned char n[MAX_NAME];
	int i;
	*r = SDR_INARGERR;
	if (namelen < 1 || namelen > MAX_NAME || !get(env, name, n, namelen))
		return NULL;
	*r = SDR_FILENOEXIST;
	for (i = 0; i < MAX_FILE; i++)
		if (files[i].data && files[i].namelen == namelen && !memcmp(files[i].name, n, namelen))
			return &files[i];
	return NULL;
}

FN(CreateFile)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray name, jint namelen, jint size)
{
	Sess *s;
	File *f;
	int i, r;
	SESSION(hs);
	if (file_of(env, name, namelen, &r))
		FAIL(SDR_FILEEXSITS);
	if (r != SDR_FILENOEXIST || size < 0)
		FAIL(SDR_INARGERR);
	for (i = 0; i < MAX_FILE && files[i].data; i++)
		;
	if (i == MAX_FILE)
		FAIL(SDR_NOBUFFER);
	f = &files[i];
	f->data = calloc(1, size + 1);
	f->size = size;
	f->namelen = namelen;
	get(env, name, f->name, namelen);
	r = SDR_OK;
end:
	DONE;
}

FN(WriteFile)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray name, jint namelen, jint off, jint len, jbyteArray data)
{
	Sess *s;
	File *f;
	int r;
	SESSION(hs);
	if (!(f = file_of(env, name, namelen, &r)))
		goto end;
	if (off < 0 || len < 0 || off > f->size - len)
		FAIL(SDR_FILEOFSERR);
	r = get(env, data, f->data + off, len) ? SDR_OK : SDR_INARGERR;
end:
	DONE;
}

/* reads up to *len bytes from the offset and writes back how many it read */
FN(ReadFile)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray name, jint namelen, jint off, jintArray len, jbyteArray buf)
{
	Sess *s;
	File *f;
	jint n = 0;
	int r;
	SESSION(hs);
	if (!(f = file_of(env, name, namelen, &r)))
		goto end;
	if (off < 0 || off > f->size)
		FAIL(SDR_FILEOFSERR);
	if (len && (*env)->GetArrayLength(env, len) > 0)
		(*env)->GetIntArrayRegion(env, len, 0, 1, &n);
	if (n > f->size - off)
		n = f->size - off;
	if (n < 0)
		FAIL(SDR_INARGERR);
	if (!(r = put(env, buf, f->data + off, n)))
		put_len(env, len, n);
end:
	DONE;
}

FN(DeleteFile)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray name, jint namelen)
{
	Sess *s;
	File *f;
	int r;
	SESSION(hs);
	if (!(f = file_of(env, name, namelen, &r)))
		goto end;
	free(f->data);
	memset(f, 0, sizeof(*f));
	r = SDR_OK;
end:
	DONE;
}
