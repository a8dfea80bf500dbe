/*
 * Cordova plugin that dispatches each JavaScript call on the "Action" field of its first argument
 * to one of several AsyncTasks, so the network work runs off the UI thread. The tasks run YouTube
 * searches, scrape listing pages with jsoup using CSS selectors carried by each Page, fetch page
 * lists or a parser description from a server through Page, and scrape a single media detail page.
 * Two actions chain tasks: LoadRequestedPages feeds CheckServersForMediasAfterOurServer, and
 * LoadRequestedparserPage feeds LoadRequestedPage, each passing its callback along. Results go
 * back with keepCallback set, or as error codes 0 and 1. The static MediaTypes table, indexed by a
 * page's category, and the IssueWithDetailMediaParsing flag are state shared by the tasks.
 */
package com.DrabeRex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import metier.Page;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.Tools;

import youtube.YoutubeConnector;

public class DrabeRex extends CordovaPlugin {
	/**
	 * Milliseconds passed to jsoup's timeout, so each page download may take up to 20 seconds
	 * before it fails with an IOException.
	 */
	public static final int TIMEOUT = 20000;
	/**
	 * How many of the first entries from one page go into LastDataArray; the rest go into
	 * DataArray. For example, 5 YouTube results put indices 0 and 1 in LastDataArray and indices 2
	 * to 4 in DataArray.
	 */
	public static final int MaxLastMediaperPage = 2;
	/**
	 * The callback of the latest call. Each task copies it when it is created, so it answers the
	 * call that started it.
	 */
	private CallbackContext onCommandCallback;
	ProgressDialog progressDialog;
	/**
	 * Names of categories, indexed by the integer category of a page or parser. execute fills
	 * slots 0 to 14 on every call, so categories 15 to 19 read null and any index of 20 or more
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String[] MediaTypes = new String[20];
	/**
	 * Set only by the non-search actions; a SearchTerms call leaves the value from the previous
	 * call in place.
	 */
	int MediaType;
	/**
	 * Read by CheckServersForMedias when it is constructed, so it must be assigned before that
	 * task is created.
	 */
	String Preferences;
	/**
	 * Written by GetMainMedia on a background thread and copied by LoadRequestedPage right after
	 * that call returns.
	 */
	boolean IssueWithDetailMediaParsing = false;
	Date interestingDate;

