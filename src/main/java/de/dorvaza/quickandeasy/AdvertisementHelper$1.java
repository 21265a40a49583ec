package de.dorvaza.quickandeasy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AdvertisementHelper$1 implements View.OnClickListener {
    final AdvertisementHelper helper;
    final Activity activity;

    AdvertisementHelper$1(AdvertisementHelper advertisementHelper, Activity activity) {
        helper = advertisementHelper;
        this.activity = activity;
    }

    @Override
    public final void onClick(View params) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example"));
        activity.startActivity(i);
    }
}
