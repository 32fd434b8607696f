package uk.ac.hw.mdps;

import java.util.logging.Level;

/**
 * A SARSA learning agent. Like the Monte Carlo Control agent it
 * keeps a table of values associated with each state-action pair,
 * but it updates each of them towards the reward received plus the
 * discounted value of the state-action pair that followed it.
 * 
 */
public class SARSAPolicy extends Policy {

    public SARSAPolicy(MDP mdp, int ns, int na ) {
        super(mdp, ns, na);
    }


    /**
     * Main implementation of the SARSA algorithm.
     * State-action tabular value functions are updated for the 
     * the state-action pairs stored in the game history, in the
     * order in which they happened.
     */
    @Override
    public double updatePolicy() {

        double qval_change = 0;
    	Policy.PolicyValue pv;
        // Index 0 holds the most recent pair, so the history is walked from its end.
        for( int i = state_action_history.size()-1 ; i >= 0 ; i-- ) {
            StateActionPair sapair = state_action_history.get(i);
        	pv = getPolicyValueAt( sapair.state_index, sapair.action_index );
        	double prev_qval = pv.value;
        	// Q(s',a') of the pair that followed, or 0 after the last pair.
        	double next_qval = 0;
        	if( i > 0 ) {
        	    StateActionPair next = state_action_history.get(i-1);
        	    next_qval = getValueAt( next.state_index, next.action_index );
        	}
        	double qUpdate = prev_qval + learning_rate*(sapair.reward + discount_factor*next_qval - prev_qval);

        	StringBuilder logStr = new StringBuilder();
        	logStr.append(String.format("POLICY> sapair: (%d,%d,%.3f)\n",sapair.state_index,sapair.action_index,sapair.reward));
        	logStr.append(String.format("POLICY> next Q: %.5f\n",next_qval));
        	logStr.append(String.format("POLICY> update: Q[%d][%d] = %.3f (was %.3f)\n",
        	        sapair.state_index,sapair.action_index,qUpdate,prev_qval));
        	logger.logf(Level.FINEST, mdp_model.name, logStr.toString());

        	pv.value = qUpdate;
	    	pv.num_visits++;
        	logger.logf(Level.FINEST, mdp_model.name, "Updated state value function: %s\n",pv.toString());
            qval_change += Math.abs(qUpdate - prev_qval);
        }
        return qval_change;
    }
    
}
