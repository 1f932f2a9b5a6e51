package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ProgramsTest {
	static String output(Runnable program) {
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
	public void smokeRunSucceedsEveryStep() {
		String out = output(() -> mainTest.main(new String[0]));
		assertFalse(out, out.contains("faild"));
		int compared = 0;
		for (String line : out.split("\n"))
			if (line.startsWith("==>")) {
				assertTrue(line, line.endsWith("plain is equals deData"));
				compared++;
			}
		assertEquals(11, compared);
		assertTrue(out.contains("Test Group Test end"));
	}
}
