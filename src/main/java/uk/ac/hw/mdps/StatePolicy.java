package uk.ac.hw.mdps;

import java.io.Serializable;

import uk.ac.hw.mdps.Policy.PolicyValue;

/**
 * The tabular entries of one state: one PolicyValue per action, in action order. Its text form,
 * "state index | features | value,visits ...", makes the lines of a policy file. It keeps no
 * reference to the MDP, so that a whole value function can be serialized.
 */
public class StatePolicy implements Serializable {
	int state_index;
	private int[] state_features;
	private PolicyValue[] values;
	
	/**
	 * Every action starts with value 0, no visits and the softmax probability of equal values.
	 */
	public StatePolicy(MDP mdp, int s) {
		state_index = s;
		state_features = mdp.getStateFeatures(s);
		values = new PolicyValue[mdp.num_actions];
		for (int a=0; a<values.length; a++)
			values[a] = new PolicyValue(0, 0, 1.0/values.length);
	}
	
	/**
	 * A copy whose entries can change without reaching the original.
	 */
	public StatePolicy(StatePolicy sp) {
		state_index = sp.state_index;
		state_features = sp.state_features.clone();
		values = new PolicyValue[sp.values.length];
		for (int a=0; a<values.length; a++) {
			PolicyValue pv = sp.values[a];
			values[a] = new PolicyValue(pv.value, pv.num_visits, pv.prob);
		}
	}
	
	public PolicyValue getPolicyValue(int a) {
		return values[a];
	}
	
	public double getValueAt(int a) {
		return values[a].value;
	}
	
	public int getNumValues() {
		return values.length;
	}
	
	public PolicyValue[] getValues() {
		return values;
	}
	
	public void addActionEntry(int a, int num_visits, double value) {
		values[a].value = value;
		values[a].num_visits = num_visits;
	}
	
	/**
	 * Reads the entries field of toString, "value,visits" for each action in order. A malformed
	 * number throws NumberFormatException.
	 */
	public void getPolicyFromString(String str) {
		String[] entries = str.split(" ");
		for (int a=0; a<entries.length; a++) {
			String[] parts = entries[a].split(",");
			addActionEntry(a, Integer.parseInt(parts[1]), Double.parseDouble(parts[0]));
		}
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder().append(state_index).append(" |");
		for (int f : state_features) str.append(' ').append(f);
		str.append(" |");
		for (PolicyValue pv : values) str.append(' ').append(pv);
		return str.toString();
	}
}
