package com.zaldeno.htmlparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zaldeno.stubs.YouTubeStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A YouTube video's captions, listed and fetched from timedtext (served by the YouTube stand-in) through
 * CaptionManager as the player does.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeCaptionTest {
	@BeforeClass
	public static void startServer() {
		YouTubeStandIn.start();
	}

	@Test
	public void youTubeCaptions() {
		CaptionManager cm = new CaptionManager();

		String[] addresses = {"http://youtu.be/vid00000001", "http://www.youtube.com/embed/vid00000001",
				"http://m.youtube.com/v/vid00000001", "vnd.youtube:vid00000001", "vnd.youtube://vid00000001",
				"http://www.youtube.com/watch?feature=related&v=vid00000001"};
		// Every address form names the same video. Each call replaces the one found before, and
		// parse reads the last one.
		for (String address : addresses) {
			assertEquals(address, CaptionManager.CAPTION_TYPE_YOUTUBE, cm.isCaptionFileExist(address));
		}
		// two tracks of three and two lines; a blank item in each gap after a line
		assertEquals(8, cm.parse(1));
		assertArrayEquals(new String[] {"ALL", "English", "Korean"}, cm.getClasses());

		// Resets so the index search starts from the beginning.
		cm.resetCaption();
		assertEquals(1, cm.getCaptionIndex(1000));
		assertEquals("안녕하세요, 여러분.<BR>Good morning, everyone.", cm.getCaption());
		// 2600 falls in a gap after a line, so the blank item is found.
		assertEquals(3, cm.getCaptionIndex(2600));
		assertEquals("", cm.getCaption());

		cm.setClass("English");
		assertEquals(7, cm.getCaptionIndex(6500));
		assertEquals("Start with the low E string.", cm.getCaption());

		// no tracks, unknown video
		assertEquals(CaptionManager.CAPTION_TYPE_NONE, cm.isCaptionFileExist("vnd.youtube:vid00000003"));
		assertEquals(CaptionManager.CAPTION_TYPE_NONE, cm.isCaptionFileExist("http://www.youtube.com/watch?v=nosuchvideo"));
	}
}
