/*
 * Runs the two console programs, mainTest and StableTest, with System.out captured, and checks
 * their printed text for failure markers, comparison lines and per-thread counters.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnorix.jni.SdfJniApi;
import org.junit.Test;

public class ProgramsTest {
	interface Program {
		void run() throws Exception;
	}

	/**
	 * System.out is swapped for an autoflushing buffer and restored in finally, so a program that
	 * throws still leaves the real stream in place.
	 */
	static String output(Program program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		System.setOut(new PrintStream(caught, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return caught.toString();
	}

	@Test
	public void smokeRunSucceedsEveryStep() throws Exception {
		String out = output(() -> mainTest.main(new String[0]));
		assertFalse(out, out.contains("faild"));
		int compared = 0;
		for (String line : out.split("\n"))
			if (line.startsWith("==>")) {
				assertTrue(line, line.endsWith("plain is equals deData"));
				compared++;
			}
		// Exactly 11 lines start with ==>, and each must end with the equality message.
		assertEquals(11, compared);
		assertTrue(out.contains("Test Group Test end"));
	}

	@Test
	public void stabilityRunOnTwoThreadsReachesItsTotals() throws Exception {
		// a file "test" on the device meanwhile: a thread name cut to its first 4 bytes would meet it
		SdfJniApi sja = new SdfJniApi();
		byte[] dev = new byte[8], ses = new byte[8];
		assertEquals(0, sja.SDF_OpenDevice(dev));
		assertEquals(0, sja.SDF_OpenSession(dev, ses));
		assertEquals(0, sja.SDF_CreateFile(ses, "test".getBytes(), 4, 16));
		String out = output(() -> StableTest.main(new String[] {"2"}));
		sja.SDF_CloseDevice(dev);
		Map<String, Integer> want = new HashMap<>();
		String[] totals = ("rand 384 hash 384 hash_pub 384 sign_in 384 sign_ex 384 SM2_ENC 3072 SGD_SM4_ECB 381 "
				+ "SGD_SM4_CBC 381 SGD_SM4_CFB 381 SGD_SM4_OFB 381 MAC 270 file 3 dev 3").split(" ");
		for (int i = 0; i < totals.length; i += 2)
			want.put(totals[i], Integer.valueOf(totals[i + 1]));
		// The groups are thread number, counter name, ok count and err count. The greedy name
		// still yields SGD_SM4_ECB from SGD_SM4_ECB_ok by backtracking.
		Matcher m = Pattern.compile(" Thread (\\d+) (\\w+)_ok (\\d+) \\w+_err (\\d+)").matcher(out);
		Set<String> threads = new HashSet<>();
		int checked = 0;
		while (m.find()) {
			threads.add(m.group(1));
			// Every matched counter's error count must be zero, whether or not its name is in
			// want.
			assertEquals(m.group(), "0", m.group(4));
			if (want.containsKey(m.group(2))) {
				assertEquals(m.group(), want.get(m.group(2)), Integer.valueOf(m.group(3)));
				checked++;
			}
		}
		assertEquals(2, threads.size());
		// Each of the 2 threads must report all 13 named totals, so 26 matches.
		assertEquals(2 * want.size(), checked);
	}
}
