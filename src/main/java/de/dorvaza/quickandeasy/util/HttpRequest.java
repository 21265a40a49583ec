/*
 * Sends one HTTP or HTTPS request and reports the outcome to a ResponseCallback. execute chooses
 * POST with a form-encoded body when usesPost allows it, and otherwise GET with the parameters
 * appended to the query string; on HTTPS connections it sets a TLS socket factory from
 * createSslFactory. The input stream of a 200 answer goes to the callback's onStream, any other
 * status goes to onError with that status, and exceptions go to onError with one of the negative
 * codes. A connection, once opened, is disconnected on every path.
 */
package de.dorvaza.quickandeasy.util;

import android.net.Uri;

import de.dorvaza.quickandeasy.XaverApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.xml.sax.SAXException;

/**
 * Fuehrt einen HTTP-Request (GET oder POST) aus und reicht die Antwort an einen ResponseCallback weiter.
 */
public class HttpRequest {
    public static final String TAG = "HttpRequest";

    // Fehlercodes sind negativ, damit keine Konflikte mit HTTP-Status-Codes entstehen
    private final int errorIo = -10;
    private final int errorUnknown = -5;
    private final int errorNoUrl = -53;

    /**
     * Replaced by the URL with its appended query in the GET branch of execute.
     */
    private URL url;
    private Map<String, String> params;
    private ResponseCallback callback;

    public HttpRequest(URL url, Map<String, String> params, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    private String buildUrl(URL url) {
        Uri.Builder builder = Uri.parse(url.toString()).buildUpon();

        // UrlParameter anhaengen
        if (this.params != null) {
            for (Map.Entry<String, String> entry : this.params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    private void writeBody(HttpURLConnection connection) throws IOException {
        // Konfiguriere Request-Body
        final PrintWriter po = new PrintWriter(connection.getOutputStream());
        po.print(encodeParams());
        // Abschicken des Post
        po.close();
    }

    /**
     * Builds a form body in map iteration order, with & only between pairs; for example a mapped
     * to "x y" and b to "1" gives a=x+y&b=1. Null or empty params give an empty body.
     */
    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!builder.toString().isEmpty()) {
                    builder.append("&");
                }

                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    /**
     * setDoOutput has to be set before writeBody asks for the output stream, which otherwise
     * throws.
     */
    private HttpURLConnection openPost(URL url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        writeBody(connection);
        return connection;
    }

    /**
     * Both branches return the same object; an https URL yields an HttpsURLConnection, which
     * execute then recognises and gives its socket factory.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        if (url.getProtocol().equals("https")) {
            return (HttpsURLConnection) url.openConnection();
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    /**
     * POST is used only when the configured method is not GET and this request's URL equals the
     * configured login URL; every other request goes out as GET.
     */
    private boolean usesPost() {
        return !XaverApplication.getConfiguration().userStatistics.httpMethod.equals("GET") &&
                XaverApplication.getConfiguration().authentication.loginUrl.url.equals(this.url);
    }

    /**
     * Uses the AndroidOpenSSL provider with the default key and trust managers; if the context
     * cannot be created, the exception is printed and null is returned. Passing null to
     * setSSLSocketFactory throws IllegalArgumentException, which execute reports as errorUnknown.
     */
    private static SSLSocketFactory createSslFactory() {
        SSLSocketFactory sslFactory = null;

        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            sslContext.init(null, null, null);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        if (sslContext != null) {
            return sslContext.getSocketFactory();
        } else {
            return sslFactory;
        }
    }

    public void execute() {
        if (url != null) {
            HttpURLConnection connection = null;
            try {
                if (usesPost()) {
                    connection = openPost(url);
                } else {
                    url = new URL(buildUrl(url));
                    connection = openConnection(url);
                }

                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(createSslFactory());
                }
                connection.connect();
                String msg = "URL Request: " + url;

                // getResponseCode blocks until the status line has arrived.
                int statusCode = connection.getResponseCode();

                // For statuses other than 200, the error stream is passed and may be null;
                // handleResponse then calls onError and does not read it. Without a callback the
                // answer is not read.
                if (callback != null && statusCode == HttpURLConnection.HTTP_OK) {
                    callback.handleResponse(statusCode, connection.getInputStream());
                } else if (callback != null) {
                    callback.handleResponse(statusCode, connection.getErrorStream());
                }
            } catch (IOException e) {
                String msg = "Verbindung konnte nicht aufgebaut werden: " + e.toString();

                if (callback != null) {
                    callback.onError(errorIo);
                }
            } catch (Exception e) {
                String msg = "Unbekannter Fehler: " + e.toString();

                if (callback != null) {
                    callback.onError(errorUnknown);
                }
            } finally {
                // Runs after success and after either error path.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            // A null URL fails at once with errorNoUrl, without opening a connection.
            if (callback != null) {
                callback.onError(errorNoUrl);
            }
        }
    }

    /**
     * Subclasses override onStream for the body of a 200 answer and onError, which receives both
     * HTTP statuses and HttpRequest's negative codes; statusCode keeps the last status passed to
     * handleResponse and stays 0 if only an error code was reported.
     */
    public static class ResponseCallback {
        public int statusCode = 0;

        public ResponseCallback() {
        }

        public void onError(int errorCode) {
        }

        public void onStream(InputStream is) throws IOException, SAXException {
        }

        /**
         * Bei Status 200 wird der Stream an onStream uebergeben, sonst wird onError mit dem Status aufgerufen.
         */
        public final void handleResponse(int statusCode, InputStream is) throws IOException, SAXException {
            // statusCode is stored before dispatch so that onStream and onError can read it.
            this.statusCode = statusCode;
            if (this.statusCode == HttpURLConnection.HTTP_OK) {
                onStream(is);
            } else {
                onError(this.statusCode);
            }
        }
    }
}
