/*
 * Serves pages that already exist as localized HTML files, so load does nothing and getUrl points
 * straight at the file. A ".html" suffix is added when the name lacks one, and the anchor is
 * appended as a fragment. pageTitleFor prefers the label of a matching start-page entry. Otherwise
 * it takes the file name without ".html" and capitalizes its first letter, so "guide/intro" gives
 * "Intro".
 */
package de.dorvaza.quickandeasy.content;

import android.content.Context;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;

import java.io.File;

public class ExternalPageLoader extends ContentPage {

	public ExternalPageLoader(ContentInfo info) {
		super(info);
	}

	@Override
	public final String getUrl() {
		String url = "file://" + XaverApplication.getLocalizedFile(getFileName()).getAbsolutePath();
		return (this.info.anchor != null) ? url + "#" + this.info.anchor : url;
	}

	public final String getFileName() {
		String pageName = info.fileName;
		return pageName.endsWith(".html") ? pageName : (pageName +".html");
	}

	@Override
	protected final void load(Context context) {
		/*
		 * no need to load a page - it is already stored as html file.
		 * this method does nothing.
		 */
	}

	public static String pageTitleFor(String pagename) {
		String nameExtension = pagename.endsWith(".html") ? pagename : (pagename + ".html");
		XaverConfig.StartpageEntry entry = XaverApplication.getConfiguration().settings.startpageEntries.findEntryByTarget(nameExtension);
		if (entry != null) {
			return entry.label; 
		} else {
			String name = new File(nameExtension.replace(".html", "")).getName();
			return name.substring(0, 1).toUpperCase() + name.substring(1);
		}
	}
	
}
