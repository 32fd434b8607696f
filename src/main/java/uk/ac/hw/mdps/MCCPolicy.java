package uk.ac.hw.mdps;

import java.util.logging.Level;

/**
 * A Monte Carlo Control-like learning agent. It does not
 * use a value function approximator, simply keeps a table of
 * values associated with each state-action pair, and updates
 * them based on the game score reached.
 * 
 */
public class MCCPolicy extends Policy {

    public MCCPolicy(MDP mdp, int ns, int na ) {
        super(mdp, ns, na);
    }


    /**
     * Main implementation of the Monte Carlo Control algorithm.
     * State-action tabular value functions are updated for the 
     * the state-action pairs stored in the game history.
     */
    @Override
    public double updatePolicy() {
    	 
        double qval_change = 0;
    	float accReward = 0;
    	Policy.PolicyValue pv;
        // Index 0 holds the most recent pair, so accReward becomes each step's discounted return.
        for( StateActionPair sapair : state_action_history ) {
            accReward += sapair.reward;
        	pv = getPolicyValueAt( sapair.state_index, sapair.action_index );
        	double prev_qval = pv.value;
        	
        	
        	// Incremental mean of the returns. For example, Q=2, n=1 and return 5 give (2*1+5)/2 =
        	// 3.5. The PolicyValue is changed in place, and its count is bumped only after use.
        	double qUpdateNum = pv.value*pv.num_visits + accReward;
        	double qUpdateDenom = pv.num_visits+1;
        	double qUpdate = qUpdateNum/qUpdateDenom;
        	
        	StringBuilder logStr = new StringBuilder();
        	logStr.append(String.format("POLICY> sapair: (%d,%d,%.3f)\n",sapair.state_index,sapair.action_index,sapair.reward));
        	logStr.append(String.format("POLICY> accReward: %.5f\n",accReward));
        	logStr.append(String.format("POLICY> update: Q[%d][%d] = %.3f (was %.3f)\n",
        	        sapair.state_index,sapair.action_index,qUpdate,prev_qval));
        	logger.logf(Level.FINEST, mdp_model.name, logStr.toString());
        	
        	
        	pv.value = qUpdate;
	    	pv.num_visits++;
        	logger.logf(Level.FINEST, mdp_model.name, "Updated state value function: %s\n",pv.toString());
            accReward *= discount_factor;
            // The sum of absolute Q changes is returned to the caller.
            qval_change += Math.abs(qUpdate - prev_qval);
        }
        return qval_change;
    }
    
}
