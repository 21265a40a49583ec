/*
 * Callback through which UpdateDownloader reports download progress and successful completion.
 */
package de.dorvaza.quickandeasy.update;

public interface DownloadListener {
	/**
	 * Receives the bytes read in the latest chunk, not a running total.
	 */
	void onProgress(long byteCount);

	/**
	 * Called only after the size and checksum checks pass.
	 */
	void onComplete();
}
