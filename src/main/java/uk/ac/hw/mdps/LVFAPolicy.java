package uk.ac.hw.mdps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A linear value function approximator (LVFA) policy agent.
 * It uses the Monte Carlo Control update rule to learn state
 * values, and an interpolated value function to predict dynamically
 * the values of unexplored states. It relies on a set of binary
 * features to encode states.
 * 
 */
public class LVFAPolicy extends Policy {
	private static boolean update_tabular_values = true;
	private static boolean full_state_exploration = true;
	private static boolean init_bin_feat_space = false;
    private static String FILE_PREFIX = "lvfa";
	// The main state-action value function 
	double[][] value_function_weights;
	
    /**
     * Constructor for the linear value function approximator policy.
     * @param mdp The MDP using this policy.
     * @param ns The number of states.
     * @param na The number of actions.
     */
    public LVFAPolicy(MDP mdp, int ns, int na) {
    	super(mdp, ns, na);
    	num_binary_feats = mdp_model.getNumBinaryFeatures();
    	// One weight row per action and one column per binary feature, with column 0 as the bias
    	// column.
    	value_function_weights = new double[num_actions][num_binary_feats];

        // Optionally initialise the weights for state features turned on in a state
        if (init_bin_feat_space) {
            initBinaryFeatureSpace();
        }
    }
    
	/**
	 * Scores every action, not only the state's action set. The score is the bias weight plus the
	 * weights of the active features. The highest score wins, and ties are kept for a random pick.
	 */
	@Override
	int getBestActionIndex( int state_index ) {	
		double max_value = 0.0;
		// Seeding the maximum from the first action, rather than from 0.0, lets all-negative
		// values still be compared.
		boolean first = true;
		ArrayList<Integer> max_indices = new ArrayList<Integer>();

		int[] binary_feats = getBinaryFeatures(state_index);

		// Get the agent's possible actions
		for( int i = 0 ; i < num_actions ; i++ ) {
			// Column 0 is added whatever binary_feats[0] holds. The loop below starts at 1.
			double val = value_function_weights[i][0];
			for( int k = 1 ; k < num_binary_feats ; k++ ) {
				val += value_function_weights[i][k]*binary_feats[k];
			}
			if ( first ) {
				first = false;
				max_value = val;
				max_indices.add(i);					
			}
			else if( val > max_value ) {
				max_value = val;
				max_indices.clear();
				max_indices.add(i);
				
			}
			else if( val == max_value ) {
				max_indices.add(i);
			}
		}

		// Break ties between equally valued actions at random
		return max_indices.get(rand_num_gen.nextInt(max_indices.size()));
	}


    /**
     * Main implementation of the Monte Carlo Control algorithm.
     * State value functions are updated for the the state-action pairs
     * stored in the game history.
     */
    @Override
    public double updatePolicy() {
        float accReward = 0;
        float total_weight_change = 0;
        
        // loop through the state-action history in order:
        for( StateActionPair sapair : state_action_history ) {
            int[] binary_feats = getBinaryFeatures(sapair.state_index);

            accReward += sapair.reward;
            // The visit is counted before the learning rate is read. A first visit therefore uses
            // c1/(c2+1).
            addNumVisitsAt(sapair.state_index, sapair.action_index, 1);

            // delta1 is the difference between the estimate and the return
            double currVal = getValueAt(sapair.state_index, sapair.action_index);
            double delta1 = accReward - currVal;
            
            // change the weights using MCC update rule
            int numVis = getNumVisitsAt(sapair.state_index, sapair.action_index);
            // The rate decays with visits. For example, c1=1 and c2=0 give 1, 0.5 and 0.33 on the
            // first three visits.
            float lrate = (float) lrate_c1/(lrate_c2+numVis);
            StringBuilder logStr = new StringBuilder();
            logStr.append(String.format("POLICY> sapair: state_index: %d  action_index: %d\n",sapair.state_index,sapair.action_index));
            logStr.append(String.format("POLICY> sapair: reward: %.3f\n",sapair.reward));
            logStr.append(String.format("POLICY> currVal: %.3f accReward: %.3f --> delta1: %.3f\n",currVal,accReward,delta1));
			logStr.append(String.format("POLICY> numVis: %d lrate: %.3f\n",numVis,lrate));
            for( int i = 0 ; i < num_binary_feats ; i++) {
				// A feature that is 0 yields a delta of 0, so only active features move.
				double delta = (lrate*delta1*binary_feats[i]);
				value_function_weights[sapair.action_index][i] += delta;
				// The sum of absolute weight changes is returned to the caller.
				total_weight_change += Math.abs(delta);
				if( binary_feats[i] == 1 ) {
					logStr.append(String.format("POLICY> update: value_function_weight[%d][%d]: %.3f --> %.3f (delta: %.3f)\n",
					        sapair.action_index,i,currVal,value_function_weights[sapair.action_index][i],delta));
				}
			}
            logger.logf(Level.FINEST, mdp_model.name, logStr.toString());
			accReward *= discount_factor;

			// With UPDATE_TABULAR_VALUES, refreshes the stored table values for this state right
			// away. Later pairs in this pass that read getValueAt then see the new weights.
			if( update_tabular_values ) updateTabularValues(sapair.state_index);
        }
        
    	logger.logf(Level.FINEST, mdp_model.name, "POLICY> total_weight_change: %.3f\n",total_weight_change);
    	return total_weight_change;
    }
    
