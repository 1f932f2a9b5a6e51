/*
 * Shared base for the JNI tests: a fixed SM4 key, an IV and a 48-byte message, byte builders, and
 * wrappers that hash, import keys and encrypt or decrypt on the session ses, failing the test on
 * any nonzero return. The wrappers depend on open() having filled dev and ses first.
 */
package com.melnorix.jni;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import com.melnorix.util.AlgrithmID;
import org.junit.After;
import org.junit.Before;

/** Opens a device and a session of its own for each test, and closes both after it. */
public abstract class SessionCase {
	static final int SDR_INARGERR = 0x0100001D;
	static final byte[] SM4_KEY = hex("0123456789abcdeffedcba9876543210");
	static final byte[] IV = "asdf1234asdf1234".getBytes();
	static final byte[] DATA = "0123456789abcdef0123456789ABCDEF0123456789abcdef".getBytes();
	protected final SdfJniApi api = new SdfJniApi();
	protected final byte[] dev = new byte[8];
	protected final byte[] ses = new byte[8];

	@Before
	public void open() {
		assertEquals(0, api.SDF_OpenDevice(dev));
		assertEquals(0, api.SDF_OpenSession(dev, ses));
	}

	@After
	public void close() {
		// Return codes are ignored, so teardown still passes when a test has already closed the
		// session or device.
		api.SDF_CloseSession(ses);
		api.SDF_CloseDevice(dev);
	}

	static byte[] hex(String s) {
		// The 01 prefix keeps leading zero bytes through BigInteger and is then dropped: "00ff"
		// gives {1,0,ff}, then {0,ff}. s needs an even number of digits.
		byte[] b = new BigInteger("01" + s, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** plain SM3 on the device */
	byte[] sm3(byte[] data) {
		byte[] h = new byte[32];
		assertEquals(0, api.SDF_HashInit(ses, AlgrithmID.SGD_SM3, null, null, 0));
		assertEquals(0, api.SDF_HashUpdate(ses, data, data.length));
		assertEquals(0, api.SDF_HashFinal(ses, h, new int[1]));
		return h;
	}

	/** a session key imported from its bytes */
	byte[] importKey(byte[] key) {
		byte[] h = new byte[8];
		assertEquals(0, api.SDF_ImportKey(ses, key, key.length, h));
		return h;
	}

	byte[] encrypt(byte[] key, int alg, byte[] iv, byte[] data) {
		byte[] out = new byte[data.length];
		int[] n = new int[1];
		assertEquals(0, api.SDF_Encrypt(ses, key, alg, iv, data, data.length, out, n));
		// The output buffer is sized to the input and the returned length must match it, so only
		// modes that keep the length fit.
		assertEquals(data.length, n[0]);
		return out;
	}

	byte[] decrypt(byte[] key, int alg, byte[] iv, byte[] data) {
		byte[] out = new byte[data.length];
		assertEquals(0, api.SDF_Decrypt(ses, key, alg, iv, data, data.length, out, new int[1]));
		return out;
	}
}
