/*
 * Runs on its own thread. It re-checks the product for updates, marks the stored update as
 * downloading and clears the temp directory, then fetches every file of every returned product one
 * at a time through the server's getFile service. A failed check, a cleared running flag, or a
 * file that doesn't end with status 200 and a stored file leaves complete false. The final status
 * is written only if the store still holds an update for the product. The finish callback is
 * posted to the UI thread only on success.
 */
package de.dorvaza.quickandeasy.update;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.util.HttpRequest;

import java.util.Map;

/**
 * Lädt die Dateien eines verfügbaren Updates im Hintergrund vorab herunter. Währenddessen hat
 * das Update den Status 3, danach 2 (bereit zur Installation), und onFinished läuft auf dem
 * UI-Thread. Wird running zurückgesetzt, bricht der Download ab und das Update bleibt verfügbar.
 */
public class UpdateDownload extends Thread {

	public boolean running = false;
	private final MainActivity activity;
	private final String productId;
	private final Runnable onFinished;

	public UpdateDownload(MainActivity activity, String productId, Runnable onFinished) {
		super("UpdateDownload");
		this.activity = activity;
		this.productId = productId;
		this.onFinished = onFinished;
	}

	@Override
	public void run() {
		running = true;
		UpdateInfo info = new UpdateChecker(activity, productId, true).checkForUpdates();
		// An error or an empty product list counts as incomplete, so no status is changed and no
		// file is requested.
		boolean complete = info.error == null && !info.products.isEmpty();
		if (complete) {
			setStatus(3);
			XaverApplication.clearTmpDir();
		}
		UpdateRequest request = new UpdateRequest(activity);
		request.productId = productId;
		for (ProductUpdate update : info.products) {
			for (UpdateFileInfo fileInfo : update.files) {
				// Checked before each file, so clearing running stops between files; the request
				// in flight is not interrupted.
				if (!running || !complete) {
					complete = false;
					break;
				}
				UpdateDownloader downloader = new UpdateDownloader(new DownloadListener() {
					public void onProgress(long byteCount) {
					}

					public void onComplete() {
					}
				});
				downloader.info = fileInfo;
				request.productVersion = String.valueOf(fileInfo.newVersion);
				Map<String, String> params = request.createParams();
				params.put("fileid", fileInfo.fileName);
				try {
					new HttpRequest(request.buildUrl("getFile"), params, downloader).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed file sets complete to false, so the next file breaks the inner loop.
				// Each remaining product then breaks at its first file.
				complete = downloader.statusCode == 200 && downloader.downloadedFile != null;
			}
		}
		if (UpdateStore.getUpdateForProduct(productId) != null) {
			setStatus(complete ? 2 : 1);
		}
		running = false;
		activity.refreshUi();
		if (complete) {
			activity.runOnUiThread(onFinished);
		}
	}

	private void setStatus(int updateStatus) {
		UpdateStore.UpdateInfo update = UpdateStore.getUpdateForProduct(productId);
		update.updateStatus = updateStatus;
		UpdateStore.updateUpdate(update);
		activity.refreshUi();
	}
}
