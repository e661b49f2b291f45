/*
 * Wraps an int sample array by reference; getSamples returns that same array.
 */
package app.recorder;

public class AudioSamples {

    public static int levelCount = 0;
    private int[] samples;

    public AudioSamples(int[] samples) {
        this.samples = samples;
    }

    public int[] getSamples() {
        return samples;
    }
}
