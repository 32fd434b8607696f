package uk.ac.hw.mdps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import uk.ac.hw.utils.MyLogger;

/** Markov Decision Process
 *  A PFSM where state is represented by a set of features, and
 *  which implements some learning procedure to optimise the policy.
 *  Each MDP has a certain state set, available actions associated
 *  with each state, and a policy which uses the state and the 
 *  environment reward to learn how to best achieve that reward.
 *  
 *  This class provides the options for setting up the MDP, using 
 *  specific throughout the simulations.
*/
public class MDP {

	/**
	 * The constructor compares learning_algorithm with these names. loadConfig must therefore set
	 * it before any MDP is built.
	 */
	public static String MCC = "MCC";
	public static String SARSA = "SARSA";
	public static String LVFA = "LVFA";
	public static String learning_algorithm = MCC;
    private static String policy_filename;
	public static boolean POLICY_OPTIMISATION = true;
    private static String POLICY_SAVING_DIR = "";
	private static int AVG_SCORE_WINDOW_SIZE = 50;
  /**
   * Stays null until setupLogging runs. The constructor and all logging depend on it.
   */
  protected static MyLogger logger;
	protected static Random rand_num_gen = new Random();

	public String name;
	CorpusStats corpus_stats;
	public int num_features;
	int[] state_dimensions;
	public int num_actions;
    private Policy policy;
	
    /**
     * Constructor for the MDP. Creates the policy for the configured
     * learning algorithm.
     * @param nm The name of the MDP.
     * @param num_state_feats The number of state features.
     * @param state_dims The number of values taken by each state feature.
     * @param num_acts The number of actions.
     */
    public MDP(String nm, int num_state_feats, int[] state_dims, int num_acts ) {
    	name = nm;
        num_features = num_state_feats;
        state_dimensions = new int[num_features];
        // Copies only the first num_state_feats entries, so state_dims must be at least that long.
        System.arraycopy(state_dims,0,state_dimensions,0,num_state_feats);
    	num_actions = num_acts;
    	// The product of all dimensions. For example, dims {2,3} give 6 states. The int product
    	// wraps silently if it grows too large.
    	int num_states = computeNumStates();
    	
    	// Check whether we are using the linear function approximator policy
    	// or the SARSA or MCC policies.
    	if( learning_algorithm.equals(LVFA) ) {
            policy = new LVFAPolicy(this, num_states, num_actions );
    	}
    	else if( learning_algorithm.equals(SARSA) ) {
            policy = new SARSAPolicy(this, num_states, num_actions );
    	}
    	else if( learning_algorithm.equals(MCC) ) {
            policy = new MCCPolicy(this, num_states, num_actions );
    	}
    	else {
    		logger.log(Level.SEVERE, name, "Unknown learning algorithm\n");
    		throw new IllegalArgumentException("Unknown learning algorithm: " + learning_algorithm);
    	}
    	
    	corpus_stats = new CorpusStats();
    }
    
    private int computeNumStates() {
    	int num_states = 1;
    	for( int i = 0 ; i < num_features ; i++ ) {
    		num_states *= state_dimensions[i];
    	}
    	return num_states;
	}
    
    /** Get the total number of possible states for this MDP.
     * This is equal to the number of combinations of values
     * of all the features.
     * @return Total number of states.
     */
	public int getNumStates() {
    	return policy.num_states;
    }
    
    /** Get the number of possible actions. 
     * @return Number of actions.
     */
    public int getNumActions() {    
    	return num_actions;
    }

    /** Get the state-action set for the current state.
     * @return A list of integers representing the possible 
     * actions from the current state.
     */
    public ArrayList<Integer> getStateActionSet(int state_index) {
    	return policy.getStateActionSet(state_index);
    }

    /** Remove an action from the given state's possible action list.
     * This enables dynamic definition of state-action sets at runtime,
     * e.g. for actions that require additional resources.
     */
    public void removeActions( int state_index, ArrayList<Integer> remove_list ) {
    	// Changes the policy's own list for that state.
    	policy.state_action_sets[state_index].removeAll(remove_list);
    }
    
    /** Remove a recently selected action on the current state.
     * This enables dynamic definition of state-action sets at runtime,
     * e.g. for actions that require additional resources.
     */
    public void cancelLastAction() {
        // Index 0 holds the most recent pair, the same slot getLastAction reads.
        policy.state_action_history.remove(0);
    }
	
    /** Return the index of the last executed action.
     * @return The integer index of the last action selected for
     * the current state.
     */
    public int getLastAction() {
        if( policy.state_action_history.isEmpty() )
            return -1;
        return policy.state_action_history.get(0).action_index;
    }

	
    /**
     * Get the total number of binary features for this MDP.
     * This is equal to the sum of the number of possible 
     * values taken by each feature. Note that this can be used
     * to represent any feature set.
     * @return The number of binary features.
     */
    protected int getNumBinaryFeatures() {
    	// Starts at 1 for the bias feature in column 0. For example, dims {2,3} give 1+2+3 = 6
    	// binary features.
    	int num_bin_fts = 1;
    	for( int i = 0 ; i < num_features ; i++ ) {
    		num_bin_fts += state_dimensions[i];
    	}
    	return num_bin_fts;
    }
    
