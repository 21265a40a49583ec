/*
 * Base for a displayable content page: it holds the page's ContentInfo and html, leaves loading to
 * subclasses, and derives the local file URL the page is shown from.
 */
package de.dorvaza.quickandeasy.content;

import android.content.Context;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ContentPage {
	public ContentInfo info;
	public String html = null;

	protected ContentPage(ContentInfo info) {
		this.info = info;
	}

	public static String wrapXhtml(String html) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
				+ html + "</body></html>";
	}

	protected abstract void load(Context context);

	protected static String highlightSearchHits(String html, XaverConfig.SearchField searchField, XaverConfig.NoSplitCharacters noSplitCharactersUsed) {
		try {
			html = XaverApplication.getPageHighLighter().highlight(html, searchField, noSplitCharactersUsed);
		} catch (Exception e) {
			// falls back to the unchanged html
		}
		return html;
	}

	public String getUrl() {
		String urlToLoad = "";
		try {
			String anchor = info.anchor != null ? "#" + info.anchor : "";
			// productId and fileName are joined and encoded as a single segment, so a slash inside
			// them becomes %2F, while the anchor is appended unencoded: "p1", "a b.html" and
			// anchor "s2" give ".../p1a+b.html#s2".
			urlToLoad = "file://" + XaverApplication.documentsDir.getAbsolutePath() + "/" 
					+ URLEncoder.encode(info.productId + info.fileName, "UTF-8") + anchor;
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		return urlToLoad;
	}
}
