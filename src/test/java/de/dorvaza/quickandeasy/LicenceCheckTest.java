/*
 * Checks that the very first launch of the login splash screen stops at a dialog saying the app is
 * not licensed, and that no passed licence check gets stored.
 */
package de.dorvaza.quickandeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    @Test
    public void launcherStopsAtNotLicensedDialog() {
        // setup() takes the activity through create, start and resume, so the licence check has
        // already begun when this returns.
        LoginSplashActivity activity = Robolectric.buildActivity(LoginSplashActivity.class).setup().get();
        // Runs the work waiting on the paused main looper, so that the dialog raised by the check
        // is on screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.license_not_licensed_message), message.getText().toString());
        // The missing key would also read as false, so this only fails if a true value was
        // written.
        assertFalse(XaverApplication.preferences.getBoolean("licenseChecked", false));
    }
}
