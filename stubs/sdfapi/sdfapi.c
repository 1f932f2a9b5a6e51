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
#define SDR_PARDENY 0x01000007
#define SDR_KEYNOTEXIST 0x01000008
#define SDR_ALGNOTSUPPORT 0x01000009
#define SDR_VERIFYERR 0x0100000E
#define SDR_STEPERR 0x01000010
#define SDR_FILENOEXIST 0x01000012
#define SDR_FILEOFSERR 0x01000013
#define SDR_ENCDATAERR 0x01000016
#define SDR_RANDERR 0x01000017
#define SDR_PRKRERR 0x01000018
#define SDR_FILEEXSITS 0x0100001A
#define SDR_NOBUFFER 0x0100001C
#define SDR_INARGERR 0x0100001D

#define MAX_DEV 64
#define MAX_SESS 64
#define MAX_FILE 64
#define MAX_NAME 128
#define MAX_KEY 1024
#define MAX_AGREE 64
#define MAX_ECC 8192
#define NKEY 64

#define SGD_SM3 0x00000001
#define SGD_SM4 0x00000400
#define SGD_SM4_ECB 0x00000401
#define SGD_SM4_CBC 0x00000402
#define SGD_SM4_CFB 0x00000404
#define SGD_SM4_OFB 0x00000408

typedef struct { uint64_t id; } Dev;
typedef struct { uint64_t id, dev; int hashing; EVP_MD_CTX *hash; unsigned char right[NKEY + 1]; } Sess;
typedef struct { int namelen, size; unsigned char name[MAX_NAME], *data; } File;
typedef struct { uint64_t id, sess; int len; unsigned char k[32]; } Key;
/* the sponsor's side of a key agreement: its Z and temporary key pair */
typedef struct { uint64_t id, sess; int idx, bits; unsigned char za[32], tpub[132], tpri[68]; } Agree;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static uint64_t next_id = 1;
static Dev devs[MAX_DEV];
static Sess sess[MAX_SESS];
static File files[MAX_FILE];
static Key keys[MAX_KEY];
static Agree agrees[MAX_AGREE];
/* the internal keys of each index: SM2 signing and encryption pairs and a KEK */
static unsigned char sign_pub[NKEY + 1][132], sign_pri[NKEY + 1][68];
static unsigned char enc_pub[NKEY + 1][132], enc_pri[NKEY + 1][68];
static unsigned char kek[NKEY + 1][16];
static const unsigned char zero_iv[16];
/* the SM2 curve's a, b, xG and yG, for Z */
static unsigned char curve[128];
static EC_GROUP *grp;
static BIGNUM *order;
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

