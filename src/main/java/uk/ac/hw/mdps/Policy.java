/*
 * Keeps a tabular action-value policy for an MDP, keyed by state index, and drives the act, reward
 * and learn cycle around it. Each getNextActionIndex call picks an action epsilon-greedily, or by
 * softmax when temperature is positive, and pushes the state-action pair to the front of the
 * history. recordReward adds rewards to that newest pair, and update hands the history to the
 * subclass's updatePolicy, clears it and refreshes the softmax probabilities. Learning parameters
 * are static, set by loadConfig and shared by every instance. The table can be saved and restored
 * as text lines or as a serialized map.
 */
package uk.ac.hw.mdps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

import uk.ac.hw.utils.MyLogger;
import uk.ac.hw.utils.Utils;

public abstract class Policy {

	protected static MyLogger logger = MDP.logger;
	protected static Random rand_num_gen = MDP.rand_num_gen;
			
	/**
	 * Maps a state index to its action entries; states are added lazily on first visit unless
	 * initStateEntries or initNumStateActionVisits fill all of them up front.
	 */
	HashMap<Integer, StatePolicy> value_function;

	/**
	 * Static and read in the constructor, so loadConfig must run before a policy is built for
	 * per-state sets to be allocated; when false, state_action_sets stays null and action_set is
	 * used.
	 */
	private static boolean restricted_action_sets = false;
	ArrayList<Integer>[] state_action_sets;
	ArrayList<Integer> action_set;

	/**
	 * Chance in [0,1] of taking a random action on a step; shrunk by applyExplorationDiscount.
	 */
	public static float exploration_rate;

	public static float discount_factor = 1;
	public static float learning_rate = 0;
	public static int   lrate_c1 = 1;
	public static int   lrate_c2 = 1;
	
	public static float   temperature = 0;
	public static float   temperature_discount_factor = 1;
		
	//stores the visited state-action pairs, most recent first
	ArrayList<StateActionPair> state_action_history;
	
	
	/**
	 * Sum of every reward passed to recordReward, including those logged with an empty history; no
	 * method here resets it.
	 */
	float accReward;
	
	public Policy(MDP mdp, int ns, int na) {
		
		mdp_model = mdp;
		num_states = ns;
		num_actions = na;
		value_function = new HashMap<Integer, StatePolicy>();
		
		if (restricted_action_sets) {
			// Each state's set starts out holding every action index from 0 to num_actions-1.
			state_action_sets = new ArrayList[num_states];
			for (int i=0; i<num_states; i++) {
				state_action_sets[i] = new ArrayList<Integer>();
				for (int j=0; j<num_actions; j++) state_action_sets[i].add(j);  	
			}

		} else {
			action_set = new ArrayList<Integer>(num_actions);
			for (int i=0; i<num_actions; i++) action_set.add(i);
		}
		
		state_action_history = new ArrayList<StateActionPair>();
		
		accReward = 0;
	}
	
	
	
	/**
	 * Each StatePolicy is rebuilt through its copy constructor, and wrapping the result in a
	 * TreeMap gives ascending state-index order.
	 */
	protected Map<Integer, StatePolicy> getSortedCopyOfValueFunction()  {
		HashMap<Integer, StatePolicy> val_funct = new HashMap<Integer,StatePolicy>();
		System.out.println("Copying tabular value function...");
		for (Map.Entry<Integer, StatePolicy> entry : value_function.entrySet()) {
			val_funct.put(entry.getKey(), new StatePolicy(entry.getValue()));
		}
		System.out.println("\n... done copying tabular value function.");
		return new TreeMap<Integer, StatePolicy>(val_funct);
	}
	
	/**
	 * One action's entry in a state: its value, its number of visits and the softmax
	 * probability cached by updateSoftMaxProbs.
	 */
	static class PolicyValue implements Serializable {
		double value;
		int num_visits;
		double prob;
		
		PolicyValue(double v, int n, double p) {
			value = v;
			num_visits = n;
			prob = p;
		}
		
		void setValue(double v) {
			value = v;
		}
		
		void addNumVisits(int n) {
			num_visits += n;
		}
		
		/**
		 * "value,visits", the form of each entry in the policy text files.
		 */
		@Override
		public String toString() {
			return value + "," + num_visits;
		}
	}
	
