/*
 * Unit tests that build small MDPs and policies from the test settings file and check each
 * learning rule against hand-worked numbers. settings() loads the file one directory up and
 * overlays chosen keys. load() passes the result to MDP.loadConfig before constructing an MDP with
 * one feature of four values, so the configuration is in place before any MDP or policy exists.
 * Episodes are driven by step(), which chooses an action and then records a reward, and are closed
 * by update(). Policy files written to training/ are compared line by line without their last
 * column.
 */
package uk.ac.hw.mdps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Runs with target/ as the working directory (see the pom), so logs/ and training/ go there.
 */
public class MDPTest {

	/** The shipped settings with some keys replaced, given as key, value, key, value... */
	static Properties settings(String... kv) throws IOException {
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream("../learning_settings_test.cfg")) {
			config.load(in);
		}
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// kv[i+1]; settings("DISCOUNT_FACTOR", "0.9") replaces just that one key.
		for (int i = 0; i < kv.length; i += 2) config.setProperty(kv[i], kv[i+1]);
		return config;
	}

	static MDP load(int num_actions, String... kv) throws IOException {
		MDP.loadConfig(settings(kv));
		return new MDP("test", 1, new int[] {4}, num_actions);
	}

	/** Policy lines without the greedy action column, where ties break at random. */
	static List<String> withoutGreedyAction(String file) throws IOException {
		List<String> lines = new ArrayList<String>();
		// Cuts at the last '|' and drops it, keeping the space before it; a line with no '|' gives
		// index -1 and throws.
		for (String line : Files.readAllLines(Path.of(file))) lines.add(line.substring(0, line.lastIndexOf('|')));
		return lines;
	}

	private static void step(Policy p, int s, float reward) {
		p.getNextActionIndex(s);
		p.recordReward(reward);
	}

	@Test
	public void mccKeepsIncrementalMeanOfDiscountedReturns() throws IOException {
		MDP mdp = load(1, "DISCOUNT_FACTOR", "0.9");
		Policy p = new MCCPolicy(mdp, 4, 1);
		step(p, 0, -1);
		step(p, 1, 10);
		p.update();
		// Returns are built from the last step back: the second pair gets 10, and the first gets
		// -1 + 0.9*10 = 8.
		assertEquals(10, p.getValueAt(1, 0), 1e-5);
		assertEquals(-1 + 0.9 * 10, p.getValueAt(0, 0), 1e-5);
		step(p, 0, 2);
		p.update();
		// The second episode has a single pair with return 2, so the incremental mean over two
		// visits is (8 + 2)/2 = 5.
		assertEquals((8 + 2) / 2.0, p.getValueAt(0, 0), 1e-5);
		assertEquals(2, p.getNumVisitsAt(0, 0));
	}

	@Test
	public void sarsaUpdatesEachStepTowardsRewardPlusNextValue() throws IOException {
		MDP mdp = load(1, "DISCOUNT_FACTOR", "0.9", "LEARNING_RATE", "0.5", "LEARNING_ALGORITHM", "SARSA");
		Policy p = new SARSAPolicy(mdp, 4, 1);
		for (int episode = 0; episode < 2; episode++) {
			step(p, 0, -1);
			step(p, 1, 10);
			// The history is walked from its oldest pair, so in the second episode Q(0) is updated
			// while Q(1) still holds 5: -0.5 + 0.5*(-1 + 4.5 + 0.5) = 1.5.
			p.update();
		}
		// first episode: Q(0) = 0.5*(-1) = -0.5, Q(1) = 0.5*10 = 5
		assertEquals(-0.5 + 0.5 * (-1 + 0.9 * 5 + 0.5), p.getValueAt(0, 0), 1e-5);
		// The last pair has no successor, so Q(1) = 5 + 0.5*(10 + 0 - 5) = 7.5.
		assertEquals(5 + 0.5 * (10 - 5), p.getValueAt(1, 0), 1e-5);
		assertEquals(2, p.getNumVisitsAt(1, 0));
	}

	@Test
	public void lvfaMovesOnlyWeightsOfActiveFeatures() throws IOException {
		MDP mdp = load(1, "LEARNING_ALGORITHM", "LVFA", "LRATE_C1", "1", "LRATE_C2", "1");
		LVFAPolicy p = new LVFAPolicy(mdp, 4, 1);
		step(p, 2, 4);
		p.update();
		// first visit: rate 1/(1+1); bias and the one-hot slot of value 2 are active
		assertArrayEquals(new double[] {2, 0, 0, 2, 0}, p.value_function_weights[0], 1e-6);
		// Five weights are the bias plus four one-hot slots; with rate 0.5 and error 4, each
		// active weight gains 2, so the value is 2 + 2 = 4.
		assertEquals(4, p.getValueAt(2, 0), 1e-6);
	}

	@Test
	public void softmaxProbabilitiesAreRefreshedOnUpdateAndPickTheAction() throws IOException {
		MDP mdp = load(2, "TEMPERATURE", "0.5", "EXPLORATION_RATE", "0");
		Policy p = new MCCPolicy(mdp, 4, 2);
		int a = p.getNextActionIndex(0);
		p.recordReward(10);
		p.update();
		// After the MCC update, the chosen action holds 10 and the other holds 0, so the softmax
		// weights are exp(20) and exp(0).
		double e = Math.exp(10 / 0.5);
		assertEquals(e / (e + 1), p.getPolicyValueAt(0, a).prob, 1e-9);
		assertEquals(1 / (e + 1), p.getPolicyValueAt(0, 1 - a).prob, 1e-9);
		// the cached probabilities, not the greedy values, choose until the next update
		p.setValueAt(0, 1 - a, 100);
		// The other action's cached probability, 1/(exp(20)+1), is about 2e-9, so all twenty draws
		// land on a.
		for (int i = 0; i < 20; i++) assertEquals(a, p.getNextActionIndex(0));
	}

	@Test
	public void restrictedActionSets() throws IOException {
		// An exploration rate of 1 makes every choice random, so the repeated answer of 2 can only
		// come from the restricted set.
		MDP.loadConfig(settings("RESTRICTED_ACTION_SETS", "true", "EXPLORATION_RATE", "1"));
		MDP mdp = new MDP("test", 1, new int[] {2}, 3);
		assertEquals(-1, mdp.getLastAction());
		mdp.removeActions(0, new ArrayList<Integer>(List.of(0, 1)));
		assertEquals(List.of(2), mdp.getStateActionSet(0));
		assertEquals(List.of(0, 1, 2), mdp.getStateActionSet(1));
		for (int i = 0; i < 10; i++) assertEquals(2, mdp.getNextActionIndex(0));
		mdp.getNextActionIndex(1);
		// Cancelling the action chosen in state 1 leaves the earlier choice in state 0, action 2,
		// as the last action.
		mdp.cancelLastAction();
		assertEquals(2, mdp.getLastAction());
	}

	@Test
	public void policyRoundTripsAsObjectsAndFromStream() throws IOException {
		MDP mdp = load(1, "EXPLORATION_RATE", "1");
		// Twenty steps with rewards from -3 to 3 and an update at i = 0, 3, ..., 18, giving seven
		// updates.
		for (int i = 0; i < 20; i++) {
			mdp.getNextActionIndex(i % 4);
			mdp.recordReward(i % 7 - 3);
			if (i % 3 == 0) mdp.update();
		}
		mdp.writePolicy("mdp-test.pcy");
		mdp.writePolicy("mdp-test.obj", true);
		List<String> written = withoutGreedyAction("training/mdp-test.pcy");
		assertEquals(4, written.size());

		MDP from_objects = new MDP("test", 1, new int[] {4}, 1);
		from_objects.loadPolicy("training/mdp-test.obj", true);
		from_objects.writePolicy("from-objects.pcy");
		assertEquals(written, withoutGreedyAction("training/from-objects.pcy"));

		MDP from_stream = new MDP("test", 1, new int[] {4}, 1);
		from_stream.loadPolicy(new FileInputStream("training/mdp-test.pcy"));
		from_stream.writePolicy("from-stream.pcy");
		assertEquals(written, withoutGreedyAction("training/from-stream.pcy"));
	}

	@Test
	public void statisticsKeepTheLastWindowOfEpisodes() throws IOException {
		MDP mdp = load(1, "AVG_SCORE_WINDOW_SIZE", "2");
		for (int reward = 1; reward <= 3; reward++) {
			mdp.getNextActionIndex(0);
			mdp.recordReward(reward);
			mdp.getNextActionIndex(1);
			mdp.update();
		}
		mdp.getNextActionIndex(0);
		mdp.recordReward(50);
		mdp.saveStats();
		assertEquals(-1, mdp.getLastAction());
		mdp.computeStatistics();
		// With a window of 2, the average 2.50 is the mean of the last two completed episodes, 2
		// and 3; the pending reward of 50 is not among them.
		assertEquals("2\t2.00\t2.50\n", mdp.corpus_stats.getCompactSummary());
		assertTrue(mdp.corpus_stats.getSummary().contains("Average score: 2.50"));
	}

	@Test
	public void corpusStatsUsePopulationDeviation() throws Exception {
		CorpusStats stats = new CorpusStats();
		for (float score : new float[] {1, 3}) {
			stats.startNewEpisode();
			stats.addScore(score);
			stats.processLatestEpisode();
		}
		stats.computeAvgScore();
		stats.computeStdErrs();
		// For scores 1 and 3 the mean is 2; squared deviations 1 + 1 over n = 2 give a deviation
		// of 1 and a standard error of 1/sqrt(2).
		assertEquals(1, field(stats, "avg_score_stdev"), 1e-6);
		assertEquals(1 / Math.sqrt(2), field(stats, "avg_score_stderr"), 1e-6);
		stats.computeStats();
		assertEquals(2, field(stats, "avg_score"), 1e-6);
		assertEquals(1, field(stats, "avg_score_stdev"), 1e-6);
	}

	private static float field(CorpusStats stats, String name) throws Exception {
		// Reflection reads private float fields; a missing or non-float field throws.
		Field f = CorpusStats.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(stats);
	}

	@Test
	public void explorationDiscountShrinksEpsilonAndTemperature() throws IOException {
		MDP.loadConfig(settings("EXPLORATION_RATE", "0.5", "EXPLORATION_DISCOUNT_FACTOR", "0.9",
				"TEMPERATURE", "2", "TEMPERATURE_DISCOUNT_FACTOR", "0.5"));
		Policy.applyExplorationDiscount();
		// Each rate is multiplied by its discount factor once: 0.5*0.9 = 0.45 and 2*0.5 = 1.
		assertEquals(0.45, Policy.exploration_rate, 1e-6);
		assertEquals(1, Policy.temperature, 1e-6);
	}

	@Test
	public void settingsLoadWhenTheLogFileCannotBeOpened() throws IOException {
		// A plain file named not-a-dir means not-a-dir/logs can never be created as a directory.
		new FileOutputStream("not-a-dir").close();
		MDP.logger = null;
		MDP mdp = load(2, "LOGGING_DIR", "not-a-dir/logs");
		assertNotNull(MDP.logger);
		assertEquals(-1, mdp.getLastAction());
	}
}
