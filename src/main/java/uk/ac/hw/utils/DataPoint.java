/*
 * Supplies the single float that the statistics helpers read from each item.
 */
package uk.ac.hw.utils;

public interface DataPoint {
	public float getValue();
}
