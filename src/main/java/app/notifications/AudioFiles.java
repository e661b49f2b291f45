package app.notifications;

import android.util.Log;

import audiorec.com.audioreccommons.files.data.AacFile;
import audiorec.com.audioreccommons.files.data.ThreeGpFile;
import audiorec.com.audioreccommons.files.data.RecordingFile;
import audiorec.com.audioreccommons.files.data.Mpeg3File;
import audiorec.com.audioreccommons.files.data.WavFile;
import audiorec.com.audioreccommons.files.data.WavFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Static helpers that pick a RecordingFile type from a file's extension and parse WAV headers. Not
 * instantiable.
 */
public class AudioFiles {

	private AudioFiles() {
	}

	private static AacFile openMp4File(File file) {
		return new AacFile(file);
	}

	private static ThreeGpFile openAmrFile(File file) {
		return new ThreeGpFile(file);
	}

	/**
	 * Matching is by case-sensitive suffix of the absolute path, so ".WAV" is unsupported. Returns
	 * null for any extension not listed here.
	 */
	public static RecordingFile openAudioFile(File file) {
		if (!isSupportedAudio(file)) {
			return null;
		}

		if (file.getAbsolutePath().endsWith(".wav")) {
			return openWavFile(file);
		}
		if (file.getAbsolutePath().endsWith(".amr") || file.getAbsolutePath().endsWith(".3gp")) {
			return openAmrFile(file);
		}
		if (file.getAbsolutePath().endsWith(".mp4") || file.getAbsolutePath().endsWith(".aac") || file.getAbsolutePath().endsWith(".m4a")) {
			return openMp4File(file);
		}
		if (file.getAbsolutePath().endsWith(".mp3")) {
			return openMp3File(file);
		}
		return null;
	}

	public static Mpeg3File openMp3File(File file) {
		return new Mpeg3File(file);
	}

	private static WavFile openWavFile(File file) {
		return readWavFile(file);
	}

	/**
	 * Parsing errors are only logged, and the WavFile is always returned, so callers may get one
	 * with partly filled fields. The size fields in the file on disk may be rewritten, but its
	 * modification time is kept.
	 */
	public static WavFile readWavFile(File file) {
		WavFile wavFile = new WavFile(file);

		try {
			wavFile.setStream(new FileInputStream(file));

			// Read the first 12 bytes of the file
			int bytesRead = wavFile.getStream().read(wavFile.getBuffer(), 0, 12);
			if (bytesRead != 12) {
				throw new WavFileException("Not enough wav file bytes for header");
			}

			// Extract parts from the header
			long riffChunkID = readLittleEndian(wavFile.getBuffer(), 0, 4);
			long chunkSize = readLittleEndian(wavFile.getBuffer(), 4, 4);
			long riffTypeID = readLittleEndian(wavFile.getBuffer(), 8, 4);

			// Check the header bytes contains the correct signature
			if (riffChunkID != 1179011410L)
				throw new WavFileException("Invalid Wav Header data, incorrect riff chunk ID");
			if (riffTypeID != 1163280727L)
				throw new WavFileException("Invalid Wav Header data, incorrect riff type ID");

			// The first size field must equal the file length minus 8. For example, a 1,044-byte
			// file expects 1,036. Any other value rewrites it, and lastModified is restored
			// afterwards so the repair does not change the file's timestamp.
			boolean riffSizeWrong = chunkSize != wavFile.getFile().length() - 8;
			if (riffSizeWrong) {
				Log.d(AudioFiles.class.getName(), "\"fmt \" sub-chunk size is wrong. Fixing WAV header....");
				long lastModified = wavFile.getFile().lastModified();
				fixRiffHeader(wavFile);
				wavFile.getFile().setLastModified(lastModified);
			}

			// Check that we can decode this format
			boolean foundFormat = false;
			while (true) {
				// Read the first 8 bytes of the chunk (ID and chunk size)
				bytesRead = wavFile.getStream().read(wavFile.getBuffer(), 0, 8);
				if (bytesRead == -1) {
					throw new WavFileException("Reached end of file without finding format chunk");
				}
				if (bytesRead != 8) {
					throw new WavFileException("Could not read chunk header");
				}

				// Extract the chunk ID and Size
				long chunkID = readLittleEndian(wavFile.getBuffer(), 0, 4);
				chunkSize = readLittleEndian(wavFile.getBuffer(), 4, 4);

				// Word align the chunk size
				// chunkSize specifies the number of bytes holding data. However,
				// the data should be word aligned (2 bytes) so we need to calculate
				// the actual number of bytes in the chunk
				long numChunkBytes = (chunkSize % 2 == 1) ? chunkSize + 1 : chunkSize;

				if (chunkID == 544501094L) {
					// Read in the header info
					wavFile.getStream().read(wavFile.getBuffer(), 0, 16);

					// Check this is uncompressed data
					int compressionCode = (int) readLittleEndian(wavFile.getBuffer(), 0, 2);
					if (compressionCode != 1)
						throw new WavFileException("Compression Code " + compressionCode + " not supported");

					// Extract the format information
					wavFile.setNumChannels((int) readLittleEndian(wavFile.getBuffer(), 2, 2));

					wavFile.onSampleRateRead(readLittleEndian(wavFile.getBuffer(), 4, 4));

					wavFile.onByteRateRead((int) readLittleEndian(wavFile.getBuffer(), 8, 4));

					wavFile.setBlockAlign((int) readLittleEndian(wavFile.getBuffer(), 12, 2));
					wavFile.setValidBits((int) readLittleEndian(wavFile.getBuffer(), 14, 2));

					if (wavFile.getNumChannels() == 0)
						throw new WavFileException("Number of channels specified in header is equal to zero");
					if (wavFile.getBlockAlign() == 0)
						throw new WavFileException("Block Align specified in header is equal to zero");
					if (wavFile.getValidBits() < 2)
						throw new WavFileException("Valid Bits specified in header is less than 2");
					if (wavFile.getValidBits() > 64)
						throw new WavFileException("Valid Bits specified in header is greater than 64, this is greater than a long can hold");

					// (bits + 7) / 8 rounds up to whole bytes: 12 or 16 give 2, and 24 gives 3.
					wavFile.setBytesPerSample((wavFile.getValidBits() + 7) / 8);
					if (wavFile.getBytesPerSample() * wavFile.getNumChannels() != wavFile.getBlockAlign())
						throw new WavFileException("Block Align does not agree with bytes required for validBits and number of channels");

					// Account for number of format bytes and then skip over
					// any extra format bytes
					numChunkBytes -= 16;
					if (numChunkBytes > 0) {
						wavFile.getStream().skip(numChunkBytes);
					}
					foundFormat = true;
				} else if (chunkID == 1635017060L) {
					// Check if we've found the format chunk,
					// If not, throw an exception as we need the format information
					// before we can read the data chunk
					if (!foundFormat) {
						throw new WavFileException("Data chunk found before Format chunk");
					}

					// The expected size runs from here to the end of the file, so a 1,044-byte file
					// with a 44-byte header expects 1,000. It is repaired when the file was not
					// finalized (wrong RIFF size) or claims more than it holds; a smaller size with
					// a right RIFF size leaves room for chunks after the data. A return of 0 from
					// the repair keeps the header's value.
					long dataStart = wavFile.getStream().getChannel().position();
					long dataLeft = wavFile.getFile().length() - dataStart;
					if (chunkSize != dataLeft && (riffSizeWrong || chunkSize > dataLeft)) {
						long lastModified = wavFile.getFile().lastModified();
						int fixedSize = fixDataChunkSize(wavFile, dataStart);
						if (fixedSize != 0) {
							chunkSize = fixedSize;
						}
						wavFile.getFile().setLastModified(lastModified);
					}

					// Check that the chunkSize (WAV data length) is a multiple of the
					// block align (bytes per frame)
					if (chunkSize % wavFile.getBlockAlign() != 0) {
						throw new WavFileException("Data Chunk size is not multiple of Block Align");
					}

					// Calculate the number of frames
					wavFile.onFrameCountRead(chunkSize / wavFile.getBlockAlign());
					wavFile.onDataSizeRead((int) chunkSize);

					// Exit the WHILE (true) loop as we have found the data chunk
					break;
				} else {
					// If an unknown chunk ID is found, just skip over the chunk data
					wavFile.getStream().skip(numChunkBytes);
				}
			}
		} catch (Exception e) {
			Log.e(AudioFiles.class.getName(), e.getMessage(), e);
		}

		// This runs whether or not parsing succeeded, and failures here are only logged.
		try {
			// Clean up the read buffer
			wavFile.clearBuffer();
			wavFile.getStream().close();
		} catch (Exception e) {
			Log.e(AudioFiles.class.getName(), e.getMessage(), e);
		}
		return wavFile;
	}