    /**
     * Get a state feature set, given a state index. This is
     * helpful for easier state definition and handling.
     * @param state_index The state index.
     * @return Array of state features.
     */
    public int[] getStateFeatures(int state_index) {
        
        // Mixed-radix decode with the last feature least significant. For example, dims {2,3} and
        // index 5 give {1,2}.
        int[] state_feats = new int[num_features];
        int d1 = state_index;
        for( int i = num_features-1 ; i>=0 ; i-- ) {
            int d = d1/state_dimensions[i];
            state_feats[i] = d1%state_dimensions[i];
            d1 = d;
        }
        return state_feats;
    }
    
    
    /**
     * Get a state index, given a featureset. This is
     * helpful for easier state definition and handling.
     * @param state_feats Array of state features.
     * @return The feature set's state index.
     */
    protected int getStateIndex(int[] state_feats) {
		// Inverse of getStateFeatures. For example, {1,2} with dims {2,3} gives 2 + 3*1 = 5. The
		// array must be non-empty.
		int k = state_feats.length-1;
		int state_index = state_feats[k];
		int d = 1;
		for( int i = 0 ; i < k ; i++ ) {
			d *= state_dimensions[k-i];
			state_index += d*state_feats[k-i-1];
		}
		return state_index;
    }
	
	    
    /**
     * Get the next action to perform.
     * @param state_index The state index.
     * @return The action to be performed.
     */
	public int getNextActionIndex(int state_index) {
    	return policy.getNextActionIndex(state_index);
    }
	
    /**
     * Get the next action to perform.
     * @param state_features The current state's features
     * @return The action to be performed.
     */
	public int getNextActionIndex(int[] state_features) {
		return getNextActionIndex(getStateIndex(state_features));
    }

    /**
     * Save the current set of state-action pairs, along with
     * all rewards obtained during this step's run. This is done
     * by adding the data to the corpus tabular statistics.
     */
	public void saveStats() {
        // Builds an episode without calling processLatestEpisode, so the corpus does not grow.
        // Clearing the history means update must already have read it.
        corpus_stats.startNewEpisode();
        for( StateActionPair sap : policy.state_action_history ) {
        	corpus_stats.addScore(sap.reward);
        }
        policy.state_action_history.clear();
    }

	/**
	 * Compute the statistics for the agent's overall performance,
	 * i.e. its average reward in episodes. This calculates the single
	 * score statistic for policy optimisation.
	 */
	public void computeStatistics() {
		// While optimising, only the newest AVG_SCORE_WINDOW_SIZE episodes count. For example, 60
		// episodes with a window of 50 drop the 10 oldest.
		if( POLICY_OPTIMISATION ) {
			trimCorpusStats(AVG_SCORE_WINDOW_SIZE);
		}
        corpus_stats.computeAvgScore();
        logger.logf(Level.INFO, name, "Stats: %s\n", corpus_stats.getCompactSummary());
	}

	
	/**
	 * Remove the first part of the corpus statistics, so that only
	 * the last few episodes are used for policy optimisation.
	 * This is based on the assumption that, in a consistent learning 
	 * process, a greater portion in the initial run of episodes is 
	 * due to noise.
	 * @param window_size The number of last episodes to keep for 
	 * computing the average score of the agent
	 */
	public void trimCorpusStats(int window_size) {
		// When the corpus is no larger than the window, the count is not positive and nothing is
		// removed.
		for( int toremove = corpus_stats.getSize()-window_size ; toremove > 0 ; toremove-- ) {
			corpus_stats.removeFirst();
		}
	}

	
	public void loadPolicy(InputStream is) throws IOException {
	    policy.loadPolicy(is);
    }
    
    public void loadPolicy(String filename, boolean objects) {
    	policy.loadPolicy(filename,objects);
    }

	public void loadPolicy(String filename) {
		loadPolicy(filename,false);
	}

	public void writePolicy(String fname, boolean objects) {
        String file_name = POLICY_SAVING_DIR+"/"+fname;
        logger.logf(Level.FINEST, name, "Writing file: %s\n",file_name);
		policy.writePolicy(file_name, objects);
        logger.logf(Level.FINEST, name, "Finished writing file: %s\n",file_name);
	}

	public void writePolicy(String fname) {
		writePolicy(fname, false);
	}