	ArrayList<Integer> getStateActionSet(int state_index) {
		// Without restricted sets the one shared list is returned, so a caller changing it changes
		// it for every state.
		return restricted_action_sets? state_action_sets[state_index] : action_set;
	}
	

	/**
	 * Null when the state has no entry; the per-action lookup is left to StatePolicy.
	 */
	protected PolicyValue getPolicyValueAt(int s, int a) {
		StatePolicy vals = value_function.get(s);
		if (vals!=null)
			return vals.getPolicyValue(a);
		else
			return null;
	}
	
	/**
	 * Unseen states or actions read as value 0.
	 */
	protected double getValueAt(int s, int a) {
		PolicyValue pv = getPolicyValueAt(s,a); 
		if (pv!=null)
			return pv.value;
		else
			return 0;
	}

	
	
	/**
	 * A state that has an entry but zero visits on every action counts as unvisited.
	 */
	protected boolean stateVisited(int s) {
		if (value_function.get(s) == null) return false;
		for (int i=0; i<num_actions; i++) {
			if (getNumVisitsAt(s,i) > 0) return true;
		}
		return false;
	}
	
	
	protected int getNumVisitsAt(int s, int a) {
		PolicyValue pv = getPolicyValueAt(s,a); 
		if (pv!=null)
			return pv.num_visits;
		else
			return 0;
	}
	
	/**
	 * Precondition: the state and its action entry must exist, since a null PolicyValue is
	 * dereferenced.
	 */
	protected void setValueAt(int s, int a, double v)  {
		PolicyValue pv = getPolicyValueAt(s,a);
		pv.setValue(v);
	}
	
	/**
	 * Same precondition as setValueAt.
	 */
	protected void addNumVisitsAt(int s, int a, int n) {
		PolicyValue pv = getPolicyValueAt(s,a);
		pv.addNumVisits(n);
	}

	/**
	 * Replaces any existing entry for s, discarding its values and visits.
	 */
	protected StatePolicy addStateEntry(int s) {
		StatePolicy sp = new StatePolicy(mdp_model, s);
		value_function.put(s, sp);
		return sp;
	}
	
	protected void initStateEntries() {
		for (int i=0; i<num_states; i++)
			addStateEntry(i);
	}

	int num_states;
	int num_actions;
	
	MDP mdp_model;	
	

	/**
	 * Selects the next action for a state (exploring with probability
	 * exploration_rate) and records the state-action pair in the history.
	 *
	 * @return selected action index
	 */
	public int getNextActionIndex(int state_index) {
		logger.logf(Level.FINEST, mdp_model.name, "state index: %d\n", state_index);
		StatePolicy state_pol = null;	
		// Ensures an entry exists before getBestActionIndex or getSoftMaxActionIndex look the
		// state up.
		if (!value_function.containsKey(state_index)) {
			state_pol = addStateEntry(state_index);
			logger.logf(Level.FINEST, mdp_model.name, "Added state %d to policy -> %s\n", state_index, state_pol.toString());
		}		
		int action_index = -1;
		// Example: with exploration_rate 0.1, draws below 0.1, about one step in ten, take a
		// uniformly random action.
		float f = rand_num_gen.nextFloat();
		if (f < exploration_rate) {
			// select a random action index
			if (restricted_action_sets) {
				int legal_action_index = rand_num_gen.nextInt(state_action_sets[state_index].size());
				action_index =  state_action_sets[state_index].get(legal_action_index);
			} else {
				action_index = rand_num_gen.nextInt(num_actions);				
			}
			logger.logf(Level.FINEST, mdp_model.name, "policy execution (exploring action): %d\n", action_index);
		} else {				
			action_index = getActionIndex(state_index);
			logger.logf(Level.FINEST, mdp_model.name, "policy execution (on-policy action): %d\n", action_index);
		}
		logger.logf(Level.FINE, mdp_model.name, "Adding state-action pair to history: (%d,%d)\n", state_index, action_index);
		// Inserting at index 0 keeps the newest pair first, which is where recordReward adds
		// rewards.
		state_action_history.add(0,new StateActionPair(state_index, action_index));
		return action_index;
		
	}
	
