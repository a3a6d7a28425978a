/*
 * Reads a whole MP3 or 3GPP file into memory, records where each audio frame starts and how long
 * it is, and takes the sample rate and samples per frame from the headers. create calls readFile,
 * which for 3GPP first walks the box tree to find the AMR sample entry and the media data, skips
 * any ID3v2 tag, then calls frameLength at each position. WriteFile later copies a range of those
 * frames from the original file, wrapping AMR frames in newly built ftyp, mdat and moov boxes.
 * Offsets, lengths and rates are shared state set once by readFile.
 */
package com.cyrilor.android.ringdroid.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Splits an MP3 file into its MPEG audio frames, or a 3GPP recording into its AMR frames (no
 * decoding), and writes a range of them back out, which is itself a playable MP3 or 3GPP file.
 */
public class CheapSoundFile {
	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	private static final String[] EXTENSIONS = { "mp3", "3gpp" };
	// kbps by [MPEG-1 ? 0 : 1][layer - 1][index]
	private static final int[][][] BITRATES = {
		{ { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
		  { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
		  { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
		{ { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
		  { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
		  { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };
	// Bits after the TOC byte by [AMR-WB ? 1 : 0][frame type] (RFC 4867); a frame pads them to whole bytes
	private static final int[][] AMR_FRAME_BITS = {
		{ 95, 103, 118, 134, 148, 159, 204, 244, 39, 43, 38, 37, 0, 0, 0, 0 },
		{ 132, 177, 253, 285, 317, 365, 397, 461, 477, 40, 0, 0, 0, 0, 0, 0 } };

	private File mFile;
	private int mNumFrames;
	/**
	 * Parallel arrays indexed by frame number; only the first mNumFrames entries count, and both
	 * double when full.
	 */
	private int[] mFrameOffsets = new int[64];
	private int[] mFrameLens = new int[64];
	/**
	 * Both rates come from the MP3 frame headers, or for 3GPP from the sample entry type.
	 */
	private int mSampleRate;
	private int mSamplesPerFrame;
	// A 3GPP file's stsd box (its AMR sample entry), which WriteFile copies; null for MP3
	private byte[] mStsd;

	public static String[] getSupportedExtensions() {
		return EXTENSIONS;
	}

	public static boolean isFilenameSupported(String filename) {
		for (String ext : EXTENSIONS) {
			// Case-insensitive suffix match: "Tone.MP3" is accepted, "tone.mp3x" is not.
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
		// The whole file is held in memory, and its length is taken as an int.
		int size = (int) file.length();
		byte[] data = new byte[size];
		InputStream in = new FileInputStream(file);
		try {
			// Loops because one read may return fewer bytes; stops early at end of stream.
			for (int n = 0, r; n < size && (r = in.read(data, n, size - n)) > 0; n += r);
		} finally {
			in.close();
		}
		int pos = 0;
		// A 3GPP file: the codec is in stsd (samr: AMR-NB, sawb: AMR-WB), the frames fill mdat.
		if (size >= 8 && new String(data, 4, 4).equals("ftyp")) {
			int mdat = readBoxes(data, 0, size);
			if (mStsd == null || mdat < 0)
				throw new IOException("No AMR track in " + file.getName());
			// The sample entry type sits 20 bytes into stsd; AMR frames are 20 ms, so 160 samples
			// at 8000 Hz or 320 at 16000 Hz.
			mSampleRate = new String(mStsd, 20, 4).equals("sawb") ? 16000 : 8000;
			mSamplesPerFrame = mSampleRate / 50;
			// Frames start after mdat's 8-byte header, and the scan ends where mdat's stated
			// length ends.
			pos = mdat + 8;
			size = Math.min(size, mdat + ByteBuffer.wrap(data, mdat, 4).getInt());
		}
		// An ID3v2 tag: "ID3", version, flags, then a 28-bit size without the 10-byte header.
		if (size >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			// Each size byte carries 7 bits: size bytes 00 00 02 01 give 2·128 + 1 = 257, so
			// frames are sought from 267.
			pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
			// Flag bit 0x10 marks a footer, another 10 bytes.
			if ((data[5] & 0x10) != 0)
				pos += 10;
		}
		// Needs four readable bytes because the MP3 header check reads up to pos + 2.
		while (pos + 4 <= size) {
			// Checked whenever the frame count is a multiple of 100, including 0; a false reply
			// ends the scan with the frames found so far.
			if (progressListener != null && mNumFrames % 100 == 0 && !progressListener.reportProgress((double) pos / size))
				break;
			int len = frameLength(data, pos);
			// Skip bytes that don't start a frame, and stop at a frame cut short by the end.
			if (len <= 0) {
				pos++;
				continue;
			}
			// A frame that would run past the end is dropped, and the scan ends there.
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
		// Also thrown when a stopped scan had found nothing.
		if (mNumFrames == 0)
			throw new IOException("No audio frames in " + file.getName());
	}

	/** Walks the boxes from pos to end and into those on the way to stsd; keeps an AMR stsd and returns where mdat starts, or -1. */
	private int readBoxes(byte[] data, int pos, int end) {
		int mdat = -1;
		// Each box begins with a 4-byte big-endian length and a 4-byte type.
		for (int len; pos + 8 <= end; pos += len) {
			len = ByteBuffer.wrap(data, pos, 4).getInt();
			String type = new String(data, pos + 4, 4);
			// A length below 8, such as the 0 and 1 markers, or one past the range is read as
			// reaching the range's end, which also ends the loop.
			if (len < 8 || len > end - pos)
				len = end - pos;
			// Container boxes are entered recursively; only a top-level mdat is returned, since
			// the recursive result is not used.
			if (type.matches("moov|trak|mdia|minf|stbl"))
				readBoxes(data, pos + 8, pos + len);
			else if (type.equals("stsd") && new String(data, pos + 20, 4).matches("samr|sawb"))
				mStsd = java.util.Arrays.copyOfRange(data, pos, pos + len);
			else if (type.equals("mdat"))
				mdat = pos;
		}
		return mdat;
	}

	/** The length in bytes of the frame whose header starts at pos, or 0 if none does. */
	private int frameLength(byte[] data, int pos) {
		// In AMR mode every position counts as a frame: the TOC byte's bits 3 to 6 pick the type,
		// e.g. AMR-NB type 7 is (244 + 7) / 8 + 1 = 32 bytes, and a 0-bit type still takes 1 byte.
		if (mStsd != null)
			return (AMR_FRAME_BITS[mSampleRate / 16000][(data[pos] >> 3) & 15] + 7) / 8 + 1;
		int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff;
		// Requires the 11-bit frame sync: all of the first byte and the top three bits of the
		// second.
		if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0)
			return 0;
		int version = (b1 >> 3) & 3; // 0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1
		int layer = 4 - ((b1 >> 1) & 3); // 1, 2 or 3
		int bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3, padding = (b2 >> 1) & 1;
		// Rejects reserved version, layer and sample-rate codes and the free and invalid bitrate
		// indexes.
		if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
			return 0;
		// Example: bytes FF FB 90 give MPEG-1 layer 3, index 9 = 128 kbps, 44100 Hz, no padding.
		int bitrate = BITRATES[version == 3 ? 0 : 1][layer - 1][bitrateIndex] * 1000;
		// MPEG-2 halves and MPEG-2.5 quarters the table rate, e.g. 44100 becomes 22050 or 11025.
		int sampleRate = SAMPLE_RATES[rateIndex] >> (3 - Math.max(version, 1));
		// Set by every candidate header until a frame is stored, so the first stored frame's
		// values remain.
		if (mNumFrames == 0) {
			mSampleRate = sampleRate;
			mSamplesPerFrame = layer == 1 ? 384 : layer == 3 && version != 3 ? 576 : 1152;
		}
		if (layer == 1)
			return (12 * bitrate / sampleRate + padding) * 4;
		// Continuing the example, 144 × 128000 / 44100 + 0 = 417 bytes.
		return (layer == 3 && version != 3 ? 72 : 144) * bitrate / sampleRate + padding;
	}

	/** Writes frames startFrame .. startFrame + numFrames - 1, as far as the file has them; AMR frames as a 3GPP file of their codec. */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		// Out-of-range requests are clipped; with end at or before start, no frames are copied.
		int start = Math.max(startFrame, 0), end = Math.min(startFrame + numFrames, mNumFrames);
		RandomAccessFile in = new RandomAccessFile(mFile, "r");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(outputFile));
		try {
			// 3GPP: ftyp (24 bytes) and the mdat header, so the frames start at 32; moov follows them.
			if (mStsd != null) {
				// mdat's length counts its own 8-byte header plus every copied frame.
				int mdatLen = 8;
				for (int i = start; i < end; i++)
					mdatLen += mFrameLens[i];
				out.write(box("ftyp", "3gp4", 0, "isom3gp4"));
				out.writeInt(mdatLen);
				out.writeBytes("mdat");
			}
			byte[] buffer = new byte[4096];
			for (int i = start; i < end; i++) {
				// The buffer grows for any frame above 4096 bytes and is reused otherwise.
				if (mFrameLens[i] > buffer.length)
					buffer = new byte[mFrameLens[i]];
				in.seek(mFrameOffsets[i]);
				in.readFully(buffer, 0, mFrameLens[i]);
				out.write(buffer, 0, mFrameLens[i]);
			}
			// Placing moov after the data keeps the chunk offset fixed at 32, so nothing needs
			// patching.
			if (mStsd != null)
				out.write(moov(start, Math.max(end - start, 0), 32));
		} finally {
			in.close();
			out.close();
		}
	}

	/** The moov box for n frames from start, written as one chunk at offset: one frame a sample, timed in samples of the sample rate. */
	private byte[] moov(int start, int n, int offset) throws IOException {
		// Duration is in units of the sample rate, e.g. 50 AMR-NB frames × 160 = 8000, one second.
		int duration = n * mSamplesPerFrame;
		int[] matrix = { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 };
		// One sample per frame, all n in a single chunk at offset, each sample's size taken from
		// that frame's length.
		return box("moov",
				box("mvhd", 0, 0, 0, mSampleRate, duration, 0x10000, 0x1000000, 0, 0, matrix, new int[6], 2),
				box("trak",
						box("tkhd", 7, 0, 0, 1, 0, duration, 0, 0, 0, 0x1000000, matrix, 0, 0),
						box("mdia",
								box("mdhd", 0, 0, 0, mSampleRate, duration, 0x55c40000),
								box("hdlr", 0, 0, "soun", 0, 0, 0, "\0"),
								box("minf",
										box("smhd", 0, 0),
										box("dinf", box("dref", 0, 1, box("url ", 1))),
										box("stbl", mStsd,
												box("stts", 0, 1, n, mSamplesPerFrame),
												box("stsc", 0, 1, 1, n, 1),
												box("stsz", 0, 0, n, java.util.Arrays.copyOfRange(mFrameLens, start, start + n)),
												box("stco", 0, 1, offset))))));
	}

	/** A box of the type holding the parts in turn: ints, int arrays, strings (their bytes) and boxes. */
	private static byte[] box(String type, Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A placeholder length is written first and patched below once the total is known.
		out.writeInt(0);
		out.writeBytes(type);
		for (Object part : parts) {
			// Integers and int arrays become 4-byte big-endian values; strings write the low byte
			// of each char; anything else must be a byte array, copied as is.
			if (part instanceof Integer)
				out.writeInt((Integer) part);
			else if (part instanceof int[])
				for (int i : (int[]) part)
					out.writeInt(i);
			else if (part instanceof String)
				out.writeBytes((String) part);
			else
				out.write((byte[]) part);
		}
		byte[] box = bytes.toByteArray();
		// The patched length covers header and contents, so a box with no parts is 8.
		ByteBuffer.wrap(box).putInt(box.length);
		return box;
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
