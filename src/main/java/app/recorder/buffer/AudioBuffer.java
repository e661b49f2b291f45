package app.recorder.buffer;

public interface AudioBuffer {
	
	/**
	 * reads the audio into the specified buffer from the underlying data source.
	 * 
	 * @param buffer byte array to read to.
	 * @return the number of bytes read.
	 */
	int read(byte[] buffer);
	
	/**
	 * writes the specified audio data to the underlying data source.
	 * 
	 * @param buffer contains the audio data to write to the underlying data source.
	 * @param offset the zero-based index from which the bytes are to be read
	 * @param size number of bytes to write.
	 */
	void write(byte[] buffer, int offset,  int size);
	
	/**
	 * indicates whether the buffer contains at least {@code size} bytes. 
	 *    
	 * @param size the requested data size to process.
	 * @return {@code true}, if the buffer contains at least {@code size} bytes, {@code false} otherwise.
	 */
	boolean hasAvailable(int size);

	/**
	 * returns the number of times the buffer size has been increased.
	 */
	int getResizeCount();
}
