package de.dorvaza.quickandeasy.update;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.util.HttpRequest;
import de.dorvaza.quickandeasy.util.Hasher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

/**
 * Speichert eine heruntergeladene, komprimierte Datei entpackt und prüft Größe und Prüfsumme
 */
public class UpdateDownloader extends HttpRequest.ResponseCallback {
	/** Bytes der heruntergeladenen Datei */
	public long downloadedBytes = 0;
	/** Pfad der heruntergeladenen Datei */
	public File downloadedFile = null;
	/** Zu ladende Dateiinformationen */
	UpdateFileInfo info;
	private DownloadListener listener;

	private static final String TAG = "UpdateDownloader";

	public UpdateDownloader(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes the inflated stream to tmpDir. Size and checksum are checked over the compressed
	 * bytes as received.
	 */
	@Override
	public final void onStream(InputStream contentStream) throws IOException {
		downloadedFile = null;
		// Anfangs keine Bytes heruntergeladen
		downloadedBytes = 0;
		// Ohne Dateiinformation nichts zu tun
		if (info == null) {
			return;
		}
		// Zielpfad der Datei
		String outputPath = info.fileName;
		// Compares canonical paths, so a fileName such as "../x" cannot leave tmpDir. Such names
		// fail before any file is created.
		File outputFile = new File(XaverApplication.tmpDir, outputPath);
		File baseDir = new File(XaverApplication.tmpDir, "").getCanonicalFile();
		File canonicalOutput = outputFile.getCanonicalFile();
		if (!isInside(baseDir, canonicalOutput)) {
			throw new IOException("Ungültiger Dateipfad: " + outputPath);
		}
		outputFile.getParentFile().mkdirs();
		// Eingangsstrom puffern
		BufferedInputStream dataStream = new BufferedInputStream(contentStream, 65536);
		BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(outputFile), 1048576);
		// Entpackt den Datenstrom in die Zieldatei
		Inflater inflater = new Inflater();
		InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(fileStream, inflater, 3145728);
		// Lesepuffer
		byte[] buffer = new byte[65536];
		long bytesDownloaded = 0;
		// Prüfsumme über die heruntergeladenen Daten
		Hasher hasher = new Hasher();
		MessageDigest digest = hasher.digest;
		// Anzahl gelesener Bytes
		int length;
		// The file and the inflater are released also when reading or inflating fails.
		try {
			// Liest, bis der Datenstrom endet
			while ((length = dataStream.read(buffer)) >= 0) {
				// The digest and byte count cover the raw downloaded bytes, not the inflated output.
				digest.update(buffer, 0, length);
				// Entpackt schreiben
				inflaterOutputStream.write(buffer, 0, length);
				bytesDownloaded += length;
				// Schreibt heruntergeladene Größe
				downloadedBytes = bytesDownloaded;
				// Reports the chunk length, not the running total.
				listener.onProgress(length);
			}
			inflaterOutputStream.flush();
		} finally {
			try {
				inflaterOutputStream.close();
			} finally {
				// close() does not end an inflater passed in
				inflater.end();
			}
		}
		// Both checks run after the file is written. On failure it stays on disk, but
		// downloadedFile remains null.
		if (info.size != bytesDownloaded) {
			throw new IOException("Dateigröße stimmt nicht überrein, erwartet=" + info.size + ", heruntergeladen=" + bytesDownloaded);
		}
		// The hex is uppercased and equals is case-sensitive, so info.checksum must be uppercase
		// hex.
		String checksum = Hasher.toHex(digest.digest()).toUpperCase();
		if (!info.checksum.equals(checksum)) {
			throw new IOException("checksum invalid: " + info.checksum + " - " + hasher);
		}
		listener.onComplete();
		downloadedFile = outputFile;
	}

	/**
	 * A failed transfer or check counts as a failed download, so that UpdateInstallTask retries it.
	 */
	@Override
	public void onError(int errorCode) {
		statusCode = errorCode;
	}

	/** Prüft, ob die Datei unterhalb des Basisverzeichnisses liegt */
	private static boolean isInside(File baseDir, File file) {
		String basePath = baseDir.getPath();
		// The trailing separator stops base "/tmp" from matching "/tmp2/x".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getPath().startsWith(basePath);
	}
}
