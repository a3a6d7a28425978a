package com.cyrilor.android.ringdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheapSoundFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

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
		System.arraycopy(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10 }, 0, tagged, 0, 10);
		System.arraycopy(frames, 0, tagged, 20, frames.length);
		CheapSoundFile sound = CheapSoundFile.create(write("in.mp3", tagged).getPath(), null);
		assertEquals(10, sound.getNumFrames());
		assertEquals(44100, sound.getSampleRate());
		assertEquals(1152, sound.getSamplesPerFrame());

		File out = tmp.newFile("out.mp3");
		sound.WriteFile(out, 7, 5);
		assertEquals(3 * 417, out.length());
		assertEquals(3, CheapSoundFile.create(out.getPath(), null).getNumFrames());
		sound.WriteFile(out, 4, 0);
		assertEquals(0, out.length());
	}

	@Test
	public void refusesWhatIsNotMp3() throws Exception {
		assertEquals(null, CheapSoundFile.create(write("a.wav", StandInServer.mp3(1)).getPath(), null));
		try {
			CheapSoundFile.create(write("text.mp3", "not audio at all".getBytes()).getPath(), null);
			fail();
		} catch (IOException expected) {
		}
	}
}
