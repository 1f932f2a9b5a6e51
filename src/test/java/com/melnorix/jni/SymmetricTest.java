/*
 * Tests SM3 hashing, SM4 modes, session key generation and wrapping, and MACs. Each device result
 * is compared with bytes rebuilt in Java from the ECB and plain-hash helpers.
 */
package com.melnorix.jni;

import static com.melnorix.util.AlgrithmID.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class SymmetricTest extends SessionCase {
	@Test
	public void sm3PlainSplitAndWithKey() {
		byte[] abc = "abc".getBytes(), h = new byte[32];
		// Updating before any HashInit on this session fails, so Init must come first.
		assertEquals(0x01000010, api.SDF_HashUpdate(ses, abc, 3));
		byte[] plain = hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
		assertArrayEquals(plain, sm3(abc));
		assertEquals(0, api.SDF_HashInit(ses, SGD_SM3, null, null, 0));
		assertEquals(0, api.SDF_HashUpdate(ses, abc, 1));
		assertEquals(0, api.SDF_HashUpdate(ses, "bc".getBytes(), 2));
		assertEquals(0, api.SDF_HashFinal(ses, h, new int[1]));
		assertArrayEquals(plain, h);

		byte[] ab = hex("fffffffeffffffffffffffffffffffffffffffff00000000fffffffffffffffc"
				+ "28e9fa9e9d9f5e344d5a9e4bcf6509a7f39789f515ab8f92ddbcbd414d940e93");
		byte[] g = hex("32c4ae2c1f1981195f9904466a39c9948fe30bbff2660be1715a4589334c74c7"
				+ "bc3736a2f4f6779c59bdcee36b692153d0a9877cc62a474002df32e52139f0a0");
		byte[] pub = new byte[132], id = "1234567812345678".getBytes();
		// pub gets g's first 32 bytes at offset 36 and its last 32 at offset 100; the other bytes
		// stay zero.
		System.arraycopy(g, 0, pub, 36, 32);
		System.arraycopy(g, 32, pub, 100, 32);
		// The leading bytes 0 and 128 read as 128 big-endian, which is id's 16 bytes times 8.
		byte[] z = sm3(cat(new byte[] {0, (byte) 128}, id, ab, g, g));
		assertEquals(0, api.SDF_HashInit(ses, SGD_SM3, pub, id, id.length));
		assertEquals(0, api.SDF_HashUpdate(ses, abc, 3));
		assertEquals(0, api.SDF_HashFinal(ses, h, new int[1]));
		// With a public key and id, HashInit must hash z first, so the digest equals plain SM3 of
		// z followed by the data.
		assertArrayEquals(sm3(cat(z, abc)), h);
	}

	@Test
	public void sm4StandardAndModes() {
		byte[] k = importKey(SM4_KEY);
		assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), encrypt(k, SGD_SM4_ECB, IV, SM4_KEY));
		for (int alg : new int[] {SGD_SM4_CBC, SGD_SM4_CFB, SGD_SM4_OFB}) {
			byte[] c = encrypt(k, alg, IV, DATA);
			assertFalse(Arrays.equals(DATA, c));
			assertArrayEquals(DATA, decrypt(k, alg, IV, c));
		}
		byte[] first = new byte[16];
		for (int i = 0; i < 16; i++)
			first[i] = (byte) (DATA[i] ^ IV[i]);
		// CBC's first block must equal ECB of DATA's first block XORed with IV. This holds only if
		// ECB leaves IV out.
		assertArrayEquals(encrypt(k, SGD_SM4_ECB, IV, first), Arrays.copyOf(encrypt(k, SGD_SM4_CBC, IV, DATA), 16));
		byte[] out = new byte[64];
		// 15 bytes is not a whole 16-byte block, so ECB refuses it.
		assertEquals(SDR_INARGERR, api.SDF_Encrypt(ses, k, SGD_SM4_ECB, IV, DATA, 15, out, new int[1]));
		assertEquals(0x01000009, api.SDF_Encrypt(ses, k, SGD_SM1_ECB, IV, DATA, 16, out, new int[1]));
	}

	@Test
	public void sessionKeysPlainAndUnderKek() {
		byte[] h = new byte[8], h2 = new byte[8], wrapped = new byte[16];
		int[] len = new int[1];
		assertEquals(0, api.SDF_GenerateKey(ses, 128, SGD_SM4_ECB, h));
		assertArrayEquals(DATA, decrypt(h, SGD_SM4_ECB, IV, encrypt(h, SGD_SM4_ECB, IV, DATA)));
		assertEquals(0, api.SDF_DestroyKey(ses, h));
		assertEquals(SDR_INARGERR, api.SDF_Encrypt(ses, h, SGD_SM4_ECB, IV, DATA, 16, new byte[16], len));

		// The new key comes back wrapped under KEK index 1 (16 bytes) and also as handle h. h was
		// destroyed above and is reused only as an output array.
		assertEquals(0, api.SDF_GenerateKeyWithKEK(ses, 128, SGD_SM4, 1, wrapped, len, h));
		assertEquals(16, len[0]);
		assertEquals(0, api.SDF_ImportKeyWithKEK(ses, SGD_SM4, 1, wrapped, 16, h2));
		assertArrayEquals(DATA, decrypt(h2, SGD_SM4_CBC, IV, encrypt(h, SGD_SM4_CBC, IV, DATA)));
		// KEK index 65 returns the code that Sm2Test names SDR_KEYNOTEXIST.
		assertEquals(0x01000008, api.SDF_ImportKeyWithKEK(ses, SGD_SM4, 65, wrapped, 16, h2));

		byte[] known = importKey(SM4_KEY);
		assertEquals(0, api.SDF_InternalKeyEncrypt_KEK(ses, known, SGD_SM4, IV, 2, wrapped, len));
		assertEquals(0, api.SDF_ImportKeyWithKEK(ses, SGD_SM4, 2, wrapped, len[0], h2));
		// Equal ECB outputs show that the key unwrapped from KEK 2 is the one that was wrapped
		// from known.
		assertArrayEquals(encrypt(known, SGD_SM4_ECB, IV, DATA), encrypt(h2, SGD_SM4_ECB, IV, DATA));
	}

	@Test
	public void macHmacSm3AndCbcMac() {
		byte[] k = importKey(SM4_KEY), mac = new byte[32];
		int[] len = new int[1];
		assertEquals(0, api.SDF_CalculateMAC(ses, k, SGD_SM3, IV, DATA, DATA.length, mac, len));
		assertEquals(32, len[0]);
		byte[] ipad = new byte[64], opad = new byte[64];
		// The HMAC pads are built by hand: the 16-byte key is zero-filled to SM3's 64-byte block,
		// then XORed with 0x36 and 0x5c.
		for (int i = 0; i < 64; i++) {
			byte b = i < 16 ? SM4_KEY[i] : 0;
			ipad[i] = (byte) (b ^ 0x36);
			opad[i] = (byte) (b ^ 0x5c);
		}
		assertArrayEquals(sm3(cat(opad, sm3(cat(ipad, DATA)))), mac);

		assertEquals(0, api.SDF_CalculateMAC(ses, k, SGD_SM4_CBC, IV, DATA, DATA.length, mac, len));
		assertEquals(16, len[0]);
		// The CBC MAC is the last ciphertext block. DATA is 48 bytes, so that block is bytes 32 to
		// 48 of the CBC output.
		assertArrayEquals(Arrays.copyOfRange(encrypt(k, SGD_SM4_CBC, IV, DATA), 32, 48), Arrays.copyOf(mac, 16));
	}
}