	/**
	 * Always returns true, so Cordova treats every action as handled; the real answer arrives
	 * later through the callback. If the first argument is not a JSON object, or a required key is
	 * missing, the JSONException leaves execute before any task starts.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		JSONObject settings = args.getJSONObject(0);
		Log.e("Debug: ", "---------JSOUP Plugin Start-----------"
				+ new Date().toString());

		// Must be stored before any task is constructed, because each task copies this field in
		// its field initializer.
		onCommandCallback = callbackContext;

		// A NO_RESULT with keepCallback set keeps the JavaScript callback alive, so the tasks'
		// onPostExecute methods can still answer it later. An Action that matches no branch gets
		// only this reply.
		PluginResult tempresult = new PluginResult(
				PluginResult.Status.NO_RESULT);
		tempresult.setKeepCallback(true);
		callbackContext.sendPluginResult(tempresult);

		// The table is refilled on every call. Index 6, "Live", is the category that the scraping
		// tasks treat differently: it selects dates, keeps the whole link array and never fills
		// LastDataArray.
		MediaTypes[0] = "Hybrid";
		MediaTypes[1] = "News";
		MediaTypes[2] = "Sport";
		MediaTypes[3] = "Culture";
		MediaTypes[4] = "Music";
		MediaTypes[5] = "Religion";
		MediaTypes[6] = "Live";
		MediaTypes[7] = "Gaming";
		MediaTypes[8] = "Comedy";
		MediaTypes[9] = "Health";
		MediaTypes[10] = "Other";
		MediaTypes[11] = "Economie";
		MediaTypes[12] = "Science & Technology";
		MediaTypes[13] = "Anime";
		MediaTypes[14] = "Trailers";

		// The search branch reads only "NbVideos" and "Terms"; getLong throws if NbVideos is
		// absent or not numeric.
		if (settings.getString("Action").equals("SearchTerms"))// if the Action
																// is for Search
																// Terms
		{
			Log.e("Debug", "SearchTerms Action");

			Long NUMBER_OF_VIDEOS_RETURNED = settings.getLong("NbVideos");
			String SearchKeywords = settings.getString("Terms");
			Log.e("Debug", "Youtube Search page: " + NUMBER_OF_VIDEOS_RETURNED
					+ "--" + SearchKeywords);

			LoadYoutubeListe listeYoutube = new LoadYoutubeListe(
					NUMBER_OF_VIDEOS_RETURNED, SearchKeywords);
			listeYoutube.execute();
		} else {
			// Every action other than SearchTerms needs both MediaType and Preferences, including
			// the detail-page actions that never use them.
			MediaType = settings.getInt("MediaType");
			Log.e("Debug", "MediaType: " + MediaType);

			Preferences = settings.getString("Preferences");
			Log.e("Debug", "Preferences : " + Preferences);

			// If the action is new page, then we have to download the new page
			// first, then we check
			if (settings.getString("Action").equals("CheckSites")) {
				// For this action, "Parameters" is an array of page descriptions, which Tools
				// turns into a Vector<Page> using the preferences and media type.
				JSONArray PagesParser = settings.getJSONArray("Parameters");
				Log.e("Debug: ", "PagesToParse: " + PagesParser);

				// The conversion runs on the calling thread; only the downloads and parsing run in
				// the background.
				new CheckServersForMedias(new Tools().ConvertTOVectorPages(
						PagesParser, Preferences, MediaType)).execute();
			}
			// If the action is Check Our Server for new Pages, then we have to
			// ask our server first, then we decide what pages we parse
			if (settings.getString("Action").equals("CheckOurServerAndSites")) {
				// MediaType and Preferences are read again from settings here; they hold the same
				// values just stored in the fields.
				LoadRequestedPages newmainpages = new LoadRequestedPages(
						settings.getInt("MediaType"),
						settings.getString("Preferences"));
				newmainpages.execute();
			}
			if (settings.getString("Action").equals("CheckOurServer")) {
				LoadOnlyRequestedPages newmainpages = new LoadOnlyRequestedPages(
						settings.getInt("MediaType"),
						settings.getString("Preferences"));
				newmainpages.execute();
			}
			if (settings.getString("Action").equals("MediaDetailPage")) {
				// Here "Parameters" is an object holding the selectors GetMainMedia reads.
				// ParserStatus is false, so the parser is not echoed back in the result.
				JSONObject PageDetailParser = settings
						.getJSONObject("Parameters");
				String MediaUrl = settings.getString("MediaUrl");
				LoadRequestedPage LoadpageDetail = new LoadRequestedPage(
						PageDetailParser, MediaUrl, false);
				LoadpageDetail.execute();
			}
			if (settings.getString("Action")
					.equals("CheckServerAndMediaDetailPage")) {

				// Here "Parameters" is an integer id; the parser fetched with it is later passed
				// to LoadRequestedPage with ParserStatus true.
				int PHP_ID = settings.getInt("Parameters");
				String MediaUrl = settings.getString("MediaUrl");

				LoadRequestedparserPage LoadParserdetail = new LoadRequestedparserPage(
						PHP_ID, MediaUrl);
				LoadParserdetail.execute();

			}

		}
		return true;
	}

	/**
	 * Runs one YouTube search for the SearchTerms action and sends the result array, or error(0)
	 * when the connector returns null.
	 */
	private class LoadYoutubeListe extends AsyncTask<Void, Void, JSONArray> {

		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		long NUMBER_OF_VIDEOS_RETURNED;
		String SearchKeywords;
		JSONArray Results;

		public LoadYoutubeListe(long NUMBER_OF_VIDEOS_RETURNED,
				String SearchKeywords) {
			this.NUMBER_OF_VIDEOS_RETURNED = NUMBER_OF_VIDEOS_RETURNED;
			this.SearchKeywords = SearchKeywords;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			YoutubeConnector ys = new YoutubeConnector();
			// This search passes the fixed strings "fr" and "empty", while the page-driven
			// searches pass the page's own language and category name.
			return ys.search(SearchKeywords,
					NUMBER_OF_VIDEOS_RETURNED, "fr", "empty");
		}

		@Override
		protected void onPostExecute(JSONArray results) {

			if (results == null) {
				onCommandCallback.error(0);
			} else {
				PluginResult Presult = new PluginResult(PluginResult.Status.OK,
						results);
				Presult.setKeepCallback(true);
				onCommandCallback.sendPluginResult(Presult);
			}
		}
	}

	/**
	 * Scrapes one media detail page through GetMainMedia. It answers with the parsed object, or
	 * with error(1) when parsing failed.
	 */
	private class LoadRequestedPage extends AsyncTask<Void, Void, JSONObject> {

		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		JSONObject mediapageparserdetail = new JSONObject();
		String MediaUrl;
		boolean ParserStatus = false;
		/**
		 * A per-task copy of the plugin flag, so onPostExecute reads the value from this task's
		 * own parse.
		 */
		boolean IssueWithDetailMediaParsing;

