/*
 * Builds a daily request token by hashing the stored login and secret, the device's ANDROID_ID,
 * the date in GMT+02:00 and the configured app secret, then upper-casing it; when login is not
 * required and none is stored, a fixed "empty" login with its hashed secret is used.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.util.Hasher;

import java.util.Calendar;
import java.util.TimeZone;

public final class AuthKey
{
  public String login = null;

  public String androidId = null;

  public String secret = null;

  public String token = null;


  public AuthKey (Context context) {

    login = UserDataStore.getUserValue("login");
    secret = UserDataStore.getUserValue("sec");
    if (!XaverApplication.getConfiguration().isLoginRequired() && login == null) {

      login = "empty";
      secret = UserDataStore.hashSecret(login);
    }
    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // The zone is fixed, so every device switches to the next day's token at the same moment,
    // whatever its own time zone.
    CharSequence date = DateFormat.format("dd.MM.yyyy", Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00")));
    String plainToken = login + secret + androidId + date + XaverApplication.getConfiguration().general.app.appSecret;
    Hasher hasher = new Hasher();
    token = hasher.hash(plainToken).toUpperCase();
  }
}
