/*
 * Robolectric tests that start the player with startPlayer and check what it writes into
 * filesDir(): copied assets, the built language, style and privacy pages, and the page menu,
 * author and parents pages that come from engine calls. They also check the nudge lookup over an
 * outline map, and how LBOutline.Load parses an OUTLINE.TXT packed into a temporary APK. Most
 * checks read output files back as text, then look for expected fragments and for leftover
 * placeholders.
 */
package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.junit.Assert.*;

import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

	/**
	 * Decodes with the platform default charset and throws IOException if the file is missing.
	 */
	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(filesDir(), name).toPath()));
	}

	@Test
	public void initSetupCopiesTheAssetsAndBuildsLanguagesStyleAndPrivacyPages() throws Exception {
		startPlayer();
		for (String name : new String[] { "options.html", "author.html", "parents.html", "privacy_policy.txt",
				"author_specific_info.txt", "parents_specific_tips.txt", "sampler_cover_inafight.bmp",
				"background_music.mp3", "Classroom Activities Overview.pdf", "Classroom Activities Preview.pdf",
				"control-inafight.jpg", "page1.bmp", "page2.bmp", "page3.bmp", "end-inafight.jpg" }) {
			assertTrue(name, new File(filesDir(), name).isFile());
		}
		// Setup alone must not build the page menu; the next test makes it through createPageMenu.
		assertFalse(new File(filesDir(), "page_nav.html").exists());

		String languages = read("language_nav.html");
		assertTrue(languages.contains("Android.action('English')\">English<"));
		assertTrue(languages.contains("Android.action('Spanish')\">Spanish<"));
		assertFalse(languages.contains("[language]") || languages.contains("{{"));

		// a 1280x800 screen: a 1066x800 player scaled from 1024x768
		String css = read("lbs.css");
		// An exact text match, so the number format ("12.0px") and the spacing between rules must
		// stay as written.
		assertTrue(css.contains("padding: 12.0px; height: 62.0px; border-radius: 10.0px; "
				+ "border: 4.0px solid transparent;width: 312.0px; font-size: 29.0px;"));
		assertFalse(css.contains("adjust_"));

		String privacy = read("privacy.html");
		assertTrue(privacy.contains(read("privacy_policy.txt").trim()));
		assertFalse(privacy.contains("{{"));
	}

	@Test
	public void engineBuildsThePageMenuAuthorAndParentsPages() throws Exception {
		LBActivity player = startPlayer().get();
		engineCalls(player.m_view, "createPageMenu", player, player.cachePath);
		String menu = read("page_nav.html");
		// at holds where the last entry matched, so found > at makes each entry appear after the
		// one before it: control, pages 1 to 3, then end. The first entry cannot sit at index 0.
		int at = 0;
		for (String entry : new String[] { "'control')\"><img src=\"control-inafight.jpg\"",
				"'1')\"><img src=\"page1.bmp\"", "'2')\"><img src=\"page2.bmp\"", "'3')\"><img src=\"page3.bmp\"",
				"'end')\"><img src=\"end-inafight.jpg\"" }) {
			int found = menu.indexOf(entry, at);
			assertTrue(entry, found > at);
			at = found;
		}
		assertFalse(menu.contains("{{") || menu.contains("[page#]"));

		engineCalls(player.m_view, "createAuthorPage", player, player.cachePath);
		assertTrue(read("author.html").contains(read("author_specific_info.txt")));
		engineCalls(player.m_view, "createParentsPage", player, player.cachePath);
		assertTrue(read("parents.html").contains(read("parents_specific_tips.txt")));
		assertFalse(read("parents.html").contains("[app_specific_tips]"));
	}

	@Test
	public void nudgesPickTheExactPageThenTheMajorPageThenTheGlobalEntry() throws Exception {
		LBActivity player = startPlayer().get();
		HashMap<String, String> outline = LBOutline.Load(player.getResources());
		// Per the expected values, "3.1" uses its own entry, "2.4" falls back to major page 2,
		// "3.2" falls back to the global UI entry, and an empty outline gives { 0, 0 }.
		player.m_view.gotoPage("3.1");
		assertArrayEquals(new int[] { -8, 12 }, player.getNudges(outline));
		player.m_view.gotoPage("2.4");
		assertArrayEquals(new int[] { 10, 6 }, player.getNudges(outline));
		player.m_view.gotoPage("3.2");
		assertArrayEquals(new int[] { 4, -2 }, player.getNudges(outline));
		assertArrayEquals(new int[] { 0, 0 }, player.getNudges(new HashMap<>()));
	}

	@Test
	public void outlineKeepsLinesAfterAnEmptyValueAndValuesHoldingEquals() throws Exception {
		// an APK that holds only this OUTLINE.TXT
		Path apk = Files.createTempFile("outline", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/OUTLINE.TXT"));
			// The lines cover an empty value, a quoted value containing '=', and a quoted value
			// with spaces and a comma.
			zip.write("[UI]\nUI/Empty=\nUI/Sum=\"a=b\"\nUI/UIHomeIconNudge=\"4 , -2\"\n".getBytes());
		}
		AssetManager assets = AssetManager.class.newInstance();
		// addAssetPath is called by reflection so that this AssetManager reads the temporary APK.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.toString());
		HashMap<String, String> outline = LBOutline.Load(new Resources(assets, null, null));
		assertEquals("", outline.get("UI/Empty"));
		// The surrounding quotes are dropped and the split happens at the first '=' only.
		assertEquals("a=b", outline.get("UI/Sum"));
		assertEquals("4 , -2", outline.get("UI/UIHomeIconNudge"));
	}
}
