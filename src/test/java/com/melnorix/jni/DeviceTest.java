/*
 * Exercises SdfJniApi's device and session lifetimes, device info, random bytes and on-device
 * files, asserting each call's exact return code. Handles are 8-byte arrays that an open call
 * fills and later calls pass back; dev and ses come already open from SessionCase.
 */
package com.melnorix.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceTest extends SessionCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAndClosesDeviceEachWay() throws Exception {
		byte[] h = new byte[8];
		assertEquals(0, api.SDF_OpenDevice(h));
		assertEquals(0, api.SDF_CloseDevice(h));
		assertEquals(SDR_INARGERR, api.SDF_CloseDevice(h));
		assertEquals(0, api.SDF_OpenDevice_ex(h, "127.0.0.1".getBytes(), 8008));
		assertEquals(0, api.SDF_CloseDevice(h));
		// 300 lies outside an IPv4 octet's 0 to 255 range, so the address is refused.
		assertEquals(SDR_INARGERR, api.SDF_OpenDevice_ex(h, "127.0.0.300".getBytes(), 8008));
		byte[] path = tmp.newFile("sdf.conf").getPath().getBytes();
		assertEquals(0, api.SDF_OpenDeviceWithPath(path, h));
		assertEquals(0, api.SDF_CloseDevice(h));
		assertEquals(0x0100001D, api.SDF_OpenDeviceWithPath("/no/such/sdf.conf".getBytes(), h));
	}

	@Test
	public void sessionLoopsBackUntilClosed() {
		byte[] s = new byte[8];
		assertEquals(0, api.SDF_OpenSession(dev, s));
		assertEquals(0, api.SDF_LoopBack(s));
		assertEquals(0, api.SDF_CloseSession(s));
		assertEquals(SDR_INARGERR, api.SDF_LoopBack(s));
		// closing the device closes its sessions
		assertEquals(0, api.SDF_CloseDevice(dev));
		// Closing the inherited dev also ends ses, which was opened on it during setup; the
		// teardown's later closes ignore their codes.
		assertEquals(SDR_INARGERR, api.SDF_LoopBack(ses));
	}

	@Test
	public void deviceInfoNamesTheStandIn() {
		byte[] info = new byte[100];
		assertEquals(0, api.SDF_GetDeviceInfo(ses, info));
		// The fields are fixed-width: 40 bytes at offset 0, 16 at 40 and 16 at 56. The third is
		// not trimmed, so it must fill all 16 bytes.
		assertEquals("sdfapi stand-in", new String(info, 0, 40).trim());
		assertEquals("SDF in memory", new String(info, 40, 16).trim());
		assertEquals("0000000000000001", new String(info, 56, 16));
	}

	@Test
	public void randomFillsAndDiffers() {
		byte[] a = new byte[32], b = new byte[32], big = new byte[4096];
		assertEquals(0, api.SDF_GenerateRandom(ses, 32, a));
		assertEquals(0, api.SDF_GenerateRandom(ses, 32, b));
		assertEquals(0, api.SDF_GenerateRandom(ses, 4096, big));
		assertFalse(Arrays.equals(a, b));
		assertFalse(Arrays.equals(new byte[32], Arrays.copyOfRange(big, 4064, 4096)));
	}

	@Test
	public void fileRoundTripAndCodes() {
		byte[] name = "file1".getBytes(), data = "0123456789".getBytes(), back = new byte[16];
		int[] len = {16};
		assertEquals(0, api.SDF_CreateFile(ses, name, 5, 10));
		assertEquals(0x0100001A, api.SDF_CreateFile(ses, name, 5, 10));
		assertEquals(0, api.SDF_WriteFile(ses, name, 5, 0, 10, data));
		// Offset 4 plus 7 bytes ends at 11, past the file's size of 10, so the write fails.
		assertEquals(0x01000013, api.SDF_WriteFile(ses, name, 5, 4, 7, data));
		// len goes in as 16, the most to read, and comes back as 8, which is all that remains of
		// 10 bytes from offset 2.
		assertEquals(0, api.SDF_ReadFile(ses, name, 5, 2, len, back));
		assertEquals(8, len[0]);
		assertArrayEquals("23456789".getBytes(), Arrays.copyOf(back, 8));
		assertEquals(0, api.SDF_DeleteFile(ses, name, 5));
		assertEquals(0x01000012, api.SDF_ReadFile(ses, name, 5, 0, len, back));
	}
}
