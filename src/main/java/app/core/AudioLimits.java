/*
 * Mutable static defaults for minimum gain in decibels and gain smoothing.
 */
package app.core;

public class AudioLimits {

    public static double minGainDb = -20.0;

    public static double gainSmoothing = 0.5;

}
