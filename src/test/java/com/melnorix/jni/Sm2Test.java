/*
 * Tests SdfJniApi's SM2 calls on internal key indices and on key pairs generated per call: access
 * rights, signatures, encryption, envelopes that carry session keys, and key agreement. An
 * internal private key works only after grant gives the session access with PASSWORD, so most
 * tests call grant first.
 */
package com.melnorix.jni;

import static com.melnorix.util.AlgrithmID.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class Sm2Test extends SessionCase {
	static final int SDR_PARDENY = 0x01000007, SDR_KEYNOTEXIST = 0x01000008, SDR_VERIFYERR = 0x0100000E;
	static final byte[] PASSWORD = "asdf1234".getBytes();
	/**
	 * e, the first 32 bytes of DATA, is the value that gets signed; sig is reused as the signature
	 * buffer.
	 */
	final byte[] e = Arrays.copyOf(DATA, 32), sig = new byte[128];

	void grant(int index) {
		assertEquals(0, api.SDF_GetPrivateKeyAccessRight(ses, index, PASSWORD, PASSWORD.length));
	}

	byte[] pub(int index, boolean sign) {
		byte[] p = new byte[132];
		assertEquals(0, sign ? api.SDF_ExportSignPublicKey_ECC(ses, index, p) : api.SDF_ExportEncPublicKey_ECC(ses, index, p));
		return p;
	}

	byte[][] keyPair() {
		byte[] pub = new byte[132], pri = new byte[68];
		assertEquals(0, api.SDF_GenerateKeyPair_ECC(ses, SGD_SM2, 256, pub, pri));
		return new byte[][] {pub, pri};
	}

	byte[] externalDecrypt(byte[] pri, byte[] cipher, int len) {
		byte[] out = new byte[len];
		int[] n = new int[1];
		assertEquals(0, api.SDF_ExternalDecrypt_ECC(ses, SGD_SM2, pri, cipher, out, n));
		assertEquals(len, n[0]);
		return out;
	}

	@Test
	public void accessRightGuardsInternalKeys() {
		// A wrong password returns its own nonzero code and grants nothing, so the next signature
		// is still denied.
		assertEquals(0x01000018, api.SDF_GetPrivateKeyAccessRight(ses, 1, "asdf1235".getBytes(), 8));
		assertEquals(SDR_PARDENY, api.SDF_InternalSign_ECC(ses, 1, e, 32, sig));
		grant(1);
		assertEquals(0, api.SDF_InternalSign_ECC(ses, 1, e, 32, sig));
		assertEquals(0, api.SDF_ReleasePrivateKeyAccessRight(ses, 1));
		assertEquals(SDR_PARDENY, api.SDF_InternalSign_ECC(ses, 1, e, 32, sig));
		// Index 65 and index 0 both report SDR_KEYNOTEXIST, one from the access call and one from
		// signing.
		assertEquals(SDR_KEYNOTEXIST, api.SDF_GetPrivateKeyAccessRight(ses, 65, PASSWORD, 8));
		assertEquals(SDR_KEYNOTEXIST, api.SDF_InternalSign_ECC(ses, 0, e, 32, sig));
	}

	@Test
	public void signaturesInternalAndExternal() {
		byte[] other = Arrays.copyOfRange(DATA, 16, 48);
		grant(1);
		assertEquals(0, api.SDF_InternalSign_ECC(ses, 1, e, 32, sig));
		assertEquals(0, api.SDF_InternalVerify_ECC(ses, 1, e, 32, sig));
		assertEquals(0, api.SDF_ExternalVerify_ECC(ses, SGD_SM2, pub(1, true), e, 32, sig));
		assertEquals(SDR_VERIFYERR, api.SDF_InternalVerify_ECC(ses, 1, other, 32, sig));
		// Key 1's signature fails under key 2's signing public key, so the two indices hold
		// different keys.
		assertEquals(SDR_VERIFYERR, api.SDF_ExternalVerify_ECC(ses, SGD_SM2, pub(2, true), e, 32, sig));

		byte[][] kp = keyPair();
		assertEquals(0, api.SDF_ExternalSign_ECC(ses, SGD_SM2, kp[1], e, 32, sig));
		assertEquals(0, api.SDF_ExternalVerify_ECC(ses, SGD_SM2, kp[0], e, 32, sig));
		assertEquals(SDR_VERIFYERR, api.SDF_ExternalVerify_ECC(ses, SGD_SM2, kp[0], other, 32, sig));
		assertEquals(SDR_VERIFYERR, api.SDF_ExternalVerify_ECC(ses, SGD_SM2, keyPair()[0], e, 32, sig));
	}

	@Test
	public void encryptionExternalAndInternal() {
		byte[][] kp = keyPair();
		byte[] cipher = new byte[8356], big = new byte[1000];
		for (byte[] plain : new byte[][] {e, big}) {
			assertEquals(0, api.SDF_ExternalEncrypt_ECC(ses, SGD_SM2, kp[0], plain, plain.length, cipher));
			assertArrayEquals(plain, externalDecrypt(kp[1], cipher, plain.length));
		}
		// Flipping one bit of the 1000-byte message's ciphertext must make decryption fail instead
		// of returning altered text.
		cipher[170] ^= 1;
		assertEquals(0x01000016, api.SDF_ExternalDecrypt_ECC(ses, SGD_SM2, kp[1], cipher, big, new int[1]));

		byte[] out = new byte[32];
		int[] n = new int[1];
		// InternalDecrypt on key 3 needs this grant; the ciphertext comes from key 3's exported
		// encryption public key.
		grant(3);
		assertEquals(0, api.SDF_ExternalEncrypt_ECC(ses, SGD_SM2, pub(3, false), e, 32, cipher));
		assertEquals(0, api.SDF_InternalDecrypt_ECC(ses, 3, SGD_SM2, cipher, out, n));
		assertArrayEquals(e, out);
	}

	@Test
	public void envelopesCarrySessionKeys() {
		byte[] env1 = new byte[8356], env2 = new byte[8356], moved = new byte[8356];
		byte[] h = new byte[8], again = new byte[8];
		grant(1);
		grant(2);
		assertEquals(0, api.SDF_GenerateKeyWithIPK_ECC(ses, 1, 128, env1, h));
		byte[] c = encrypt(h, SGD_SM4_ECB, IV, DATA);
		// Importing env1 with index 1 gives a new handle that decrypts what h encrypted, so both
		// handles hold one session key.
		assertEquals(0, api.SDF_ImportKeyWithISK_ECC(ses, 1, env1, again));
		assertArrayEquals(DATA, decrypt(again, SGD_SM4_ECB, IV, c));

		// The envelope is re-wrapped from key 1 to key 2's encryption public key, and key 2 then
		// opens it to the same session key.
		assertEquals(0, api.SDF_ExchangeDigitEnvelopeBaseOnECC(ses, 1, SGD_SM2, pub(2, false), env1, moved));
		assertEquals(0, api.SDF_ImportKeyWithISK_ECC(ses, 2, moved, again));
		assertArrayEquals(DATA, decrypt(again, SGD_SM4_ECB, IV, c));

		assertEquals(0, api.SDF_GenerateKeyWithEPK_ECC(ses, 128, SGD_SM2, pub(2, false), env2, h));
		c = encrypt(h, SGD_SM4_ECB, IV, DATA);
		assertEquals(0, api.SDF_ImportKeyWithISK_ECC(ses, 2, env2, again));
		assertArrayEquals(DATA, decrypt(again, SGD_SM4_ECB, IV, c));

		byte[][] kp = keyPair();
		// The imported SM4_KEY handle is wrapped under a generated public key, and the pair's
		// private key must give back its 16 raw bytes.
		assertEquals(0, api.SDF_ExternalPublicKeyEncrypt_ECC(ses, importKey(SM4_KEY), SGD_SM2, kp[0], env2));
		assertArrayEquals(SM4_KEY, externalDecrypt(kp[1], env2, 16));
	}

	@Test
	public void keyAgreementSidesAgree() {
		byte[] sid = "sponsor".getBytes(), rid = "the responder".getBytes();
		byte[] spub = new byte[132], stmp = new byte[132], rpub = new byte[132], rtmp = new byte[132];
		byte[] agreement = new byte[8], sponsorKey = new byte[8], responderKey = new byte[8];
		grant(1);
		grant(2);
		// Key 1 sponsors and key 2 responds: the sponsor leaves a handle in agreement, the
		// responder derives its key from the sponsor's data at once, and the sponsor finishes with
		// the responder's public and temporary keys.
		assertEquals(0, api.SDF_GenerateAgreementDataWithECC(ses, 1, 128, sid, sid.length, spub, stmp, agreement));
		assertEquals(0, api.SDF_GenerateAgreementDataAndKeyWithECC(ses, 2, 128, rid, rid.length, sid, sid.length,
				spub, stmp, rpub, rtmp, responderKey));
		assertEquals(0, api.SDF_GenerateKeyWithECC(ses, rid, rid.length, rpub, rtmp, agreement, sponsorKey));
		// Text CBC-encrypted under the sponsor's key must decrypt under the responder's key, which
		// shows the two keys agree.
		assertArrayEquals(DATA, decrypt(responderKey, SGD_SM4_CBC, IV, encrypt(sponsorKey, SGD_SM4_CBC, IV, DATA)));
		assertArrayEquals(Arrays.copyOfRange(pub(1, false), 0, 132), spub);
	}
}
