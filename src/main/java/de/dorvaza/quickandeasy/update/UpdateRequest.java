/*
 * Builds requests to the update service. buildUrl appends a service name to the configured update
 * base address. createParams gathers the stored credentials, device id, app name and version,
 * language, product id and version into one map. Callers set productId and productVersion before
 * createParams, as UpdateDownload does for each file, because the map takes whatever those fields
 * hold at that moment.
 */
package de.dorvaza.quickandeasy.update;

import android.content.Context;

import de.dorvaza.quickandeasy.AuthKey;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Anfrage an den Update-Server: Adresse und Parameter für getUpdates.xml, getFile und confirmUpdate.
 */
public class UpdateRequest {

	private Context context;
	public String productId;
	public String productVersion;

	public UpdateRequest(Context context) {
		this.context = context;
	}

	/**
	 * @return Adresse des Dienstes unterhalb der Update-Schnittstelle aus der Konfiguration
	 */
	public URL buildUrl(String service) throws MalformedURLException {
		return new URL(XaverApplication.getConfiguration().updates.interfaceUrl.baseUrl + "/" + service);
	}

	/**
	 * Anmeldedaten wie beim Login, dazu Produkt und Version.
	 */
	public Map<String, String> createParams() {
		XaverConfig.AppInfo app = XaverApplication.getConfiguration().general.app;
		AuthKey authKey = new AuthKey(context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appname", app.appName);
		params.put("login", authKey.login);
		params.put("pwd", authKey.secret);
		params.put("device", authKey.androidId);
		params.put("ident", authKey.token);
		params.put("appversion", String.valueOf(app.appVersion));
		// Taken from the default locale at call time, for example "de" on a German device.
		params.put("lang", Locale.getDefault().getLanguage());
		params.put("productid", productId);
		params.put("version", productVersion);
		return params;
	}
}
