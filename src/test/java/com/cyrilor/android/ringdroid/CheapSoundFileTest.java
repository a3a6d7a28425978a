/*
 * Tests CheapSoundFile.create, its frame and rate getters, and WriteFile on sound files built in
 * memory and saved to a temporary folder. MP3 frames from StandInServer.mp3 sit behind an ID3v2
 * header, and 3GPP files are built whole by the public static recording. Every written range is
 * parsed again with create, so writing and parsing check each other. The name's ending, not the
 * content, decides whether create parses at all.
 */
package com.cyrilor.android.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheapSoundFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so each name is used once per
	 * test; the folder is deleted after each test.
	 */
	private File write(String name, byte[] bytes) throws IOException {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** After an ID3v2 tag, 10 frames of 417 bytes; a range past the end stops at the last frame, an empty one writes nothing. */
	@Test
	public void writesTheFramesOfARange() throws Exception {
		byte[] frames = StandInServer.mp3(10 * 1152 / 44100.0);
		byte[] tagged = new byte[20 + frames.length];
		// ID3v2.3 header whose syncsafe size 0,0,0,10 means a 10-byte tag body, so the frames
		// start at offset 20.
		System.arraycopy(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10 }, 0, tagged, 0, 10);
		System.arraycopy(frames, 0, tagged, 20, frames.length);
		CheapSoundFile sound = CheapSoundFile.create(write("in.mp3", tagged).getPath(), null);
		assertEquals(10, sound.getNumFrames());
		assertEquals(44100, sound.getSampleRate());
		assertEquals(1152, sound.getSamplesPerFrame());

		File out = tmp.newFile("out.mp3");
		// Start frame 7 with count 5 asks for frames 7 to 11, but only 10 exist, so frames 7, 8
		// and 9 are written: 3 × 417 = 1251 bytes, with no tag.
		sound.WriteFile(out, 7, 5);
		assertEquals(3 * 417, out.length());
		assertEquals(3, CheapSoundFile.create(out.getPath(), null).getNumFrames());
		// A count of 0 leaves the existing 1251-byte file empty, so WriteFile replaces the file
		// rather than appending to it.
		sound.WriteFile(out, 4, 0);
		assertEquals(0, out.length());
	}

	/**
	 * A recording in place of the device's: a 3GPP file of ftyp, mdat and moov down to stsd only (what create reads), whose
	 * AMR sample entry (samr at 8000 Hz or sawb at 16000 Hz, with its damr) the written files copy; mdat holds count times
	 * the frames given as frame type and length, each a TOC byte and zeros.
	 */
	public static byte[] recording(String codec, int count, int... typesAndLengths) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++)
			for (int j = 0; j < typesAndLengths.length; j += 2) {
				// AMR storage TOC byte: frame type in bits 3 to 6, and 4 sets the quality bit; the
				// zeros then make each frame the given length, TOC byte included.
				frames.write(typesAndLengths[j] << 3 | 4);
				frames.writeBytes(new byte[typesAndLengths[j + 1] - 1]);
			}
		// 24-byte ftyp, 8-byte mdat header, the frames, then the 109-byte moov chain.
		ByteBuffer b = ByteBuffer.allocate(24 + 8 + frames.size() + 109);
		b.putInt(24).put("ftyp3gp4".getBytes()).putInt(0).put("isom3gp4".getBytes());
		b.putInt(8 + frames.size()).put("mdat".getBytes()).put(frames.toByteArray());
		int len = 109;
		// Each box holds only the next one, so each size is 8 (one header) less than its parent's:
		// moov 109, trak 101, mdia 93, minf 85, stbl 77, leaving 69 for stsd.
		for (String box : new String[] { "moov", "trak", "mdia", "minf", "stbl" }) {
			b.putInt(len).put(box.getBytes());
			len -= 8;
		}
		// stsd: 8-byte header, version and flags, entry count 1, then one 53-byte sample entry
		// that ends in the 17-byte damr; the rate sits in the upper 16 bits as 16.16 fixed point.
		b.putInt(len).put("stsd".getBytes()).putInt(0).putInt(1).putInt(53).put(codec.getBytes()).putInt(0).putInt(1).putLong(0).putInt(0x20010).putInt(0)
				.putInt((codec.equals("sawb") ? 16000 : 8000) << 16).putInt(17).put("damr".getBytes()).putInt(0).put((byte) 0).putShort((short) 0x83ff).putShort((short) 1);
		return b.array();
	}

	/** AMR-WB: 61-byte speech frames (type 8), 6-byte SID frames and 1-byte NO_DATA frames; a range written out parses again as AMR-WB. AMR-NB: 32-byte frames (type 7), 160 samples at 8000 Hz. */
	@Test
	public void splitsAndWritesAmrFramesOf3gpp() throws Exception {
		// 50 repeats of a 6-byte type 9, a 1-byte type 15 and a 61-byte type 8 frame give 150
		// frames, the 1-byte frames counted too.
		CheapSoundFile sound = CheapSoundFile.create(write("rec.3gpp", recording("sawb", 50, 9, 6, 15, 1, 8, 61)).getPath(), null);
		assertEquals(150, sound.getNumFrames());
		assertEquals(16000, sound.getSampleRate());
		assertEquals(320, sound.getSamplesPerFrame());

		File out = tmp.newFile("out.3gpp");
		sound.WriteFile(out, 2, 4);
		CheapSoundFile part = CheapSoundFile.create(out.getPath(), null);
		assertEquals(4, part.getNumFrames());
		assertEquals(16000, part.getSampleRate());
		CheapSoundFile narrow = CheapSoundFile.create(write("nb.3gpp", recording("samr", 3, 7, 32)).getPath(), null);
		assertEquals(3, narrow.getNumFrames());
		assertEquals(160, narrow.getSamplesPerFrame());
	}

	@Test
	public void refusesWhatIsNotMp3() throws Exception {
		// The bytes are MP3, but the .wav name makes create return null.
		assertEquals(null, CheapSoundFile.create(write("a.wav", StandInServer.mp3(1)).getPath(), null));
		try {
			// An .mp3 name whose bytes hold no frame makes create throw IOException.
			CheapSoundFile.create(write("text.mp3", "not audio at all".getBytes()).getPath(), null);
			fail();
		} catch (IOException expected) {
		}
	}
}
