package audiorec.com.gui.playback.trim.scale;

public class RatioScaler {
  /**
   * Adds 0.5 before truncating, so 3 * 10 / 4 = 7.5 yields 8.
   */
  public static int scaleRounded(double value, int originalMax, int newMax) {
    return (int) (value * 1D * originalMax / newMax + .5D);
  }
}
