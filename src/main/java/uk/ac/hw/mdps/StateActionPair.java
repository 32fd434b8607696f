/*
 * Holds one visited state, the action chosen there, and its accumulated reward.
 */
package uk.ac.hw.mdps;

public class StateActionPair {
	int state_index;
	int action_index;
	float reward;
	public StateActionPair(int s, int a) {
		state_index = s;
		action_index = a;
		reward = 0;
	}
}
