package app.recorder.buffer;

/**
 * a growable buffer implementation of {@code AudioBuffer}
 */
public class RingBuffer extends AbstractAudioBuffer {

	/**
	 * byte array that contains the data.
	 */
	private byte[] data;
	/**
	 * number of bytes currently stored in this buffer.
	 */
	private volatile int count;
	/**
	 * the zero-based index in {@code data} of the first element to be read.
	 */
	private volatile int readPos;
	/**
	 * the current size of {@code data}; it grows when more room is needed.
	 */
	private int capacity;
	/**
	 * a simple object to synchronize on while writing and reading.
	 */
	private final Object lock = new Object();
	/**
	 * stores the number of times this buffer was enlarged.
	 */
	private int resizeCount;

	/**
	 * creates a new instance of {@code RingBuffer} of the specified capacity.
	 * 
	 * @param _capacity the initial number of bytes that can be stored in this buffer.
	 */
	public RingBuffer(int _capacity) {
		capacity = _capacity;
		reallocate();
	}

	/**
	 * reads the audio from this buffer into the specified byte array.
	 * 
	 * @return the number of bytes read.
	 */
	@Override
	public int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * writes the audio data to this buffer.
	 */
	@Override
	public void write(byte[] buffer, int offset, int size) {
		if (buffer == null || offset < 0 || size <= 0)
            return;
		
		synchronized (lock) {
			int pos = readPos + count;
			int overflow = pos + size - data.length;
			if (overflow > 0) {
				enlarge(readPos + count + size);
				pos = readPos + count;
			}
			
			System.arraycopy(buffer, offset, data, pos, size);
			count += size;
		}
	}

	/**
	 * enlarges the buffer size, if necessary, based on the specified {@code size}
	 *  
	 * @param size requested size.
	 */
	private void enlarge(int size) {
		
		capacity *= 2;
		if (capacity < size)
			capacity = size;
		
		reallocate();
	}

	/**
	 * reads up to {@code size} bytes from this buffer into {@code buffer}, starting at {@code offset}.
	 * 
	 * @return the number of bytes read.
	 */
	public int read(byte[] buffer, int offset, int size) {
		int value;
		synchronized (lock) {
			value = size > count ? count : size;
			System.arraycopy(data, readPos, buffer, offset, value);

			if (value > 0) {
				count -= value;
				readPos += value;
				
				if (count > 0)
					System.arraycopy(data, readPos, data, 0, count);
				
				readPos = 0;
			}
		}

		return value;
	}

	/**
	 * reallocates {@code data}
	 */
	private void reallocate() {
		if (data != null && data.length > 0) {
			resizeCount++;
			byte[] copy = new byte[count];

			System.arraycopy(data, readPos, copy, 0, count);
			data = new byte[capacity];
			System.arraycopy(copy, 0, data, 0, copy.length);

			readPos = 0;
		} else {
			data = new byte[capacity];
		}
	}

	@Override
	public boolean hasAvailable(int size) {
		return count>=size;
	}

	@Override
	public int getResizeCount() {
		return resizeCount;
	}
}