    /**
     * Update the policy, by processing the current state-action pairs and
     * their respective rewards. This calls the update function of the
     * policy implementation used, e.g. the Monte Carlo Control algorithm.
     */
	public void update() {
        // The rewards are copied into the corpus from the history as it stands before the policy
        // update.
        corpus_stats.startNewEpisode();
        for( StateActionPair sap : policy.state_action_history ) {
        	corpus_stats.addScore(sap.reward);
        }
        corpus_stats.processLatestEpisode();
		policy.update();
	}
	
	public void recordReward( float reward ) {
	    policy.recordReward(reward);
	}
	
    /**
     * Initialise the saved number of state-action visits to a specified number.
     * This is used to model prior knowledge from previous runs.
     * @param num An integer specifying the number of visits to 
     * be associated with each state-action pair
     */
    void initNumStateActionVisits( int num ) {
        policy.initNumStateActionVisits(num);
    }
	
    
	/**
     * Set key configuration parameters for the learning environment, and 
     * for the specific MDP used.
     */
	public static void loadConfig( Properties config ) {
      	// LOGGING_DIR, LOGGING_LEVEL, LEARNING_ALGORITHM, PATH_TO_RES and AVG_SCORE_WINDOW_SIZE
      	// are required, and a missing one throws. Logging is set up first so that later steps can
      	// log.
      	String aux_str = config.getProperty("LOGGING_DIR");
    	String logdir_str = aux_str.replaceAll("\"","");
      setupLogging(logdir_str);
    	aux_str = config.getProperty("LOGGING_LEVEL");
    	String level_str = aux_str.replaceAll("\"","");
    	Level newLevel = Level.parse(level_str);
    	logger.setLevel(newLevel);
        
    	aux_str = config.getProperty("LEARNING_ALGORITHM");
    	learning_algorithm = aux_str.replaceAll("\"","");

    	aux_str = config.getProperty("PATH_TO_RES");
    	String PATH_TO_RES = aux_str.replaceAll("\"","");
    	aux_str  = config.getProperty("policy_filename");
    	policy_filename = "";
    	if( aux_str != null ) {
    	    // A literal "PATH_TO_RES" in the value is replaced by the resource path, and quotes
    	    // are stripped. Without the property the name stays "".
    	    String fname = aux_str.replaceFirst("PATH_TO_RES",PATH_TO_RES);
    	    if( fname != null ) {
    	        policy_filename = fname.replaceAll("\"","");
    	    }
    	}
		POLICY_OPTIMISATION = (Boolean.parseBoolean(config.getProperty("POLICY_OPTIMISATION")));
		aux_str  = config.getProperty("POLICY_SAVING_DIR");
		// The save directory is set and created only while optimising. Otherwise it keeps its
		// previous value.
		if( POLICY_OPTIMISATION && aux_str != null ) {
            String fname = aux_str.replaceFirst("PATH_TO_RES",PATH_TO_RES);
            if( fname != null ) {
                POLICY_SAVING_DIR = fname.replaceAll("\"","");
                (new File(POLICY_SAVING_DIR)).mkdirs();
            }
		}
		AVG_SCORE_WINDOW_SIZE = Integer.parseInt(config.getProperty("AVG_SCORE_WINDOW_SIZE"));
		
		StringBuffer logStr = new StringBuffer();
		logStr.append("MDP configuration:\n");
		logStr.append(String.format("   Learning algorithm: %s\n", learning_algorithm));
		logStr.append(String.format("   Policy file: %s\n", policy_filename));
		logStr.append(String.format("   Policy saving dir: %s\n", POLICY_SAVING_DIR));
		logStr.append(String.format("   POLICY_OPTIMISATION: %s\n", POLICY_OPTIMISATION));
		logStr.append(String.format("   AVG_SCORE_WINDOW_SIZE: %d\n", AVG_SCORE_WINDOW_SIZE));
		logger.log(Level.INFO, logStr.toString());
		
		Policy.loadConfig(config);		
    	// LVFA options are read only when that algorithm is selected.
    	if( learning_algorithm.equals(LVFA) ) {
    		LVFAPolicy.loadConfig(config);
    	}
    }
    
    public static void setupLogging(String dir) {
      try {
        // Each call opens a new timestamped file and closes the previous one. If opening fails,
        // records go on to the previous file, or to the console if there is none.
        String logfilename = new SimpleDateFormat("'mdps_'yyyy-MM-dd-'T'HH:mm:ss:SSS'.log'").format(new Date());
        new File(dir).mkdirs();
        logger = new MyLogger("uk.ac.hw.mdps");
        FileHandler fh = new FileHandler(dir+"/"+logfilename);
        logger.closeHandlers();
        logger.addHandler(fh);
        // Keeps records out of the parent handlers, so they go only to the file.
        logger.setUseParentHandlers(false);
      }
      catch (SecurityException e) {
          e.printStackTrace();
      }
      catch (IOException e) {
          e.printStackTrace();
      }
    }
    
}
