/*
 * Runs a million rounds. Each round builds 50 random state-action pairs with indices 0 to 9 and
 * prints them as they are made, then prints the stored list back and empties it.
 */
package uk.ac.hw.mdps;

import java.util.ArrayList;
import java.util.Random;

public class MemoryTester {

    public static void main(String[] args) {
        Random rand = new Random();
        int num_rounds = 1000000;
        int pairs_per_round = 50;
        ArrayList<StateActionPair> history = new ArrayList<StateActionPair>();

        for( int i = 0 ; i < num_rounds ; i++ ) {

            System.out.print("   ");
            for( int j = 0 ; j < pairs_per_round ; j++ ) {

                int state_ind = rand.nextInt(10);    
                int act_ind = rand.nextInt(10);    

                System.out.print(" ("+state_ind+","+act_ind+")");
                StateActionPair sap = new StateActionPair(state_ind,act_ind);
                history.add(sap);

            }
            System.out.println();
            System.out.print("==>");
            for( StateActionPair sap : history ) {
                System.out.print(" ["+sap.state_index+","+sap.action_index+"]");
            }
            // Clearing each round keeps the list at 50 pairs at most instead of growing across all
            // rounds.
            history.clear();
            System.out.println();
        }
        
    }

}
