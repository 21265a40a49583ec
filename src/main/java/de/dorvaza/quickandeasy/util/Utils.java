package de.dorvaza.quickandeasy.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import de.dorvaza.quickandeasy.XaverApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    public static final String TAG = "Utils";

    public static int limit = 1100;
    private static Map<String, String> escapeMap = new HashMap<>();
    private static Matcher matcher = null;

    public static byte computeIdChecksum(Context context) {
        // XOR of all ANDROID_ID bytes; for example, "ab" (0x61 ^ 0x62) gives 0x03.
        byte[] data = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
        byte chksum = 0;
        for (byte b : data) {
            chksum ^= b;
        }

        // Eine Checksumme von 0 wird durch 1 ersetzt
        if (chksum == 0) {
            return 1;
        }

        return chksum;
    }

    /**
     * Wandelt einen string in einen Integer um.
     *
     * @param str          String, der umgewandelt werden soll
     * @param defaultValue Wert der zurueckgegeben werden, sofern der String kein gueltige Integer Wert darstellt
     */
    public static int parseIntOr(String str, int defaultValue) {
        try {
            // A null string also yields defaultValue, because parseInt throws
            // NumberFormatException for null.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }


    // Liefert den verfuegbaren Speicherplatz in Byte im Basisverzeichnis.
    public static long freeSpace() {
        StatFs stat = new StatFs(XaverApplication.baseDir.getAbsolutePath());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 only block counts exist. The long cast keeps the product from
            // overflowing int: 1,000,000 blocks * 4096 bytes = 4,096,000,000.
            return stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } else {
            return stat.getAvailableBytes();
        }
    }

    /**
     * Macht den Dialog nicht abbrechbar und faengt die Suchtaste ab.
     */
    public static Dialog disableBackKey(Dialog dialog) {
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // verhindert, dass die Suchtaste den Dialog beeinflusst
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        return dialog;
    }

    // escape String
    public static StringBuffer escapeXml(CharSequence sequence) {
        // Null or empty input returns an empty buffer.
        if (TextUtils.isEmpty(sequence)) {
            return new StringBuffer(0);
        }
        // The map and matcher are built once, on the first non-empty call, and then reused.
        if (escapeMap.size() == 0) {
            escapeMap.put("&", "&amp;");
            escapeMap.put("'", "&apos;");
            escapeMap.put(">", "&gt;");
            escapeMap.put("<", "&lt;");
            escapeMap.put("\"", "&quot;");
            // Each key is a single character with no regex meaning, so the keys can be joined into
            // an alternation without quoting.
            matcher = Pattern.compile("(" + TextUtils.join("|", escapeMap.keySet()) + ")").matcher("");
        }
        StringBuffer buffer = new StringBuffer(sequence.length());
        matcher.reset(sequence);
        while (matcher.find()) {
            // The replacements contain no $ or \, so they are inserted literally; for example, a<b
            // becomes a&lt;b.
            matcher.appendReplacement(buffer, escapeMap.get(matcher.group(1)));
        }
        matcher.appendTail(buffer);
        return buffer;
    }


    /**
     * Liest einen kompletten InputStream Stream in einen String ein.
     */
    public static StringBuilder readToString(InputStream is) throws IOException {
        StringBuilder b = new StringBuilder(2028);
        // Der Reader dekodiert Zeichen, deren Bytes über zwei Lesevorgänge verteilt sind, als Ganzes
        InputStreamReader reader = new InputStreamReader(is);
        char[] buffer = new char[1024];
        int len = 0;
        while ((len = reader.read(buffer)) != -1) {
            b.append(buffer, 0, len);
        }
        return b;
    }

    public static <T> ArrayList<T> listOf(T... elems) {
        // Returns a modifiable copy, so elements can be added or removed, unlike the fixed-size
        // list from Arrays.asList.
        return new ArrayList<T>(Arrays.asList(elems));
    }

    public static void openInBrowser(Context context, Uri url) {
        String msg = "Öffne URL im Browser, url=" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(url);
        try {
            // With no activity for the intent, the call returns silently.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            msg = "Konnte URL nicht im Browser öffnen, url=" + url;
        }
    }

    public static void deleteRecursively(File file) {
        String msg;
        msg = "Lösche Datei oder Ordner, file=" + file;

        if (!file.exists()) {
            msg = "Datei oder Ordner exisitert nicht, file=" + file;
            return;
        }
        if (file.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory.
            for (File f : file.listFiles()) {
                deleteRecursively(f);
            }
        }
        if (file.delete() == false) {
            msg = "Konnte Datei oder Ordner nicht löschen, file=" + file;

        }
    }


    /**
     * Copies the contents of an InputStream to an OutputStream using a buffer.
     */
    public static void copyStream(final InputStream in, final OutputStream out, int bufferLength) throws IOException {
        try {
            // bufferLength is in KB, so 10 gives a 10240-byte buffer.
            byte[] buffer = new byte[bufferLength * 1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed even when a read or write fails, so callers must not reuse
            // them.
            if (in != null) {
                in.close();
            }
            out.flush();
            out.close();
        }
    }

    /**
     * Klartext des Inputs in eine neue Datei auf dem device schreiben
     */
    public static void writeFile(String txt, File f) {


        BufferedWriter bw = null;
        try {
            // Replaces any existing content of f and writes in the default charset; write errors
            // are not reported to the caller.
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(txt);
            bw.close();
        } catch (IOException e) {
            String msg = "Konnte Inhalt nicht in Datei übertragen, path=" + f.getAbsolutePath();
        } finally {
            // Nach einem Fehler beim Schreiben wird die Datei hier geschlossen
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
