/*
 * Static helpers shared by the downloader: paths under external storage, substring extraction and
 * clean-up for scraped HTML, unique file naming and deletion, a connectivity check, and fetching a
 * page with Apache HttpClient. The two extract methods call fetchPage and then look for marker
 * text in the returned HTML. When fetching fails, fetchPage returns an empty string, so the
 * extraction yields an empty or decoded-empty URL rather than throwing.
 */
package com.galratix.xvideodownloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class utils {
    public static final String apkPath =Environment.getExternalStorageDirectory().getPath()+"/Download/XDownloader.apk";
    /**
     * Read from external storage when the class loads; it ends with "/" so callers append file
     * names directly, such as temp.mp4.
     */
    public static final String xDownloaderDir = Environment.getExternalStorageDirectory().getPath()+"/XDownloader/";
  

    public static String replaceSpacesWithPlus(String str) {
    	return str.replace(" ", "+");
    }
    
    /**
     * Example: "1:02" gives (1*60 + 2) * 1000 = 62000. For "1:02:03" only the first two parts are
     * used, which also gives 62000. A single part, empty text or non-numeric input gives 0.
     */
    public static long parseDurationMs(String minutesSecondsString) {
    	long duration = 0;
    	try {
    		//  example str "1:02"
    		minutesSecondsString = minutesSecondsString.trim();
    		
    		if(minutesSecondsString.length() == 0) return duration;
    		
	    	String[] vec = minutesSecondsString.split(":");
	    	if(vec.length >= 2) {
	    		long minutes = Long.parseLong(vec[0]);
	    		duration = (minutes*60 + Long.parseLong(vec[1]))*1000;
	    	}
    	}
    	catch(Exception e) {
    		
    	}
    	return duration;
    }
    
    public static String extractBetween(String str, String from, String to)
    { 
    	int posStart, posEnd;
	 
        // Example: extractBetween("a=[x]", "[", "]") returns "x". If either marker is missing, it
        // returns "".
        posStart = str.indexOf(from, 0); 
 
        if (posStart >= 0) {
                posStart = posStart + from.length(); 
                posEnd = str.indexOf(to, posStart); 
                if (posEnd > 0)
                    return str.substring(posStart, posEnd);
        }
        return ""; 
    }
    
    public static boolean containsText(String s, String what)
    { 
        int posStart = s.indexOf(what, 0); 

        if (posStart >= 0)
            return true; 
 
        return false; 
    }

    /**
     * Example: if /d/v.mp4 exists, it tries /d/v(1).mp4, /d/v(2).mp4 and so on, and returns the
     * first path not on disk.
     */
    public static String uniqueFileName( String path, String fileName, String extension)
    { 
    	String filePath;

	    filePath = path+fileName+extension;

	    File f= new File( filePath );

	    if (!f.exists())
	        return filePath;

	    int i=1;
	    while (f.exists())
	    {
	        filePath = path+fileName+"("+i+")"+extension;
	        f= new File( filePath );
	        i++;
	    } 

	    return filePath; 
    }
    
    public static String sanitizeTitle( String title) {
        try {
            // Primo passo: sostituiamo i caratteri non ammessi con spazi
            String result = title.replaceAll("[^a-zA-Z0-9 éèàçù-]", " ");
           
            result = result.trim();
            
            // Secondo passo: tronchiamo il titolo se supera i 58 caratteri
            if (result.length() > 58) {
                // A 60-character result becomes 55 characters plus "...", which is 58, the limit.
                result = result.substring(0, 55) + "...";
            }
            
            return result;
        } catch (Exception e) {
            // Returns the input unchanged if anything throws, including a null title.
            return title;
        }
    }
    
    public static void deleteFile( String path) {        
        File file;
	    file=new File(path);
	    if(file.exists())
	    {
	        // The boolean result of delete is ignored, so a failed delete goes unnoticed.
	        file.delete();
	    } 
    }


    public static String cleanHtml(String str) {
		str = str.replaceAll("<b>", "");
		str = str.replaceAll("</b>", "");
		str = str.replaceAll("&amp;", "&");
		str = str.replaceAll("&quot;", "\"");
		str = str.replaceAll("<em>", "");
		str = str.replaceAll("</em>", "");
		str = str.replaceAll("</em>", "");
		str = str.replaceAll("</em>", "");
		// CR and LF become NUL characters, not removed; trim then strips leading and trailing
		// ones, but NULs inside the text remain.
		str = str.replace( (char) 13, (char) 0);
		str = str.replace( (char) 10, (char) 0);
		str = str.trim();
		
		return str;
	}
    
	/**
	 * Each listed escape is replaced in turn, one level only: "%25" is handled last, so "%253A"
	 * becomes "%3A", not ":".
	 */
	private static String decodeUrlEscapes(String str) {
		str = str.replace("%3A", ":");
		str = str.replace("%3B", ";");
		str = str.replace("%2F", "/");
		str = str.replace("%2C", ",");
		str = str.replace("%2E", ".");
		str = str.replace("%3F", "?");
		str = str.replace("%3D", "=");
		str = str.replace("%26", "&");		
		str = str.replace("%3a", ":");
		str = str.replace("%2f", "/");
		str = str.replace("%3f", "?");
		str = str.replace("%3d", "=");
		str = str.replace("%26", "&");
		str = str.replace("%5B", "[");
		str = str.replace("%5D", "]");
		str = str.replace("%20", " ");
		str = str.replace("%25", "%");
		str = str.replace("%5C", "");
		return str;
	}

	
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and is both available and connected.
        if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isAvailable() && connectivity.getActiveNetworkInfo().isConnected())
        {
              return true;
        }
          return false;
    }
	
	
	
	public static String extractMp4Url(String url) {
		String r = fetchPage(url);
		String mp4url = "", str;
   		str = "video/mp4' file=\"";
   		// First looks for the URL between this marker and the next quote; the fallback pattern
   		// below is used only when that finds nothing.
   		mp4url = extractBetween(r, str, "\"");
   		
   		if("".equals(mp4url)) {
	   		str = "url_mode=1&srv=";
	   		mp4url = extractBetween(r, str, "&image=");
	   		mp4url = decodeUrlEscapes(mp4url);
	   		// The fallback takes the text between the srv and image markers, decodes its escapes
	   		// and then rewrites "&file" as "/key".
	   		mp4url = mp4url.replace("&file", "/key");
   		}   		
   		
   		return mp4url;
	}

	public static String extractFlvUrl(String url) {
		String r = fetchPage(url);		
   		// The value ends at the first "&amp;" after the marker and is then decoded.
   		String flvurl = extractBetween(r, "flv_url=", "&amp;");
   		flvurl = decodeUrlEscapes(flvurl);
		return flvurl;
	}

	public static String fetchPage(String url) {
		String r = "";
		
		try {
			HttpParams parameters = new BasicHttpParams();
			// Connecting may take up to 5 s, and each read may wait up to 10 s.
			HttpConnectionParams.setConnectionTimeout(parameters, 5000);
			HttpConnectionParams.setSoTimeout(parameters, 10000);
	
			HttpClient client = new DefaultHttpClient(parameters);
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			InputStream in = response.getEntity().getContent();
	
			// The body is decoded as ISO-8859-1, and each line is re-joined with "\n".
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			// r is set only after the whole body is read, so any exception leaves the result as
			// "".
			r = sb.toString();
			in.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return r;		
	}	
	
	
}
