package de.dorvaza.quickandeasy;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric starts this in place of XaverApplication: a device has an ANDROID_ID and mounted
 * storage, which the host leaves unset.
 */
public class TestXaverApplication extends XaverApplication {

    public static final String DEVICE_ID = "0123456789abcdef";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
