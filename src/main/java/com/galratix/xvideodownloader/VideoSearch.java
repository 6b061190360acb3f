/*
 * Runs a background search over up to four video sites and gathers the parsed results into one
 * list of DownloadTask items. startSearch sets the page, clears the ready flags and starts a
 * thread that calls each enabled site's search method in a fixed order. Each method builds a query
 * URL, downloads the page, cuts it into result blocks with nextYoutubeBlock or nextBlock, and
 * fills a DownloadTask from each block with utils helpers. The block helpers share the position
 * field as a scan cursor. Results are appended to videos, so they build up across sources and
 * pages until reset clears the list.
 */
package com.galratix.xvideodownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class VideoSearch {
	/**
	 * These values go into currentSource while a site's method runs; they are not the sourceType
	 * numbers written on each result, which run from 0 to 3.
	 */
	public final int sourceYoutube = 1;
	public final int sourceDailymotion = 3;

	public final int sourceXvideos = 2;
	
	/**
	 * Set by the caller before startSearch. Each true flag makes the search thread query that
	 * site; if all are false the list is left unchanged but ready is still set.
	 */
	public boolean useYoutube;
	public boolean useDailymotion;
	

	public boolean useXvideos;
	public boolean useXhamster;
	   
	   public final int sourceXhamster = 4;
	/**
	 * finished and ready are cleared when a search starts. They are set again only if no
	 * exception escapes all enabled sources.
	 */
	boolean finished = false;
	String query = "";
	/**
	 * The thread resets this to 0 when it starts, and each search method sets it to its own
	 * constant, so it holds the last site that was reached.
	 */
	int currentSource = 0;
	/**
	 * Checked before each site and at the top of each search method. Setting it to true skips the
	 * sites not yet started but does not interrupt a page already being parsed. The thread sets it
	 * back to false when it starts.
	 */
	boolean stopped = false;
	/**
	 * Scan cursor shared by the block helpers. Callers pass it back in as the start argument, and
	 * each call stores the offset where the next scan should begin, or the HTML length when no
	 * block remains.
	 */
	int position = 0;
	public boolean firstPage = true;
	/**
	 * Each result's index is its 1-based place in this list when it is added, so numbering
	 * continues across sources and pages until reset.
	 */
	private ArrayList<DownloadTask> videos = new ArrayList<DownloadTask>();

	/**
	 * Put into the query URL of every source.
	 */
	private int page = 1;
	/**
	 * Needed by searchXvideos to read preferences, so it must be assigned before a search reaches
	 * that source.
	 */
	public static Context context;


    public VideoSearch() {
	   super();
	   this.ready = false;
    }

	public boolean ready = false;
	
	/**
	 * Returns the live list itself, which the search thread keeps adding to until ready is set.
	 */
	public final ArrayList<DownloadTask> getVideos() {
		return this.videos;
	}
	
	/**
	 * Leaves query and the use flags as they are, and does not stop a search thread that is
	 * running.
	 */
	public final void reset() {
		this.firstPage = true;
		this.page = 1;
		this.videos.clear();
	}
	
	/**
	 * page is the 1-based results page for every enabled source. A page above 1 clears firstPage,
	 * while page 1 leaves it unchanged.
	 */
	public final void startSearch(final int page) {
		if (page > 1) {
			this.firstPage = false;
		}

		this.page = page;
		// Cleared before the thread starts, so ready read just after startSearch already belongs
		// to this search.
		finished = false;
		ready = false;
		// The sources run one after another on this single thread, in the order of the checks
		// below.
		final Thread newsearch = new Thread(new Runnable() {
			public void run() {
				try {
					currentSource = 0;
					stopped = false;
					if (!stopped && useYoutube)
						searchYoutube(query);
					if (!stopped && useDailymotion)
						searchDailymotion(query);
					if (!stopped && useXvideos)
					    searchXvideos(query);
					if (!stopped && useXhamster)
	                    searchXhamster(query);
					// Reached after the last enabled source whether or not any results were found,
					// because each search method catches its own exceptions.
					finished = true;
					ready = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		newsearch.start();
	}
	
	/**
	 * Cuts the page down to the part between the search-results id and the closing list tag before
	 * looking for blocks. Results get sourceType 0, which infosvideos treats as the only kind it
	 * can preview.
	 */
	public final void searchYoutube(final String qry) {
		try {
			if (stopped) return;
			currentSource = sourceYoutube;
			final String realURL = "http://www.youtube.com/results?search_query="
					+ utils.replaceSpacesWithPlus(qry) + "&page=" + Integer.toString(page);
			String pageHTML = utils.extractBetween(fetch(realURL), "id=\"search-results", "</ol>");
			position = 0;
			int found = 0;
			String block = nextYoutubeBlock(pageHTML, position);
			// An empty first block triggers one refetch, and this second try scans the whole page
			// rather than the narrowed section.
			if (block.length() == 0) {
				// if no results then try again
				pageHTML = fetch(realURL);
				position = 0;
				block = nextYoutubeBlock(pageHTML, position);
			}
			while (block.length() > 0) {
				// Counted before parsing, so blocks that throw still count and a page of malformed
				// blocks writes no error file.
				++found;
				try {
					final DownloadTask video = new DownloadTask();
					final String videoLink = utils.extractBetween(block, "href=\"", "\"");
					video.setPageUrl("http://www.youtube.com" + videoLink);
					String thumb = utils.extractBetween(block, "src=\"", "\"");
					// The src value is prefixed with http: to form the thumbnail URL.
					video.setThumbnail("http:" + thumb);
					// If src names this placeholder image, the thumbnail is taken from the thumb
					// attribute instead.
					if (utils.containsText(video.getThumbnail(), "pixel-vfl3z5WfW.gif"))
						video.setThumbnail("http:" + utils.extractBetween(block, "thumb=\"", "\""));
					final String title = utils
							.extractBetween(block, "yt-uix-tile-link", "</a>");
					video.setTitle(utils.extractBetween(title, "title=\"", "\""));
					video.setTitle(utils.cleanHtml(video.getTitle()));
					video.setTitle(utils.sanitizeTitle(video.getTitle()));
					String description = utils.extractBetween(block, "yt-lockup-description", "/div>");
					description = utils.extractBetween(description, "dir=\"ltr\">", "<"); 
					video.setDescription(description);
					video.setDescription(utils.cleanHtml(video.getDescription()));
					final String views = utils.extractBetween(block,
							"data-context-item-views=\"", "\"").trim();
					video.setViews(views);
					final String duration = utils.extractBetween(block, "video-time\">",
							"</");
					video.setDuration(duration);
					String date = utils.extractBetween(
							utils.extractBetween(block, "metadata-separator", "metadata-separator"),
							"</span>", "<span");
					// Every control character from 1 to 31 becomes character 0. trim then removes
					// these from both ends, because it strips every character up to the space, so
					// tabs and newlines around the date disappear.
					for (int i = 1; i <= 31; ++i) {
						date = date.replace((char)i, (char)0);
					}
					video.setDate(date.trim());
					video.setIndex(videos.size() + 1);
					video.sourceType = 0;
					videos.add(video);
					
				} catch (Exception e) {
					// A bad block is logged and skipped. The loop still moves on because the
					// helper already advanced position.
					e.printStackTrace();
				}
				// Next Youtube block
				block = nextYoutubeBlock(pageHTML, position);
			}
			// HTML error on parsing
			if (found == 0) {
				// Overwrites the error file for this source with the request URL, a blank line and
				// the HTML that was scanned last.
				try {
					FileWriter debugsave = new FileWriter(utils.xDownloaderDir
							+ "youtube.err");
					debugsave.write(realURL + "\r\n\r\n");
					debugsave.write(pageHTML);
					debugsave.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sort order comes from the xvideosSort preference and falls back to uploaddate when none
	 * is stored. Results get sourceType 1.
	 */
	public final void searchXvideos(final String qry) {
		try {
			if (stopped) return;
			
			currentSource = sourceXvideos;
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			
			final String searchKey = "?k=";
			final String orderKey = "&sort=";
			final String pageKey = "&p=";
			
			final String searchOrder = prefs.getString("xvideosSort", "uploaddate");
			
			
			// The URL is built from the search key, the query, the sort key and order, and the
			// page key and number, in that order.
			final String realURL = "http://www.xvideos.com/" + searchKey + utils.replaceSpacesWithPlus(qry) + orderKey + searchOrder + pageKey + Integer.toString(page);
			final String pageHTML = utils.fetchPage(realURL);

			int found = 0;

			position = 0;
			// A block runs from just after the video id marker up to the quality label.
			String block = nextBlock(pageHTML, position, "id=\"video_", "Porn quality");

			while (block.length() > 0) {
				++found;
				try {
					DownloadTask video = new DownloadTask();
					String videoLink = utils.extractBetween(block, "a href=\"", "\"");
					video.setPageUrl("http://www.xvideos.com" + videoLink);
					String thumb = utils.cleanHtml(utils.extractBetween(block, "src=\"", "\""));
					video.setThumbnail(thumb);
					// The title is narrowed three times: from the link to the duration class, then
					// from the link to the paragraph end, then to the anchor text.
					String title = utils.extractBetween(block, videoLink, "class=\"duration");
					title = utils.extractBetween(title, videoLink, "/p>");
					title = utils.extractBetween(title, ">", "</a>");
					title = utils.cleanHtml(title);
					video.setTitle(utils.sanitizeTitle(title));
					video.setDescription("");
					// Only the text inside the parentheses after the duration marker is kept.
					video.setDuration(utils.extractBetween(block, "duration\">(", ")</span>"));
					video.setViews("");
					video.setDate("");
					video.setIndex(videos.size() + 1);
					video.sourceType = 1;
					videos.add(video);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// next
				block = nextBlock(pageHTML, position, "id=\"video_", "Porn quality");
			}

			// HTML error on parsing
			if (found == 0) {
				try {
					// Overwrites the error file for this source with the URL and the raw page.
					FileWriter debugsave = new FileWriter(utils.xDownloaderDir + "xvideos.err");
					debugsave.write(realURL + "\r\n\r\n");
					debugsave.write(pageHTML);
					debugsave.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other sources, this one does not count its results, so a page that parses to
	 * nothing writes no error file. Results get sourceType 2.
	 */
	public final void searchDailymotion(final String qry) {
		try {
			if (stopped) return;
			currentSource = sourceDailymotion;
			final String realURL = "http://www.dailymotion.com/en/relevance/search/"
					+ utils.replaceSpacesWithPlus(qry) + "/" + Integer.toString(page);
			final String pageHTML = utils.fetchPage(realURL);
			position = 0;
			
			// Both markers are the same list-item class, so each block runs from one item to the
			// next. Content after the last marker is never returned, because it has no closing
			// marker.
			String block = nextBlock(pageHTML, position, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem");
			while (block.length() > 0) {
				
				try {
					
					final DownloadTask video = new DownloadTask();
					String videoLink = utils.extractBetween(block, "href=\"", "\"");
					video.setPageUrl("http://www.dailymotion.com" + videoLink);
					String thumb = utils.extractBetween(block, "data-src=\"", "\"");
					video.setThumbnail(thumb);
					String title = utils.extractBetween(block, "dmpi_video_title", "/a>");
					// Inside the title section, the text sits between a quote-space-bracket
					// sequence and the next tag.
					title = utils.extractBetween(title, "\" >", "<");
					video.setTitle(title);
					video.setTitle(utils.cleanHtml(video.getTitle()));
					video.setTitle(utils.sanitizeTitle(video.getTitle()));
					String description = utils.extractBetween(block, "description foreground\"><div>", "</div>");
					video.setDescription(description);
					video.setDescription(utils.cleanHtml(video.getDescription()));
					String duration = utils.extractBetween(block, "class=\"duration\">", "<");
					video.setDuration(duration);
					String views = utils.extractBetween(block, "video_views_value\">", "<");
					video.setViews(views);
					String date = utils.extractBetween(block, "dmco_date\">", "<");
					video.setDate(date);
					video.setIndex(videos.size() + 1);
					video.sourceType = 2;
					videos.add(video);			
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				// next
				block = nextBlock(pageHTML, position, "dmpi_video_item dmpi_video_listitem", "dmpi_video_item dmpi_video_listitem");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	   /**
	    * The link is stored exactly as found, with no host prefix. This markup uses single-quoted
	    * attributes except for the title. Results get sourceType 3.
	    */
	   public final void searchXhamster(final String qry) {
	       try {
	           if (stopped) return;
	           
	           currentSource = sourceXhamster;
	           
	           final String searchKey = "?q=";
	           final String categoryKey = "&qcat=video";
	           final String pageKey = "&page=";
	           
	           
	           // The URL is built from the search key, the query, the video category filter, and
	           // the page key and number.
	           final String realURL = "http://xhamster.com/search.php" +  searchKey + utils.replaceSpacesWithPlus(qry)  + categoryKey + pageKey + Integer.toString(page);
	           final String pageHTML = utils.fetchPage(realURL);

	           int found = 0;

	           position = 0;
	           // A block runs from a video div up to the rating div that follows it.
	           String block = nextBlock(pageHTML, position, "div class='video", "div class='hRate");

	           while (block.length() > 0) {
	               ++found;
	               try {
	                   DownloadTask video = new DownloadTask();
	                   String videoLink = utils.extractBetween(block, "href='", "'");
	                   video.setPageUrl(videoLink);
	                   String thumb = utils.extractBetween(block, "src='", "'");
	                   video.setThumbnail(thumb);  
	                   String title = utils.extractBetween(block, "title=\"", "\"");
	                   video.setTitle(title);
	                   video.setTitle(utils.sanitizeTitle(utils.cleanHtml(video.getTitle())));
	                   video.setDescription("");
	                   video.setDuration(utils.extractBetween(block, "<b>", "</b>"));
	                   video.setViews("");
	                   video.setDate("");
	                   video.setIndex(videos.size() + 1);
	                   video.sourceType = 3;
	                   videos.add(video);
	               } catch (Exception e) {
	                   e.printStackTrace();
	               }
	               // next
	               block = nextBlock(pageHTML, position, "div class='video", "div class='hRate");
	           }

	           // HTML error on parsing
	           if (found == 0) {
	               try {
	                   FileWriter debugsave = new FileWriter(utils.xDownloaderDir + "xhamster.err");
	                   debugsave.write(realURL + "\r\n\r\n");
	                   debugsave.write(pageHTML);
	                   debugsave.close();
	               } catch (IOException e) {
	                   e.printStackTrace();
	               }
	           }
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	   }

	
	/**
	 * Only searchYoutube uses this. It creates a new client for each call. Any failure before the
	 * body stream is obtained is logged, and the fixed text is returned as if it were the page.
	 * Errors during reading propagate as IOException.
	 */
	private static String fetch(final String address) throws IOException {
		InputStream in;
		try {
			final HttpClient client = new DefaultHttpClient();
			client.getConnectionManager().closeExpiredConnections();
			final HttpGet request = new HttpGet(address);
			final HttpResponse response = client.execute(request);
			in = response.getEntity().getContent();
		} catch (final Exception e) {
			e.printStackTrace();
			return "Can't connect to host";
		}
		return readStream(in);
	}
	
	/**
	 * Decodes the stream as UTF-8 and rejoins its lines with a newline, so any non-empty result
	 * ends with one. A null stream gives an empty string. The stream is closed even if reading
	 * fails.
	 */
	private static String readStream(final InputStream is) throws IOException {
		if (is != null) {
			final StringBuilder sb = new StringBuilder();
			String line;
			try {
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Works like nextBlock with one fixed marker used as both start and end, except that the
	 * content begins at a fixed offset after the marker instead of after the marker's length.
	 * position is set to the next marker, so that marker starts the following block.
	 */
	private String nextYoutubeBlock(final String html, final int start) {
		final String marker = "yt-lockup clearfix";
		String txt = "";

		int s = 0;
		final int p = html.indexOf(marker, start);
		boolean succ = false;
		if (p >= 0) {
			// the block content starts 44 characters after the marker
			s = p + 44;
			succ = true;
		}			
		final int e = html.indexOf(marker, s);
		if (e >= 0) {
			succ &= true;
		} else {
			succ = false;
		}		
		if (succ) {
			position = e;
			txt = html.substring(s, e);
		} else {
			// Moving position to the end makes the next call find no start marker and return
			// empty, which ends the caller's loop.
			position = html.length();
		}
		return txt;
	}

	/**
	 * With begin A and end B on AxxBAyyB from 0: first call returns xx and sets position to 4,
	 * second returns yy with position 8, third finds no A and returns empty. If no begin marker is
	 * found, the result is empty even when an end marker exists.
	 */
	private String nextBlock(final String html, final int start, final String beginMarker, final String endMarker) {			
		String txt = "";
		int s = 0;
		final int p = html.indexOf(beginMarker, start);
		boolean succ = false;
		if (p >= 0) {
			s = p + beginMarker.length();
			succ = true;
		}			
		final int e = html.indexOf(endMarker, s);
		if (e >= 0) {
			succ &= true;
		} else {
			succ = false;
		}		
		if (succ) {
			// identical markers: the end marker starts the next block
			if (beginMarker.compareTo(endMarker) == 0) {
				position = e;
			} else {
				position = e + endMarker.length();
			}
			txt = html.substring(s, e);
		} else {
			position = html.length();
		}
		return txt;
	}

}