	private int getActionIndex(int state_index) {
		// A positive temperature replaces greedy choice with sampling from the cached softmax
		// probabilities.
		if (temperature > 0) return getSoftMaxActionIndex(state_index);
		else return getBestActionIndex(state_index);
	}
	
	
	/**
	 * Only the actions in the state's set are compared (all actions without restricted sets), and
	 * ties are broken uniformly at random.
	 */
	int getBestActionIndex(int state_index) {
		double max_value = Double.NEGATIVE_INFINITY;
		// Collects every action tied at the maximum, and a strictly larger value restarts the
		// list; values {2,5,5} give indices [1,2], each returned with probability 1/2.
		ArrayList<Integer> max_indices = new ArrayList<Integer>();
		StatePolicy values = value_function.get(state_index);
		ArrayList<Integer> actions = action_set;
		if (restricted_action_sets) actions = state_action_sets[state_index];
		for (int j : actions) {
			double val = values.getValueAt(j);
			if (val > max_value) {
				max_value = val;
				max_indices.clear();
				max_indices.add(j);
			} else if (val == max_value) {
				max_indices.add(j);
			}
		}
		// break ties randomly
		return max_indices.get(rand_num_gen.nextInt(max_indices.size()));
	}
	
	private int getSoftMaxActionIndex(int state_index) {
		StatePolicy sp = value_function.get(state_index);
		// Uses the probabilities cached by the last updateSoftMaxProbs run; they are not
		// recomputed from the current values here.
		double[] softmax_probs = new double[sp.getNumValues()];
		int i=0;
		for (PolicyValue pv : sp.getValues()) softmax_probs[i++]=pv.prob;
		return Utils.sampleFromProbs(softmax_probs, num_actions, rand_num_gen);
	}
	
	
	private void updateSoftMaxProbs() {
		for (StatePolicy sp : value_function.values()) {
			double sum_prob = 0;
			for (PolicyValue pv : sp.getValues()) {
				// Per state, each probability is exp(value/temperature) divided by the state's
				// sum; temperature 1 with values 1 and 0 gives e/(e+1) ≈ 0.73 and 0.27. Lower
				// temperatures shift more weight to the highest value.
				pv.prob = Math.exp(pv.value/temperature);
				sum_prob += pv.prob;				
			}
			for (PolicyValue pv : sp.getValues()) {
				pv.prob /= sum_prob;
			}
		}
	}
	
