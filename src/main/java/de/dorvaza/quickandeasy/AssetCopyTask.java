package de.dorvaza.quickandeasy;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies the asset tree under "sd" into XaverApplication.baseDir, with "sd/" removed from each
 * target path.
 */
public class AssetCopyTask extends AsyncTask {
	private static final String TAG = "AssetCopyTask";

	private AssetManager assets;
	private String[] excludes;

	/**
	 * Constructor, which needs a context for the assets and a list of names that are
	 * excluded from copying if they already exist in the storage directory.
	 * 
	 * @param context
	 *            context needed to get the {@link AssetManager}
	 * @param excludes
	 *            array of names to exclude from copying
	 */
	public AssetCopyTask(Context context, String[] excludes) {
		this.excludes = excludes;
		assets = context.getAssets();
	}

	/**
	 * Copies the asset at <code>assetPath</code> to external storage, skipping
	 * excluded entries that already exist there.
	 * 
	 * @param assetPath
	 *            the asset to copy, relative to the assets directory
	 * @throws IOException
	 *             if anything goes wrong
	 */
	private void copyAssets(String assetPath) throws IOException {
		String[] files = assets.list(assetPath);
		// AssetManager.list gives an empty array for a plain file, so an empty result is treated
		// as a leaf to copy.
		if (files.length != 0) {
			for (String filename : files) {
				File file = new File(assetPath, filename);
				// skip excluded entries that already exist in the storage directory
				boolean ignoreFile = false;
				// Excludes match the entry's plain name at any depth. They only skip an entry
				// whose target already exists, so an excluded file or folder is copied on the
				// first run and kept on later runs.
				for (String exclude : excludes) {
					if (filename.equals(exclude)
							&& getStorageFile(file.getPath()).exists()) {
						ignoreFile = true;
						break;
					}
				}
				if (!ignoreFile) {
					copyAssets(file.getPath());
				}
			}
		} else {
			// leaf asset, has no sub files
			File sdFile = getStorageFile(assetPath);
			sdFile.getParentFile().mkdirs();
			new StringBuilder("Kopiere Asset-Datei, assetFilePath=").append(assetPath)
					.append(", sdFile=").append(sdFile);
			Utils.copyStream(assets.open(assetPath), new FileOutputStream(sdFile), 10);
		}
	}

	/**
	 * Gives the location for an asset after copying it to the storage dir.
	 * 
	 * @param assetFilePath
	 *            the asset to find the path for
	 * @return the location for the asset on the storage dir
	 */
	private static File getStorageFile(String assetFilePath) {
		// Every occurrence of "sd" plus the separator is removed, not only the leading one.
		// Example: "sd/img/a.png" becomes baseDir/img/a.png.
		String relativePath = assetFilePath.replace("sd"
				+ System.getProperty("file.separator"), "");
		return new File(XaverApplication.baseDir.getAbsolutePath(), relativePath);
	}

	/**
	 * this is the method that should be called to copy all assets to the SD card
	 */
	public final boolean copyAssetsToSd() {
		new StringBuilder("Kopiere Assets-Daten zur SD-Karte, storageDir=")
				.append(XaverApplication.baseDir.getAbsolutePath());
		// Make sure the storage dir exists.
		XaverApplication.baseDir.mkdirs();
		// The first IOException stops the copy and yields false. Files written before it stay in
		// place.
		try {
			copyAssets("sd");
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return copyAssetsToSd();
	}

}
