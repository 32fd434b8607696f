/*
 * Gathers per-episode reward lists into a corpus and derives averages and spreads over it. A
 * caller opens an episode with startNewEpisode, feeds rewards through addScore, then commits it
 * with processLatestEpisode. computeAvgScore must run before computeStdErrs, which reads the means
 * and cumulative scores it leaves behind.
 */
package uk.ac.hw.mdps;

import java.util.ArrayList;

import uk.ac.hw.utils.StatsUtils;

public class CorpusStats {
    private ArrayList<EpisodeStats> corpus = new ArrayList<EpisodeStats>();
    /**
     * Null until startNewEpisode runs, so calling addScore first throws a NullPointerException.
     */
    private EpisodeStats current_episode;
    private float avg_score = 0F;
    private float avg_score_stdev;
    private float avg_score_stderr;
    private float avg_episode_length;
    private float avg_episode_length_stdev;
    private float avg_episode_length_stderr;
	
 	
	public void startNewEpisode() {
		current_episode = new EpisodeStats();
	}
	
	/**
	 * Appends the current object itself, so a second call without a new episode stores that
	 * episode twice.
	 */
	public void processLatestEpisode() {
		corpus.add(current_episode);
	}
	
	public void addScore( float score ) {
		current_episode.addScore(score);
	}
	
	public void computeStats() {
	    int n = corpus.size();
        avg_score = StatsUtils.getMean(corpus);
        avg_score_stdev = (float) Math.sqrt(StatsUtils.getVariance(corpus, avg_score));
        avg_score_stderr = StatsUtils.getStdErr(avg_score_stdev, n);	    
	}


	/**
	 * Refreshes each episode's cumulative score, then divides the totals by the episode count;
	 * with no episodes the float divisions give NaN.
	 */
	public void computeAvgScore() {
		float sum = 0;
		float eplth_sum = 0;
		for( EpisodeStats es : corpus ) {
			es.computeCumulativeScore();
			sum += es.cumulative_score;
			eplth_sum += es.getSize();
		}
		avg_score = sum/corpus.size();
		avg_episode_length = eplth_sum/corpus.size();
	}
	
	/**
	 * Divides by n, not n-1. For example, scores 2 and 4 with mean 3 give sum_sqrs 2, stdev
	 * sqrt(2/2)=1 and stderr 1/sqrt(2)≈0.71.
	 */
	public void computeStdErrs() {
	    float rootOfSampleSize = (float) Math.sqrt(corpus.size());
		float sum_sqrs = 0;
		float sum_sqrs_el = 0;		
		for ( EpisodeStats es : corpus ) {
		    sum_sqrs += Math.pow(es.cumulative_score-avg_score, 2);
		    sum_sqrs_el += Math.pow(es.getSize()-avg_episode_length, 2);
		}
		avg_score_stdev = (float) Math.sqrt(sum_sqrs/corpus.size());
		avg_score_stderr = avg_score_stdev/rootOfSampleSize;
		avg_episode_length_stdev = (float) Math.sqrt(sum_sqrs_el/corpus.size());
		avg_episode_length_stderr = avg_episode_length_stdev/rootOfSampleSize;
	}
	
	public int getSize() {
		return corpus.size();
	}

	public void removeFirst() {
		corpus.remove(0);
	}

	public String getSummary() {
		String result = "";
		result += String.format("\tNumber of episodes: %d (average length: %.2f)\n",corpus.size(),avg_episode_length);
		result += String.format("\tAverage score: %.2f\n",avg_score);		
        return result;
    }

	public String getCompactSummary() {
		return String.format("%d\t%.2f\t%.2f\n",corpus.size(),avg_episode_length,avg_score);		
	}
}
