/*
 * End-to-end tests that start PolicyTester and MemoryTester through their entry points and capture
 * standard output. The tests then check the printed text, the latest log under logs/ and the
 * policy file under training/. Settings for SARSA and LVFA are copies of the shared test settings
 * with only LEARNING_ALGORITHM changed. Tabular policy files are checked by a line pattern, and
 * LVFA weight files by their shape, their bounds and a load-and-rewrite round trip.
 */
package uk.ac.hw.mdps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Starts the programs as their users do. Runs with target/ as the working directory.
 */
public class PolicyTesterTest {

	/** What the program prints, up to 64 KiB; the rest is dropped. */
	static String captureOut(Runnable program) {
		StringBuilder out = new StringBuilder();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Each byte becomes one char, which matches the text only for single-byte
				// characters.
				if (out.length() < 65536) out.append((char) b);
			}
		}, false));
		try {
			program.run();
		} finally {
			// Restored in finally, so that a failing program does not leave System.out redirected
			// for later tests.
			System.setOut(saved);
		}
		return out.toString();
	}

	/** A copy of the shipped settings with the given algorithm. */
	private static String settingsFor(String algorithm) throws IOException {
		// The copy is written in the working directory, for example SARSA.cfg.
		String path = algorithm + ".cfg";
		try (FileOutputStream out = new FileOutputStream(path)) {
			MDPTest.settings("LEARNING_ALGORITHM", algorithm).store(out, null);
		}
		return path;
	}

	/** Runs PolicyTester, checks what it prints and its log, and gives the policy file's lines. */
	private static List<String> trainAndSave(String settings) throws IOException {
		String out = captureOut(() -> PolicyTester.main(new String[] {settings}));
		assertTrue(out.contains("TASK_SUCCESS = 100.00"), out);
		assertTrue(out.endsWith("DONE!!!\n"), out);
		String log;
		try (Stream<Path> logs = Files.list(Path.of("logs"))) {
			// Takes the .log file whose path sorts last; get() throws if logs/ holds no .log file.
			log = Files.readString(logs.filter(f -> f.toString().endsWith(".log")).max(Path::compareTo).get());
		}
		assertTrue(log.contains("MDP configuration:"));
		assertTrue(log.contains("Policy configuration:"));
		// The number of split pieces minus one counts the "Stats: " markers, and 50 are expected.
		assertEquals(50, log.split("Stats: ").length - 1);
		assertFalse(log.contains("<level>SEVERE</level>"), log);
		assertFalse(log.contains("Number format exception"), log);
		return Files.readAllLines(Path.of("training/test-policy.pcy"));
	}

	private static void assertTabular(List<String> policy) {
		assertFalse(policy.isEmpty());
		// Each line holds a state index, five single-digit features, 21 value,visits entries and
		// the greedy action.
		for (String line : policy)
			assertTrue(line.matches("\\d+ \\|( \\d){5} \\|( \\S+,\\d+){21} \\| \\d+"), line);
	}

	@Test
	public void mccTrainsSavesAndReadsBack() throws IOException {
		assertTabular(trainAndSave("../learning_settings_test.cfg"));
	}

	@Test
	public void sarsaTrainsSavesAndReadsBack() throws IOException {
		assertTabular(trainAndSave(settingsFor("SARSA")));
	}

	@Test
	public void lvfaSavesFiniteWeightsAndReadsThemBack() throws IOException {
		List<String> weights = trainAndSave(settingsFor("LVFA"));
		assertEquals(21, weights.size());
		for (int k = 0; k < 21; k++) {
			String[] line = weights.get(k).split(" ");
			assertEquals("lvfa>", line[0]);
			assertEquals(k + ":", line[1]);
			// Each line has "lvfa>", the action tag and 24 weights: one bias plus the 3+5+4+6+5 =
			// 23 one-hot slots of the MDP built below.
			assertEquals(2 + 24, line.length);
			for (int i = 2; i < line.length; i++) assertTrue(Math.abs(Double.parseDouble(line[i])) < 1e4, line[i]);
		}
		MDP mdp = new MDP("", 5, new int[] {3,5,4,6,5}, 21);
		mdp.loadPolicy("training/test-policy.pcy");
		mdp.writePolicy("lvfa-copy.pcy");
		assertEquals(weights, Files.readAllLines(Path.of("training/lvfa-copy.pcy")));
	}

	@Test
	public void missingSettingsFileIsReported() {
		String out = captureOut(() -> PolicyTester.main(new String[] {"no-such.cfg"}));
		// Only this one line may be printed: no stack trace and no other output.
		assertEquals("Configuration file not found: no-such.cfg\n", out);
	}

	@Test
	public void stateIndexIsRecoveredFromFeatures() throws IOException {
		MDP.loadConfig(MDPTest.settings());
		String[] lines = captureOut(PolicyTester::run_test_2).split("\n");
		assertEquals(24, lines.length);
		for (int i = 0; i < 24; i++)
			assertTrue(lines[i].matches("state: " + i + "; features: \\d \\d \\d; recovered state: " + i), lines[i]);
		// the last feature varies fastest
		assertEquals("state: 13; features: 1 1 1; recovered state: 13", lines[13]);
	}

	@Test
	public void policyTextRoundTrip() throws IOException {
		MDP.loadConfig(MDPTest.settings());
		// Deleting the file first ensures that the comparison below reads a file written by this
		// run.
		new File("training/policy2a.pcy").delete();
		PolicyTester.run_test();
		List<String> written = MDPTest.withoutGreedyAction("training/policy.pcy");
		assertEquals(4, written.size());
		assertEquals("3 | 1 1 | 0.0,1 0.0,1 0.0,1 ", written.get(3));
		assertEquals(written, MDPTest.withoutGreedyAction("training/policy2a.pcy"));
	}

	@Test
	public void memoryTesterEchoesEachRound() {
		String[] lines = captureOut(() -> MemoryTester.main(new String[0])).split("\n");
		String pairs = lines[0].trim();
		assertEquals(50, pairs.split(" ").length);
		assertTrue(pairs.matches("(\\(\\d,\\d\\) ?)+"), pairs);
		// The echo line is the same pair list with round brackets turned into square ones,
		// prefixed by "==> ".
		assertEquals("==> " + pairs.replace('(', '[').replace(')', ']'), lines[1]);
	}
}
