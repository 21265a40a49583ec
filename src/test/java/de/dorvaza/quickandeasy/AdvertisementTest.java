/*
 * Robolectric tests of the advertisement dialog shown after login. The first test checks four
 * things: the dialog shows, its show time is stored, the launcher icon stays as placeholder, and a
 * tap opens a browser view before the dialog closes by itself. The second test checks that another
 * main activity on the same day reuses the same dialog. It also checks that a new dialog with the
 * cached banner shows once the show time is over a day old and a banner file is freshly loaded.
 */
package de.dorvaza.quickandeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void theMainScreenShowsTheAdvertisementWhichOpensThePublisherAndClosesItself() throws Exception {
        // Taken before login, so the stored show timestamp can be checked as not older than this
        // test's start.
        long start = System.currentTimeMillis();
        MainActivity main = Host.login();
        Dialog dialog = AdvertisementHelper.getInstance().dialog;
        assertTrue(dialog.isShowing());
        assertTrue(XaverApplication.preferences.getLong("AdvertisementLastShownTimestamp", 0) >= start);
        // the banner can't be loaded here: the placeholder stays
        ImageView image = dialog.findViewById(R.id.advertisingImage);
        assertEquals(R.drawable.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());

        image.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.publisher.example", browser.getDataString());
        // Runs the main looper for up to 10 seconds, since the dialog closes on its own with no
        // further input.
        Host.waitUntil("the advertisement to close", () -> !dialog.isShowing(), 10);
    }

    @Test
    public void theAdvertisementShowsAtMostOnceADayWithTheCachedBanner() throws Exception {
        Host.login();
        Dialog first = AdvertisementHelper.getInstance().dialog;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(first, AdvertisementHelper.getInstance().dialog);

        // a day later, with the banner loaded today
        ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", new File(XaverApplication.documentsDir, "advertisement"));
        // A load time of now marks the banner as fresh. A show time one day and one second ago
        // lets the once-a-day limit pass.
        XaverApplication.preferences.edit().putLong("AdvertisementLastLoadTimestamp", System.currentTimeMillis())
                .putLong("AdvertisementLastShownTimestamp", System.currentTimeMillis() - DAY - 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog next = AdvertisementHelper.getInstance().dialog;
        assertNotSame(first, next);
        assertTrue(next.isShowing());
        ImageView image = next.findViewById(R.id.advertisingImage);
        Host.waitUntil("the cached banner", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 6, 10);
    }
}
