/*
 * Holds one episode's per-step rewards; computeCumulativeScore sums them into cumulative_score,
 * which getValue hands to DataPoint consumers, so the value stays 0 or stale until that method
 * runs.
 */
package uk.ac.hw.mdps;

import java.util.ArrayList;

import uk.ac.hw.utils.DataPoint;

public class EpisodeStats implements DataPoint {
    ArrayList<Float> scores;
    float cumulative_score;
	
    EpisodeStats() {
        scores = new ArrayList<Float>();
        cumulative_score = 0;
    }
    
    void addScore( float score ) {
    	scores.add(score);
    }

    void computeCumulativeScore() {
    	// Reset first so that repeated calls do not add the sum twice.
    	cumulative_score = 0;
    	for( Float sc : scores ) {
    		cumulative_score += sc;
    	}
    }
    
    boolean isEmpty() {
        return scores.isEmpty();
    }

    int getSize() {
        return scores.size();
    }
    
    @Override
    public float getValue() {
        return cumulative_score;
    }

    String getSummary() {
        return String.format( "Cumulative score in this episode: %.2f (in %d turns)", cumulative_score, scores.size() );   
    }
}
