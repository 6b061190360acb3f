/*
 * Pins the edge cases of the utils helpers: time parsing, marker extraction, file naming, title
 * cleanup, HTML stripping and page fetching on a refused connection.
 */
package com.galratix.xvideodownloader;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void parseDurationMsReadsMinutesAndSecondsOnly() {
		// Surrounding spaces are trimmed: 1 × 60000 + 2 × 1000 = 62000. With three fields only the
		// first two are read, as minutes and seconds, so 1:02:03 also gives 62000. No colon, or
		// fields that are not digits, give 0.
		assertEquals(62000, utils.parseDurationMs(" 1:02 "));
		assertEquals(62000, utils.parseDurationMs("1:02:03"));
		assertEquals(0, utils.parseDurationMs(""));
		assertEquals(0, utils.parseDurationMs("90"));
		assertEquals(0, utils.parseDurationMs("a:b"));
	}

	@Test
	public void extractBetweenNeedsBothMarkers() {
		// Either marker missing gives an empty string, not the rest of the text.
		assertEquals("x", utils.extractBetween("a=x&b", "=", "&"));
		assertEquals("", utils.extractBetween("a=x&b", "#", "&"));
		assertEquals("", utils.extractBetween("a=x&b", "=", "#"));
	}

	@Test
	public void uniqueFileNameCountsUpPastTakenNames() throws Exception {
		// A fresh folder per run keeps files from earlier runs from taking the names.
		File dir = new File(System.getProperty("java.io.tmpdir"), "unique" + System.nanoTime());
		dir.mkdirs();
		String path = dir.getPath() + "/";
		// The counter goes before the extension and starts at 1, rising past each name already on
		// disk.
		assertEquals(path + "clip.mp4", utils.uniqueFileName(path, "clip", ".mp4"));
		new File(path + "clip.mp4").createNewFile();
		assertEquals(path + "clip(1).mp4", utils.uniqueFileName(path, "clip", ".mp4"));
		new File(path + "clip(1).mp4").createNewFile();
		assertEquals(path + "clip(2).mp4", utils.uniqueFileName(path, "clip", ".mp4"));
	}

	@Test
	public void sanitizeTitleReplacesOddCharactersAndCutsAt58() {
		// Slash, question mark and colon each become a space and the ends are trimmed. A
		// 64-character title becomes 55 characters plus "...", 58 in all.
		assertEquals("a b  c", utils.sanitizeTitle(" a/b?:c "));
		String cut = utils.sanitizeTitle("0123456789012345678901234567890123456789012345678901234567890123");
		assertEquals(58, cut.length());
		assertEquals("0123456789012345678901234567890123456789012345678901234...", cut);
		assertEquals(null, utils.sanitizeTitle(null));
	}

	@Test
	public void cleanHtmlDropsTagsAndDecodesEntities() {
		// Line breaks at the ends go, tags are dropped and &amp; and &quot; are decoded.
		assertEquals("a & \"b\" c", utils.cleanHtml("\r\n<b>a</b> &amp; &quot;b&quot; <em>c</em>\n"));
	}

	@Test
	public void fetchPageGivesEmptyTextWhenRefused() {
		// Port 1 on localhost refuses the connection, and fetchPage answers with empty text rather
		// than throwing.
		assertEquals("", utils.fetchPage("http://localhost:1/"));
	}
}
