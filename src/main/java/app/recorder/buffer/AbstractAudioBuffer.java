package app.recorder.buffer;

/**
 * package-private base of the {@code AudioBuffer} implementations.
 */
abstract class AbstractAudioBuffer implements AudioBuffer {
}
