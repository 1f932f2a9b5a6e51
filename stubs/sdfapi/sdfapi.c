/*
 * Stand-in for the crypto device and its vendor library libsdfapi_x64.so, which can't be had here.
 * It answers the nSDF_ natives of com.melnorix.jni.SdfJniApi and does the device's work in process
 * memory with OpenSSL's libcrypto, behind one lock. Nothing is sent anywhere.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>

#define SDR_OK 0
#define SDR_OPENDEVICE 0x01000005
#define SDR_OPENSESSION 0x01000006
#define SDR_KEYNOTEXIST 0x01000008
#define SDR_ALGNOTSUPPORT 0x01000009
#define SDR_STEPERR 0x01000010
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
#define MAX_KEY 1024
#define NKEY 64

#define SGD_SM3 0x00000001
#define SGD_SM4 0x00000400
#define SGD_SM4_ECB 0x00000401
#define SGD_SM4_CBC 0x00000402
#define SGD_SM4_CFB 0x00000404
#define SGD_SM4_OFB 0x00000408

typedef struct { uint64_t id; } Dev;
typedef struct { uint64_t id, dev; int hashing; EVP_MD_CTX *hash; } Sess;
typedef struct { int namelen, size; unsigned char name[MAX_NAME], *data; } File;
typedef struct { uint64_t id, sess; int len; unsigned char k[32]; } Key;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static uint64_t next_id = 1;
static Dev devs[MAX_DEV];
static Sess sess[MAX_SESS];
static File files[MAX_FILE];
static Key keys[MAX_KEY];
/* the internal keys: a KEK an index */
static unsigned char kek[NKEY + 1][16];
static const unsigned char zero_iv[16];
/* the SM2 curve's a, b, xG and yG, for Z */
static unsigned char curve[128];
static EC_GROUP *grp;
static BN_CTX *bx;

#define FN(name) JNIEXPORT jint JNICALL Java_com_melnorix_jni_SdfJniApi_nSDF_1##name
#define FAIL(c) do { r = (c); goto end; } while (0)
/* every call but the opens starts here: the lock, then the session handle */
#define SESSION(hs) pthread_mutex_lock(&mu); if (!(s = sess_of(env, hs))) FAIL(SDR_INARGERR)
#define DONE pthread_mutex_unlock(&mu); return r

