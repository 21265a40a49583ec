/*
 * A start-page entry that opens a local HTML page or an external link when tapped, depending on
 * the entry's type.
 */
package de.dorvaza.quickandeasy.list;

import android.app.Fragment;
import android.net.Uri;
import android.widget.Toast;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.util.Iterator;

public class StaticEntryRow extends ListItem {
	private static String TAG = "StaticEntryRow";
	public XaverConfig.StartpageEntry entry;

	public StaticEntryRow(XaverConfig.StartpageEntry entry) {
		super(entry.label);
		this.entry = entry;
	}

	/**
	 * For "html", a target named in the statics config must exist in staticDir, or a toast says it
	 * is not downloaded yet; a target missing from the config, or no config at all, opens without
	 * that check. "external_link" opens the target URI in the browser, and no other type opens
	 * anything.
	 */
	@Override
	public void onSelected(Fragment fragment) {
		boolean static_file_exists = true;
		MainActivity activity = (MainActivity) fragment.getActivity();
		if (this.entry.type.equals("html")) {
			XaverConfig.StaticsConfig config = XaverApplication.getConfiguration().updates.statics;
			if (config != null) {
				String filename = this.entry.target;
				boolean found = false;
				Iterator<File> it = config.files.iterator();
				File file;
				while (it.hasNext()) {
					file = it.next();
					// Only file names are compared, so a target "help.html" matches a configured
					// file with that name in any directory.
					if (file.getName().equals(filename)) {
						found = true;
						break;
					}
				}
				if (found == true) {
					file = new File(XaverApplication.staticDir,
							this.entry.target);
					if (!file.exists()) {
						static_file_exists = false;
					}
				}
			}
			if (static_file_exists) {
				activity.openStaticPage(this.entry.target, null);
			} else {
				Toast.makeText(fragment.getActivity(),
						R.string.static_file_not_downloaded_yet,
						Toast.LENGTH_LONG).show();
			}
		} else if (this.entry.type.equals("external_link")) {
			Utils.openInBrowser(fragment.getActivity(),
					Uri.parse(this.entry.target));
		} else {
			new StringBuilder("Statics-Entry-Type wird noch nicht unterst\u00fctzt, type=")
					.append(entry.type);
		}
	}
}
