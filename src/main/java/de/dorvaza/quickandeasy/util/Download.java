/*
 * Downloads one URL to a file: the constructor parses the URL, and start() opens the connection,
 * streams the body into a temp file in the cache directory, copies that to the destination and
 * deletes the temp file. Each status change goes through setStatus, which forwards the download to
 * the DownloadManager's worker when one exists, so status updates reach its UI-thread callback.
 * Failures at parse time or during start() are stored in error and set the status to
 * STATUS_EXCEPTION.
 */
package de.dorvaza.quickandeasy.util;

import de.dorvaza.quickandeasy.XaverApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Download {
    private static final String TAG = "Download";
    String url;
    /**
     * New downloads start as waiting, and DownloadManager's worker only starts entries in this
     * state.
     */
    int status = STATUS_WAITING;
    private Exception error;
    private File destination;
    private URL parsedUrl;
    private int contentLength;
    private URLConnection connection;

    // Download ist auf die Warteschlange
    static final int STATUS_WAITING = 0;
    // Download wird gerade durchgeführt
    static final int STATUS_DOWNLOADING = 1;
    // Download ist abgeschlossen
    static final int STATUS_FINISHED = 2;
    // Beim Download ist eine Exception aufgetreten
    static final int STATUS_EXCEPTION = 99;


    /**
     * On a malformed URL, parsedUrl stays null and the status becomes STATUS_EXCEPTION; a later
     * start() then throws on the null URL and goes through fail again.
     */
    public Download(String url, File destination) {
        this.destination = destination;
        this.url = url;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            String msg = "  Download-URL feherhaft, url=" + parsedUrl;
            fail(e);
        }
    }

    private void fail(Exception error) {
        this.error = error;
        setStatus(Download.STATUS_EXCEPTION);
    }

    // Status setzen und an den Worker des DownloadManagers melden
    final void setStatus(int status) {
        this.status = status;
        if (DownloadManager.getInstance().worker != null) {
            DownloadManager.getInstance().worker.publishDownload(this);
        }
    }

    // Datei zunaechst nach cacheDir herunterladen und dann erst an vorgegebenen Ort kopieren
    private static void saveToFile(URLConnection connection, File destinationFile) throws IOException {
        // The temp file takes the destination's name inside cacheDir, and the destination is
        // written only after the whole body has been read into it.
        File destinationTempFile = new File(XaverApplication.cacheDir, destinationFile.getName());
        Utils.copyStream(connection.getInputStream(), new FileOutputStream(destinationTempFile), 10);
        Utils.copyStream(new FileInputStream(destinationTempFile), new FileOutputStream(destinationFile), 10);

        destinationTempFile.delete();
    }

    public final void start() {
        // falls Download bereits lauft, nichts machen
        if (status == Download.STATUS_DOWNLOADING) {
            return;
        }
        try {
            String msg = "  Download wird gestartet, url=" + parsedUrl + ", destFile=" + destination;


            connection = parsedUrl.openConnection();
            connection.setReadTimeout(60000); //60 Sekunden
            // getContentLength returns -1 when the server sends no length.
            contentLength = connection.getContentLength();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;

                msg = "  Response-Code: " + httpConnection.getResponseCode();
            }

            // The status turns to downloading only after the connection has been set up, so an
            // error before this point goes straight from waiting to the exception state.
            setStatus(STATUS_DOWNLOADING);
            saveToFile(connection, destination);

            msg = "  Datei erfolgreich heruntergeladen, url=" + parsedUrl;
            setStatus(STATUS_FINISHED);

        } catch (Exception e) {
            String msg = "  Konnte Datei nicht downloaden, url=" + parsedUrl;

            fail(e);
        }
    }
}