static void put32(unsigned char *p, uint32_t v)
{
	memcpy(p, &v, 4);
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
	for (i = 0; i < MAX_AGREE; i++)
		if (agrees[i].sess == s->id)
			memset(&agrees[i], 0, sizeof(agrees[i]));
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

/* the bytes of a session key of that many bits, or 0 for a size it can't have */
static int key_size(int bits)
{
	return bits % 8 || bits < 128 || bits > 256 ? 0 : bits / 8;
}

/* bits/8 random bytes; the length, or 0 */
static int rand_key(unsigned char *k, int bits)
{
	int n = key_size(bits);
	return n && RAND_bytes(k, n) == 1 ? n : 0;
}

/* the key of index idx in table (rows of n bytes), or the first n bytes of a when idx is 0 */
static int key_in(JNIEnv *env, int idx, const unsigned char *table, jbyteArray a, unsigned char *k, int n)
{
	if (!idx)
		return get(env, a, k, n) ? SDR_OK : SDR_INARGERR;
	if (idx < 1 || idx > NKEY)
		return SDR_KEYNOTEXIST;
	memcpy(k, table + idx * n, n);
	return SDR_OK;
}

/* an internal private key is used only under its access right */
static int may_use(Sess *s, int idx)
{
	if (idx < 1 || idx > NKEY)
		return SDR_KEYNOTEXIST;
	return s->right[idx] ? SDR_OK : SDR_PARDENY;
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

/* KDF on SM3 with a 32-bit big-endian counter from 1 */
static void kdf(const unsigned char *z, int zlen, unsigned char *out, int len)
{
	unsigned char h[32], ct[4];
	uint32_t i;
	for (i = 1; len > 0; i++, out += 32, len -= 32) {
		ct[0] = i >> 24;
		ct[1] = i >> 16;
		ct[2] = i >> 8;
		ct[3] = i;
		sm3v(h, 2, z, zlen, ct, 4);
		memcpy(out, h, len < 32 ? len : 32);
	}
}

/* the point of x[64], y[64], or NULL when it is not on the curve */
static EC_POINT *pt_in(const unsigned char *xy)
{
	EC_POINT *P = EC_POINT_new(grp);
	BIGNUM *x, *y;
	BN_CTX_start(bx);
	x = BN_bin2bn(xy, 64, BN_CTX_get(bx));
	y = BN_bin2bn(xy + 64, 64, BN_CTX_get(bx));
	if (!EC_POINT_set_affine_coordinates(grp, P, x, y, bx)) {
		EC_POINT_free(P);
		P = NULL;
	}
	BN_CTX_end(bx);
	return P;
}

/* x || y of P, 32 bytes each; 0 for the point at infinity */
static int xy32(const EC_POINT *P, unsigned char *z)
{
	BIGNUM *x, *y;
	int ok;
	BN_CTX_start(bx);
	x = BN_CTX_get(bx);
	y = BN_CTX_get(bx);
	ok = EC_POINT_get_affine_coordinates(grp, P, x, y, bx) && BN_bn2binpad(x, z, 32) == 32 && BN_bn2binpad(y, z + 32, 32) == 32;
	BN_CTX_end(bx);
	return ok;
}

/* P as x[64], y[64], right-aligned */
static void pt_out(const EC_POINT *P, unsigned char *xy)
{
	unsigned char z[64];
	xy32(P, z);
	memset(xy, 0, 128);
	memcpy(xy + 32, z, 32);
	memcpy(xy + 96, z + 32, 32);
}

static void rand_scalar(BIGNUM *k)
{
	do
		BN_priv_rand_range(k, order);
	while (BN_is_zero(k));
}

/* a fresh SM2 key pair: public bits, x[64], y[64]; private bits, K[64] */
static void sm2_keygen(unsigned char *pub, unsigned char *pri)
{
	EC_POINT *P = EC_POINT_new(grp);
	BIGNUM *d;
	BN_CTX_start(bx);
	d = BN_CTX_get(bx);
	rand_scalar(d);
	EC_POINT_mul(grp, P, d, NULL, NULL, bx);
	put32(pub, 256);
	pt_out(P, pub + 4);
	put32(pri, 256);
	memset(pri + 4, 0, 32);
	BN_bn2binpad(d, pri + 36, 32);
	BN_CTX_end(bx);
	EC_POINT_free(P);
}

/* signs the digest e as given: r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n */
static void sm2_sign(const unsigned char *pri, const unsigned char *e, int elen, unsigned char *sig)
{
	EC_POINT *Q = EC_POINT_new(grp);
	BIGNUM *d, *E, *k, *r, *s, *t;
	BN_CTX_start(bx);
	d = BN_bin2bn(pri + 4, 64, BN_CTX_get(bx));
	E = BN_bin2bn(e, elen, BN_CTX_get(bx));
	k = BN_CTX_get(bx);
	r = BN_CTX_get(bx);
	s = BN_CTX_get(bx);
	t = BN_CTX_get(bx);
	do {
		BN_zero(s);
		rand_scalar(k);
		EC_POINT_mul(grp, Q, k, NULL, NULL, bx);
		EC_POINT_get_affine_coordinates(grp, Q, t, NULL, bx);
		BN_mod_add(r, E, t, order, bx);
		BN_add(t, r, k);
		if (BN_is_zero(r) || !BN_cmp(t, order))
			continue;
		BN_add(t, d, BN_value_one());
		BN_mod_inverse(t, t, order, bx);
		BN_mod_mul(s, r, d, order, bx);
		BN_mod_sub(s, k, s, order, bx);
		BN_mod_mul(s, s, t, order, bx);
	} while (BN_is_zero(r) || BN_is_zero(s));
	memset(sig, 0, 128);
	BN_bn2binpad(r, sig + 32, 32);
	BN_bn2binpad(s, sig + 96, 32);
	BN_CTX_end(bx);
	EC_POINT_free(Q);
}

static int sm2_verify(const unsigned char *pub, const unsigned char *e, int elen, const unsigned char *sig)
{
	EC_POINT *P = pt_in(pub + 4), *Q = EC_POINT_new(grp);
	BIGNUM *r, *s, *t, *E;
	int ok = 0;
	BN_CTX_start(bx);
	r = BN_bin2bn(sig, 64, BN_CTX_get(bx));
	s = BN_bin2bn(sig + 64, 64, BN_CTX_get(bx));
	E = BN_bin2bn(e, elen, BN_CTX_get(bx));
	t = BN_CTX_get(bx);
	if (P && !BN_is_zero(r) && !BN_is_zero(s) && BN_cmp(r, order) < 0 && BN_cmp(s, order) < 0) {
		BN_mod_add(t, r, s, order, bx);
		if (!BN_is_zero(t) && EC_POINT_mul(grp, Q, s, P, t, bx) && EC_POINT_get_affine_coordinates(grp, Q, t, NULL, bx)) {
			BN_mod_add(t, E, t, order, bx);
			ok = !BN_cmp(t, r);
		}
	}
	BN_CTX_end(bx);
	EC_POINT_free(P);
	EC_POINT_free(Q);
	return ok ? SDR_OK : SDR_VERIFYERR;
}

/* the ECC cipher x[64], y[64], M[32], L, C[L]: C1 = kG, t = KDF(x2 || y2), C2 = M ^ t, C3 = SM3(x2 || M || y2) */
static int sm2_enc(const unsigned char *pub, const unsigned char *m, int len, unsigned char *c)
{
	EC_POINT *P = pt_in(pub + 4), *Q = EC_POINT_new(grp);
	unsigned char z[64];
	BIGNUM *k;
	int i, nz;
	if (!P) {
		EC_POINT_free(Q);
		return SDR_INARGERR;
	}
	BN_CTX_start(bx);
	k = BN_CTX_get(bx);
	do {
		rand_scalar(k);
		EC_POINT_mul(grp, Q, k, NULL, NULL, bx);
		pt_out(Q, c);
		EC_POINT_mul(grp, Q, NULL, P, k, bx);
		xy32(Q, z);
		kdf(z, 64, c + 164, len);
		for (i = nz = 0; i < len; i++)
			nz |= c[164 + i];
	} while (len && !nz);
	for (i = 0; i < len; i++)
		c[164 + i] ^= m[i];
	sm3v(c + 128, 3, z, 32, m, len, z + 32, 32);
	put32(c + 160, len);
	BN_CTX_end(bx);
	EC_POINT_free(P);
	EC_POINT_free(Q);
	return SDR_OK;
}

/* M of an ECC cipher, len bytes; SDR_ENCDATAERR when C1 is off the curve or C3 does not match */
static int sm2_dec(const unsigned char *pri, const unsigned char *c, int len, unsigned char *m)
{
	EC_POINT *C1 = pt_in(c), *Q = EC_POINT_new(grp);
	unsigned char z[64], h[32];
	BIGNUM *d;
	int i, nz = 0, r = SDR_ENCDATAERR;
	BN_CTX_start(bx);
	d = BN_bin2bn(pri + 4, 64, BN_CTX_get(bx));
	if (C1 && EC_POINT_mul(grp, Q, NULL, C1, d, bx) && xy32(Q, z)) {
		kdf(z, 64, m, len);
		for (i = 0; i < len; i++) {
			nz |= m[i];
			m[i] ^= c[164 + i];
		}
		sm3v(h, 3, z, 32, m, len, z + 32, 32);
		if ((nz || !len) && !memcmp(h, c + 128, 32))
			r = SDR_OK;
	}
	BN_CTX_end(bx);
	EC_POINT_free(C1);
	EC_POINT_free(Q);
	return r;
}

/* x̄ = 2^w + (x & (2^w - 1)), w = 127, of an x[64] */
static BIGNUM *xbar(const unsigned char *x)
{
	BIGNUM *b = BN_bin2bn(x, 64, BN_CTX_get(bx));
	BN_mask_bits(b, 127);
	BN_set_bit(b, 127);
	return b;
}

/* one side's key of the SM2 key exchange: t = (d + x̄ r) mod n, U = t (Pp + x̄p Rp),
   K = KDF(xU || yU || ZA || ZB); pri and tpri, tpub are this side's, ppub and ptpub the peer's */
static int sm2_agree(const unsigned char *pri, const unsigned char *tpri, const unsigned char *tpub, const unsigned char *ppub,
	const unsigned char *ptpub, const unsigned char *za, const unsigned char *zb, unsigned char *k, int klen)
{
	EC_POINT *P = pt_in(ppub + 4), *R = pt_in(ptpub + 4), *U = EC_POINT_new(grp);
	unsigned char z[128];
	BIGNUM *t, *r;
	int ok;
	BN_CTX_start(bx);
	t = BN_bin2bn(pri + 4, 64, BN_CTX_get(bx));
	r = BN_bin2bn(tpri + 4, 64, BN_CTX_get(bx));
	BN_mod_mul(r, xbar(tpub + 4), r, order, bx);
	BN_mod_add(t, t, r, order, bx);
	ok = P && R && EC_POINT_mul(grp, U, NULL, R, xbar(ptpub + 4), bx) && EC_POINT_add(grp, U, U, P, bx)
		&& EC_POINT_mul(grp, R, NULL, U, t, bx) && xy32(R, z);
	if (ok) {
		memcpy(z + 64, za, 32);
		memcpy(z + 96, zb, 32);
		kdf(z, 128, k, klen);
	}
	BN_CTX_end(bx);
	EC_POINT_free(P);
	EC_POINT_free(R);
	EC_POINT_free(U);
	return ok ? SDR_OK : SDR_INARGERR;
}

/* a malloc'd plain text of the ECC cipher in a under pri; *len its length */
static int dec_in(JNIEnv *env, jbyteArray a, const unsigned char *pri, unsigned char **m, int *len)
{
	unsigned char h[164], *c;
	uint32_t n;
	int r;
	*m = NULL;
	if (!get(env, a, h, 164))
		return SDR_INARGERR;
	memcpy(&n, h + 160, 4);
	if (n > MAX_ECC || !(c = dup_in(env, a, 164 + n)))
		return SDR_INARGERR;
	*m = malloc(n + 1);
	*len = n;
	r = sm2_dec(pri, c, n, *m);
	free(c);
	return r;
}

/* the ECC cipher of m under pub, into a */
static int enc_out(JNIEnv *env, const unsigned char *pub, const unsigned char *m, int len, jbyteArray a)
{
	unsigned char *c = len < 0 || len > MAX_ECC ? NULL : malloc(164 + len);
	int r = c ? sm2_enc(pub, m, len, c) : SDR_INARGERR;
	if (!r)
		r = put(env, a, c, 164 + len);
	free(c);
	return r;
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
	int i;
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
	order = BN_dup(EC_GROUP_get0_order(grp));
	for (i = 1; i <= NKEY; i++) {
		sm2_keygen(sign_pub[i], sign_pri[i]);
		sm2_keygen(enc_pub[i], enc_pri[i]);
	}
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

/* the password of every index is SDF_KEY_PASSWORD; unset, none is accepted */
FN(GetPrivateKeyAccessRight)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray pwd, jint len)
{
	const char *want = getenv("SDF_KEY_PASSWORD");
	unsigned char *p = NULL;
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	if (!want || !(p = dup_in(env, pwd, len)) || len != strlen(want) || memcmp(p, want, len))
		FAIL(SDR_PRKRERR);
	s->right[idx] = 1;
end:
	free(p);
	DONE;
}

FN(ReleasePrivateKeyAccessRight)(JNIEnv *env, jobject o, jbyteArray hs, jint idx)
{
	Sess *s;
	int r = SDR_OK;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	s->right[idx] = 0;
end:
	DONE;
}

static int export_pub(JNIEnv *env, jbyteArray hs, jint idx, unsigned char (*pubs)[132], jbyteArray out)
{
	Sess *s;
	int r;
	SESSION(hs);
	if (idx < 1 || idx > NKEY)
		FAIL(SDR_KEYNOTEXIST);
	r = put(env, out, pubs[idx], 132);
end:
	DONE;
}

FN(ExportSignPublicKey_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray out)
{
	return export_pub(env, hs, idx, sign_pub, out);
}

FN(ExportEncPublicKey_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray out)
{
	return export_pub(env, hs, idx, enc_pub, out);
}

FN(GenerateKeyPair_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jint bits, jbyteArray pub, jbyteArray pri)
{
	unsigned char p[132], k[68];
	Sess *s;
	int r;
	SESSION(hs);
	sm2_keygen(p, k);
	if (!(r = put(env, pub, p, 132)))
		r = put(env, pri, k, 68);
end:
	DONE;
}

/* a signature of data under the signing key of idx, or under pri when idx is 0 */
static int sign(JNIEnv *env, jbyteArray hs, int idx, jbyteArray pri, jbyteArray data, jint len, jbyteArray sig)
{
	unsigned char k[68], g[128], *d = NULL;
	Sess *s;
	int r;
	SESSION(hs);
	if ((idx && (r = may_use(s, idx))) || (r = key_in(env, idx, sign_pri[0], pri, k, 68)))
		goto end;
	if (!(d = dup_in(env, data, len)))
		FAIL(SDR_INARGERR);
	sm2_sign(k, d, len, g);
	r = put(env, sig, g, 128);
end:
	free(d);
	DONE;
}

/* checks a signature under the signing key of idx, or under pub when idx is 0 */
static int verify(JNIEnv *env, jbyteArray hs, int idx, jbyteArray pub, jbyteArray data, jint len, jbyteArray sig)
{
	unsigned char p[132], g[128], *d = NULL;
	Sess *s;
	int r;
	SESSION(hs);
	if ((r = key_in(env, idx, sign_pub[0], pub, p, 132)))
		goto end;
	if (!get(env, sig, g, 128) || !(d = dup_in(env, data, len)))
		FAIL(SDR_INARGERR);
	r = sm2_verify(p, d, len, g);
end:
	free(d);
	DONE;
}

FN(InternalSign_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray data, jint len, jbyteArray sig)
{
	return idx ? sign(env, hs, idx, NULL, data, len, sig) : SDR_KEYNOTEXIST;
}

FN(InternalVerify_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray data, jint len, jbyteArray sig)
{
	return idx ? verify(env, hs, idx, NULL, data, len, sig) : SDR_KEYNOTEXIST;
}

FN(ExternalSign_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jbyteArray pri, jbyteArray data, jint len, jbyteArray sig)
{
	return sign(env, hs, 0, pri, data, len, sig);
}

FN(ExternalVerify_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jbyteArray pub, jbyteArray data, jint len, jbyteArray sig)
{
	return verify(env, hs, 0, pub, data, len, sig);
}

FN(ExternalEncrypt_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jbyteArray pub, jbyteArray data, jint len, jbyteArray out)
{
	unsigned char p[132], *d = NULL;
	Sess *s;
	int r;
	SESSION(hs);
	if (!get(env, pub, p, 132) || !(d = dup_in(env, data, len)))
		FAIL(SDR_INARGERR);
	r = enc_out(env, p, d, len, out);
end:
	free(d);
	DONE;
}

/* the plain text of an ECC cipher under the encryption key of idx, or under pri when idx is 0 */
static int decrypt(JNIEnv *env, jbyteArray hs, int idx, jbyteArray pri, jbyteArray in, jbyteArray out, jintArray outlen)
{
	unsigned char k[68], *m = NULL;
	Sess *s;
	int n, r;
	SESSION(hs);
	if ((idx && (r = may_use(s, idx))) || (r = key_in(env, idx, enc_pri[0], pri, k, 68)))
		goto end;
	if (!(r = dec_in(env, in, k, &m, &n)) && !(r = put(env, out, m, n)))
		put_len(env, outlen, n);
end:
	free(m);
	DONE;
}

FN(ExternalDecrypt_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint alg, jbyteArray pri, jbyteArray in, jbyteArray out, jintArray outlen)
{
	return decrypt(env, hs, 0, pri, in, out, outlen);
}

FN(InternalDecrypt_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jint alg, jbyteArray in, jbyteArray out, jintArray outlen)
{
	return idx ? decrypt(env, hs, idx, NULL, in, out, outlen) : SDR_KEYNOTEXIST;
}

/* a new session key, and the same under the encryption key of idx, or under pub when idx is 0 */
static int key_under(JNIEnv *env, jbyteArray hs, int idx, jbyteArray pub, jint bits, jbyteArray out, jbyteArray hk)
{
	unsigned char p[132], k[32];
	Sess *s;
	int n, r;
	SESSION(hs);
	if ((r = key_in(env, idx, enc_pub[0], pub, p, 132)))
		goto end;
	if (!(n = rand_key(k, bits)))
		FAIL(SDR_INARGERR);
	if (!(r = enc_out(env, p, k, n, out)))
		r = key_new(env, s, k, n, hk);
end:
	DONE;
}

FN(GenerateKeyWithIPK_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jint bits, jbyteArray out, jbyteArray hk)
{
	return idx ? key_under(env, hs, idx, NULL, bits, out, hk) : SDR_KEYNOTEXIST;
}

FN(GenerateKeyWithEPK_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint bits, jint alg, jbyteArray pub, jbyteArray out, jbyteArray hk)
{
	return key_under(env, hs, 0, pub, bits, out, hk);
}

FN(ImportKeyWithISK_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jbyteArray in, jbyteArray hk)
{
	unsigned char *m = NULL;
	Sess *s;
	int n, r;
	SESSION(hs);
	if (!(r = may_use(s, idx)) && !(r = dec_in(env, in, enc_pri[idx], &m, &n)))
		r = key_new(env, s, m, n, hk);
end:
	free(m);
	DONE;
}

/* the envelope under the encryption key of idx, opened and sealed again under pub */
FN(ExchangeDigitEnvelopeBaseOnECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jint alg, jbyteArray pub, jbyteArray in, jbyteArray out)
{
	unsigned char p[132], *m = NULL;
	Sess *s;
	int n, r;
	SESSION(hs);
	if ((r = may_use(s, idx)))
		goto end;
	if (!get(env, pub, p, 132))
		FAIL(SDR_INARGERR);
	if (!(r = dec_in(env, in, enc_pri[idx], &m, &n)))
		r = enc_out(env, p, m, n, out);
end:
	free(m);
	DONE;
}

FN(ExternalPublicKeyEncrypt_1ECC)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray hk, jint alg, jbyteArray pub, jbyteArray out)
{
	unsigned char p[132];
	Sess *s;
	Key *k;
	int r;
	SESSION(hs);
	if (!(k = key_of(env, s, hk)) || !get(env, pub, p, 132))
		FAIL(SDR_INARGERR);
	r = enc_out(env, p, k->k, k->len, out);
end:
	DONE;
}

/* the sponsor (A) of the key exchange, with the encryption key pair of idx */
FN(GenerateAgreementDataWithECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jint bits, jbyteArray sid, jint sidlen,
	jbyteArray spub, jbyteArray stpub, jbyteArray ha)
{
	unsigned char *id = NULL;
	Sess *s;
	Agree *a;
	int i, r;
	SESSION(hs);
	if ((r = may_use(s, idx)))
		goto end;
	if (!key_size(bits) || !(id = dup_in(env, sid, sidlen)))
		FAIL(SDR_INARGERR);
	for (i = 0; i < MAX_AGREE && agrees[i].id; i++)
		;
	if (i == MAX_AGREE)
		FAIL(SDR_NOBUFFER);
	a = &agrees[i];
	sm2_keygen(a->tpub, a->tpri);
	if ((r = put(env, spub, enc_pub[idx], 132)) || (r = put(env, stpub, a->tpub, 132)))
		goto end;
	if (!(a->id = new_id(env, ha)))
		FAIL(SDR_INARGERR);
	a->sess = s->id;
	a->idx = idx;
	a->bits = bits;
	sm2_z(enc_pub[idx], id, sidlen, a->za);
end:
	free(id);
	DONE;
}

/* the responder (B): its keys, and its session key from the sponsor's */
FN(GenerateAgreementDataAndKeyWithECC)(JNIEnv *env, jobject o, jbyteArray hs, jint idx, jint bits, jbyteArray rid, jint ridlen,
	jbyteArray sid, jint sidlen, jbyteArray spub, jbyteArray stpub, jbyteArray rpub, jbyteArray rtpub, jbyteArray hk)
{
	unsigned char p[132], tp[132], tpub[132], tpri[68], za[32], zb[32], k[32], *ri = NULL, *si = NULL;
	Sess *s;
	int n, r;
	SESSION(hs);
	if ((r = may_use(s, idx)))
		goto end;
	if (!(n = key_size(bits)) || !(ri = dup_in(env, rid, ridlen)) || !(si = dup_in(env, sid, sidlen))
		|| !get(env, spub, p, 132) || !get(env, stpub, tp, 132))
		FAIL(SDR_INARGERR);
	sm2_keygen(tpub, tpri);
	sm2_z(p, si, sidlen, za);
	sm2_z(enc_pub[idx], ri, ridlen, zb);
	if ((r = sm2_agree(enc_pri[idx], tpri, tpub, p, tp, za, zb, k, n)) || (r = put(env, rpub, enc_pub[idx], 132))
		|| (r = put(env, rtpub, tpub, 132)))
		goto end;
	r = key_new(env, s, k, n, hk);
end:
	free(ri);
	free(si);
	DONE;
}

/* the sponsor's session key from the responder's keys; the agreement ends here */
FN(GenerateKeyWithECC)(JNIEnv *env, jobject o, jbyteArray hs, jbyteArray rid, jint ridlen, jbyteArray rpub, jbyteArray rtpub,
	jbyteArray ha, jbyteArray hk)
{
	unsigned char p[132], tp[132], zb[32], k[32], *ri = NULL;
	uint64_t id = id_of(env, ha);
	Agree *a = NULL;
	Sess *s;
	int i, r;
	SESSION(hs);
	for (i = 0; id && i < MAX_AGREE; i++)
		if (agrees[i].id == id && agrees[i].sess == s->id)
			a = &agrees[i];
	if (!a)
		FAIL(SDR_INARGERR);
	if ((r = may_use(s, a->idx)))
		goto end;
	if (!(ri = dup_in(env, rid, ridlen)) || !get(env, rpub, p, 132) || !get(env, rtpub, tp, 132))
		FAIL(SDR_INARGERR);
	sm2_z(p, ri, ridlen, zb);
	if (!(r = sm2_agree(enc_pri[a->idx], a->tpri, a->tpub, p, tp, a->za, zb, k, a->bits / 8)))
		r = key_new(env, s, k, a->bits / 8, hk);
	memset(a, 0, sizeof(*a));
end:
	free(ri);
	DONE;
}
