package de.dorvaza.quickandeasy.util;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ServerManagedPolicy;

import de.dorvaza.quickandeasy.XaverApplication;

public class LicenseChecker {
    Activity activity;

    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };


    private static final String TAG = de.dorvaza.quickandeasy.util.LicenseChecker.class.getSimpleName();

    /**
     * Holds the LicenseCallback instance that checkLicense passes to checkAccess.
     */
    private com.google.android.vending.licensing.LicenseCheckerCallback policy;
    private String deviceId;

    public com.google.android.vending.licensing.LicenseChecker checker;


    public LicenseChecker(Activity activity) {
        this.activity = activity;

        policy = new LicenseCallback();
        deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String licenseKey = XaverApplication.getConfiguration().general.googlePlayLicenseKey;
        checker = new com.google.android.vending.licensing.LicenseChecker(activity, new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), deviceId)), licenseKey);
    }

    final class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {
        public final void allow(int result) {
            LicenseChecker.this.showResult(result);
        }

        public final void dontAllow(int result) {
            LicenseChecker.this.showResult(result);
        }

        public final void applicationError(int errorCode) {
            // The error name goes into the bundle under the key applicationError for dialog 103.
            String msg = "Lizenz konnte nicht uberpr\u00fcft werden, da ein Fehler aufgetreten ist, errorCode=" + errorMessage(errorCode);
            Bundle bundle = new Bundle();
            bundle.putString("applicationError", errorMessage(errorCode));
            activity.showDialog(103, bundle);
        }
    }

    /**
     * Codes 1 to 6 map to the error names below; any other code gives UNKNOWN(=n), for example 9
     * gives UNKNOWN(=9).
     */
    static String errorMessage(int errorCode) {
        return (errorCode == 1 ?
                "ERROR_INVALID_PACKAGE_NAME" :
                (errorCode == 2 ?
                        "ERROR_NON_MATCHING_UID" :
                        (errorCode == 3 ?
                                "ERROR_NOT_MARKET_MANAGED" :
                                (errorCode == 4 ?
                                        "ERROR_CHECK_IN_PROGRESS" :
                                        (errorCode == 5 ?
                                                "ERROR_INVALID_PUBLIC_KEY" :
                                                (errorCode == 6 ?
                                                        "ERROR_MISSING_PERMISSION" :
                                                        "UNKNOWN(=" + errorCode + ")"))))));
    }

    /**
     * checkAccess answers asynchronously through LicenseCallback; dialog 100 is dismissed only in
     * showResult.
     */
    public final void checkLicense() {
        activity.showDialog(100);
        checker.checkAccess(policy);
    }

    // 256 = Policy.LICENSED, 561 = Policy.NOT_LICENSED, 291 = Policy.RETRY
    public void showResult(int result) {
        String msg = "Lizenzprüfung erfolgt, result=" + (result == 256 ?
                "Policy.LICENSED" :
                (result == 561 ?
                        "Policy.NOT_LICENSED" :
                        (result == 291 ?
                                "Policy.RETRY" :
                                "UNKNOWN(=" + result + ")")));
        activity.dismissDialog(100);


        // A licensed result only dismisses the dialog; NOT_LICENSED opens dialog 102, RETRY opens
        // dialog 104, and any other code shows nothing further.
        if (result == 256) {
            return;
        }
        if (result == 561) {
            activity.showDialog(102);
        } else if (result == 291) {
            activity.showDialog(104);
        }
    }
}
