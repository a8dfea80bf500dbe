/*
 * Drives each action that DrabeRex.execute accepts through HostExample.run, which starts the
 * stubs/server.py server when needed and collects every PluginResult sent on the call's callback.
 * The static builders make the settings object (Action, MediaType, Preferences, plus Parameters or
 * MediaUrl when an action needs them) and page records in the shape Tools.ConvertTOJsonArray
 * writes. The helpers last, ok and error then check the sequence: a NO_RESULT first, then an
 * answer that is either an OK JSON message with the callback kept open or an ERROR carrying a code
 * string. Tests that point a host at port 1, where nothing answers, put the earlier value back in
 * finally, so later tests reach the normal server again.
 */
package com.DrabeRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import metier.Page;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through DrabeRex.execute, as HostExample calls it, against stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class DrabeRexTest {
	/**
	 * Base address of the sample sites that stubs/server.py serves on HostExample.STANDIN_PORT;
	 * the page URLs and the expected absolute links are built from it.
	 */
	static final String SITES = "http://127.0.0.1:8089/sites/";

	/** The detail parser that stubs/server.py serves as php_id 7. */
	static JSONObject detailParser() throws Exception {
		// The path is relative, so it resolves against the working directory and the tests must
		// run from the project root.
		return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/parsers.json")),
				StandardCharsets.UTF_8)).getJSONObject(0);
	}

	/** A page as Tools.ConvertTOJsonArray writes it, with the sample news sites' selectors. */
	static JSONObject page(String url, String lang) throws Exception {
		// Defaults are isvideo 1 and blur 0, with an empty extra-field and date selector;
		// individual tests override url, parser_elements, parser_title or blur on the returned
		// object.
		return new JSONObject().put("parser_id", 1).put("url", url).put("lang", lang)
				.put("parser_elements", "div.media").put("parser_title", "h2")
				.put("parser_description", "p.desc").put("parser_thumb", "img")
				.put("parser_extra_field", "").put("parser_date", "").put("parser_link", "a.link")
				.put("category", 1).put("isvideo", 1).put("host", "http://127.0.0.1:8089")
				.put("site_name", "Actu").put("blur", 0);
	}

	/**
	 * Parameters is left out here; each test adds it only for the actions that read it.
	 */
	static JSONObject settings(String action, int mediaType, String preferences) throws Exception {
		return new JSONObject().put("Action", action).put("MediaType", mediaType)
				.put("Preferences", preferences);
	}

	/** The result that ended the wait, after the NO_RESULT that keeps the callback open. */
	static PluginResult last(JSONObject settings) throws Exception {
		// run returns when an answer arrives or when the time limit ends, so on a timeout the last
		// element can still be NO_RESULT and the caller's status check then fails.
		List<PluginResult> results = HostExample.run(settings.toString());
		// A NO_RESULT at index 0 shows that execute opened the callback before the background work
		// answered.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
		return results.get(results.size() - 1);
	}

	static JSONObject ok(JSONObject settings) throws Exception {
		PluginResult result = last(settings);
		// The message is given as the assertion text, so a failed job shows its error code instead
		// of only a status number.
		assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
		// OK answers keep the callback open as well, which waitFor relies on to tell them apart
		// only by status.
		assertTrue(result.getKeepCallback());
		return new JSONObject(result.getMessage());
	}

	static void error(String code, JSONObject settings) throws Exception {
		PluginResult result = last(settings);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// Codes are compared as strings because the error message is plain text, not JSON.
		assertEquals(code, result.getMessage());
	}

	@Test
	public void checkSitesParsesThePagesOfThePreferredLanguages() throws Exception {
		// Two pages in different languages with the preference "fr"; only the fr page's items are
		// expected back.
		JSONObject result = ok(settings("CheckSites", 1, "fr").put("Parameters", new JSONArray()
				.put(page(SITES + "news-en.html", "en")).put(page(SITES + "news-fr.html", "fr"))));
		assertEquals("fr", result.getString("Preferences"));
		JSONArray last = result.getJSONArray("LastDataArray");
		assertEquals(2, last.length());
		// The title is cut by SplitTitle: "Le conseil municipal vote le budget de l" is exactly 40
		// characters, so "..." follows.
		assertEquals("Le conseil municipal vote le budget de l...", last.getJSONObject(0).getString("title"));
		assertEquals("http://127.0.0.1:8089/sites/detail.html", last.getJSONObject(0).getString("url"));
		// Relative image and link addresses come back as absolute addresses under the sites
		// directory.
		assertEquals("http://127.0.0.1:8089/sites/budget.png", last.getJSONObject(0).getString("thumb"));
		// With MediaType 1 in the settings, each item is labelled "News".
		assertEquals("News", last.getJSONObject(1).getString("MediaType"));
		JSONArray data = result.getJSONArray("DataArray");
		assertEquals(1, data.length());
		assertEquals("Festival de jazz", data.getJSONObject(0).getString("title"));
	}

	@Test
	public void checkSitesSearchesYoutubeAndPassesLiveStreamingOn() throws Exception {
		// The page's url is the word "Youtube" rather than an address, and parser_description
		// holds the search term "budget".
		JSONObject youtube = page("Youtube", "fr").put("parser_elements", "3").put("parser_description", "budget");
		// This entry is not downloaded: its title, url and blur flag pass straight into the
		// result.
		JSONObject live = page("Live-Streaming", "fr").put("parser_title", "Radio Live")
				.put("parser_elements", SITES + "radio.m3u8").put("blur", 1);
		JSONObject result = ok(settings("CheckSites", 2, "fr").put("Parameters", new JSONArray().put(youtube).put(live)));
		JSONArray last = result.getJSONArray("LastDataArray");
		// Two search hits come first and the live entry is the third, at index 2.
		assertEquals(3, last.length());
		assertEquals("Budget 2027 : ce que vote la ville", last.getJSONObject(0).getString("title"));
		// MediaType 2 in the settings labels items "Sport".
		assertEquals("Sport", last.getJSONObject(0).getString("MediaType"));
		assertEquals("Radio Live", last.getJSONObject(2).getString("title"));
		assertEquals(SITES + "radio.m3u8", last.getJSONObject(2).getString("url"));
		// A blur value of 1 in the page record comes back as the string "blur".
		assertEquals("blur", last.getJSONObject(2).getString("blur"));
		// Neither entry feeds DataArray, so it stays empty.
		assertEquals(0, result.getJSONArray("DataArray").length());
	}

	@Test
	public void checkSitesEndsInError0WhenAPageCannotBeDownloaded() throws Exception {
		// The first page points at port 1, so its download fails and the whole job ends in error
		// "0" even though the second page would parse.
		error("0", settings("CheckSites", 1, "fr").put("Parameters", new JSONArray()
				.put(page("http://127.0.0.1:1/list.html", "fr")).put(page(SITES + "news-fr.html", "fr"))));
	}

	@Test
	public void aFailedYoutubeSearchIsReportedAndTheOtherPagesStillCome() throws Exception {
		JSONObject youtube = page("Youtube", "fr").put("parser_elements", "3").put("parser_description", "budget");
		// setProperty returns the earlier value, which finally writes back so later tests search
		// the normal server.
		String standIn = System.setProperty("DrabeRex.YOUTUBE", "http://127.0.0.1:1/");
		try {
			// The same check runs for both actions that can include a search entry.
			for (JSONObject settings : new JSONObject[] { settings("CheckOurServerAndSites", 1, "fr"),
					settings("CheckSites", 1, "fr").put("Parameters", new JSONArray().put(youtube)
							.put(page(SITES + "news-fr.html", "fr"))) }) {
				List<PluginResult> results = HostExample.run(settings.toString());
				// The failed search arrives as an ERROR "0" at index 1 that keeps the callback
				// open, so waitFor goes on waiting for the final answer.
				assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
				assertEquals("0", results.get(1).getMessage());
				PluginResult answer = results.get(results.size() - 1);
				assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
				// The answer still holds two entries drawn from the pages that did load.
				assertEquals(2, new JSONObject(answer.getMessage()).getJSONArray("LastDataArray").length());
			}
		} finally {
			System.setProperty("DrabeRex.YOUTUBE", standIn);
		}
	}

	@Test
	public void eachCallIsAnsweredOnItsOwnCallback() throws Exception {
		// Started by hand because this test calls execute directly instead of going through run.
		HostExample.startStandIn();
		// One plugin instance serves both calls, so each answer must reach the callback it was
		// given.
		DrabeRex plugin = new DrabeRex();
		List<PluginResult> first = new ArrayList<PluginResult>(), second = new ArrayList<PluginResult>();
		plugin.execute("run", new JSONArray().put(settings("CheckSites", 1, "fr").put("Parameters",
				new JSONArray().put(page(SITES + "news-fr.html", "fr")))), HostExample.callback(first));
		// With the preference "de" the server returns no pages, so this call ends in an error.
		plugin.execute("run", new JSONArray().put(settings("CheckOurServer", 1, "de")), HostExample.callback(second));
		HostExample.waitFor(second);
		assertEquals(PluginResult.Status.ERROR.ordinal(), second.get(1).getStatus());
		HostExample.waitFor(first);
		assertEquals(PluginResult.Status.OK.ordinal(), first.get(1).getStatus());
		// Preferences "fr" shows that the first answer was built from the first call's settings,
		// not the second's.
		assertEquals("fr", new JSONObject(first.get(1).getMessage()).getString("Preferences"));
	}

	@Test
	public void searchTermsReturnsTheMatchingVideos() throws Exception {
		// SearchTerms reads NbVideos and Terms instead of MediaType and Preferences, and answers
		// with a bare JSON array.
		PluginResult result = last(new JSONObject().put("Action", "SearchTerms").put("NbVideos", 5).put("Terms", "ville budget"));
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONArray videos = new JSONArray(result.getMessage());
		assertEquals(2, videos.length());
		JSONObject video = videos.getJSONObject(1);
		assertEquals("Debat sur le budget", video.getString("title"));
		assertEquals("2026-12-02T18:30:00.000Z", video.getString("date"));
		// Only containment is checked, so extra text around the video id is allowed.
		assertTrue(video.getString("YoutubeId").contains("bdg2027bb02"));
		assertEquals("https://youtube.com/embed/bdg2027bb02", video.getJSONObject("media_url").getString("Video"));
		assertEquals("empty", video.getString("MediaType"));
		assertEquals("fr", video.getString("lang"));
	}

	@Test
	public void checkOurServerReturnsItsPageList() throws Exception {
		// This action's answer is the page list itself, a JSON array with no wrapping object.
		PluginResult result = last(settings("CheckOurServer", 6, "fr"));
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONArray pages = new JSONArray(result.getMessage());
		assertEquals(1, pages.length());
		assertEquals(SITES + "live.html", pages.getJSONObject(0).getString("url"));
	}

	@Test
	public void checkOurServerAndSitesParsesTheServersPages() throws Exception {
		// Preferences may list several languages separated by commas.
		JSONObject result = ok(settings("CheckOurServerAndSites", 6, "fr,en"));
		assertFalse(result.getBoolean("Status"));
		assertEquals(2, result.getJSONArray("Pages").length());
		assertEquals(4, result.getJSONArray("Pages").getJSONObject(0).getInt("parser_id"));
		JSONArray data = result.getJSONArray("DataArray");
		assertEquals(2, data.length());
		assertEquals("2026-12-15 21:00", data.getJSONObject(0).getString("date"));
		// A link field is an array of objects, and its src keeps the relative path as the page had
		// it.
		assertEquals("/sites/stream2.html", data.getJSONObject(0).getJSONArray("url").getJSONObject(1).getString("src"));
		assertEquals("Live", data.getJSONObject(1).getString("MediaType"));
		assertEquals("Radio Live", result.getJSONArray("LastDataArray").getJSONObject(0).getString("title"));
	}

	@Test
	public void mediaDetailPageParsesTheMainAndRelatedMedia() throws Exception {
		// Parameters carries the parser object itself, and MediaUrl is a path relative to the
		// server.
		JSONObject result = ok(settings("MediaDetailPage", 1, "fr")
				.put("Parameters", detailParser()).put("MediaUrl", "/sites/detail.html"));
		JSONObject main = result.getJSONObject("MainMedia");
		assertEquals("Le conseil municipal vote le budget", main.getString("title"));
		assertEquals("http://www.youtube.com/embed/bdg2027aa01", main.getJSONObject("media_url").getString("Video"));
		assertEquals("2026-12-01", main.getString("date"));
		assertTrue(main.getString("description").contains("passe a l'unanimite"));
		JSONArray related = result.getJSONArray("Rmedia");
		assertEquals(2, related.length());
		assertEquals(SITES + "detail.html?id=3", related.getJSONObject(1).getString("url"));
		// DetailParser is added only when the parser was fetched from the server first.
		assertFalse(result.has("DetailParser"));
	}

	@Test
	public void checkServerAndMediaDetailPageFetchesTheParserFirst() throws Exception {
		// Here Parameters is a php_id number that the server resolves to a parser; with 8 the
		// lookup fails and the job ends in error "0".
		JSONObject result = ok(settings("CheckServerAndMediaDetailPage", 1, "fr")
				.put("Parameters", 7).put("MediaUrl", "/sites/detail.html"));
		assertEquals("Le conseil municipal vote le budget", result.getJSONObject("MainMedia").getString("title"));
		assertEquals(2, result.getJSONArray("Rmedia").length());
		assertEquals(7, result.getJSONObject("DetailParser").getInt("php_id"));
		error("0", settings("CheckServerAndMediaDetailPage", 1, "fr").put("Parameters", 8).put("MediaUrl", "/sites/detail.html"));
	}

	@Test
	public void detailPagesThatCannotBeParsedEndInError1() throws Exception {
		// A parser_element that matches nothing gives error "1"; the same object is then changed
		// so that the title selector matches nothing, which gives "1" too.
		JSONObject parser = detailParser().put("parser_element", "div.missing");
		error("1", settings("MediaDetailPage", 1, "fr").put("Parameters", parser).put("MediaUrl", "/sites/detail.html"));
		parser.put("parser_element", "div.player").put("parser_title", "h5");
		error("1", settings("MediaDetailPage", 1, "fr").put("Parameters", parser).put("MediaUrl", "/sites/detail.html"));
	}

	@Test
	public void ourServerGivingNoPagesEndsInError0() throws Exception {
		error("0", settings("CheckOurServer", 1, "de"));
		// OURHOST is a private static field, so it is read and set through reflection and pointed
		// at port 1.
		Field ourHost = Page.class.getDeclaredField("OURHOST");
		ourHost.setAccessible(true);
		// The earlier value is kept so finally can put it back for the other tests.
		Object standIn = ourHost.get(null);
		ourHost.set(null, "http://127.0.0.1:1/vmedia/API/");
		try {
			error("0", settings("CheckOurServer", 1, "fr"));
			error("0", settings("CheckOurServerAndSites", 1, "fr"));
		} finally {
			ourHost.set(null, standIn);
		}
	}
}
