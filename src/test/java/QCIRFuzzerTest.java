/*
 * Tests a QCIR formula generator by capturing what it prints and parsing it back. The parser
 * checks the header lines, then each gate line, and requires every gate input to be a variable or
 * an earlier gate. It also walks the tree under each input of the final AND gate to make sure no
 * variable appears twice there. Bad arguments are tested in a child JVM so that the process exit
 * code can be read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class QCIRFuzzerTest {

	/**
	 * Swaps System.out for a buffer while run executes; the finally block puts the old stream back
	 * even if run throws.
	 */
	private static String capture(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	private static String range(int from, int to) {
		return IntStream.rangeClosed(from, to).mapToObj(String::valueOf).collect(Collectors.joining(", "));
	}

	// Checks the formula line by line and returns how many inputs the output AND has.
	private static int check(String out, int m, int n) {
		String[] lines = out.split("\n");
		assertTrue(lines[0], lines[0].startsWith("# stats: " + m + " " + n + " "));
		assertEquals("#QCIR-14", lines[1]);
		assertEquals("forall (" + range(1, m) + ")", lines[2]);
		assertEquals("exists (" + range(m + 1, m + n) + ")", lines[3]);
		assertEquals("output (" + (m + n + 1) + ")", lines[4]);
		Pattern gate = Pattern.compile("(\\d+) = (AND|OR)\\((.*)\\)");
		Map<Integer, List<Integer>> gates = new HashMap<Integer, List<Integer>>();
		for (int i = 5; i < lines.length; i++) {
			Matcher g = gate.matcher(lines[i]);
			assertTrue(lines[i], g.matches());
			List<Integer> inputs = new ArrayList<Integer>();
			for (String s : g.group(3).split(",")) {
				// abs drops negation, so x and -x count as the same variable in both the
				// definition check and the repeat check.
				int in = Math.abs(Integer.parseInt(s.trim()));
				assertTrue(lines[i], in <= m + n || gates.containsKey(in));
				inputs.add(in);
			}
			// put returns null only for a new id, so a repeated gate id fails here.
			assertNull(lines[i], gates.put(Integer.valueOf(g.group(1)), inputs));
		}
		assertTrue(lines[lines.length - 1].startsWith((m + n + 1) + " = AND("));
		// Each input of the output AND is walked with a stack, expanding gate ids above m + n into
		// their inputs.
		for (int or : gates.get(m + n + 1)) {
			Set<Integer> seen = new HashSet<Integer>();
			List<Integer> todo = new ArrayList<Integer>(gates.get(or));
			while (!todo.isEmpty()) {
				int in = todo.remove(todo.size() - 1);
				if (in > m + n)
					todo.addAll(gates.get(in));
				else
					assertTrue("variable " + in + " twice under " + or, seen.add(in));
			}
		}
		return gates.get(m + n + 1).size();
	}

	@Test(timeout = 10000)
	public void mainPrintsAFormula() {
		String out = capture(() -> QCIRFuzzer.main(new String[] {"4", "8"}));
		// Token 4 of the header, after "#", "stats:", m and n, is read as c; with n = 8 the AND
		// must have round(c * 8) inputs.
		double c = Double.parseDouble(out.split("\n")[0].split(" ")[4]);
		assertEquals(Math.round(c * 8), check(out, 4, 8));
	}

	@Test
	public void badArgumentsPrintUsageAndExit1() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (String[] args : new String[][] {{"x", "8"}, {"4", "7"}}) {
			// A separate JVM with the same classpath runs main, so its exit code and stderr can be
			// checked; "x" is not a number and 7 is not above 7.
			Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "QCIRFuzzer", args[0], args[1]).start();
			String out = new String(p.getInputStream().readAllBytes());
			String err = new String(p.getErrorStream().readAllBytes());
			assertEquals(1, p.waitFor());
			assertEquals("", out);
			assertTrue(err, err.startsWith("usage: qcir-fuzz m n"));
			assertTrue(err, err.contains("n ... number of existentials (must be > 7)"));
		}
	}

	@Test(timeout = 10000)
	public void callerGetsRoundCTimesNOrs() {
		// With n = 10 and c = 2.5, round(2.5 * 10) gives 25 AND inputs.
		String out = capture(() -> new QCIRFuzzer(5, 10, 2.5).generateQCIR());
		assertEquals(25, check(out, 5, 10));
	}
}
