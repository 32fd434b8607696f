/*
 * Computes mean, population variance, standard error and 95% confidence half-widths (1.96 standard
 * errors) for lists of DataPoint values or for a proportion.
 */
package uk.ac.hw.utils;

import java.util.Iterator;
import java.util.List;

public class StatsUtils {
    
    public static float getMean(List<? extends DataPoint> arr){
        // An empty list yields 0 instead of dividing by zero.
        if (arr.isEmpty()) {
            return 0.f;
        }
        float sum = 0.f;
        for(Iterator<? extends DataPoint> arr_it = arr.iterator(); arr_it.hasNext(); )
        {
            sum += arr_it.next().getValue();
        }
        return sum / arr.size() ;
    }
    
    public static float getVariance(List<? extends DataPoint> arr, float mean) {
        // Lists of zero or one item give 0.
        if (arr.size()  <= 1) {
            return 0.f;
        }
        float sum = 0.f;
        for(Iterator<? extends DataPoint> arr_it = arr.iterator(); arr_it.hasNext(); )
        {
            sum += Math.pow(  arr_it.next().getValue() - mean,  2.0);
        }
        // Divides by n, not n - 1, so values 1 and 3 with mean 2 give 1.
        return sum / arr.size();
    }
    
    public static float getStdErr(float stdDev, int n) {
        if (n <= 0) {
            return 0.f;
        }
        float rootOfSampleSize=(float) Math.sqrt(n);
        return stdDev/rootOfSampleSize;
    }
    
    
    //-----------------------------------------------
    //  STATS METHODS
    public static float getConfInterval(List<? extends DataPoint> arr){
    	// Chains mean, variance and standard error: values 1 and 3 give variance 1 and standard
    	// error 1/sqrt(2) ≈ 0.707, so the half-width is about 1.386.
    	int n = arr.size();
        float mean=StatsUtils.getMean(arr);
        float var=StatsUtils.getVariance(arr,mean);
        float stdErr=StatsUtils.getStdErr((float)Math.sqrt(var),n);
        return stdErr*1.96f;
        
    }
    
    public static float getConfInterval(float prob, int n) {
    	// Normal approximation for a proportion: prob 0.5 with n 100 gives sqrt(0.0025) = 0.05, so
    	// the result is 0.098.
    	float f1 = prob*(1-prob);
    	float f2 = (float) Math.sqrt(f1/n);
    	return 1.96f * f2;
    }
}
