/*
 * Checks the Tools conversions the jobs depend on: ProcessUrl prefixes root-relative paths with
 * the host, SplitTitle cuts titles past forty characters, and a page list written by
 * ConvertTOJsonArray and read back by ConvertTOVectorPages keeps only the pages in the preferred
 * languages, gives them the category that was passed in, and skips any record that lacks a key.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import metier.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL, title and page list conversions the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	static Page page(int id, String lang) {
		// The constructor is positional; only id and lang change between pages, and the url and
		// site name are built from lang.
		return new Page(id, 1, "http://site.test/" + lang, "div.media", "h2", "p", "img", "x",
				"span.date", "a", lang, 0, 1, "http://site.test", "Site " + lang, 1);
	}

	@Test
	public void processUrlKeepsOnlyHttpUrls() {
		// An absolute https address passes unchanged, and a root-relative path is joined to the
		// host.
		assertEquals("https://a.test/b", new Tools().ProcessUrl("https://a.test/b", "http://h.test"));
		assertEquals("http://h.test/b", new Tools().ProcessUrl("/b", "http://h.test"));
	}

	@Test
	public void splitTitleCutsPastFortyCharacters() {
		String forty = "0123456789012345678901234567890123456789";
		assertEquals(forty, new Tools().SplitTitle(forty));
		// Forty characters pass through; with 41, the first forty are kept and "..." is appended.
		assertEquals(forty + "...", new Tools().SplitTitle(forty + "X"));
	}

	@Test
	public void pageListsReadBackWhatTheyWrite() throws Exception {
		Vector<Page> pages = new Vector<Page>();
		pages.add(page(3, "en"));
		pages.add(page(4, "fr"));
		JSONArray json = new Tools().ConvertTOJsonArray(pages);
		// With "fr,ar" only the fr page is kept, and the category argument 6 replaces the record's
		// 1.
		Vector<Page> back = new Tools().ConvertTOVectorPages(json, "fr,ar", 6);
		assertEquals(1, back.size());
		Page fr = back.get(0);
		assertEquals(4, fr.getId());
		assertEquals(6, fr.getCategory());
		assertEquals("http://site.test/fr", fr.getUrl());
		assertEquals("span.date", fr.getParser_date());
		assertEquals("a", fr.getParser_link());
		assertEquals("Site fr", fr.getSite_name());
		assertEquals(1, fr.getBlur());
		// A record missing a key is left out; the fr page after it is still read.
		json.getJSONObject(0).put("lang", "fr").remove("host");
		assertEquals(4, new Tools().ConvertTOVectorPages(json, "fr", 6).get(0).getId());
	}
}
