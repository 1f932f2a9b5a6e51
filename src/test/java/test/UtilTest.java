/*
 * Checks Util's file logging, hex and decimal formatting, little-endian int conversion and
 * byte-array comparison against exact expected output.
 */
package test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printToFileLinesByRet() throws Exception {
		File f = tmp.newFile();
		Util.printToFile(f.getPath(), 0, "A");
		Util.printToFile(f.getPath(), 1, "B");
		Util.printToFile(f.getPath(), 0x1000008, "C");
		List<String> lines = Files.readAllLines(f.toPath());
		String date = "\\d{4}_\\d\\d_\\d\\d :\\d\\d:\\d\\d:\\d\\d";
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).matches(date + "  A success"));
		// A return of 1 writes the message with no line end, so C's entry continues the second
		// line. 0x1000008 adds the code in upper-case hex, then faild and a tab.
		assertTrue(lines.get(1).matches(date + "  B" + date + "  C ret= 0X1000008  faild\tXXXXXXXX"));
	}

	@Test
	public void writeToFileHexAndBlank() throws Exception {
		File f = tmp.newFile();
		Util.writeToFile(f.getPath(), "key", new byte[] {0x0a, (byte) 0xff});
		Util.writeToFile(f.getPath(), "empty", new byte[0]);
		// Each entry ends with a newline, and an empty array writes only that newline.
		assertEquals("key= 0aff\n\n", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void bytesToStrings() {
		byte[] b = {1, (byte) 0xff, 0x0a, 0, 0, 0, 0, 0, 7};
		assertEquals("01ff0a", Util.Bytes2HexString(b, 3));
		assertEquals("", Util.Bytes2HexString(b, 10));
		assertNull(Util.Bytes2HexString(null, 0));
		// Each byte is printed unsigned after a space, with a newline after every 8 values.
		assertEquals(" 1 255 10 0 0 0 0 0\n 7", Util.Bytes2String(b, 9));
	}

	@Test
	public void intsLittleEndian() {
		assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, Util.int2Bytes(0x12345678));
		// Four bytes are read from offset 1, least significant first: ff, 80, 0, 0 gives 0x80ff.
		assertEquals(0x80ff, Util.Bytes2Int(new byte[] {9, (byte) 0xff, (byte) 0x80, 0, 0}, 1));
		assertEquals(-2, Util.Bytes2Int(Util.int2Bytes(-2), 0));
	}

	@Test
	public void compareTwoByteCases() {
		// Two nulls compare unequal.
		assertFalse(Util.compareTwoByte(null, null));
		assertFalse(Util.compareTwoByte(new byte[1], new byte[2]));
		assertFalse(Util.compareTwoByte(new byte[] {1}, new byte[] {2}));
		assertTrue(Util.compareTwoByte(new byte[] {1, 2}, new byte[] {1, 2}));
	}
}
