/*
 * Tests for the statistics helpers, probability sampling, normalisation, the Kullback-Leibler
 * divergence and the prefixing logger, each checked against small hand-computed values.
 */
package uk.ac.hw.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

public class UtilsTest {

	private static List<DataPoint> points(float... values) {
		List<DataPoint> list = new ArrayList<DataPoint>();
		// DataPoint is built from a lambda, so each point just returns its float.
		for (float v : values) list.add(() -> v);
		return list;
	}

	@Test
	public void statsUtilsMeanVarianceAndIntervals() {
		List<DataPoint> scores = points(1, 3, 5, 7);
		assertEquals(4, StatsUtils.getMean(scores), 1e-6);
		// With mean 4, the squared deviations 9+1+1+9 = 20 are divided by n = 4, giving 5.
		assertEquals(5, StatsUtils.getVariance(scores, 4), 1e-6);
		assertEquals(0, StatsUtils.getVariance(points(9), 9), 1e-6);
		assertEquals(0, StatsUtils.getMean(points()), 1e-6);
		// The standard deviation is divided by the square root of the count: 2/sqrt(4) = 1, and a
		// count of 0 yields 0.
		assertEquals(1, StatsUtils.getStdErr(2, 4), 1e-6);
		assertEquals(0, StatsUtils.getStdErr(2, 0), 1e-6);
		assertEquals(1.96 * Math.sqrt(5) / 2, StatsUtils.getConfInterval(scores), 1e-5);
		assertEquals(1.96 * Math.sqrt(0.25 / 100), StatsUtils.getConfInterval(0.5f, 100), 1e-6);
	}

	@Test
	public void sampleFromProbs() {
		Random rand = new Random(1);
		int[] counts = new int[3];
		// The fixed seed makes the counts repeatable; a weight of 0.2 leads to about 200 picks out
		// of 1000.
		for (int i = 0; i < 1000; i++) counts[Utils.sampleFromProbs(new double[] {0, 0.2, 0.8}, 3, rand)]++;
		assertEquals(0, counts[0]);
		assertTrue(counts[1] > 100 && counts[1] < 300, "" + counts[1]);
		// the last weight is implied by the rest
		assertEquals(1, Utils.sampleFromProbs(new double[] {0, 1, 5}, 3, rand));
		assertEquals(-1, Utils.sampleFromProbs(new double[] {1.5, 0, 0}, 3, rand));
	}

	@Test
	public void normaliseAndKullbackLeibler() {
		double[] probs = {1, 3};
		Utils.normalise(probs, 2);
		assertArrayEquals(new double[] {0.25, 0.75}, probs, 1e-9);
		double[] zeros = {0, 0};
		// An all-zero array stays zero instead of being divided by its zero sum.
		Utils.normalise(zeros, 2);
		assertArrayEquals(new double[] {0, 0}, zeros);
		assertEquals(0, Utils.getKullbackLeiblerDivergence(probs, probs, 2), 1e-9);
		assertEquals(0.5 * Math.log(0.5 / 0.25) + 0.5 * Math.log(0.5 / 0.75),
				Utils.getKullbackLeiblerDivergence(new double[] {0.5, 0.5}, probs, 2), 1e-9);
	}

	@Test
	public void myLoggerPrefixesMessages() {
		List<String> messages = new ArrayList<String>();
		MyLogger logger = new MyLogger(Logger.getLogger("uk.ac.hw.utils.test"));
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
			@Override public void flush() {}
			@Override public void close() {}
		});
		// The threshold is INFO, so the FINE message below is filtered out.
		logger.parseLevel("INFO");
		logger.logf(Level.INFO, "Net", "%s %d", "up", 2);
		logger.log(Level.INFO, "plain");
		logger.log(Level.FINE, "Net", "filtered");
		// logf adds the "Net> " prefix, while the single-argument log is left unprefixed.
		assertEquals(List.of("Net> up 2", "plain"), messages);
	}
}
