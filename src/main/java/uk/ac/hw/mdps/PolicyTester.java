/*
 * Command-line driver that loads a properties file, configures the MDP and the reward values, then
 * runs a training-and-save test on a synthetic MDP. The other tests check that a policy survives
 * writing and reading, and that state indices and feature vectors convert back and forth.
 */
package uk.ac.hw.mdps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

public class PolicyTester {

	public static Properties config;
	
	public static float TASK_SUCCESS = 100;
	public static float TURN_PENALTY = -1;  	
	
	public static void main(String[] args) {
		
		String config_filename;
		// With no argument, a configuration file in the working directory is used.
		if (args.length==0) {
			config_filename = "learning_settings_test.cfg";
		} else {
			config_filename = args[0];
		}
			
		try {
			InputStream config_is = new FileInputStream( new File(config_filename) );
			config = new Properties();
			config.load(config_is);
			config_is.close();

			// Runs before run_test_3 creates its MDP, so any settings it sets are in place at
			// construction.
			MDP.loadConfig(config);
			loadRewardFunction();
			
			run_test_3();
		} catch (FileNotFoundException fnfe) {
			System.out.println("Configuration file not found: " + config_filename);
		} catch (IOException ioe) {
			System.out.println("IOException configuration file " + config_filename);
     	}

	}
	
	
	public static void run_test() {
		
		//checking policy equality
		int num_state_feats = 2;
		int[] state_dims = {2,2};

		int num_acts = 3;
		
		MDP mdp = new MDP("",num_state_feats, state_dims, num_acts);

		mdp.initNumStateActionVisits(1);
		
		String policy_file = "policy.pcy";
		mdp.writePolicy(policy_file);

		MDP mdp2a = new MDP("",num_state_feats, state_dims, num_acts);
		// Reads from the training subdirectory, not the file just written, so that file must
		// already exist there.
		mdp2a.loadPolicy("training/"+policy_file);
		String policy_file2a = "policy2a.pcy";
		mdp2a.writePolicy(policy_file2a);
	}


	static public void loadRewardFunction() {
		// Both keys are optional; when absent, the defaults 100 and -1 stay.
		String rs = config.getProperty("TASK_SUCCESS");
		if (rs != null) {
			TASK_SUCCESS = Float.parseFloat(rs);
		}
		rs = config.getProperty("TURN_PENALTY");
		if (rs != null) {
			TURN_PENALTY = Float.parseFloat(rs);
		}
		System.out.println("Reward function:");
		System.out.printf("   TASK_SUCCESS = %.2f\n", TASK_SUCCESS);
		System.out.printf("   TURN_PENALTY = %.2f\n", TURN_PENALTY);
	}
	
	
	
	public static void run_test_2() {
		
		/*** TEST STATE INDEX <-> FEATURE CONVERSION ***/
		int num_state_feats = 3;
		int[] state_dims = {3,2,4};
		
		int num_acts = 3;
		
		MDP mdp = new MDP("",num_state_feats, state_dims, num_acts);

		// If index and features convert both ways, each line shows the recovered index equal to i,
		// across 3*2*4 = 24 states.
		for (int i=0; i<mdp.getNumStates(); i++) {
			int[] state_feats = mdp.getStateFeatures(i);
			String feats_str = "";
			for (int j=0; j<mdp.num_features; j++) feats_str += String.format(" %d",state_feats[j]);  
			int state_index = mdp.getStateIndex(state_feats);
			System.out.printf("state: %d; features: %s; recovered state: %d\n", i, feats_str.trim(), state_index);
		}
	}
	
	
	private static int[] getRandomState(MDP mdp, Random rand) {
		int[] state = new int[mdp.num_features];
		for (int i=0; i<mdp.num_features; i++) {
			// Each feature value is uniform in [0, dimension).
			state[i] = rand.nextInt(mdp.state_dimensions[i]);
		}
		return state;
	}
	
	
	/**
	 * Runs 50 batches of 25 episodes. Each episode has four steps: three at TURN_PENALTY, then a
	 * final reward of TASK_SUCCESS with probability 0.6, else TURN_PENALTY. The policy is written
	 * under POLICY_SAVING_DIR and read back from the training subdirectory.
	 */
	public static void run_test_3() {
		
		/*** TRAIN ON RANDOM EPISODES, THEN WRITE AND RELOAD THE POLICY ***/
		
		Random rand = new Random();
		
		int num_state_feats = 5;
		// 3*5*4*6*5 = 1800 states, with 21 actions each.
		int[] state_dims = {3,5,4,6,5};
		
		int num_acts = 21;
		
		MDP mdp = new MDP("",num_state_feats, state_dims, num_acts);

		for (int i=0; i<50; i++) {
			for (int j=0; j<25; j++) {
				for (int k=0; k<3; k++) {
					mdp.getNextActionIndex(getRandomState(mdp,rand));
					mdp.recordReward(TURN_PENALTY);
				}
				mdp.getNextActionIndex(getRandomState(mdp,rand));
				// nextFloat() > 0.4 holds with probability about 0.6.
				boolean succ = rand.nextFloat() > 0.4;
				mdp.recordReward(succ? TASK_SUCCESS:TURN_PENALTY);
				// One update per four-step episode, so each update sees four history pairs.
				mdp.update();
			}
			mdp.computeStatistics();
		}
		
		mdp.writePolicy("test-policy.pcy");
		mdp.loadPolicy("training/test-policy.pcy");
		System.out.println("DONE!!!");
	}	
	
}
