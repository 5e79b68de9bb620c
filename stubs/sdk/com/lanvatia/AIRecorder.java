package com.lanvatia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the native speech SDK's recorder: the "microphone" is the WAV file (16 kHz, mono,
 * 16-bit PCM) named by the system property {@code aiengine.mic}. start() captures it on a worker
 * thread and hands the samples to the callback in 100 ms buffers; without the property or the file
 * the microphone hears nothing and delivers no samples. stop() ends the capture and leaves what was
 * captured in the requested file as a WAV, so it can be replayed.
 */
public class AIRecorder {

	public interface RecordEventCallback {
		void onRecording(AIRecorder recorder, byte[] data, int size);
	}

	private static final String TAG = "AIRecorder";
	public static final String MIC_PROPERTY = "aiengine.mic";
	private static final int SAMPLE_RATE = 16000;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;
	/** 100 ms of 16 kHz mono 16-bit audio. */
	private static final int BUFFER_BYTES = SAMPLE_RATE * 2 / 10;
	private static final int WAV_HEADER_BYTES = 44;

	private RecordEventCallback callback;
	private volatile boolean recording = false;
	private boolean released = false;
	private Thread captureThread;
	private RandomAccessFile wavFile;
	private int capturedBytes;

	public AIRecorder() {
	}

	public void setRecordEventCallback(RecordEventCallback callback) {
		this.callback = callback;
	}

	/**
	 * Opens wavPath for the capture and starts the microphone. Returns 0, or -1 when already
	 * recording, released, or the file can't be written.
	 */
	public synchronized int start(String wavPath) {
		if (released || recording || wavPath == null) {
			return -1;
		}
		try {
			wavFile = new RandomAccessFile(wavPath, "rw");
			wavFile.setLength(0);
			wavFile.write(wavHeader(0));
		} catch (IOException e) {
			Log.e(TAG, "start()-->can't write " + wavPath + ": " + e);
			closeQuietly();
			return -1;
		}
		capturedBytes = 0;
		recording = true;
		captureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				capture();
			}
		}, "AIRecorder");
		captureThread.start();
		return 0;
	}

	/**
	 * Ends the capture, waits for the microphone thread and completes the WAV header. Returns 0,
	 * or -1 when nothing was recording or the file could not be finished.
	 */
	public int stop() {
		Thread thread;
		synchronized (this) {
			if (!recording) {
				return -1;
			}
			recording = false;
			thread = captureThread;
			captureThread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			int rv = 0;
			try {
				wavFile.seek(0);
				wavFile.write(wavHeader(capturedBytes));
			} catch (IOException e) {
				Log.e(TAG, "stop()-->can't finish the wav file: " + e);
				rv = -1;
			}
			closeQuietly();
			return rv;
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isInitialized() {
		return !released;
	}

	public void release() {
		if (recording) {
			stop();
		}
		released = true;
	}

	private void capture() {
		byte[] pcm = readMicrophone();
		int offset = 0;
		while (recording && offset < pcm.length) {
			int size = Math.min(BUFFER_BYTES, pcm.length - offset);
			byte[] buffer = new byte[size];
			System.arraycopy(pcm, offset, buffer, 0, size);
			offset += size;
			synchronized (this) {
				if (!recording) {
					break;
				}
				try {
					wavFile.write(buffer, 0, size);
					capturedBytes += size;
				} catch (IOException e) {
					Log.e(TAG, "capture()-->write failed: " + e);
				}
			}
			RecordEventCallback cb = callback;
			if (cb != null) {
				cb.onRecording(this, buffer, size);
			}
			try {
				// Faster than real time, but the buffers still come one by one.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * The PCM samples of the microphone file, or none when there is no usable file.
	 */
	private static byte[] readMicrophone() {
		String path = System.getProperty(MIC_PROPERTY);
		if (path == null || path.length() == 0) {
			return new byte[0];
		}
		File file = new File(path);
		if (!file.isFile()) {
			Log.w(TAG, "microphone file not found: " + path);
			return new byte[0];
		}
		try {
			return readWavData(file);
		} catch (IOException e) {
			Log.w(TAG, "microphone file unreadable: " + path + ": " + e.getMessage());
			return new byte[0];
		}
	}

	/** Reads the data chunk of a 16 kHz mono 16-bit PCM WAV file. */
	static byte[] readWavData(File file) throws IOException {
		byte[] all = readAll(file);
		if (all.length < 12 || !tag(all, 0, "RIFF") || !tag(all, 8, "WAVE")) {
			throw new IOException("not a RIFF/WAVE file");
		}
		boolean formatOk = false;
		int pos = 12;
		while (pos + 8 <= all.length) {
			int size = le32(all, pos + 4);
			int body = pos + 8;
			if (size < 0) {
				throw new IOException("bad chunk size");
			}
			if (tag(all, pos, "fmt ")) {
				if (size < 16 || body + 16 > all.length) {
					throw new IOException("short fmt chunk");
				}
				int format = le16(all, body);
				int channels = le16(all, body + 2);
				int rate = le32(all, body + 4);
				int bits = le16(all, body + 14);
				if (format != 1 || channels != CHANNELS || rate != SAMPLE_RATE || bits != BITS) {
					throw new IOException("need 16 kHz mono 16-bit PCM, found format " + format + ", "
							+ channels + " ch, " + rate + " Hz, " + bits + " bit");
				}
				formatOk = true;
			} else if (tag(all, pos, "data")) {
				if (!formatOk) {
					throw new IOException("data chunk before fmt chunk");
				}
				int end = (int) Math.min((long) body + size, all.length);
				int length = (end - body) & ~1;
				byte[] data = new byte[length];
				System.arraycopy(all, body, data, 0, length);
				return data;
			}
			// Chunks are padded to an even size.
			pos = body + size + (size & 1);
		}
		throw new IOException("no data chunk");
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean tag(byte[] b, int pos, String name) {
		if (pos + 4 > b.length) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (b[pos + i] != (byte) name.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int le16(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}

	private static int le32(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16
				| (b[pos + 3] & 0xff) << 24;
	}

	private static byte[] wavHeader(int dataBytes) {
		byte[] h = new byte[WAV_HEADER_BYTES];
		int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
		putTag(h, 0, "RIFF");
		putLe32(h, 4, 36 + dataBytes);
		putTag(h, 8, "WAVE");
		putTag(h, 12, "fmt ");
		putLe32(h, 16, 16);
		putLe16(h, 20, 1);
		putLe16(h, 22, CHANNELS);
		putLe32(h, 24, SAMPLE_RATE);
		putLe32(h, 28, byteRate);
		putLe16(h, 32, CHANNELS * BITS / 8);
		putLe16(h, 34, BITS);
		putTag(h, 36, "data");
		putLe32(h, 40, dataBytes);
		return h;
	}

	private static void putTag(byte[] b, int pos, String name) {
		for (int i = 0; i < 4; i++) {
			b[pos + i] = (byte) name.charAt(i);
		}
	}

	private static void putLe16(byte[] b, int pos, int v) {
		b[pos] = (byte) v;
		b[pos + 1] = (byte) (v >> 8);
	}

	private static void putLe32(byte[] b, int pos, int v) {
		putLe16(b, pos, v);
		putLe16(b, pos + 2, v >> 16);
	}

	private void closeQuietly() {
		if (wavFile != null) {
			try {
				wavFile.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
			wavFile = null;
		}
	}
}