		public LoadRequestedPage(JSONObject mediapageparserdetail,
				String MediaUrl, boolean ParserStatus) {
			this.mediapageparserdetail = mediapageparserdetail;
			this.MediaUrl = MediaUrl;
			this.ParserStatus = ParserStatus;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// GetMainMedia runs here on the background thread and sets the plugin's flag during
			// the call, so the flag must be copied right after it returns.
			JSONObject JsonContentDetailMedias = GetMainMedia(
					mediapageparserdetail, MediaUrl, ParserStatus);
			IssueWithDetailMediaParsing = DrabeRex.this.IssueWithDetailMediaParsing;

			return JsonContentDetailMedias;
		}

		@Override
		protected void onPostExecute(JSONObject JsonContentDetailMedias) {

			// IssueWithDetailMediaParsing is copied in doInBackground from the plugin field that
			// GetMainMedia writes; tasks run their doInBackground one at a time, so a later task
			// can't change this copy. Null, an empty object and a raised flag all lead to error(1).
			if (IssueWithDetailMediaParsing == false
					&& JsonContentDetailMedias != null
					&& JsonContentDetailMedias.length() != 0) {
				Log.e("Debug: ", "The page detail is parsed successfully  ");

				PluginResult result = new PluginResult(PluginResult.Status.OK,
						JsonContentDetailMedias);
				result.setKeepCallback(true);
				onCommandCallback.sendPluginResult(result);

			} else {
				Log.e("Debug: ", "The page detail parser is not working");
				onCommandCallback.error(1);
			}
		}

	}

