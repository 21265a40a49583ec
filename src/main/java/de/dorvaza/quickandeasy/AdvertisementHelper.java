package de.dorvaza.quickandeasy;

import android.app.AlarmManager;
import android.app.Dialog;
import android.os.AsyncTask;

import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public final class AdvertisementHelper {
    private static AdvertisementHelper instance;

    private final String logTag = "AdvertisementHelper";

    public final String loadTimestampKey = "AdvertisementLastLoadTimestamp";
    public final String shownTimestampKey = "AdvertisementLastShownTimestamp";

    Dialog dialog;

    public static AdvertisementHelper getInstance() {
        if(instance == null) {
            instance = new AdvertisementHelper();
        }

        return instance;
    }

    class AdvertisementLoadTask extends AsyncTask<Void, Void, File> {

        private File cacheFile = new File(XaverApplication.documentsDir, "advertisement");

        public AdvertisementLoadTask() {}

        @Override
        protected File doInBackground(Void... params) {
            long lastLoadTimestamp = XaverApplication.preferences.getLong(
                    loadTimestampKey,
                    0);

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

                    XaverApplication.preferences.edit()
                            .putLong(loadTimestampKey, System.currentTimeMillis())
                            .apply();
                } catch (Exception e) {}
            }

            return cacheFile;
        }
    }

    final class DialogDismissTask extends AsyncTask<Void, Void, Void> {
        private long delayMillis = 5000;

        public DialogDismissTask() {}

        @Override
        protected final Void doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }
    }
}
