package com.zaldeno.htmlparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Subtitles beside a video, found and read through CaptionManager as the player does: isCaptionFileExist on
 * the video path, parse with the caption_encode mode, then getCaptionIndex / getCaption while playing and
 * getClasses / setClass when the language is changed.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptionManagerTest {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Writes the subtitle into its own folder and returns the path of the video beside it. */
	private String videoWith(String captionName, byte[] data) throws Exception {
		// Each subtitle gets its own folder, so lookup beside movie.mp4 finds only this one.
		File dir = mTmp.newFolder();
		Files.write(new File(dir, captionName).toPath(), data);
		// The video file is never created; only its path is used to find the subtitle.
		return new File(dir, "movie.mp4").getAbsolutePath();
	}

	private String videoWith(String captionName, String text) throws Exception {
		return videoWith(captionName, text.getBytes(UTF8));
	}

	/** What the player shows at pos after a seek there (it calls resetCaption on a backward seek). */
	private static String at(CaptionManager cm, long pos) {
		// Resets first so the index search starts from the beginning rather than from the last
		// line found.
		cm.resetCaption();
		int index = cm.getCaptionIndex(pos);
		// A negative index means nothing is shown at pos.
		return index < 0 ? null : cm.getCaption();
	}

	/** Finds and parses the subtitle of a video, checking the type found. */
	private static CaptionManager open(String video, int type) {
		CaptionManager cm = new CaptionManager();
		assertEquals(type, cm.isCaptionFileExist(video));
		// parse returns the number of items read, so 0 means nothing usable.
		assertTrue(cm.parse(1) > 0);
		return cm;
	}

	@Test
	public void smiWithTwoLanguages() throws Exception {
		String video = videoWith("MOVIE.SMI", "<SAMI>\n<HEAD><TITLE>Movie</TITLE>\n"
				+ "<STYLE TYPE=\"text/css\">\n<!--\nP { font-family: \"Arial\"; }\n"
				+ ".KRCC { Name: \"한국어\"; lang: ko-KR; }\n.ENCC { Name: English; lang: en-US; }\n-->\n</STYLE>\n"
				+ "</HEAD>\n<BODY>\n"
				+ "<SYNC Start=1000><P Class=KRCC><!-- a -> b -->안녕하세요<br>반갑습니다\n"
				+ "<SYNC Start=1000><P Class=ENCC><font color=red>Hello</font> there\n"
				+ "<SYNC Start=3000><P Class=KRCC>&nbsp;\n"
				+ "<SYNC Start=3000><P Class=ENCC>&nbsp;\n"
				+ "<SYNC Start='5000'><P Class=\"ENCC\"><!----><i>Bye</i>\n"
				+ "</BODY>\n</SAMI>\n");
		CaptionManager cm = open(video, CaptionManager.CAPTION_TYPE_SMI);

		// One item per SYNC block.
		assertEquals(5, cm.getCount());
		// "ALL" comes first, then the classes in the order the STYLE block declares them.
		assertArrayEquals(new String[] {"ALL", "KRCC", "ENCC"}, cm.getClasses());
		assertNull(at(cm, 500));
		// both languages at once, the later class on top
		assertEquals("<FONT COLOR=\"#ff0000\">Hello</FONT> there\n<BR>안녕하세요<BR>반갑습니다\n", at(cm, 1500));
		// &nbsp; becomes a plain space.
		assertEquals(" \n", at(cm, 3500));
		// a seek back without a reset finds the earlier line again
		assertEquals(1, cm.getCaptionIndex(1500));

		// setClass returns the position of the class in getClasses, so index 2 is ENCC.
		assertEquals(2, cm.setClass(cm.getClasses()[2]));
		assertEquals("<FONT COLOR=\"#ff0000\">Hello</FONT> there\n", at(cm, 2000));
		// the last block runs to the end of the file
		assertEquals("<I>Bye</I>\n\n\n", at(cm, 6000));
		assertEquals(1, cm.setClass("KRCC"));
		// KRCC's last block is the &nbsp; at 3000, so it still shows at 6000.
		assertEquals(" \n", at(cm, 6000));
	}

	@Test
	public void srt() throws Exception {
		String video = videoWith("movie.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n<i>World</i>\n\n"
				+ "2\n00:00:02,500 --> 00:00:04,000 X1:10 X2:20\nNext\n\n"
				+ "3\n00:01:05,000 --> 00:01:06,000\nLast\n");
		CaptionManager cm = open(video, CaptionManager.CAPTION_TYPE_SRT);

		// no blank between lines that touch, one in the gap before the last line and one at its end
		assertEquals(5, cm.getCount());
		assertArrayEquals(new String[] {"ALL"}, cm.getClasses());
		// Lines of one block are joined with <BR>; inline tags stay as written.
		assertEquals("Hello<BR><i>World</i>", at(cm, 1000));
		assertEquals("Next", at(cm, 2500));
		// 4000 lies in the gap before 65000, so the blank item shows.
		assertEquals("", at(cm, 4000));
		assertEquals("Last", at(cm, 65000));
		assertEquals("", at(cm, 66000));
		// Each entry starts with the mm:ss of its start, so 00:01:05,000 gives "01:05". Entries
		// are separated by CRLF, with tags removed and inner line breaks kept as \n.
		assertEquals("00:01\r\nHello\nWorld\r\n\r\n00:02\r\nNext\r\n\r\n01:05\r\nLast\r\n\r\n", cm.getCaptionList(-1));
	}

	@Test
	public void sbv() throws Exception {
		// The text starts with a byte order mark, which must not stop the first time from being
		// read.
		String video = videoWith("movie.sbv", "\uFEFF0:00:01.000,0:00:02.000\nHello\nWorld\n\n"
				+ "0:00:04.000,0:00:05.000\n안녕\n");
		CaptionManager cm = open(video, CaptionManager.CAPTION_TYPE_SBV);

		assertEquals(4, cm.getCount());
		// The end time is exclusive: 1999 still shows the line, and 2000 clears it.
		assertEquals("Hello<BR>World", at(cm, 1999));
		assertEquals("", at(cm, 2000));
		assertEquals("안녕", at(cm, 4000));
		assertEquals("", at(cm, 5000));
	}

	@Test
	public void ass() throws Exception {
		String video = videoWith("movie.ssa", "[Script Info]\nTitle: Movie\n\n[V4+ Styles]\n"
				+ "Format: Name, Fontname\nStyle: Default,Arial\n\n[Events]\n"
				+ "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
				+ "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,{\\i1}Hello{\\i0}\\NWorld\n"
				+ "Dialogue: 0,0:00:05.00,0:00:06.00,Default,,0,0,0,,{\\b700 }{\\c&H0000FF&}Hi, there\n");
		CaptionManager cm = open(video, CaptionManager.CAPTION_TYPE_ASS);

		assertEquals(3, cm.getCount());
		assertEquals("<i>Hello</i><BR>World", at(cm, 1000));
		// the first line is cleared at its own end (.50 is half a second), not kept through the gap
		assertEquals(2500, cm.getCaptionByIndex(1).mSync);
		assertEquals("", at(cm, 3000));
		// the colour is blue-green-red; a weight that is no number adds nothing
		assertEquals("<font color=#FF0000>Hi, there", at(cm, 5000));
	}

	@Test
	public void ted() throws Exception {
		// Times are offset by introDuration. Hello runs from 1500 to 2500, so it is still on at
		// 2000 and gone at 2600.
		String video = videoWith("movie.ted", "{\"introDuration\":500,\"subtitle\":["
				+ "{\"lang\":\"en\",\"langDisplayName\":\"English\",\"captions\":["
				+ "{\"startTime\":1000,\"duration\":1000,\"content\":\"Hello\",\"startOfParagraph\":true}]},"
				+ "{\"lang\":\"ko\",\"langDisplayName\":\"한국어\",\"captions\":["
				+ "{\"startTime\":1200,\"duration\":1000,\"content\":\"안녕\",\"startOfParagraph\":false}]}]}");
		CaptionManager cm = open(video, CaptionManager.CAPTION_TYPE_TED);

		assertEquals(4, cm.getCount());
		// Classes are named by langDisplayName in track order, after "ALL".
		assertArrayEquals(new String[] {"ALL", "English", "한국어"}, cm.getClasses());
		assertEquals("안녕<BR>Hello", at(cm, 2000));
		cm.setClass("English");
		assertEquals("Hello", at(cm, 2000));
		assertEquals("", at(cm, 2600));
	}

	@Test
	public void wrongExtensionFallsBackToSrtThenSmi() throws Exception {
		CaptionManager cm = new CaptionManager();

		// The type comes from the extension, but parsing falls back on the content. The 2 items
		// are the line and the blank at its end.
		assertEquals(CaptionManager.CAPTION_TYPE_SBV,
				cm.isCaptionFileExist(videoWith("movie.sbv", "1\n00:00:01,000 --> 00:00:02,000\nSrt\n")));
		assertEquals(2, cm.parse(1));
		assertEquals("Srt", at(cm, 1000));

		// SAMI text in a .srt file is still parsed. Everything after <P> is kept, including "-->".
		assertEquals(CaptionManager.CAPTION_TYPE_SRT,
				cm.isCaptionFileExist(videoWith("movie.srt", "<SAMI><BODY><SYNC Start=1000><P>Smi\n-->\n</BODY></SAMI>")));
		assertEquals(1, cm.parse(1));
		assertEquals("Smi\n-->\n", at(cm, 1000));
	}

	@Test
	public void unreadableSubtitlesGiveNoCaptions() throws Exception {
		CaptionManager cm = new CaptionManager();

		// With no subtitle beside the video, nothing is found.
		assertEquals(CaptionManager.CAPTION_TYPE_NONE, cm.isCaptionFileExist(new File(mTmp.newFolder(), "movie.mp4").getPath()));

		String[] names = {"movie.smi", "movie.srt", "movie.sbv", "movie.ass", "movie.ted"};
		for (String name : names) {
			// empty
			String video = videoWith(name, new byte[0]);
			// An empty file is still found, but parsing it yields no items.
			assertTrue(cm.isCaptionFileExist(video) > 0);
			assertEquals(name, 0, cm.parse(1));
			assertNull(cm.getCaption(0));

			// gone between finding and parsing
			new File(cm.getCaptionFile()).delete();
			assertEquals(name, 0, cm.parse(1));
		}

		// Hebrew in ISO-8859-8 is detected as ISO-8859-8-I, which has no decoder
		String hebrew = "1\n00:00:01,000 --> 00:00:02,000\nזה היה יום של שמש ואני הלכתי אל הבית של אבי ואמי כי לא היה לי מה"
				+ " לעשות עם כל הדברים של העיר הזאת אשר על ההר והם לא ידעו את כל זה\n";
		assertEquals(CaptionManager.CAPTION_TYPE_SRT,
				cm.isCaptionFileExist(videoWith("movie.srt", hebrew.getBytes("ISO-8859-8"))));
		// An encoding with no decoder gives 0 items rather than an exception.
		assertEquals(0, cm.parse(1));
		assertEquals(0, cm.getCount());
	}
}