	/**
	 * Reads the selectors from the parser object, downloads the page and builds the result. The
	 * result holds "MainMedia", plus "Rmedia" when a related selector is given and "DetailParser"
	 * when ParserStatus is true. It returns null when the container selector matches nothing. It
	 * returns an empty object when a required key is missing or the download fails, because both
	 * exceptions are caught and logged. A JSONException raised after MainMedia was stored keeps
	 * the partial object, which callers still accept.
	 */
	public JSONObject GetMainMedia(JSONObject mediapageparserdetail,
			String MediaUrl, boolean ParserStatus) {
		JSONObject ContentMedia = new JSONObject();
		JSONArray Rmedias = new JSONArray();

		// Retreive the parser detail of the page
		try {
			// Fourteen string keys are required here; "category" and "isvideo" are read later. Any
			// missing key throws, which skips the download completely.
			String parser_id = mediapageparserdetail.getString("php_id");
			String parser_element = mediapageparserdetail
					.getString("parser_element");
			String parser_title = mediapageparserdetail
					.getString("parser_title");
			String parser_description = mediapageparserdetail
					.getString("parser_description");
			String parser_media_url = mediapageparserdetail
					.getString("parser_media_url");
			String parser_media_thumb = mediapageparserdetail
					.getString("parser_media_thumb");
			String parser_date = mediapageparserdetail
					.getString("parser_media_date");
			String parser_site_name = mediapageparserdetail
					.getString("site_name");
			String site_lang = mediapageparserdetail.getString("lang");
			String host_url = mediapageparserdetail.getString("host");
			String parser_related_elements = mediapageparserdetail
					.getString("parser_related_elements");
			String parser_related_title = mediapageparserdetail
					.getString("parser_related_title");
			String parser_related_thumb = mediapageparserdetail
					.getString("parser_related_thumb");
			String parser_related_url = mediapageparserdetail
					.getString("parser_related_url");

			// Parsing phase
			try {
				// Reset before each parse, so that a problem from an earlier call is not reported
				// again.
				IssueWithDetailMediaParsing = false;
				Log.e("Debug", "URL: "
						+ new Tools().ProcessUrl(MediaUrl, host_url));
				Log.e("Debug", "Time: " + new Date().toString() + "Url: "
						+ new Tools().ProcessUrl(MediaUrl, host_url));
				// ProcessUrl combines MediaUrl with the site host. maxBodySize(0) removes jsoup's
				// size limit, so large pages are read in full.
				Document document = Jsoup
						.connect(new Tools().ProcessUrl(MediaUrl, host_url))
						.timeout(DrabeRex.TIMEOUT).maxBodySize(0).get();
				Log.e("Debug", "Time: " + new Date().toString()
						+ " Document downloaded");

				// Only the first element that matches is used as the main container; related
				// entries are selected from the whole document further below.
				Element content = document.select(parser_element).first();
				if (content == null)
				{
					IssueWithDetailMediaParsing = false;

					return null;
				}
				else {
					// Select the main Video Title
					String title = Page.Select_text(content, parser_title);
					// The Page helpers return the string "issue" when a selection fails. A failed
					// title, media URL or description raises the flag, but the object is still
					// built and stored.
					if (title.equals("issue")) {
						IssueWithDetailMediaParsing = true;
						Log.e("Debug: ", "!!!! Title");
					}

					// Select the main Video media_url
					JSONObject media_url = Page.Select_media_url(content,
							parser_media_url, parser_media_thumb);
					if (media_url.get("Video").equals("issue")) {
						IssueWithDetailMediaParsing = true;
						Log.e("Debug: ", "!!!! media_url");
					}

					// Select the main Video description
					String description = Page.Select_media_description(
							content, parser_description,
							(String) media_url.get("Video"));
					if (description.equals("issue")) {
						IssueWithDetailMediaParsing = true;
						Log.e("Debug: ", "!!!! desc");
					}

					// Select the main video date (if exists)
					String date = Page.Select_text(content, parser_date);
					// A missing date alone is accepted; it raises the flag only when the title
					// failed too.
					if (date.equals("issue") && title.equals("issue")) {
						IssueWithDetailMediaParsing = true;
						Log.e("Debug: ", "!!!! date");
					}

					JSONObject MainMedia = new JSONObject();
					// Put the Main Media inside ContentMedia Json
					MainMedia.put("title", title);
					MainMedia.put("description", description);
					MainMedia.put("url",
							new Tools().ProcessUrl(MediaUrl, host_url));
					MainMedia.put("media_url", media_url);
					MainMedia.put("lang", site_lang);
					MainMedia.put("site_name", parser_site_name);
					MainMedia.put("date", date);
					MainMedia.put("parser_id", parser_id);
					MainMedia.put("isvideo", media_url.get("isvideo"));
					// The category must lie between 0 and 14 to give a name; getInt throws if
					// "category" is missing, so MainMedia is never stored.
					MainMedia.put("MediaType",
							MediaTypes[mediapageparserdetail.getInt("category")]);
					ContentMedia.put("MainMedia", MainMedia);

					// An empty related selector skips this block, so the result has no "Rmedia"
					// key.
					if (!parser_related_elements.equals("")) {
						Elements related_entries = document
								.select(parser_related_elements);

						// Parsing Related videos

						for (Element el : related_entries) {
							// A related entry whose title or thumbnail fails is skipped and raises
							// the flag. An entry whose link fails is skipped without raising the
							// flag.
							String rtitle = Page.Select_text(el,
									parser_related_title);
							if (rtitle.equals("issue")) {
								Log.e("Debug: ", "!!!! RTitle");
								IssueWithDetailMediaParsing = true;
								continue;
							}
							String rthumb = Page.Select_img(el,
									parser_related_thumb);
							if (rthumb.equals("issue")) {
								Log.e("Debug: ", "!!!! RThumb");
								IssueWithDetailMediaParsing = true;
								continue;
							}
							JSONArray rurl = Page.Select_link(el,
									parser_related_url);
							// getJSONObject(0) throws on an empty link array; the outer catch then
							// ends the whole parse, keeping MainMedia but leaving out Rmedia.
							if (rurl.getJSONObject(0).get("src")
									.equals("issue")) {
								Log.e("Debug: ", "!!!! link");
								continue;
							}
							if (rurl.equals("issue")) {
								Log.e("Debug: ", "!!!! RUrl");
								IssueWithDetailMediaParsing = true;
								continue;
							} else {
								JSONObject rMedia = new JSONObject();
								// Create Json object for related media
								rMedia.put("title", new Tools()
										.SplitTitle(rtitle));
								rMedia.put("thumb", rthumb);
								rMedia.put(
										"url",
										new Tools().ProcessUrl(rurl
												.getJSONObject(0).getString(
														"src"), host_url));
								rMedia.put(
										"MediaType",
										MediaTypes[mediapageparserdetail
												.getInt("category")]);
								rMedia.put("lang", site_lang);
								rMedia.put("parser_id", parser_id);
								// For related items, isvideo comes from the parser object, while
								// the main media takes it from the result of Select_media_url.
								rMedia.put("isvideo",
										mediapageparserdetail
												.getString("isvideo"));
								Rmedias.put(rMedia);
							}
						}
						ContentMedia.put("Rmedia", Rmedias);
					}
					// Only the chain started by LoadRequestedparserPage sets this, so the client
					// receives the parser that was fetched from the server.
					if (ParserStatus)
						ContentMedia
								.put("DetailParser", mediapageparserdetail);
				}
			} catch (IOException ex) {
				Log.e("Debug: ",
						"Error occurred in LoadRequestedPage phase 3"
								+ ex.toString());
			}
		} catch (JSONException e) {
			Log.e("Debug: ",
					"Error occurred in LoadRequestedPage phase 1"
							+ e.toString());
		}
		Log.e("Debug", "GetMainMedia Time: " + new Date().toString()
				+ "Parsing Ended");

		return ContentMedia;
	}

