package audio.convert;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sollatra.voicerecorder.core.AudioEncoder;
import com.sollatra.voicerecorder.core.Mp3Encoder;
import com.sollatra.voicerecorder.core.NativeCore;
import com.sollatra.voicerecorder.core.WavWriter;
import com.sollatra.voicerecorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.recorder.FileNameUtils;

/**
 * Decodes the first audio track of a file and writes the kept parts to a numbered file beside it.
 * Call setup and setListener before start.
 */
public class AudioConverter {

	static {
		// Runs once, when the class is first loaded, so the NativeCore calls in setup and
		// transcode find their native code.
		System.loadLibrary("-core");
	}

	public int sampleRate;
	public int channelCount;
	public int audioType;

	AudioEncoder writer;
	MediaCodec decoder;
	MediaExtractor extractor = new MediaExtractor();

	/**
	 * CONSTRUCTOR
	 * ***********
	 * 
	 * Selects the first audio track and constructs its decoder.
	 */
	public AudioConverter(String src, EditList list) throws IOException {
		edits = list;
		inputFile = new File(src);
		extractor.setDataSource(src);

		int count = extractor.getTrackCount();
		for(int i = 0; i < count; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if(mime != null && mime.startsWith("audio")) {
				extractor.selectTrack(i);
				audioType = mimeToType(mime);
				channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				// KEY_DURATION is in microseconds, and the division truncates to whole seconds:
				// 90,500,000 becomes 90.
				durationSeconds = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000000);
				// A missing bit rate is stored as -1, and setup passes it unchanged to a
				// WavWriter.
				if(format.containsKey(MediaFormat.KEY_BIT_RATE))
					bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
				else
					bitRate = -1;
				decoder = MediaCodec.createDecoderByType(mime);
				decoder.configure(format, null, null, 0);
				break;
			}
		}