	/**
	 * Rewards between two actions accumulate on the latest pair; a second reward on the same pair
	 * is added and logged as a warning, and with no history the reward only counts toward
	 * accReward.
	 */
	public void recordReward(float reward) {
		accReward += reward;
		if (state_action_history.isEmpty()) {
			logger.logf(Level.WARNING, mdp_model.name, "Attempt to add reward with no state-action pairs recorded: %.2f\n", reward);
		} else {
			StateActionPair sap = state_action_history.get(0);
			if (sap.reward != 0)
				logger.logf(Level.WARNING, mdp_model.name, "Adding additional reward to state-action pair: %.2f + %.2f", sap.reward, reward);
			logger.logf(Level.FINEST, mdp_model.name, "Associating reward to state-action pair: (%d,%d,%.0f)",  sap.state_index, sap.action_index, reward);
			sap.reward += reward;
		}
	}

	
	/**
	 * Call once per episode after its rewards are recorded: the history is cleared afterwards, so
	 * updatePolicy must consume it during this call.
	 */
	public void update() {
		if (MDP.POLICY_OPTIMISATION) {
			double qval_change = updatePolicy();		
			logger.logf(Level.INFO, mdp_model.name,"Total change in value function: %.2f\n",qval_change);
		}
		//clean history
		state_action_history.clear();
		
		// Refreshes the cached probabilities after the values changed, so the next softmax choices
		// see the new values.
		if (temperature > 0) updateSoftMaxProbs();
		
	}
	
	
	/**
	 * Subclasses learn from state_action_history, newest pair first, and return the total change
	 * in values, which update logs.
	 */
	public abstract double updatePolicy();
	
	
	protected void writePolicy(PrintStream out) {
		// Copying into a TreeMap writes states in ascending index; each line is the state's text,
		// then " | " and its greedy action, with ties broken randomly.
		TreeMap<Integer, StatePolicy> map = new TreeMap<Integer, StatePolicy>(value_function); 
		for (Map.Entry<Integer, StatePolicy> entry : map.entrySet()) {
			StatePolicy sp = entry.getValue();
			int pa = getBestActionIndex(sp.state_index);
			out.println(sp.toString() + " | " + pa);
		}
	}

	
	/**
	 * Same line format as the PrintStream version, one state per line.
	 */
	protected void writePolicy(BufferedWriter bw) throws IOException {
		TreeMap<Integer, StatePolicy> map = new TreeMap<Integer, StatePolicy>(value_function);
		for (Map.Entry<Integer, StatePolicy> entry : map.entrySet()) {
			StatePolicy sp = entry.getValue();
			int pa = getBestActionIndex(sp.state_index);
			bw.write(sp.toString() + " | " + pa);
			bw.newLine();
		}
	}

	
	public void writePolicy(String fname) {
		// try-with-resources closes the writer; errors are logged or printed, not thrown to the
		// caller.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fname))) {
			writePolicy(bw);
		} catch (FileNotFoundException fnfe) {
			logger.logf(Level.SEVERE, mdp_model.name, "File %s not found\n", fname);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	public void writePolicy(String fname, boolean objects) {			
		if (objects)
			writePolicyObjects(fname);
		else 
			writePolicy(fname);
	}		
	
	public void writePolicyObjects(String fname) {			
		try {
		    // Java serialization of the whole map, read back by loadPolicyObjects.
		    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fname));
			writePolicy(out);
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	
	
	public void writePolicy(ObjectOutputStream out) {			
		try {
			out.writeObject(value_function);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	
	
	public void loadPolicy(InputStream is) throws IOException {
		loadPolicy(is, 1);
	}
	
	
	public void loadPolicy(String filename, boolean objects) {
		// Double quotes are removed from the name used for text files; the object branch receives
		// filename unchanged.
		String fname = filename.replaceAll("\"", "");
		logger.logf(Level.INFO, mdp_model.name, "Loading policy from file %s ... ", fname);
		try {
			if (objects) 
				loadPolicyObjects(filename);
			else
				loadPolicy(new File(fname));
		} catch (IOException ioe) {
			logger.logf(Level.SEVERE, mdp_model.name, "Exception reading policy file %s\n", filename);
		}
	}		
	
	
	public void loadPolicyObjects(String fname) {
		try (FileInputStream fis = new FileInputStream(fname);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			// Replaces the whole table rather than merging; the unchecked cast expects the stream
			// to hold the map written by writePolicy(ObjectOutputStream).
			value_function = (HashMap<Integer, StatePolicy>) ois.readObject();
			logger.log(Level.INFO, mdp_model.name, "Policy loaded\n");
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	public void loadPolicy(File file) throws IOException {
		loadPolicy(file, 1);
	}
	
	public void loadPolicy(File file, int lineNum) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			loadPolicy(is, lineNum);
		}
	}
	
	
	public void loadPolicy(InputStream is, int lineNum) throws IOException {
		
		BufferedReader bf = new BufferedReader(new InputStreamReader(is));
		
	    // Reading lineNum lines leaves line on the lineNum-th line, counted from 1, so lineNum 1
	    // starts at the first line.
	    String line = "";

	    // skip to the requested starting line
	    for (int l=0; l<lineNum; l++) line = bf.readLine();
	    int i=0;
	    // Blank lines are skipped, and a line whose state index is not a number is logged and
	    // skipped.
	    while (line != null && i<num_states) {
	    	if (line.isEmpty()) {
	    		line = bf.readLine();
	    		continue;
	    	}
	    	try {
		    	// StringUtils.split drops empty tokens between adjacent separators; field 0 is the
		    	// state index and field 2 the action entries parsed by StatePolicy.
		    	String[] state_parts = StringUtils.split(line, '|');	    	
		    	i = Integer.parseInt(state_parts[0].trim());
		    	// Terminates the whole process, with a failure status, on an out-of-range state
		    	// index rather than throwing.
		    	if (i >= num_states) {
		    		logger.logf(Level.SEVERE, mdp_model.name, "ERROR: illegal state index %d >= %d\n", i, num_states);
		    		System.exit(1);
		    	}
		    	StatePolicy sp = new StatePolicy(mdp_model, i);
		    	sp.getPolicyFromString(state_parts[2].trim());
				// Replaces any existing entry for that state; states absent from the stream keep
				// their previous entries.
				value_function.put(i, sp);
	    	} catch (NumberFormatException nfe) {
	    		logger.log(Level.WARNING, mdp_model.name, "Number format exception\n");
	    	}
	    	line = bf.readLine();
	    }
	    if (i<num_states)
	    	logger.log(Level.WARNING, mdp_model.name, "Not all possible states found in policy file");
	    bf.close();
	}	
		

	/**
	 * Rebuilds every state from scratch, giving each action an entry seeded with initVisits.
	 */
	void initNumStateActionVisits(int initVisits) {
		for (int i=0; i<num_states; i++) {
			StatePolicy sp = addStateEntry(i);
			for (int j=0; j<num_actions; j++) {
				sp.addActionEntry(j, initVisits, 0);
			}
		}		
	}
	
	
	// STUFF RELATED TO TABULAR POLICY FEATURES
	
	protected int[][] binary_feature_space;
	
	protected int num_binary_feats;
	
	
	
	protected void initBinaryFeatureSpace() {
		
		// num_binary_feats must already hold 1 plus the sum of state_dimensions, or
		// getBinaryFeatures writes past the array end.
		binary_feature_space = new int[num_states][num_binary_feats];
		for (int i=0; i<num_states; i++) {
			binary_feature_space[i] = getBinaryFeatures(i);
		}
	}
	
	int[] getBinaryFeatures(int state_index) {
		
		int[] state_feats = mdp_model.getStateFeatures(state_index);
		int[] binary_feats = new int[num_binary_feats];
		// One-hot encoding with a bias slot at 0, where each feature's value sets one slot in its
		// block. Example: dims {2,2} and features {1,0} set slot 1+1=2, then, at offset 3, slot 3,
		// giving [1,0,1,1,0].
		binary_feats[0] = 1;
		int idx_offset = 1;
		for (int i=0; i<mdp_model.num_features; i++) {
			binary_feats[idx_offset + state_feats[i]] = 1;			
			idx_offset += mdp_model.state_dimensions[i];
		}
		return binary_feats;
	}
	
	
	
	protected static void loadConfig(Properties config) {
		
		// Every key but RESTRICTED_ACTION_SETS is required: a missing float key makes parseFloat
		// throw NullPointerException, a missing int key gives NumberFormatException, and an absent
		// boolean parses as false.
		Policy.discount_factor = Float.parseFloat(config.getProperty("DISCOUNT_FACTOR"));
		Policy.temperature = Float.parseFloat(config.getProperty("TEMPERATURE"));
		Policy.temperature_discount_factor = Float.parseFloat(config.getProperty("TEMPERATURE_DISCOUNT_FACTOR"));
		Policy.exploration_rate = Float.parseFloat(config.getProperty("EXPLORATION_RATE"));
		Policy.exploration_discount_factor = Float.parseFloat(config.getProperty("EXPLORATION_DISCOUNT_FACTOR"));
		
		Policy.learning_rate = Float.parseFloat(config.getProperty("LEARNING_RATE"));
		Policy.lrate_c1 =  Integer.parseInt(config.getProperty("LRATE_C1"));
		Policy.lrate_c2 =  Integer.parseInt(config.getProperty("LRATE_C2"));
		
		Policy.restricted_action_sets =  Boolean.parseBoolean(config.getProperty("RESTRICTED_ACTION_SETS"));			
		
		final StringBuffer logStr = new StringBuffer("Policy configuration:\n");
		logStr.append(String.format("   Discount factor (gamma): %.3f\n", Policy.discount_factor));
		logStr.append(String.format("   Temperature (tau): %.3f\n", Policy.temperature));
		logStr.append(String.format("   Exploration rate (epsilon): %.3f\n", Policy.exploration_rate));
		logStr.append(String.format("   Exploration discount factor: %.3f\n", Policy.exploration_discount_factor));
		logStr.append(String.format("   Learning rate (alpha): %.3f\n", Policy.learning_rate));
		logStr.append(String.format("   Adaptive learning rate: %d %d\n", Policy.lrate_c1, Policy.lrate_c2));
		logStr.append(String.format("   Allow restricting action sets: %s\n", Policy.restricted_action_sets));			
		logger.log(Level.INFO, logStr.toString());
	}
	
	
	private static float exploration_discount_factor = 1;
	/**
	 * Multiplicative decay: epsilon 0.2 with factor 0.9 becomes 0.18, then 0.162; temperature
	 * decays the same way by its own factor.
	 */
	public static void applyExplorationDiscount() {
		logger.logf(Level.FINEST,"=> epsilon: %.5f", exploration_rate);
		exploration_rate *= exploration_discount_factor;
		logger.logf(Level.FINEST," --> %.5f\n", exploration_rate);
		temperature *= temperature_discount_factor;
	}	
	
}
