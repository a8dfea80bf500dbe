/*
 * Holds one source-page record sent by the server and provides static helpers that scrape a jsoup
 * Element with CSS selectors. GetListPages and GetJsonListPages fetch the page list for a category
 * and language from getListPages.php on OURHOST. The first turns each JSON object into a Page; the
 * second returns the raw array. GetJsonDetailPages fetches one record by id, and
 * GetPagesByCategory filters an already fetched Vector in memory. The Select_* helpers report
 * results through sentinel strings: Select_text, Select_img and Select_link return "issue" when
 * the selector matched nothing and "empty" when no selector was given or the match was blank.
 */
package metier;

import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import util.Tools;

public class Page {
 int id; 
	int category ;
	String url; 
	String parser_elements;
	String parser_title;
	String parser_description;
	String parser_thumb;
	String parser_extra_field;
	String parser_date;
	String parser_link;
	int percent; 
	String lang; 
	int isvideo;
	String host;
	String site_name;
	int blur;
	// Our server's address; the system property DrabeRex.OURHOST points it elsewhere (the stand-in).
	static String OURHOST=System.getProperty("DrabeRex.OURHOST", "http://203.0.113.10/vmedia/API/");
	/**
	 * Parameter order differs from field order: lang comes before percent. GetListPages passes its
	 * JSON values in exactly this order, so a reordering here must be mirrored there.
	 */
	public Page(int id , int category , String url , String parser_elements , String parser_title , String parser_description , String parser_thumb , String parser_extra_field , String parser_date ,String parser_link ,String lang , int percent , int isvideo ,String host,String site_name,int blur)
	{
		this.category=category;
		this.id=id;
		this.url=url;
		this.parser_elements=parser_elements;
		this.parser_title=parser_title;
		this.parser_description=parser_description;
		this.parser_thumb=parser_thumb;
		this.parser_extra_field=parser_extra_field;
		this.parser_date=parser_date;
		this.parser_link=parser_link;
		this.percent=percent;
		this.lang=lang;
		this.isvideo=isvideo;
		this.host=host;
		this.site_name=site_name;
		this.blur=blur;
			
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	
	
	public int getIsvideo() {
		return isvideo;
	}
	public void setIsvideo(int is_video) {
		this.isvideo = is_video;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	
	
	public String getParser_link() {
		return parser_link;
	}
	public void setParser_link(String parser_link) {
		this.parser_link = parser_link;
	}
	public String getParser_date() {
		return parser_date;
	}
	public void setParser_date(String parser_date) {
		this.parser_date = parser_date;
	}
	public String getParser_extra_field() {
		return parser_extra_field;
	}
	public void setParser_extra_field(String parser_extra_field) {
		this.parser_extra_field = parser_extra_field;
	}
	public String getParser_thumb() {
		return parser_thumb;
	}
	public void setParser_thumb(String parser_thumb) {
		this.parser_thumb = parser_thumb;
	}
	public String getParser_description() {
		return parser_description;
	}
	public void setParser_description(String parser_description) {
		this.parser_description = parser_description;
	}
	public String getParser_title() {
		return parser_title;
	}
	public void setParser_title(String parser_title) {
		this.parser_title = parser_title;
	}
	public String getParser_elements() {
		return parser_elements;
	}
	public void setParser_elements(String parser_elements) {
		this.parser_elements = parser_elements;
	}
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	public String getUrl() {
		return url;
	}
	
	
	/**
	 * Writes the same field as setCategory.
	 */
	public void setcategory(int category) {
		this.category = category;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSite_name() {
		return site_name;
	}


	public int getBlur() {
		return blur;
	}

	public void setBlur(int blur) {
		this.blur = blur;
	}

	public void setSite_name(String site_name) {
		this.site_name = site_name;
	}

	
	/**
	 * The result is never null: it is the combined text of all matched elements, "issue" if the
	 * selector matched nothing, or "empty" if the filter is empty or the matched text is blank.
	 */
	public static String Select_text(Element element, String filtre)
	{
		Elements el;
		String s;
		
		if(!filtre.isEmpty() && !filtre.equals("")    && filtre!=null)
		{
			// select searches the element and its descendants. The text of several matches is
			// joined into one string with spaces.
			el=element.select(filtre);
			if(el.isEmpty())
			{
				s="issue";
			}else if(el.text().equals(""))
			{
				s="empty";
			}else
			{
				 s=el.text();
			}
		}else
		{
			s="empty";
		}
		return s;
		
	}
	
	/**
	 * Same sentinel rules as Select_text, but the value comes from the src attribute of the first
	 * matched element that has one. A non-blank value is passed through Tools.ProcessUrl with
	 * "http:".
	 */
	public static String Select_img(Element element, String filtre)
	{
		Elements el;
		String s;
		
		if(!filtre.isEmpty() && !filtre.equals("")    && filtre!=null)
		{
			el=element.select(filtre);
			if(el.isEmpty())
			{
				s="issue";
			}else if(el.attr("src").equals(""))
			{
				s="empty";
			}else
			{
				 s=new Tools().ProcessUrl(el.attr("src"),"http:");
			}
		}else
		{
			s="empty";
		}
		return s;
		
	}
	
	
	
	/**
	 * Builds an array of {"src": href, "com": 0} objects, one per matched element. If nothing
	 * matched, the array holds a single {"src": "issue"}; if the filter is empty, it holds a
	 * single {"src": "empty"}.
	 */
	public static JSONArray Select_link(Element element, String filtre) throws JSONException
	{		
		Elements els;
		JSONArray Res = new JSONArray() ; 
		JSONObject obj;
		
		if (!filtre.isEmpty() && !filtre.equals("")    && filtre!=null)
		{
			els=element.select(filtre);
			
			for (Element el : els) {
				obj = new JSONObject();
				 // Any href containing "ads" is skipped. So if every match is skipped, the array
				 // comes back empty rather than holding a sentinel.
				 if(!el.attr("href").contains("ads"))
				 {
					obj.put("src", el.attr("href"));
					 obj.put("com", 0);
					 Res.put(obj);	
				 }
		 	
		 }
			
			if(els.isEmpty()){
				
				obj = new JSONObject();
				 obj.put("src", "issue");
				 Res.put(obj);
			}
		}else
		{
			obj = new JSONObject();
			 obj.put("src", "empty");
			 Res.put(obj);
		}
		return Res;

		
	}
	
	/**
	 * Returns the sanitised outer HTML of every matched element, joined by newlines. It returns
	 * "empty" when the filter is empty, nothing matched, or the joined HTML is blank; unlike the
	 * other helpers, it never returns "issue".
	 */
	public static String Select_media_description(Element element, String filtre ,String media_url)
	{
		String Description ="" ;
		Elements els;
		if(!filtre.isEmpty() && !filtre.equals("")    && filtre!=null)
		{
			els=element.select(filtre);
			if(els.isEmpty())
			{
				 Description = "empty";
			}else
			{
				 // The counter is shared across all matched elements, so spinner ids (SP1, SP2…)
				 // and iframe ids (IFR1, IFR2…) stay unique in the combined HTML.
				 int iterator=1;
				 // A null media_url becomes an empty base URI, because Jsoup.clean and
				 // parseBodyFragment are given this value as the base for resolving relative
				 // links.
				 String baseUri = media_url == null ? "" : media_url;
				 StringBuilder html = new StringBuilder();
				for (Element element2 : els) {		
						// Cleaning runs first and the iframe edits come after it. This keeps the
						// added div wrappers and the id and onload attributes, which are not in
						// the whitelist, from being stripped.
						Document fragment = Jsoup.parseBodyFragment(Jsoup.clean(element2.outerHtml(), baseUri, descriptionWhitelist()), baseUri);
						// Wrap each iframe with a loading spinner and normalize its attributes
						Elements elements = fragment.body().select("iframe");
								for (Element p : elements) {
									p.wrap("<div class='MediaIframe'> </div>");
									// After wrap, p.parent() is the new MediaIframe div, so the
									// spinner goes in front of the iframe inside that div. For the
									// first iframe, the spinner id is SP1 and onload calls
									// IframeLoaded('1').
									p.parent().prepend("<div class='iframe-spinner' id='SP"+iterator+"'><center><span>Loading...</span></center></div>");
									p.attr("src", new Tools().ProcessUrl(p.attr("src"),"http:"));	
									p.attr("width", "100%");
									p.attr("height", "250px");
									p.attr("frameborder", "0");	
									p.attr("allowfullscreen",true);
									p.attr("id", "IFR"+iterator);	
									p.attr("onload", "IframeLoaded('"+iterator+"')");
									
									iterator++;
								}
						if (html.length() > 0) {
							html.append("\n");
						}
						html.append(fragment.body().html());
				}
				 Description +=html.toString();
				if(Description.equals("")){
					Description="empty";
				}
			}
			
			
		}else
		{
			Description="empty";
		}
		return Description;

		
	}
	
	/**
	 * Builds on jsoup's relaxed whitelist and adds iframe with five attributes. An iframe src
	 * survives only with the http or https protocol, and relative links are kept as written
	 * instead of being made absolute.
	 */
	private static Whitelist descriptionWhitelist()
	{
		return Whitelist.relaxed()
				.addTags("iframe")
				.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
				.addProtocols("iframe", "src", "http", "https")
				.preserveRelativeLinks(true);
	}
	
	/**
	 * The returned JSONObject may carry Video, Thumb, isvideo, type and MType. Video holds a URL
	 * or one of "", "empty" or "issue". When a value is read from Elements.attr, it comes from the
	 * first matched element that has that attribute.
	 */
	public static JSONObject Select_media_url(Element element, String VideoFiltre , String ThumbFilter) throws JSONException
	{			
		Elements el;
		JSONObject UrlObj= new JSONObject();
		String Video;
		if(!VideoFiltre.isEmpty() && !VideoFiltre.equals("")    && VideoFiltre!=null)
		{
			el=element.select(VideoFiltre);
			if(el.isEmpty())
			{
				//No video found, so we fall back to the thumb filter.
				Log.e("Debug", "VideoFiltre result to an empty element, so we check thumb parser-VideoFiltre: "+VideoFiltre);
				// Fallback when the video selector matched nothing. The result gets Video "" and
				// isvideo 0, while Thumb is an array of {src} when several images match, or a
				// single string otherwise. That string is "" when nothing matched.
				if(!ThumbFilter.isEmpty() && !ThumbFilter.equals("")    && ThumbFilter!=null)
				{
					el=element.select(ThumbFilter);
					if(el.size()>1)
					{
						//We have more than one Image thumb, So we create an array of Imgs.
						JSONArray ImgsListe = new JSONArray();
						for (Element eleimg : el) {
							JSONObject img = new JSONObject();
							img.put("src", new Tools().ProcessUrl(eleimg.attr("src"),"http:"));
							ImgsListe.put(img);
						}
					UrlObj.put("Thumb", ImgsListe);
						
					}else
					{
						UrlObj.put("Thumb",  new Tools().ProcessUrl(el.attr("src"),"http:"));
					}
					
					UrlObj.put("Video", "");
					UrlObj.put("isvideo", 0);
				}else
				{
					UrlObj.put("Video", "issue");
				}
				
			}else
			{
				// The iframe case is chosen from the selector text, not from the matched tag. A
				// filter such as "div.player iframe" takes this branch.
				if(VideoFiltre.contains("iframe"))
				{//Video Url Is an Iframe-Video
					
					if(el.attr("src").contains("vidyomani"))
					{//Video Is from Vidyomani
						Log.e("Debug", "vidyomani iframe found");
						
						
						//####This Section is to grep the video source from this vidyomani Iframe###////
						UrlObj.put("type", "vidyomani");	
						String[] Params = new Tools().ProcessUrl(el.attr("src"),"http:").split("/");
								
						String VideoResUrl="" ; //Initialisation of the VideoRes Url.
						String ThumbResUrl="" ; //Initialisation of the ThumbRes Url.
						int length = Params.length ;
						for (int i=0;i <(length-1);i++) {
							VideoResUrl += Params[i]+"/";	
							ThumbResUrl += Params[i]+"/";	
						}
						VideoResUrl+=Params[length-2]+"-240p.mp4"; 
						ThumbResUrl+=Params[length-2]+"-240p-tn.jpg"; 
						UrlObj.put("Video", VideoResUrl);
						UrlObj.put("Thumb", ThumbResUrl);
						UrlObj.put("MType", "video/mp4");
						
					}else if (el.attr("src").matches("(.*\\/\\/)?((www\\.)?youtube\\.com|youtu\\.?be)\\/.+$"))
					{//Video is a Youtube video
						Log.e("Debug", "Youtube Iframe detected");
						UrlObj.put("type", "youtube");	
						UrlObj.put("Video",new Tools().ProcessUrl(el.attr("src"),"http:"));
						UrlObj.put("Thumb", "");
						
					}
					else
					{//Video is an unknown Iframe
						Log.e("Debug", "Unknow Iframe detected3");
						Log.e("Debug", "Iframe Code: "+el.toString());
						UrlObj.put("type", "unknown");
						UrlObj.put("Video",new Tools().ProcessUrl(el.attr("src"),"http:"));
						UrlObj.put("Thumb", "");
					}	
					UrlObj.put("isvideo", 1);
					
				}else 
				{//No Iframe detected,We have a Video Url.
					Log.e("Debug", "No Iframe detected, probably a video tag Or a Streaming link");
						// Elements such as source or video tags carry src, while plain links carry
						// href. When src is blank, href is used instead.
						if(el.attr("src").equals("")){
							Video= new Tools().ProcessUrl(el.attr("href"),"http:");
						}else{
							Video= new Tools().ProcessUrl(el.attr("src"),"http:");
						}
					
						
						UrlObj.put("Video", Video);
					UrlObj.put("MType", el.attr("type"));
					UrlObj.put("type", "noiframe");
					
					if(!ThumbFilter.isEmpty() && !ThumbFilter.equals("")    && ThumbFilter!=null)
					{
						el=element.select(ThumbFilter);
						UrlObj.put("Thumb", new Tools().ProcessUrl(el.attr("src"),"http:"));
					}else
					{
						UrlObj.put("Thumb","");
					}
					UrlObj.put("isvideo", 1);
				}
				
				// This check runs only for the branch where the video selector matched. A blank
				// Video from any iframe or link path becomes "empty".
				if(UrlObj.get("Video").equals("")){
					
					UrlObj.put("Video", "empty");
				}
			}
			
		}else
		{//VideoFiltre Is Empty 
			// Video starts as "empty". If the thumb filter is also empty, it is overwritten with
			// "issue" and neither Thumb nor isvideo is set.
			UrlObj.put("Video", "empty");
			
			if(!ThumbFilter.isEmpty() && !ThumbFilter.equals("")    && ThumbFilter!=null)
			{
				el=element.select(ThumbFilter);
				UrlObj.put("Thumb", new Tools().ProcessUrl(el.attr("src"),"http:"));
				UrlObj.put("isvideo", 0);
			}else
			{
				UrlObj.put("Video", "issue");
			}
		}
		return UrlObj;

		
	}
	
	
	/**
	 * Fetches the page list and builds a Page for each JSON object, keeping server order. It
	 * returns null on a network error, on a body that is not a JSON array, or on any object
	 * missing a key. In those cases, pages built so far are discarded.
	 */
	public static Vector<Page> GetListPages(int Category,String lang) {
	Vector<Page> Liste = new Vector<Page>();

	
			try {
				String Link="getListPages.php?APPID=YOUR_APP_ID&Category="+Category+"&Lang="+lang;
				Log.e("Debug","Time: "+new Date().toString()+"Url: "+Link);
				try {
					// ignoreContentType lets jsoup accept a non-HTML response, and the JSON is
					// then read back as the body's text. The request times out after 7000 ms.
					Document document = Jsoup.connect(OURHOST+Link).ignoreContentType(true).timeout(7000).header("Accept","text/*").get();
					
					
					 String jar=document.body().text() ;
					 
					JSONArray jArray = new JSONArray(jar);
					Log.e("Debug","Time: "+new Date().toString()+" JSONArray jArray downloaded");
					for (int i = 0; i < jArray.length(); i++) {				
						
						JSONObject json_data = jArray.getJSONObject(i);
						Page page = new Page(json_data.getInt("id"),
											json_data.getInt("category"),
											json_data.getString("url"),
											json_data.getString("parser_elements"),
											json_data.getString("parser_title"),
											json_data.getString("parser_description"),
											json_data.getString("parser_thumb"),
											json_data.getString("parser_extra_field"),
											json_data.getString("parser_date"),
											json_data.getString("parser_link"),
											json_data.getString("lang"),
											json_data.getInt("percent"),
											json_data.getInt("isvideo"),
											json_data.getString("host"),
											json_data.getString("site_name"),
											json_data.getInt("blur")
												);
					 
					 Liste.add(page);}
				} catch (IOException e1) {
					Log.e("debug","Error parsing data from metier: GetListPages-Host-----IoExecption"+e1.toString());
					 return null;
					
				}
		
				
				
			} catch (JSONException e) {
				Log.e("debug","Error parsing data from metier: GetListPages-Host"+e.toString());
				 return null;
				
			}
			
		
		
		
		Log.e("Debug","GetListPages Time: "+new Date().toString()+" Parsing Ended");
		return Liste;
		
	}
	
	/**
	 * Same request as GetListPages, but it returns the parsed array unchanged, or null on a
	 * network or JSON error. The timeout is 1000000 ms, about 16.7 minutes.
	 */
	public static JSONArray GetJsonListPages(int Category,String lang) {
		   JSONArray jArray=null;
			try {
				String Link="getListPages.php?APPID=YOUR_APP_ID&Category="+Category+"&Lang="+lang;
				Document document = Jsoup.connect(OURHOST+Link).ignoreContentType(true).timeout(1000000).header("Accept","text/*").get();
				 String jar=document.body().text() ;
				jArray = new JSONArray(jar);		
				
				
			} catch (IOException e) {
				Log.e("debug","IOexception GetListPages"+e.toString());
				 return null;
			} catch (JSONException e) {
				Log.e("debug","Error parsing data from metier: GetListPages"+e.toString());
				 return null;

			
			}

		return jArray;
		
	}
	
	
	
	/**
	 * Returns a new Vector holding, in their original order, the pages whose category equals the
	 * given one. The input Vector is not changed.
	 */
	public static Vector<Page> GetPagesByCategory(Vector<Page> p , int category) {
		
		Vector<Page> Liste = new Vector<Page>();
		
		for (Page page : p) {
			if(page.getCategory()==category)
			{Liste.add(page);}
		}
		
		
		return Liste;
		
	}
	
	/**
	 * Returns only the first object of the returned array. Because failures are logged without an
	 * early return, a network error, invalid JSON or an empty array all leave json_data null.
	 */
	public static JSONObject GetJsonDetailPages(int PHP_ID) {
		JSONArray jArray=null;
		JSONObject json_data = null ;
			try {
				String Link="getDetailPages.php?APPID=YOUR_APP_ID&PHP_ID="+PHP_ID;
				
				Log.e("Debug","Time: "+new Date().toString()+"Url: "+OURHOST+Link);
				Document document = Jsoup.connect(OURHOST+Link).ignoreContentType(true).timeout(1000000).get();
					
				  
				 String jar=document.body().text() ;
	
					 Log.e("Debug","Time: "+new Date().toString()+" Document downloaded");
					 
				jArray = new JSONArray(jar);
				  json_data = jArray.getJSONObject(0);
				
				
			} catch (JSONException e) {
				Log.e("debug","Error parsing data from metier: GetJsonDetailPages: "+e.toString());
				
			} catch (IOException e) {
				Log.e("debug","IOexception GetJsonDetailPages: "+e.toString());
				
					}
		return json_data;
		
	}
	

	
}
