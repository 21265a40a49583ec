package de.dorvaza.quickandeasy;

import android.content.DialogInterface;

final class AdvertisementHelper$2 implements DialogInterface.OnShowListener {
    final AdvertisementHelper helper;

    AdvertisementHelper$2(AdvertisementHelper advertisementHelper) {
        helper = advertisementHelper;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        XaverApplication.preferences.edit()
            .putLong(helper.shownTimestampKey, System.currentTimeMillis())
            .apply();
    }
}
