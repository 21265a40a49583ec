package de.dorvaza.quickandeasy;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class AdvertisementHelper$3 extends AdvertisementHelper.AdvertisementLoadTask {
    final AdvertisementHelper helper;
    final Dialog dialog;

    AdvertisementHelper$3(AdvertisementHelper advertisementHelper, Dialog dialog) {
        advertisementHelper.super();
        helper = advertisementHelper;
        this.dialog = dialog;
    }

    @Override
    protected final void onPostExecute(File file) {
        try {
            Bitmap advertisementImage = BitmapFactory.decodeStream(new FileInputStream(file));

            if (advertisementImage != null) {
                ImageView imageView = (ImageView)dialog.findViewById(R.id.advertisingImage);
                imageView.setImageBitmap(advertisementImage);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