	/**
	 * Fetches a parser description by id from the server through Page, then starts
	 * LoadRequestedPage with it; a null parser ends the call with error(0).
	 */
	private class LoadRequestedparserPage extends
			AsyncTask<Void, Void, JSONObject> {

		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		int PHP_ID;
		String MediaUrl;

		public LoadRequestedparserPage(int PHP_ID, String MediaUrl) {
			this.PHP_ID = PHP_ID;
			this.MediaUrl = MediaUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			// Request the parser from our server, then parse the first media
			// page.
			return Page.GetJsonDetailPages(PHP_ID);
		}

		@Override
		protected void onPostExecute(JSONObject DetailPageParser) {

			if (DetailPageParser == null) {
				onCommandCallback.error(0);
			} else
			{
				LoadRequestedPage LoadpageDetail = new LoadRequestedPage(
						DetailPageParser, MediaUrl, true);
				// The new task's initializer copied the plugin's current callback, which a later
				// execute may have replaced; this assignment keeps the chain answering the call
				// that started it.
				LoadpageDetail.onCommandCallback = onCommandCallback;
				// Started from onPostExecute, which runs on the UI thread, so the second task is
				// created on the same thread as the others.
				LoadpageDetail.execute();
			}

		}

	}

	/**
	 * Scrapes the page list returned by the server. It handles three kinds of page: YouTube
	 * searches, live-stream entries that are not downloaded, and sites parsed with jsoup. The
	 * result carries Status, the page list, DataArray and LastDataArray.
	 */
	private class CheckServersForMediasAfterOurServer extends
			AsyncTask<Void, Void, JSONObject> {

		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		Vector<Page> ListePagesRequested;

		public CheckServersForMediasAfterOurServer(
				Vector<Page> ListePagesRequested) {
			this.ListePagesRequested = ListePagesRequested;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONArray JsonContentMedias = new JSONArray();
			JSONArray JsonLastSelectedMedias = new JSONArray();

			// Reset before each scraped page at the top of its branch, so only the download result
			// of the last scraped page is reflected here. For example, if page A fails and page B
			// succeeds with no entries, Status is false and empty arrays are sent with OK.
			boolean IssueWithNewParsing = false;

			for (Page page : ListePagesRequested) {
				if (page.getUrl().equals("Youtube")) {
					// A YouTube page reuses the parser fields: parser_elements holds the result
					// count as a decimal string, and parser_description holds the search terms.
					Long NUMBER_OF_VIDEOS_RETURNED = Long.parseLong(page
							.getParser_elements());
					String SearchKeywords = page.getParser_description();
					YoutubeConnector ys = new YoutubeConnector();
					JSONArray results = ys.search(SearchKeywords,
							NUMBER_OF_VIDEOS_RETURNED, page.getLang(),
							MediaTypes[page.getCategory()]);

					if (results == null) {
						// The error keeps the callback open, so the result of the remaining pages
						// still comes.
						PluginResult failed = new PluginResult(
								PluginResult.Status.ERROR, 0);
						failed.setKeepCallback(true);
						onCommandCallback.sendPluginResult(failed);
						continue;
					}
					for (int i = 0; i < results.length(); i++) {
						try {
							if (i < DrabeRex.MaxLastMediaperPage)
								JsonLastSelectedMedias.put(results.get(i));
							else
								JsonContentMedias.put(results.get(i));
						} catch (JSONException e) {
							Log.e("Debug: ",
									"Error occured in CheckServersForMediasAfterOurServer"
											+ e.toString());
						}
					}
				} else if (page.getUrl().equals("Live-Streaming")) {
					// Live-stream pages are turned straight into one object, which always goes
					// into LastDataArray.
					JsonLastSelectedMedias.put(new Tools()
							.ConvertPageToJsonObjForStreaming(page));

				} else {
					IssueWithNewParsing = false;
					try {
						Log.e("Debug", "Time: " + new Date().toString()
								+ "Url: " + page.getUrl());
						Document document = Jsoup.connect(page.getUrl())
								.timeout(DrabeRex.TIMEOUT).maxBodySize(0)
								.get();
						Log.e("Debug", "Time: " + new Date().toString()
								+ " Document downloaded");

						// Each element matched by parser_elements becomes one entry. A
						// JSONException inside an entry skips only that entry.
						Elements entries = document.select(page
								.getParser_elements());
						int counter = 0;

						for (Element content : entries) {
							try {
								String title = Page.Select_text(content,
										page.getParser_title());
								Log.e("Debug", "Title: " + title);
								if (title.equals("issue")) {
									Log.e("Debug: ", "!!!! Title");
									continue;
								}
								String description = Page.Select_text(content,
										page.getParser_description());
								if (description.equals("issue")) {
									Log.e("Debug: ", "!!!! desc");
									continue;
								}

								String thumb = Page.Select_img(content,
										page.getParser_thumb());
								if (thumb.equals("issue")
										&& title.equals("issue")) {
									Log.e("Debug: ", "!!!! thumb");
									continue;
								}
								JSONArray links = Page.Select_link(content,
										page.getParser_link());
								// An empty link array makes getJSONObject(0) throw; the catch
								// below the entry skips that entry.
								if (links.getJSONObject(0).get("src")
										.equals("issue")) {
									Log.e("Debug: ", "!!!! link");
									continue;
								}

								String date = "";
								// For category 6 pages, select the date as well
								if (page.getCategory() == 6) {
									date = Page.Select_text(content,
											page.getParser_date());
								}

								String host = page.getHost();
								// Create Json Content Object
								JSONObject Content = new JSONObject();
								try {
									Content.put("title",
											new Tools().SplitTitle(title));
									Content.put("description", description);
									Content.put("thumb", thumb);
									if (page.getCategory() != 6)
										Content.put("url", new Tools()
												.ProcessUrl(
														links.getJSONObject(0)
																.getString(
																		"src"),
														host));
									else {
										Content.put("url", links);
										Content.put("date", date);
									}
									Content.put("lang", page.getLang());
									Content.put("MediaType",
											MediaTypes[page.getCategory()]);
									Content.put("parser_id", page.getId());
									Content.put("blur", page.getBlur());
									Content.put("isvideo", page.getIsvideo());
									Content.put("site_name",
											page.getSite_name());
								} catch (JSONException j) {
									Log.e("Debug: ",
											"Error occured in JsonObject Put methode"
													+ j.toString());
								}
								// The counter is per page. For example, a page with 5 entries puts
								// 2 in LastDataArray and 3 in DataArray, while a category-6 page
								// with 5 entries puts all 5 in DataArray.
								if (counter < DrabeRex.MaxLastMediaperPage
										&& page.getCategory() != 6) {
									JsonLastSelectedMedias.put(Content);
									counter++;
								} else {
									JsonContentMedias.put(Content);
								}
							} catch (JSONException e) {
								Log.e("Debug: ",
										"Error occured in CheckServersForMediasAfterOurServer1"
												+ e.toString());
							}
						}

					} catch (IOException ex) {
						Log.e("Debug: ",
								"Error occured in CheckServersForMediasAfterOurServer22"
										+ ex.toString());
						IssueWithNewParsing = true;
					}
				}
			}

			JSONObject JsonObjContentMedias = new JSONObject();
			try {
				// A failed download is an issue only when no page gave anything.
				JsonObjContentMedias.put("Status", IssueWithNewParsing
						&& JsonContentMedias.length() == 0
						&& JsonLastSelectedMedias.length() == 0);
				// The page list is sent back with the media, converted to JSON by Tools.
				JsonObjContentMedias.put("Pages", new Tools()
						.ConvertTOJsonArray(ListePagesRequested));
				JsonObjContentMedias.put("DataArray", JsonContentMedias);
				JsonObjContentMedias.put("LastDataArray", JsonLastSelectedMedias);
				Log.e("Debug", "CheckServersForMediasAfterOurServer Time: "
						+ new Date().toString() + " Parsing Ended");

			} catch (JSONException ex) {
				Log.e("Debug: ",
						"Error occured in CheckServersForMediasAfterOurServer33"
								+ ex.toString());
			}

			return JsonObjContentMedias;
		}

		@Override
		protected void onPostExecute(JSONObject JsonObjContentMedias) {
			try {
				// getBoolean throws if Status is absent; the catch below only logs, so that call
				// then gets no answer.
				if (JsonObjContentMedias.getBoolean("Status") == true
						|| JsonObjContentMedias.length() == 0) {
					Log.e("Debug: ",
							"Even the new requested Pages are not working");
					onCommandCallback.error(1);
				} else {
					PluginResult result = new PluginResult(
							PluginResult.Status.OK, JsonObjContentMedias);
					result.setKeepCallback(true);
					onCommandCallback.sendPluginResult(result);
				}

			} catch (JSONException j) {
				Log.e("Debug: ",
						"Error occurred in JsonObjContentMedias Put method last one"
								+ j.toString());
			}
		}
	}