    private void updateTabularValues(int state_index) {
    	int[] binary_feats = getBinaryFeatures(state_index);

		// Get the agent's possible actions
		for( int j = 0 ; j < num_actions ; j++ ) {
            double val = 0;
			for( int k = 0 ; k < num_binary_feats ; k++ ) {
				val += value_function_weights[j][k]*binary_feats[k];
			}
			logger.logf(Level.FINEST, mdp_model.name, "LVFA> tab val funct update: setValueAt( %d, %d, %.3f )\n",state_index,j,val);
			setValueAt(state_index, j, val);
		}
    }

    /**
     * Rebuilds the value table from the weights, for every state or only for visited ones.
     */
    private void updateTabularValues( boolean full_state_expl ) {
		for( int i = 0 ; i < num_states ; i++ ) {
			if( ( full_state_expl ) || ( stateVisited(i) ) ) {
				int[] binary_feats = getBinaryFeatures(i);

				// Get the agent's possible actions
				for( int j = 0 ; j < num_actions ; j++ ) {
		            double val = 0;
					for( int k = 0 ; k < num_binary_feats ; k++ ) {
						val += value_function_weights[j][k]*binary_feats[k];
					}
					logger.logf(Level.FINEST, mdp_model.name, "LVFA> tab val funct update: setValueAt( %d, %d, %.3f )\n",i,j,val);
					setValueAt(i, j, val);
	    		}
			}
		}
    }


	@Override
	public void writePolicy( PrintStream out ) {
		for( int k = 0 ; k < num_actions ; k++ ) {
			out.print(FILE_PREFIX+"> "+k+":");
			for( int i = 0 ; i < num_binary_feats ; i++ ) {
				out.printf(" %.3f", value_function_weights[k][i]);
			} 
			out.println();
		}
	}

    @Override
    public void writePolicy( BufferedWriter bw ) throws IOException {
        for( int k = 0 ; k < num_actions ; k++ ) {
            bw.write(FILE_PREFIX+"> "+k+":");
            for( int i = 0 ; i < num_binary_feats ; i++ ) {
                bw.write(String.format(" %.3f", value_function_weights[k][i]));
            } 
            bw.newLine();
        }
    }
	
	/**
	 * Expects one line per action, in action order, shaped like "lvfa> k: w0 w1 ...". Lines are
	 * split on single spaces, and tokens from index 2 on are the weights. Reading stops at the
	 * first line without the prefix. Zero rows, or more rows than actions, end the whole process
	 * with a failure status.
	 */
	@Override
	public void loadPolicy(File file) {
        try (FileInputStream fis = new FileInputStream(file);
             BufferedReader in = new BufferedReader(new InputStreamReader(fis))) {
    	    
            // skip leading empty lines
            String line = "";
            while( line != null && line.isEmpty() )
                line = in.readLine();

            int k = 0;
            while(line != null && line.startsWith(FILE_PREFIX)){
                String[] weight_strings = line.split(" "); 
                for( int i = 2 ; k < num_actions && i < weight_strings.length ; i++ ) {
                    value_function_weights[k][i-2] = Double.parseDouble(weight_strings[i]);
                }
                k++;
                line = in.readLine();
            }
            if( k == 0 || k > num_actions ) {
                logger.log(Level.SEVERE, mdp_model.name, "Policy file not in correct format!\n");
                System.exit(1);
            }
        }
        catch (FileNotFoundException fnfe) {
            logger.log(Level.SEVERE, mdp_model.name, "Policy file not found: "+file.getName()+"\n");
        }
        catch (IOException ioe) {
            logger.logf(Level.SEVERE, mdp_model.name, "Could not read file %s\n",file.getName());
        }
        catch (NumberFormatException nfe) {
            logger.log(Level.SEVERE, mdp_model.name, "Wrong format: expected float\n");
        }
		
	}
	

    /**
     * An absent property parses as false.
     */
    protected static void loadConfig(Properties config) {
        update_tabular_values = Boolean.parseBoolean(config.getProperty("UPDATE_TABULAR_VALUES"));
    	full_state_exploration = Boolean.parseBoolean(config.getProperty("FULL_STATE_EXPLORATION"));
    	String logStr = "";
    	logStr += String.format("LVFAPolicy> update_tabular_values: %s\n",update_tabular_values);
    	logStr += String.format("LVFAPolicy> full_state_exploration: %s\n",full_state_exploration);
    	logger.log(Level.INFO, logStr);
	    
    }


}
