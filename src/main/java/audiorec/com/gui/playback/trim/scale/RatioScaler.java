package audiorec.com.gui.playback.trim.scale;

public class RatioScaler {
  /**
   * Maps value from a scale of sourceMax to one of targetMax. Adds 0.5 before truncating, so
   * 3 * 10 / 4 = 7.5 yields 8.
   */
  public static int scaleRounded(double value, int targetMax, int sourceMax) {
    return (int) (value * 1D * targetMax / sourceMax + .5D);
  }
}
