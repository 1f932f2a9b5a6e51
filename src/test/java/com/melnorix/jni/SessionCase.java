package com.melnorix.jni;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;

/** Opens a device and a session of its own for each test, and closes both after it. */
public abstract class SessionCase {
	static final int SDR_INARGERR = 0x0100001D;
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
		api.SDF_CloseSession(ses);
		api.SDF_CloseDevice(dev);
	}
}
