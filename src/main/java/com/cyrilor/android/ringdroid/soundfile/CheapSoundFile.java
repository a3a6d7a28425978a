package com.cyrilor.android.ringdroid.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Splits an MP3 file into its MPEG audio frames (no decoding) and writes a range of them back
 * out, which is itself a playable MP3.
 */
public class CheapSoundFile {
	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	private static final String[] EXTENSIONS = { "mp3" };
	// kbps by [MPEG-1 ? 0 : 1][layer - 1][index]
	private static final int[][][] BITRATES = {
		{ { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
		  { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
		  { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
		{ { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
		  { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
		  { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

	private File mFile;
	private int mNumFrames;
	private int[] mFrameOffsets = new int[64];
	private int[] mFrameLens = new int[64];
	private int mSampleRate;
	private int mSamplesPerFrame;

	public static String[] getSupportedExtensions() {
		return EXTENSIONS;
	}

	public static boolean isFilenameSupported(String filename) {
		for (String ext : EXTENSIONS) {
			if (filename.toLowerCase().endsWith("." + ext))
				return true;
		}
		return false;
	}

	/** Returns null for an unsupported extension; throws IOException when no frame is found. */
	public static CheapSoundFile create(String path, ProgressListener progressListener) throws IOException {
		if (!isFilenameSupported(path))
			return null;
		CheapSoundFile soundFile = new CheapSoundFile();
		soundFile.readFile(new File(path), progressListener);
		return soundFile;
	}

	private void readFile(File file, ProgressListener progressListener) throws IOException {
		mFile = file;
		int size = (int) file.length();
		byte[] data = new byte[size];
		InputStream in = new FileInputStream(file);
		try {
			for (int n = 0, r; n < size && (r = in.read(data, n, size - n)) > 0; n += r);
		} finally {
			in.close();
		}
		int pos = 0;
		// An ID3v2 tag: "ID3", version, flags, then a 28-bit size without the 10-byte header.
		if (size >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
			if ((data[5] & 0x10) != 0)
				pos += 10;
		}
		while (pos + 4 <= size) {
			if (progressListener != null && mNumFrames % 100 == 0 && !progressListener.reportProgress((double) pos / size))
				break;
			int len = frameLength(data, pos);
			// Skip bytes that don't start a frame, and stop at a frame cut short by the end.
			if (len <= 0) {
				pos++;
				continue;
			}
			if (pos + len > size)
				break;
			if (mNumFrames == mFrameOffsets.length) {
				mFrameOffsets = java.util.Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
				mFrameLens = java.util.Arrays.copyOf(mFrameLens, mNumFrames * 2);
			}
			mFrameOffsets[mNumFrames] = pos;
			mFrameLens[mNumFrames++] = len;
			pos += len;
		}
		if (mNumFrames == 0)
			throw new IOException("No MPEG audio frames in " + file.getName());
	}

	/** The length in bytes of the frame whose header starts at pos, or 0 if none does. */
	private int frameLength(byte[] data, int pos) {
		int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff;
		if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0)
			return 0;
		int version = (b1 >> 3) & 3; // 0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1
		int layer = 4 - ((b1 >> 1) & 3); // 1, 2 or 3
		int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3, padding = (b2 >> 1) & 1;
		if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return 0;
		int bitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
		int sampleRate = SAMPLE_RATES[rateIndex] >> (3 - Math.max(version, 1));
		if (mNumFrames == 0) {
			mSampleRate = sampleRate;
			mSamplesPerFrame = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
		}
		if (layer == 1)
			return (12 * bitrate / sampleRate + padding) * 4;
		return (layer == 3 && version != 3 ? 72 : 144) * bitrate / sampleRate + padding;
	}

	/** Writes frames startFrame .. startFrame + numFrames - 1, as far as the file has them. */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int end = Math.min(startFrame + numFrames, mNumFrames);
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		FileOutputStream out = new FileOutputStream(outputFile);
		try {
			byte[] buffer = new byte[4096];
			for (int i = Math.max(startFrame, 0); i < end; i++) {
				if (mFrameLens[i] > buffer.length)
					buffer = new byte[mFrameLens[i]];
				in.seek(mFrameOffsets[i]);
				in.readFully(buffer, 0, mFrameLens[i]);
				out.write(buffer, 0, mFrameLens[i]);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public int getNumFrames() {
		return mNumFrames;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}
}
