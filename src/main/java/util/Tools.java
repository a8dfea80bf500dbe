/*
 * Converts Page records between Vector and JSONArray form and shapes single values for display.
 * ConvertTOJsonArray writes the same keys that ConvertTOVectorPages reads, so its output can be
 * read back. On reading, the category key is ignored and the caller's MediaType is passed to the
 * Page constructor instead. ConvertPageToJsonObjForStreaming builds a smaller object for playback,
 * looking up a media type name by the page's category. No state is kept, and each method works
 * only on its arguments.
 */
package util;

import android.util.Log;

import com.DrabeRex.DrabeRex;

import java.util.Vector;

import metier.Page;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    public Tools() {
    }
    /**
     * A url that does not start with "http" is joined to host by plain concatenation, so host must
     * end with any slash that is needed: "/a.jpg" with host "site" gives "site/a.jpg". Urls
     * starting with "https" also pass the check and are returned unchanged.
     */
    public String ProcessUrl(String url,String host){
        if(!(url.startsWith("http")))
        {
            url = host+url;
        }
        return url;
    }

    /**
     * A title longer than 40 characters keeps its first 40 and gains "...", so a 50-character
     * title becomes 43 characters long. A title of exactly 40 characters is kept whole.
     */
    public String SplitTitle(String title){
        String TitleFinal;
        if(title.length()>40)
        {
            TitleFinal = title.substring(0,40)+"...";
        }
        else{
            TitleFinal = title;
        }
        return TitleFinal;
    }

    /**
     * Each Page becomes one object. If a put throws, the object is still added with whatever keys
     * were set before the failure.
     */
    public JSONArray ConvertTOJsonArray(Vector<Page> Liste){
        JSONArray JsonListe = new JSONArray();
        for (Page page: Liste
        ) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("parser_title",page.getParser_title());
                obj.put("parser_description",page.getParser_description());
                obj.put("parser_elements",page.getParser_elements());
                obj.put("parser_thumb",page.getParser_thumb());
                obj.put("parser_date",page.getParser_date());
                obj.put("parser_link",page.getParser_link());
                obj.put("parser_extra_field",page.getParser_extra_field());

                obj.put("url",page.getUrl());
                obj.put("lang",page.getLang());
                obj.put("category",page.getCategory());
                obj.put("isvideo",page.getIsvideo());
                obj.put("host",page.getHost());
                obj.put("site_name",page.getSite_name());

                // The id is stored under parser_id, the key that ConvertTOVectorPages reads back
                // into the constructor's first argument.
                obj.put("parser_id",page.getId());
                obj.put("blur",page.getBlur());

            } catch (JSONException e) {
                Log.e("Debug: ","Error occurred when converting liste of vector<Page>"+e.toString());
            }
            JsonListe.put(obj);
        }
        return JsonListe;
    }
    /**
     * Keeps only entries whose lang occurs as a substring of Preferences, so a preference string
     * "en,fr" admits both "en" and "fr". The returned Vector keeps the array's order among the
     * kept entries.
     */
    public Vector<Page> ConvertTOVectorPages(JSONArray PagesParser,String Preferences,int MediaType)
    {
        Vector<Page> PagesToParse = new Vector<Page>();
        Log.e("Debug","PagesParser: "+PagesParser);
        int length = PagesParser.length();
        Log.e("Debug","length: "+length);
        for (int i = 0; i < length; i=i+1) {
            // A missing or mistyped key leaves out only this entry.
            try {
                JSONObject jsonobject = PagesParser.getJSONObject(i);

                String lang = jsonobject.getString("lang");
                Log.e("Debug","lang: "+lang+" VS preference: "+Preferences);
                if(Preferences.contains(lang))
                {
                    Log.e("Debug","INN");

                    String url = jsonobject.getString("url");
                    String parser_elements = jsonobject.getString("parser_elements");
                    String parser_title = jsonobject.getString("parser_title");
                    String parser_description = jsonobject.getString("parser_description");
                    String parser_thumb = jsonobject.getString("parser_thumb");
                    String parser_extra_field = jsonobject.getString("parser_extra_field");
                    String parser_date = jsonobject.getString("parser_date");
                    String parser_link = jsonobject.getString("parser_link");

                    String host = jsonobject.getString("host");
                    String site_name = jsonobject.getString("site_name");

                    // getInt throws if these values cannot be read as numbers, which sends the
                    // entry to the catch below.
                    int isvideo = jsonobject.getInt("isvideo");
                    int blur = jsonobject.getInt("blur");
                    int parser_id = jsonobject.getInt("parser_id");

                    // The caller's MediaType fills the second constructor argument and a fixed 0
                    // fills a later one, so every page from one call shares that MediaType.
                    Page page = new Page(parser_id,MediaType,url,parser_elements,parser_title,parser_description,parser_thumb,parser_extra_field,parser_date,parser_link,lang,0,isvideo,host,site_name,blur);
                    PagesToParse.add(page);
                }

            } catch (JSONException e) {
                Log.e("Debug","ConvertTOVectorPages Exception: "+e.toString());
            }
        }
        return PagesToParse;
    }
    public JSONObject ConvertPageToJsonObjForStreaming(Page page){
        JSONObject Content = new JSONObject();
        try{
            Content.put("title",page.getParser_title());
            Content.put("thumb",page.getParser_thumb());
            // The url field carries parser_elements, not the page's url.
            Content.put("url",page.getParser_elements());
            Content.put("lang",page.getLang());
            // MediaTypes is indexed by category. A category outside that array's bounds raises an
            // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
            Content.put("MediaType",DrabeRex.MediaTypes[page.getCategory()]);

            Content.put("parser_id",page.getId());
            Content.put("blur",page.getBlur());
            Content.put("isvideo",page.getIsvideo());

            Content.put("site_name",page.getSite_name());

            // The later put replaces the integer blur written above, so the key ends up as the
            // string "blur" when getBlur is 1 and as an empty string otherwise.
            String blur = "";
            if(page.getBlur() == 1)
            {
                blur = "blur";
            }
            Content.put("blur",blur);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return Content;
    }

}
