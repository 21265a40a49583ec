/*
 * Downloads one banner image at most once a day into a cache file under the documents directory,
 * shows it in a dialog and closes that dialog after a fixed delay. AdvertisementPreloadTask makes
 * the cache-or-download choice of AdvertisementLoadTask on a background thread. Then, on the UI
 * thread, it decodes the returned file into the dialog's image view. When the dialog appears,
 * AdvertisementShowListener stores the show time and starts DialogDismissTask, which waits off the
 * UI thread and then dismisses the helper's own dialog field. Both timestamps live in the shared
 * application preferences, so XaverApplication must be initialized before any of these tasks run.
 */
package de.dorvaza.quickandeasy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public final class AdvertisementHelper {
    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static AdvertisementHelper instance;

    private final String logTag = "AdvertisementHelper";

    public final String loadTimestampKey = "AdvertisementLastLoadTimestamp";
    public final String shownTimestampKey = "AdvertisementLastShownTimestamp";

    /**
     * DialogDismissTask dismisses this field, not the dialog handed to the preload task, so it
     * must hold the dialog being shown before the delay ends.
     */
    Dialog dialog;

    public static AdvertisementHelper getInstance() {
        if(instance == null) {
            instance = new AdvertisementHelper();
        }

        return instance;
    }

    class AdvertisementLoadTask extends AsyncTask<Void, Void, File> {

        /**
         * The path is fixed when the task is constructed, so XaverApplication.documentsDir has to
         * be set by then.
         */
        private File cacheFile = new File(XaverApplication.documentsDir, "advertisement");

        public AdvertisementLoadTask() {}

        @Override
        protected File doInBackground(Void... params) {
            long lastLoadTimestamp = XaverApplication.preferences.getLong(
                    loadTimestampKey,
                    0);

            // A missing timestamp reads as 0, which makes the elapsed time huge and forces a
            // download. Example: with the file present, a load 3 hours ago uses the cache, while a
            // load 25 hours ago downloads again, since INTERVAL_DAY is 86,400,000 ms.
            long millisSinceLastLoad = System.currentTimeMillis() - lastLoadTimestamp;

            // Höchstens einmal pro Tag vom Server laden
            if(millisSinceLastLoad < AlarmManager.INTERVAL_DAY
                    && cacheFile.exists()) {
                new StringBuilder()
                        .append("Werbung wird aus dem Cache geladen, lastLoadTimestamp=")
                        .append(new Date(lastLoadTimestamp));
            } else {
                try {
                    URL url = new URL("https://www.publisher.example/images/mobile_app/banner-01.jpg");

                    new StringBuilder()
                            .append("Lade Werbung vom Server, url=")
                            .append(url);

                    InputStream input = url.openStream();
                    OutputStream output = new FileOutputStream(cacheFile);

                    Utils.copyStream(input, output, 10);

                    // Reached only when the copy did not throw; any exception skips this, so the
                    // next run downloads again.
                    XaverApplication.preferences.edit()
                            .putLong(loadTimestampKey, System.currentTimeMillis())
                            .apply();
                } catch (Exception e) {}
            }

            // Returned even when the download failed; if the file does not exist, opening it in
            // onPostExecute throws FileNotFoundException, which is an IOException and is only
            // printed.
            return cacheFile;
        }
    }

    final class DialogDismissTask extends AsyncTask<Void, Void, Void> {
        private long delayMillis = 5000;

        public DialogDismissTask() {}

        @Override
        protected final Void doInBackground(Void... params) {
            try {
                // An interrupt only shortens the wait; the dialog is still dismissed afterwards.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, where the dialog may be touched.
            dialog.dismiss();
        }
    }

    static final class AdvertisementClickListener implements View.OnClickListener {
        final AdvertisementHelper helper;
        final Activity activity;

        AdvertisementClickListener(AdvertisementHelper advertisementHelper, Activity activity) {
            helper = advertisementHelper;
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Opened by whatever app handles ACTION_VIEW for this URI.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example"));
            activity.startActivity(i);
        }
    }

    static final class AdvertisementShowListener implements DialogInterface.OnShowListener {
        final AdvertisementHelper helper;

        AdvertisementShowListener(AdvertisementHelper advertisementHelper) {
            helper = advertisementHelper;
        }

        @Override
        public final void onShow(DialogInterface dialogInterface) {
            // The shown time is stored before the dismiss countdown starts. The countdown uses
            // THREAD_POOL_EXECUTOR so its five-second sleep does not hold up the serial executor
            // shared by plain execute() calls.
            XaverApplication.preferences.edit()
                .putLong(helper.shownTimestampKey, System.currentTimeMillis())
                .apply();
            // Schließt den Dialog nach seiner Anzeigedauer
            helper.new DialogDismissTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    static final class AdvertisementPreloadTask extends AdvertisementLoadTask {
        final AdvertisementHelper helper;
        final Dialog dialog;

        AdvertisementPreloadTask(AdvertisementHelper advertisementHelper, Dialog dialog) {
            // The parent is a non-static inner class, so the enclosing helper instance must be
            // supplied explicitly.
            advertisementHelper.super();
            helper = advertisementHelper;
            this.dialog = dialog;
        }

        @Override
        protected final void onPostExecute(File file) {
            // try-with-resources closes the stream even when decoding fails. decodeStream returns
            // null for unreadable data, and the image view then keeps its current content.
            try (FileInputStream in = new FileInputStream(file)) {
                Bitmap advertisementImage = BitmapFactory.decodeStream(in);

                if (advertisementImage != null) {
                    // The dialog must already have a content view that contains advertisingImage.
                    ImageView imageView = (ImageView)dialog.findViewById(R.id.advertisingImage);
                    imageView.setImageBitmap(advertisementImage);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