/* copies the first n bytes of a; 0 when a is null or shorter */
static int get(JNIEnv *env, jbyteArray a, void *p, int n)
{
	if (n == 0)
		return 1;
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

/* session keys, hash state and access rights go with their session */
static void close_sess(Sess *s)
{
	int i;
	for (i = 0; i < MAX_KEY; i++)
		if (keys[i].sess == s->id)
			memset(&keys[i], 0, sizeof(keys[i]));
	EVP_MD_CTX_free(s->hash);
	memset(s, 0, sizeof(*s));
}

static Key *key_of(JNIEnv *env, Sess *s, jbyteArray h)
{
	uint64_t id = id_of(env, h);
	int i;
	for (i = 0; id && i < MAX_KEY; i++)
		if (keys[i].id == id && keys[i].sess == s->id)
			return &keys[i];
	return NULL;
}

/* stores a session key of len bytes and writes its handle into h */
static int key_new(JNIEnv *env, Sess *s, const unsigned char *k, int len, jbyteArray h)
{
	int i;
	if (len < 16 || len > 32)
		return SDR_INARGERR;
	for (i = 0; i < MAX_KEY && keys[i].id; i++)
		;
	if (i == MAX_KEY)
		return SDR_NOBUFFER;
	if (!(keys[i].id = new_id(env, h)))
		return SDR_INARGERR;
	keys[i].sess = s->id;
	keys[i].len = len;
	memcpy(keys[i].k, k, len);
	return SDR_OK;
}

/* bits/8 random bytes; the length, or 0 for a size a session key can't have */
static int rand_key(unsigned char *k, int bits)
{
	int n = bits / 8;
	if (bits % 8 || n < 16 || n > 32 || RAND_bytes(k, n) != 1)
		return 0;
	return n;
}

/* SM3 over the pieces given as pointer and length pairs */
static void sm3v(unsigned char *out, int n, ...)
{
	EVP_MD_CTX *x = EVP_MD_CTX_new();
	va_list ap;
	va_start(ap, n);
	EVP_DigestInit_ex(x, EVP_sm3(), NULL);
	while (n--) {
		const void *p = va_arg(ap, const void *);
		EVP_DigestUpdate(x, p, va_arg(ap, int));
	}
	va_end(ap);
	EVP_DigestFinal_ex(x, out, NULL);
	EVP_MD_CTX_free(x);
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of a 132-byte public key */
static void sm2_z(const unsigned char *pub, const unsigned char *id, int idlen, unsigned char *z)
{
	unsigned char entl[2] = { idlen >> 5 & 0xff, idlen << 3 & 0xff };
	sm3v(z, 5, entl, 2, id, idlen, curve, 128, pub + 36, 32, pub + 100, 32);
}

/* SM4 with no padding in the mode of alg; SGD_SM4 alone is ECB */
static int sm4(int alg, const unsigned char *key, const unsigned char *iv, const unsigned char *in, int len, unsigned char *out, int enc)
{
	const EVP_CIPHER *c;
	EVP_CIPHER_CTX *x;
	int n;
	switch (alg) {
	case SGD_SM4:
	case SGD_SM4_ECB: c = EVP_sm4_ecb(); break;
	case SGD_SM4_CBC: c = EVP_sm4_cbc(); break;
	case SGD_SM4_CFB: c = EVP_sm4_cfb128(); break;
	case SGD_SM4_OFB: c = EVP_sm4_ofb(); break;
	default: return SDR_ALGNOTSUPPORT;
	}
	if (len < 0 || (EVP_CIPHER_get_block_size(c) > 1 && len % 16))
		return SDR_INARGERR;
	x = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(x, c, NULL, key, iv, enc);
	EVP_CIPHER_CTX_set_padding(x, 0);
	EVP_CipherUpdate(x, out, &n, in, len);
	EVP_CIPHER_CTX_free(x);
	return SDR_OK;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	BIGNUM *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
	grp = EC_GROUP_new_by_curve_name(NID_sm2);
	bx = BN_CTX_new();
	EC_GROUP_get_curve(grp, NULL, a, b, bx);
	EC_POINT_get_affine_coordinates(grp, EC_GROUP_get0_generator(grp), x, y, bx);
	BN_bn2binpad(a, curve, 32);
	BN_bn2binpad(b, curve + 32, 32);
	BN_bn2binpad(x, curve + 64, 32);
	BN_bn2binpad(y, curve + 96, 32);
	BN_free(a);
	BN_free(b);
	BN_free(x);
	BN_free(y);
	RAND_bytes(kek[0], sizeof(kek));
	return JNI_VERSION_1_6;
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

/* with a public key, Z of it and the ID is hashed in first */
FN(HashInit)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jbyteArray pub, jbyteArray id, jint idlen)
{
	unsigned char p[132], z[32], *i = NULL;
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
	if (alg != SGD_SM3)
		FAIL(SDR_ALGNOTSUPPORT);
	if (pub && (!get(env, pub, p, 132) || !(i = dup_in(env, id, idlen))))
		FAIL(SDR_INARGERR);
	if (!s->hash)
		s->hash = EVP_MD_CTX_new();
	EVP_DigestInit_ex(s->hash, EVP_sm3(), NULL);
	if (pub) {
		sm2_z(p, i, idlen, z);
		EVP_DigestUpdate(s->hash, z, 32);
	}
	s->hashing = 1;
end:
	free(i);
	DONE;
}

FN(HashUpdate)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray data, jint len)
{
	unsigned char *d = NULL;
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
	if (!s->hashing)
		FAIL(SDR_STEPERR);
	if (!(d = dup_in(env, data, len)))
		FAIL(SDR_INARGERR);
	EVP_DigestUpdate(s->hash, d, len);
end:
	free(d);
	DONE;
}

FN(HashFinal)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray out, jintArray outlen)
{
	unsigned char h[32];
	Sess *s;
	int r;
	SESSION(hs);
	if (!s->hashing)
		FAIL(SDR_STEPERR);
	EVP_DigestFinal_ex(s->hash, h, NULL);
	s->hashing = 0;
	if (!(r = put(env, out, h, 32)))
		put_len(env, outlen, 32);
end:
	DONE;
}

static int crypt(JNIEnv *env, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray iv, jbyteArray in, jint len, jbyteArray out, jintArray outlen, int enc)
{
	unsigned char v[16] = { 0 }, *d = NULL, *e = NULL;
	Sess *s;
	Key *k;
	int r;
	SESSION(hs);
	if (!(k = key_of(env, s, hk)))
		FAIL(SDR_INARGERR);
	if ((iv && !get(env, iv, v, 16)) || !(d = dup_in(env, in, len)) || !(e = malloc(len + 16)))
		FAIL(SDR_INARGERR);
	if ((r = sm4(alg, k->k, v, d, len, e, enc)) || (r = put(env, out, e, len)))
		goto end;
	put_len(env, outlen, len);
end:
	free(d);
	free(e);
	DONE;
}