	/**
	 * Asks the server through Page for the pages that match the media type and preferences, then
	 * hands them to CheckServersForMediasAfterOurServer; a null list ends the call with error(0).
	 */
	private class LoadRequestedPages extends
			AsyncTask<Void, Void, Vector<Page>> {
		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		int MediaType;
		String Preferences;

		public LoadRequestedPages(int MediaType, String Preferences) {
			this.MediaType = MediaType;
			this.Preferences = Preferences;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Vector<Page> doInBackground(Void... params) {

			return Page.GetListPages(MediaType, Preferences);
		}

		@Override
		protected void onPostExecute(Vector<Page> ListePagesRequested) {

			if (ListePagesRequested == null) {
				onCommandCallback.error(0);
			} else {
				CheckServersForMediasAfterOurServer Pages = new CheckServersForMediasAfterOurServer(
						ListePagesRequested);
				// Carries the original callback into the chained task, for the same reason as in
				// LoadRequestedparserPage.
				Pages.onCommandCallback = onCommandCallback;
				Pages.execute();
			}

		}

	}

	/**
	 * Returns the server's page list as JSON without scraping any site. A null or empty list gives
	 * error(0).
	 */
	private class LoadOnlyRequestedPages extends
			AsyncTask<Void, Void, JSONArray> {
		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		int MediaType;
		String Preferences;

		public LoadOnlyRequestedPages(int MediaType, String Preferences) {
			this.MediaType = MediaType;
			this.Preferences = Preferences;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {

			return Page.GetJsonListPages(MediaType, Preferences);
		}

		@Override
		protected void onPostExecute(JSONArray JsonListePagesRequested) {

			if (JsonListePagesRequested == null
					|| JsonListePagesRequested.length() == 0) {
				onCommandCallback.error(0);
			} else {
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						JsonListePagesRequested);
				result.setKeepCallback(true);
				onCommandCallback.sendPluginResult(result);
			}

		}

	}

	/**
	 * Scrapes the pages given in the call's Parameters. It differs from
	 * CheckServersForMediasAfterOurServer in three ways: the result carries Preferences in place
	 * of Status and Pages, a failed download ends the run, and a JSONException drops the rest of
	 * that page.
	 */
	private class CheckServersForMedias extends
			AsyncTask<Void, Void, JSONObject> {

		CallbackContext onCommandCallback = DrabeRex.this.onCommandCallback;
		/**
		 * Copied at construction, because a later execute call can overwrite the plugin field
		 * before doInBackground runs.
		 */
		String Preferences = DrabeRex.this.Preferences;
		Vector<Page> PagesToParse;

		public CheckServersForMedias(Vector<Page> PagesToParse) {
			this.PagesToParse = PagesToParse;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONArray JsonContentMedias = new JSONArray();
			JSONArray JsonLastSelectedMedias = new JSONArray();

			for (Page page : PagesToParse) {

				if (page.getUrl().equals("Youtube")) {
					Long NUMBER_OF_VIDEOS_RETURNED = Long.parseLong(page
							.getParser_elements());
					String SearchKeywords = page.getParser_description();
					YoutubeConnector ys = new YoutubeConnector();
					JSONArray results = ys.search(SearchKeywords,
							NUMBER_OF_VIDEOS_RETURNED, page.getLang(),
							MediaTypes[page.getCategory()]);

					if (results == null) {
						PluginResult failed = new PluginResult(
								PluginResult.Status.ERROR, 0);
						failed.setKeepCallback(true);
						onCommandCallback.sendPluginResult(failed);
						continue;
					}
					for (int i = 0; i < results.length(); i++) {
						try {
							if (i < DrabeRex.MaxLastMediaperPage)
								JsonLastSelectedMedias.put(results.get(i));
							else
								JsonContentMedias.put(results.get(i));
						} catch (JSONException e) {
							Log.e("Debug: ",
									"Error occurred in CheckServersForMedias"
											+ e.toString());
						}
					}
				} else if (page.getUrl().equals("Live-Streaming")) {
					JsonLastSelectedMedias.put(new Tools()
							.ConvertPageToJsonObjForStreaming(page));

				} else {

					try {
						Log.e("Debug", "Time: " + new Date().toString()
								+ "Url: " + page.getUrl());
						Document document = Jsoup.connect(page.getUrl())
								.maxBodySize(0).timeout(DrabeRex.TIMEOUT)
								.get();
						Log.e("Debug", "Time: " + new Date().toString()
								+ " Document downloaded");

						Elements entries = document.select(page
								.getParser_elements());
						int counter = 0;

						for (Element content : entries) {
							// The title is the jsoup text of every matching element, joined
							// together; a selector that matches nothing gives an empty string, not
							// "issue".
							String title = content.select(
									page.getParser_title()).text();
							if (title.equals("issue"))
								continue;
							String description = Page.Select_text(content,
									page.getParser_description());
							if (description.equals("issue"))
								continue;

							String thumb = Page.Select_img(content,
									page.getParser_thumb());
							if (thumb.equals("issue") && title.equals("issue"))
								continue;
							// An empty link array throws here, and the catch around the whole page
							// drops that page's remaining entries, not just this one.
							JSONArray links = Page.Select_link(content,
									page.getParser_link());
							if (links.getJSONObject(0).get("src")
									.equals("issue")) {
								Log.e("Debug: ", "!!!! link");
								continue;
							}

							String date = "";
							// For category 6 pages, select the date as well
							if (page.getCategory() == 6) {
								date = Page.Select_text(content,
										page.getParser_date());
							}

							String host = page.getHost();
							// Create Json Content Object
							JSONObject Content = new JSONObject();
							try {
								Content.put("title",
										new Tools().SplitTitle(title));
								Content.put("description", description);
								Content.put("thumb", thumb);
								if (page.getCategory() != 6)
									Content.put(
											"url",
											new Tools()
													.ProcessUrl(
															links.getJSONObject(
																	0)
																	.getString(
																			"src"),
															host));
								else {
									Content.put("url", links);
									Content.put("date", date);
								}
								Content.put("lang", page.getLang());
								Content.put("MediaType",
										MediaTypes[page.getCategory()]);
								Content.put("parser_id", page.getId());
								Content.put("blur", page.getBlur());
								Content.put("isvideo", page.getIsvideo());
								Content.put("site_name", page.getSite_name());
							} catch (JSONException j) {
								Log.e("Debug: ",
										"Error occured in JsonObject Put methode"
												+ j.toString());
							}

							// The same split as in the other task: the first two non-category-6
							// entries of each page go to LastDataArray.
							if (counter < DrabeRex.MaxLastMediaperPage
									&& page.getCategory() != 6) {
								JsonLastSelectedMedias.put(Content);
								counter++;
							} else {
								JsonContentMedias.put(Content);
							}
						}

					} catch (IOException ex) {
						Log.e("Debug: ",
								"Error occured in JsonObject Put methode3"
										+ ex.toString());
						// Setting both arrays to null makes the puts below drop their keys, which
						// onPostExecute treats as a failure.
						JsonContentMedias = null;
						JsonLastSelectedMedias = null;
						// A page that can't be downloaded ends the call in error(0); later pages
						// are not parsed.
						break;
					} catch (JSONException j) {
						Log.e("Debug: ",
								"Error occured in JsonObject Put methode2"
										+ j.toString());
					}

				}
			}
			JSONObject JsonObjContentMedias = new JSONObject();
			try {
				// Copied from the plugin field when execute created this task.
				JsonObjContentMedias.put("Preferences", Preferences);
				JsonObjContentMedias.put("DataArray", JsonContentMedias);
				JsonObjContentMedias.put("LastDataArray", JsonLastSelectedMedias);
				Log.e("Debug", "CheckServersForMedias Time: "
						+ new Date().toString() + " Parsing Ended");

			} catch (JSONException ex) {
				Log.e("Debug: ",
						"Error occurred in CheckServersForMedias"
								+ ex.toString());
			}

			return JsonObjContentMedias;
		}

		@Override
		protected void onPostExecute(JSONObject JsonObjContentMedias) {

			// put with a null array removes the key, so a missing array is what marks a page
			// that could not be downloaded.
			if (JsonObjContentMedias.isNull("DataArray")
					|| JsonObjContentMedias.isNull("LastDataArray")
					|| JsonObjContentMedias.length() == 0) {
				onCommandCallback.error(0);
			} else {
				PluginResult result = new PluginResult(
						PluginResult.Status.OK, JsonObjContentMedias);
				result.setKeepCallback(true);
				onCommandCallback.sendPluginResult(result);
			}

		}
	}
}
