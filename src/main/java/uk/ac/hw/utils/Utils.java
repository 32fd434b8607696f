/*
 * Samples indices from discrete probability arrays, rescales arrays to sum to one and measures
 * Kullback-Leibler divergence, each reading only the first size entries.
 */
package uk.ac.hw.utils;

import java.util.Random;

public class Utils
{
    /**
     * Tolerance allowed above 1 for the accumulated mass in sampleFromProbs.
     */
    public static double epsilon = 0.001f;
    
    public static int sampleFromProbs(double[] prob, int size, Random rand)
    {
        double rf = rand.nextFloat();
        double pmass = 0.f;
        int index;
        
        // Walks the running mass over every entry but the last; a draw past all partial sums
        // returns the last index. For 0.2, 0.5, 0.3 a draw of 0.6 returns 1.
        for(index = 0; index < size - 1; ++index)
        {
            if((pmass += prob[index]) > 1.f + epsilon)
            {
                System.out.printf("Utils::sampleFromProbs> ERROR: prob mass %.3f (>1)\n", pmass);
                return -1;
            }
            
            if(rf < pmass) return index;
        }
        
        return index;
    }
    
    public static boolean sampleFromBinaryProb(double prob, Random rand)
    {
        double rf = rand.nextFloat();
        if(rf < prob)
        {   
            return true;
        } else
        {
            return false;
        }
    }
    
    public static void normalise(double[] prob, int size)
    {
        double sum = 0.f;
        for(int i = 0; i < size; ++i) sum += prob[i];
        // An all-zero array is left unchanged.
        if(sum > 0.f)
        {
            for(int i = 0; i < size; ++i) prob[i] /= sum;
        }
    }
    
    // ATTENTION: both must be NORMALISED !
    public static double getKullbackLeiblerDivergence(double[] prob1, double[] prob2, int size)
    {
        double kldiv = 0.f;
        for(int i = 0; i < size; ++i)
        {
            // Natural log, so the result is in nats.
            kldiv += Math.log(prob1[i]/prob2[i])*prob1[i];
        }
        return kldiv;
    }
}