	/**
	 * The extension list must stay in step with openAudioFile.
	 */
	public static boolean isSupportedAudio(File file) {
		return file.getAbsolutePath().endsWith(".wav") || file.getAbsolutePath().endsWith(".amr") || file.getAbsolutePath().endsWith(".3gp") || file.getAbsolutePath().endsWith(".aac") || file.getAbsolutePath().endsWith(".mp3") || file.getAbsolutePath().endsWith(".mp4") || file.getAbsolutePath().endsWith(".m4a");
	}

	/**
	 * RandomAccessFile.writeInt writes big-endian, so the bytes are reversed to store length −
	 * dataStart little-endian in the size field just before dataStart. Returns 0 when the file
	 * cannot be opened.
	 */
	private static int fixDataChunkSize(WavFile wavFile, long dataStart) {
		int chunkSize = 0;
		try {
			RandomAccessFile file = new RandomAccessFile(wavFile.getFile(), "rw");

			chunkSize = (int) (wavFile.getFile().length() - dataStart);

			file.seek(dataStart - 4);
			file.writeInt(Integer.reverseBytes(chunkSize));

			file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chunkSize;
	}

	/**
	 * Rewrites the RIFF size field: length − 8 at offset 4, little-endian. The data size is
	 * repaired where the data chunk is found. Failures are only printed.
	 */
	private static void fixRiffHeader(WavFile wavFile) {
		try {
			RandomAccessFile file = new RandomAccessFile(wavFile.getFile(), "rw");

			file.seek(4);
			file.writeInt(Integer.reverseBytes((int) wavFile.getFile().length() - 8));

			file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Combines bytes least significant first: {0x10, 0x27, 0, 0} gives 10,000. Masking with 0xFF
	 * stops negative bytes from sign-extending. At most 8 bytes fit in the long.
	 */
	private static long readLittleEndian(byte[] buffer, int offset, int bytes) {
		int shift = (bytes - 1) * 8;
		long value = 0L;
		for (int i = bytes - 1; i >= 0; i--) {
			value += ((long) buffer[i + offset] & 0xFF) << shift;
			shift -= 8;
		}

		return value;
	}
}
