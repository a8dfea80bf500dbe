/*
 * Wraps the YouTube Data API client to run video searches and turn each result into a JSONObject
 * for the app. The constructor builds one client whose request initializer does nothing. Each call
 * to search creates a fresh Search.List request, stores it in the query field, sets the key,
 * filters and keywords on it, executes it and maps the returned items. Results are limited to
 * embeddable videos up to the requested count. The fields mask trims each item to its id, title,
 * description, default thumbnail and publish time.
 */
package youtube;

import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeConnector {
    private YouTube youtube;
    private YouTube.Search.List query;
    public YoutubeConnector() {
        youtube = new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest hr) throws IOException {
            }
        }).setApplicationName("VMedia")
                // The system property DrabeRex.YOUTUBE points the client at another root URL (the stand-in).
                .setRootUrl(System.getProperty("DrabeRex.YOUTUBE", YouTube.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Sent as the API key on every search request.
     */
    public static final String KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * Returns null when the request fails with an IOException and an empty array when nothing
     * matches. An item whose JSON building fails is skipped and the rest are kept.
     */
    public JSONArray search(String keywords, long NUMBER_OF_VIDEOS_RETURNED, String lang, String Category) {
        JSONArray youtube_videos  = null;
        try {
            this.query = youtube.search().list("id,snippet");
            query.setKey(KEY);
            query.setType("video");
            query.setVideoEmbeddable("true");
            query.setMaxResults(NUMBER_OF_VIDEOS_RETURNED);
            // Only the fields named here come back, so the getters used below read just these
            // parts of each result.
            query.setFields("items(id/videoId,snippet/title, snippet/description,snippet/thumbnails/default/url, snippet/publishedAt)");
            query.setQ(keywords);
            SearchListResponse response = query.execute();
            List<SearchResult> results = response.getItems();
            youtube_videos = new JSONArray();
            for (SearchResult result : results
                 ) {
                JSONObject item = new JSONObject();
                try {
                    item.put("title", result.getSnippet().getTitle());
                    item.put("description", result.getSnippet().getDescription());
                    item.put("thumb", result.getSnippet().getThumbnails().getDefault().getUrl());
                    item.put("date", result.getSnippet().getPublishedAt().toString());
                    // YoutubeId holds the whole ResourceId object, while the embed link below uses
                    // only its videoId.
                    item.put("YoutubeId", result.getId());
                    item.put("lang", lang);
                    item.put("MediaType", Category);
                    item.put("isvideo", 1);
                    item.put("site_name", "Youtube");

                    // The nested media_url object holds the embed address built from the video id,
                    // along with type "youtube" and the video flag.
                    JSONObject media_url = new JSONObject();
                    media_url.put("Video","https://youtube.com/embed/"+result.getId().getVideoId());
                    media_url.put("type", "youtube");
                    media_url.put("isvideo", 1);
                    item.put("media_url",media_url);

                    youtube_videos.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Log.e("Debug", "Youtube Could not search: " + e);
        }
        return youtube_videos;
    }


}