		// decoder is set only when some track's MIME starts with "audio", so null means the file
		// had no audio track.
		if(decoder == null)
			throw new IllegalStateException("No audio track found");
	}

	/**
	 * PRIVATE
	 * *******
	 * 
	 * Gets temporary file used for conversion.
	 */
	private File createTempFile() {
		try {
			// The temp file is a hidden name in the input's own folder, so renameOutput can move
			// it there with renameTo.
			String fileName = String.format("%s/.%s", inputFile.getParentFile().getAbsolutePath(), "cut_recording_tempVR");
			tempFile = new File(fileName);
			// cleanup attempt
			if(tempFile.exists()) {
				FirebaseCrashlytics.getInstance().log("Deleting old existing temp file");
				Utils.deleteFile(tempFile, true);
			}

			// If createNewFile returns false, null is returned and setup throws.
			boolean result = tempFile.createNewFile();
			if(result)
				return tempFile;
			else
				tempFile = null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * PRIVATE
	 * *******
	 * 
	 * Main decode-encode routine.
	 */
	private void transcode() throws IOException {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		decoder.start();

		boolean end = false;
		boolean inputDone = false;
		long progress = 0;

		// levels that the native processing reports
		short[] levels = new short[2];

		// The loop ends once the decoder has given back end of stream, so its last output is
		// written too, or once cancel interrupts the worker.
		while(!end && !worker.isInterrupted()) {
			// Feed one input buffer
			int inIndex = inputDone ? -1 : decoder.dequeueInputBuffer(10000);
			if(inIndex >= 0) {
				ByteBuffer buffer = decoder.getInputBuffer(inIndex);
				int sampleSize = extractor.readSampleData(buffer, 0);
				if(sampleSize < 0) {
					// All samples read by extractor
					decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					inputDone = true;
				}
				else {
					// Queue the sample data
					decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}

			// Take one decoded output buffer
			int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
			if(outIndex >= 0) {
				// Buffer is ready
				ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
				if(listener != null)
					listener.onProgress((int)(bufferInfo.presentationTimeUs / 1000000), durationSeconds);

				// EditList works in milliseconds: 2,500,000 µs becomes 2500 ms.
				if(edits.isKept((int)(bufferInfo.presentationTimeUs / 1000))) {
					// Only kept bytes are counted, and the total goes to writer.finish.
					progress += bufferInfo.size;

					try {
						// Write decoded PCM data to the encoder
						if(writer.isRealtime()) {
							// bulk conversion to shorts
							int remaining = buffer.remaining() / 2;
							short[] outData = new short[remaining];

							ByteBuffer orderedBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
							orderedBuffer.asShortBuffer().get(outData, 0, remaining);

							// native audio processing
							if(gainDb != 0)
								NativeCore.processAudioShort(outData, levels);

							// write samples to the encoder
							writer.writeShorts(outData, bufferInfo.size / 2);
						}
						else {
							// bulk conversion to bytearray
							int remaining = buffer.remaining();
							byte[] outData = new byte[remaining];
							buffer.get(outData, 0, remaining);

							// native audio processing
							if(gainDb != 0)
								NativeCore.processAudio(outData, levels);

							// Buffers larger than the encoder's limit are split up. With 10,000
							// bytes and a limit of 4096, the chunks are 4096, 4096 and 1808.
							int maxSize = writer.getBufferSize();
							if(maxSize > 0 && remaining > maxSize) {
								int total = 0;
								while(total < remaining) {
									int chunkSize = Math.min(maxSize, remaining - total);
									byte[] chunk = new byte[chunkSize];
									System.arraycopy(outData, total, chunk, 0, chunkSize);
									total += chunkSize;
									writer.write(chunk, chunkSize);
								}
							}
							else {
								writer.write(outData, bufferInfo.size);
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
						FirebaseCrashlytics.getInstance().log("Error occured during saving edited file");
						// Interrupting the worker ends the loop, and run then deletes the temp
						// file and reports the failure.
						failed = true;
						cancel();
					}

					// Both branches release the output buffer so the decoder can refill it.
					decoder.releaseOutputBuffer(outIndex, false);
				}
				else {
					decoder.releaseOutputBuffer(outIndex, false);
				}
				end = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			}
		}

		// This also runs after a cancel, so the encoder is closed either way.
		writer.finish(progress);
	}

	/**
	 * PRIVATE
	 * *******
	 * 
	 * Rename temp file to new audio file name.
	 */
	private boolean renameOutput() {
		String noExt = FileNameUtils.removeExtension(inputFile.getName());
		String ext = writer.getExtension();

		String parent = inputFile.getParent();
		// Numbering starts at 2, so "memo.m4a" is first tried as "memo-2" plus the writer's
		// extension.
		int seq = 2;

		// try numbered names until a free one is found, up to 19
		do {
			String newName = String.format("%s/%s-%d%s", parent, noExt, seq, ext);
			outputFile = new File(newName);
			seq++;
		} while(seq < 20 && outputFile.exists());

		// When the loop stops at seq 20 and "-19" exists too, nothing is replaced. False means
		// the rename failed.
		return !outputFile.exists() && tempFile.renameTo(outputFile);
	}

	/**
	 * PUBLIC
	 * ******
	 * 
	 * Cancel input file scanning immediately.
	 */
	public void cancel() {
		if(worker != null)
			worker.interrupt();
	}

	/**
	 * PUBLIC
	 * ******
	 * 
	 * Configures the output encoder and opens the temp file.
	 */
	public void setup(AudioEncoder audioEncoder, int outputBitRate, int gainDb) throws IOException {
		writer = audioEncoder;
		writer.setAsync(false);
		this.gainDb = gainDb;

		// The second setFormat value depends on the writer. WavWriter gets the source bit rate,
		// which may be -1. Mp3Encoder gets outputBitRate × channels, and other writers get that ×
		// 1024. With 128 and 2 channels that is 256 or 262,144.
		if(writer instanceof WavWriter)
			writer.setFormat(sampleRate, bitRate, (short)channelCount);
		else if(writer instanceof Mp3Encoder)
			writer.setFormat(sampleRate, outputBitRate * channelCount, (short)channelCount);
		else
			writer.setFormat(sampleRate, outputBitRate * channelCount * 1024, (short)channelCount);

		// init necessary code
		NativeCore.configure(this.gainDb, 2);

		// obtain temp file
		final File ioFile = createTempFile();
		if(ioFile == null)
			throw new IllegalStateException("Unable to create temp file");

		// open file
		writer.open(ioFile.getAbsolutePath());
	}

	/**
	 * Once worker is set, later calls only log, so each instance converts at most once.
	 */
	public void start() {
		if(worker != null) {
			Log.d("AudioConverter", "Already running");
		}
		else {
			worker = new ConvertThread();
			worker.start();
		}
	}

	/**
	 * PRIVATE
	 * *******
	 * 
	 * Deletes the temp file.
	 */
	private void deleteTempFile() {
		Utils.deleteFileOnExit(tempFile, true);
	}

	/**
	 * PRIVATE
	 * *******
	 * 
	 * Converts MIME type to an internal number constant for
	 * fast matching.
	 */
	int mimeToType(String mime) {
		// Any MIME type not listed maps to 1.
		switch(mime) {
		case "audio/x-mpeg-3":
		case "audio/mpeg3":
		case "audio/mp3":
		case "audio/mpeg":
			return 0;

		case "audio/raw":
		case "audio/wav":
			return 2;

		default:
			return 1;
		}
	}

	/**
	 * ConvertListener
	 * ***************
	 * 
	 * Transcode callback interface.
	 */
	public interface ConvertListener {
		void onProgress(int curr, int total);
		void onFinished(boolean success, File outputFile);
	}

	/**
	 * PARAMETERS
	 * **********
	 * 1) Listener
	 * 2) Worker thread
	 * 3) Files
	 */
	ConvertThread worker = null;
	/**
	 * Set when writing the output failed, so the interrupted run reports it.
	 */
	private volatile boolean failed = false;
	ConvertListener listener;
	File inputFile;
	private File outputFile;
	private File tempFile;

	// progress
	int durationSeconds;

	// edits
	EditList edits;
	double gainDb = 0;
	public int bitRate;

	/**
	 * PUBLIC
	 * ******
	 * 
	 * Set transcode listener.
	 */
	public void setListener(ConvertListener listener) {
		this.listener = listener;
	}

	/**
	 * ConvertThread
	 * *************
	 * 
	 * Conversion thread.
	 */
	public class ConvertThread extends Thread {
		@Override
		public void run() {
			try {
				transcode();
				// A cancelled run removes the temp file and makes no onFinished call; a write error
				// is reported as a failure.
				if(worker.isInterrupted()) {
					deleteTempFile();
					extractor.release();
					if(failed)
						listener.onFinished(false, null);
					return;
				}

				boolean rename = renameOutput();
				// Unlike onProgress, this call is not null-checked, so setListener must be called
				// before start.
				listener.onFinished(rename, outputFile);
			}
			catch(IOException e) {
				e.printStackTrace();
				deleteTempFile();
				listener.onFinished(false, null);
			}
			finally {
				extractor.release();
				decoder.release();
			}
		}
	}
}