FN(Encrypt)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray iv, jbyteArray in, jint len, jbyteArray out, jintArray outlen)
{
	return crypt(env, hs, hk, alg, iv, in, len, out, outlen, 1);
}

FN(Decrypt)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray iv, jbyteArray in, jint len, jbyteArray out, jintArray outlen)
{
	return crypt(env, hs, hk, alg, iv, in, len, out, outlen, 0);
}

/* SDF_CalculateMAC: SGD_SM3 is HMAC-SM3 keyed with the session key, SGD_SM4_CBC the last block of SM4-CBC */
FN(MAC)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray iv, jbyteArray in, jint len, jbyteArray mac, jintArray maclen)
{
	unsigned char v[16] = { 0 }, m[32], *d = NULL, *e = NULL;
	unsigned int n = 16;
	Sess *s;
	Key *k;
	int r;
	SESSION(hs);
	if (!(k = key_of(env, s, hk)))
		FAIL(SDR_INARGERR);
	if ((iv && !get(env, iv, v, 16)) || !(d = dup_in(env, in, len)) || !(e = malloc(len + 16)))
		FAIL(SDR_INARGERR);
	if (alg == SGD_SM3)
		HMAC(EVP_sm3(), k->k, k->len, d, len, m, &n);
	else if (alg != SGD_SM4_CBC)
		FAIL(SDR_ALGNOTSUPPORT);
	else if (len < 16)
		FAIL(SDR_INARGERR);
	else if ((r = sm4(alg, k->k, v, d, len, e, 1)))
		goto end;
	else
		memcpy(m, e + len - 16, 16);
	if (!(r = put(env, mac, m, n)))
		put_len(env, maclen, n);
end:
	free(d);
	free(e);
	DONE;
}

FN(GenerateKey)(JNIEnv *env, jobject o, jbyteArray hs, jint bits, jint alg, jbyteArray hk)
{
	unsigned char k[32];
	Sess *s;
	int n, r;
	SESSION(hs);
	if (!(n = rand_key(k, bits)))
		FAIL(SDR_INARGERR);
	r = key_new(env, s, k, n, hk);
end:
	DONE;
}

FN(ImportKey)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray key, jint len, jbyteArray hk)
{
	unsigned char k[32];
	Sess *s;
	int r;
	SESSION(hs);
	if (len < 16 || len > 32 || !get(env, key, k, len))
		FAIL(SDR_INARGERR);
	r = key_new(env, s, k, len, hk);
end:
	DONE;
}

FN(DestroyKey)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk)
{
	Sess *s;
	Key *k;
	int r = SDR_OK;
	SESSION(hs);
	if (!(k = key_of(env, s, hk)))
		FAIL(SDR_INARGERR);
	memset(k, 0, sizeof(*k));
end:
	DONE;
}

/* a new session key, and the same wrapped under the KEK of idx */
FN(GenerateKeyWithKEK)(JNIEnv *env, jobject o, jbyteArray hs, jint bits, jint alg, jint idx, jbyteArray out, jintArray outlen, jbyteArray hk)
{
	unsigned char k[32], e[32];
	Sess *s;
	int n, r;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	if (!(n = rand_key(k, bits)))
		FAIL(SDR_INARGERR);
	if ((r = sm4(alg, kek[idx], zero_iv, k, n, e, 1)) || (r = put(env, out, e, n)) || (r = key_new(env, s, k, n, hk)))
		goto end;
	put_len(env, outlen, n);
end:
	DONE;
}

FN(ImportKeyWithKEK)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jint idx, jbyteArray key, jint len, jbyteArray hk)
{
	unsigned char e[32], k[32];
	Sess *s;
	int r;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	if (len < 16 || len > 32 || !get(env, key, e, len))
		FAIL(SDR_INARGERR);
	if (!(r = sm4(alg, kek[idx], zero_iv, e, len, k, 0)))
		r = key_new(env, s, k, len, hk);
end:
	DONE;
}

/* a session key wrapped under the KEK of idx */
FN(InternalKeyEncrypt_1KEK)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray iv, jint idx, jbyteArray out, jintArray outlen)
{
	unsigned char v[16] = { 0 }, e[32];
	Sess *s;
	Key *k;
	int r;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	if (!(k = key_of(env, s, hk)) || (iv && !get(env, iv, v, 16)))
		FAIL(SDR_INARGERR);
	if (!(r = sm4(alg, kek[idx], v, k->k, k->len, e, 1)) && !(r = put(env, out, e, k->len)))
		put_len(env, outlen, k->len);
end:
	DONE;
}
