/*
 * Checks Page's static selector helpers on HTML fragments that Jsoup parses, including the marker
 * strings they return when nothing matches: "issue" for a missing element and "empty" for empty
 * text, a blank selector or a description with no match. The media URL cases show how the kind of
 * iframe decides the video and thumbnail addresses, and how thumbnails are used when no video
 * element matches.
 */
package metier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selectors that every job parses with. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
	static Element html(String body) {
		// body() is returned so the selectors run on the body element and not on the whole
		// document.
		return Jsoup.parse(body).body();
	}

	@Test
	public void selectTextMarksMissingAndEmptyText() {
		Element el = html("<p>Un</p><p>Deux</p><span></span>");
		// Text from several matches is joined with one space.
		assertEquals("Un Deux", Page.Select_text(el, "p"));
		assertEquals("issue", Page.Select_text(el, "h1"));
		assertEquals("empty", Page.Select_text(el, "span"));
		assertEquals("empty", Page.Select_text(el, ""));
	}

	@Test
	public void selectImgMakesTheSourceAbsolute() {
		Element el = html("<img class='a' src='//cdn.test/a.png'><img class='b' src='https://cdn.test/b.png'>");
		// A protocol-relative source gets "http:" in front; a full https source is kept as it is.
		assertEquals("http://cdn.test/a.png", Page.Select_img(el, "img.a"));
		assertEquals("https://cdn.test/b.png", Page.Select_img(el, "img.b"));
		assertEquals("issue", Page.Select_img(el, "img.c"));
	}

	@Test
	public void selectLinkLeavesAdsOut() throws Exception {
		// A link whose href starts with /ads/ is left out, and each kept link carries com 0.
		JSONArray links = Page.Select_link(html("<a href='/v/1'>1</a><a href='/ads/2'>2</a>"), "a");
		assertEquals(1, links.length());
		assertEquals("/v/1", links.getJSONObject(0).getString("src"));
		assertEquals(0, links.getJSONObject(0).getInt("com"));
		assertEquals(0, Page.Select_link(html("<a href='/ads/2'>2</a>"), "a").length());
		// No match gives a one-element array whose src is "issue", while matches that are all ads
		// give an empty array.
		assertEquals("issue", Page.Select_link(html("<p></p>"), "a").getJSONObject(0).getString("src"));
	}

	@Test
	public void selectMediaUrlTellsIframesApart() throws Exception {
		// For a vidyomani iframe the id segment abc123 builds both file names: abc123-240p.mp4 for
		// the video and abc123-240p-tn.jpg for the thumbnail, with MType video/mp4.
		JSONObject vidyomani = Page.Select_media_url(html("<iframe src='//vidyomani.com/embed/abc123/player'></iframe>"), "iframe", "");
		assertEquals("vidyomani", vidyomani.getString("type"));
		assertEquals("http://vidyomani.com/embed/abc123/abc123-240p.mp4", vidyomani.getString("Video"));
		assertEquals("http://vidyomani.com/embed/abc123/abc123-240p-tn.jpg", vidyomani.getString("Thumb"));
		assertEquals("video/mp4", vidyomani.getString("MType"));
		JSONObject youtube = Page.Select_media_url(html("<iframe src='//www.youtube.com/embed/xyz'></iframe>"), "iframe", "");
		assertEquals("youtube", youtube.getString("type"));
		assertEquals("http://www.youtube.com/embed/xyz", youtube.getString("Video"));
		// An iframe from an unrecognised host keeps its src as the Video and is marked with
		// isvideo 1.
		JSONObject unknown = Page.Select_media_url(html("<iframe src='https://player.test/v/1'></iframe>"), "iframe", "");
		assertEquals("unknown", unknown.getString("type"));
		assertEquals("https://player.test/v/1", unknown.getString("Video"));
		assertEquals(1, unknown.getInt("isvideo"));
	}

	@Test
	public void selectMediaUrlFallsBackToThumbs() throws Exception {
		Element el = html("<video src='//cdn.test/v.mp4' type='video/mp4'></video><img class='poster' src='//cdn.test/p.jpg'><img class='more' src='//cdn.test/m.jpg'>");
		// A matched video element gives the type noiframe, takes MType from its type attribute,
		// and takes Thumb from the second selector.
		JSONObject video = Page.Select_media_url(el, "video", "img.poster");
		assertEquals("noiframe", video.getString("type"));
		assertEquals("http://cdn.test/v.mp4", video.getString("Video"));
		assertEquals("video/mp4", video.getString("MType"));
		assertEquals("http://cdn.test/p.jpg", video.getString("Thumb"));
		// When the video selector matches nothing, Video is "", isvideo is 0, and one thumbnail
		// match stays a plain string.
		JSONObject oneThumb = Page.Select_media_url(el, "audio", "img.poster");
		assertEquals("", oneThumb.getString("Video"));
		assertEquals("http://cdn.test/p.jpg", oneThumb.getString("Thumb"));
		assertEquals(0, oneThumb.getInt("isvideo"));
		// When two thumbnails match, Thumb becomes an array of objects with src fields.
		JSONArray thumbs = Page.Select_media_url(el, "audio", "img").getJSONArray("Thumb");
		assertEquals(2, thumbs.length());
		assertEquals("http://cdn.test/m.jpg", thumbs.getJSONObject(1).getString("src"));
		// With both selectors blank, Video is "issue" and no Thumb key is added.
		JSONObject none = Page.Select_media_url(el, "", "");
		assertEquals("issue", none.getString("Video"));
		assertFalse(none.has("Thumb"));
	}

	@Test
	public void selectMediaDescriptionCleansAndNumbersIframes() {
		Element el = html("<div class='d'><p>Texte</p><iframe src='//player.test/x'></iframe><script>bad()</script></div>"
				+ "<div class='d'><iframe src='//player.test/y'></iframe></div>");
		// The third argument is the page's base address, used when the markup is rewritten.
		String description = Page.Select_media_description(el, "div.d", "http://site.test/");
		assertTrue(description.contains("<p>Texte</p>"));
		assertFalse(description.contains("script"));
		// Iframes are numbered from 1 in document order across every matched div, and the number
		// appears in the SP and IFR ids and in the IframeLoaded call.
		assertTrue(description.contains("id=\"SP1\""));
		assertTrue(description.contains("src=\"http://player.test/x\""));
		assertTrue(description.contains("id=\"IFR2\""));
		assertTrue(description.contains("IframeLoaded('2')"));
		assertTrue(description.contains("class=\"MediaIframe\""));
		// Unlike Select_text, a description selector that matches nothing returns "empty", not
		// "issue".
		assertEquals("empty", Page.Select_media_description(el, "div.none", ""));
	}
}
