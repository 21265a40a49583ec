/*
 * Logs in against the configured login URL on a background thread and applies the server's XML
 * reply to local storage. doInBackground calls startLogin, which builds the POST parameters,
 * creates the response callback and runs an HttpRequest. The callback pull-parses the reply,
 * writes the outcome into result and collects verified products into products. On success it
 * stores the userdata entries and inserts or updates products inside one account-database
 * transaction, and it marks products the server no longer delivered for erasure. Afterwards it
 * deletes expired products that are not installed and starts a DeleteProductTask for products
 * scheduled for erasure. Callers read result to learn the outcome.
 */
package de.dorvaza.quickandeasy.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.AuthKey;
import de.dorvaza.quickandeasy.DeleteProductTask;
import de.dorvaza.quickandeasy.KioskBuilder;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.util.DownloadManager;
import de.dorvaza.quickandeasy.util.Hasher;
import de.dorvaza.quickandeasy.util.Utils;
import de.dorvaza.quickandeasy.util.HttpRequest;
import de.dorvaza.quickandeasy.util.HttpRequest.ResponseCallback;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginTask extends AsyncTask<Object, Object, Object> {

	private static final String TAG = "LoginTask";

	private Context context;

	private final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Anmeldemodus.
	 *
	 * 1 = nach Aktivierung der Statistik, 2 = nach Deaktivierung der
	 * Statistik, sonst normaler Login.
	 */
	public int mode = 0;

	/**
	 * Ergebnis des {@link LoginTask}.
	 */
	public LoginResult result = null;

	/**
	 * {@link XmlPullParser} der von einem {@link LoginTask} verwendet wird.
	 */
	private XmlPullParser parser = null;

	/**
	 * Liste der Produkte, die durch den Login vom {@link HttpRequest}
	 * geliefert wurden.
	 */
	private List<Product> products = new ArrayList<Product>();

	/**
	 * If the factory throws, parser stays null. setInput in onStream then throws a
	 * NullPointerException, which the catch there records as state 3.
	 */
	public LoginTask(Context context, int mode) {
		this.context = context;
		this.mode = mode;
		this.result = new LoginResult();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			this.parser = factory.newPullParser();
		} catch (XmlPullParserException xmlException) {
			// parser stays null
		}
	}

	/**
	 * Parst einen String als Zeitstempel.
	 *
	 * @param timestamp
	 * 		der zu parsende String (YYYYMMDD oder DD.MM.YYYY).
	 * @return der Zeitstempel in Millisekunden seit 1.1.1970, 00:00 Uhr <p />
	 * oder 0, wenn der String nicht geparst werden konnte.
	 */
	private long parseTimestamp(String timestamp) {
		// The compact format is tried first and the dotted one only as a fallback. A null, empty
		// or unparseable string in both formats yields 0, which saveProducts treats as "not set".
		Date date = parseDate(timestamp, compactDateFormat);
		if(date == null) {
			date = parseDate(timestamp, dateFormat);
		}
		return (date != null) ? date.getTime() : 0;
	}

	private static Date parseDate(String str, DateFormat dateFormat) {
		// The empty check runs before parse, so null or "" gives null without an exception.
		if(TextUtils.isEmpty(str)) {
			return null;
		}

		Date date = null;
		try {
			date = dateFormat.parse(str);
		} catch (ParseException ignored) {
		}

		return date;
	}

	/**
	 * Ergaenzt die {@link HttpRequest}-Postdaten um die Benutzung-Statistik.
	 *
	 * @return die uebergebenen Parameter, ergaenzt um die installierten
	 * Produkte und, je nach Modus, den Anlass der Anmeldung.
	 */
	private HashMap<String, String> addStatisticsParams(HashMap<String, String> params) {
		// Joins the ids of the installed products with commas, for example "A,B". With no
		// installed products, an empty stat.ib is still sent.
		List<Product> prodList = ProductStore.getInstalledProducts();
		StringBuilder prodListString = new StringBuilder();
		for(Product product : prodList) {
			if(prodListString.length() > 0) {
				prodListString.append(",");
			}
			prodListString.append(product.productId);
		}
		params.put("stat.ib", prodListString.toString());

		// Only modes 1 and 2 add stat.p. Every other mode sends just stat.ib.
		if(this.mode == 1) {
			params.put("stat.p", "afterActive");
		}
		else if(this.mode == 2) {
			params.put("stat.p", "afterDeactive");
		}

		// Returns the same map it was given, now modified, not a copy.
		return params;
	}

	/**
	 * Erstellt die {@link HttpRequest}-Postdaten fuer einen Login.
	 *
	 * @return {@link HttpRequest}-Postdaten fuer einen Login.
	 */
	private Map<String, String> buildLoginParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Login, password, device id and token all come from AuthKey, read from the context.
		AuthKey authKey = new AuthKey(this.context);

		params.put("appname", XaverApplication.getConfiguration().general.app.appName);
		params.put("login", authKey.login);
		params.put("pwd", authKey.secret);
		params.put("device", authKey.androidId);
		params.put("ident", authKey.token);
		params.put("appversion", String.valueOf(XaverApplication.getConfiguration().general.app.appVersion));
		// Sends the language code of the default locale, not the full locale.
		params.put("lang", Locale.getDefault().getLanguage());

		// add some stuff if using statistics
		if(XaverApplication.getConfiguration().userStatistics.sendInstalledProducts) {
			// Statistics parameters go into the same map, so the request carries both sets.
			return this.addStatisticsParams(params);
		}

		return params;
	}

	/**
	 * Erstellt einen {@link HttpRequest}
	 * Antwort-Callback.
	 *
	 * @return {@link HttpRequest} Antwort-Callback.
	 */
	private ResponseCallback createCallback() {
		return new HttpRequest.ResponseCallback() {

			@Override
			public final void onError(int httpStatus) {
				// A non-success HTTP reply ends the login with state 4. The body is not parsed.
				LoginTask.this.result.state = 4;
				LoginTask.this.result.status = httpStatus;
			}

			@Override
			public final void onStream(InputStream content) {
				// Status is fixed at 200 here, because this path only delivers the response body.
				LoginTask.this.result.status = 200;
				// Clear the download queue first: the icons of the delivered products are queued
				// while the response is read.
				DownloadManager.getInstance().clearQueue();

				try {
					// Remembered across events so that a following TEXT event can be tied to its
					// start tag. It is never reset on END_TAG.
					String lastTag = "";
					Hasher sha1 = new Hasher();

					// collects all userdata entries of the response
					HashMap<String, String> userdata = new HashMap<String, String>();

					// These flags gate the nesting. user counts only after userinfo, userdata only
					// after user, products only after userinfo, and product or feed only after
					// products. They are never cleared, so they mean "seen earlier" rather than
					// "currently inside".
					boolean isUserNodeActive = false;
					boolean isUserdataNodeActive = false;
					boolean isProductsNodeActive = false;

					LoginTask.this.parser.setInput(new InputStreamReader(content));
					int eventType = LoginTask.this.parser.getEventType();

					while(eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_TAG) {
							lastTag = LoginTask.this.parser.getName();
							if(lastTag.equals("userinfo")) {
								isUserNodeActive = true;
							}
							else if(lastTag.equals("setting")) {
								String key = LoginTask.this.parser.getAttributeValue(null, "key");
								String value = LoginTask.this.parser.getAttributeValue(null, "value");
								// A setting without a key attribute throws here, and the catch
								// below turns this into state 3.
								if(key.equals("StaticsURL")) {
									if (XaverApplication.getConfiguration().updates.statics == null) {
										XaverApplication.getConfiguration().updates.statics = new XaverConfig.StaticsConfig();
									}

									// remove trailing slash
									if(value.endsWith("/")) {
										value = value.substring(0, value.length() - 1);
									}
									XaverApplication.getConfiguration().updates.statics.baseUrl = value;
								}
							}
							else if(lastTag.equals("user")) {
								if(isUserNodeActive) {
									// isUserdataNodeActive also serves after the loop as the sign
									// that the reply contained a user element.
									LoginTask.this.result.state = 1;
									isUserdataNodeActive = true;
								}
							}
							else if(lastTag.equals("userdata")) {
								if(isUserdataNodeActive) {
									String key = LoginTask.this.parser.getAttributeValue(null, "key");
									String value = LoginTask.this.parser.getAttributeValue(null, "value");
									// Entries with an empty key or value are dropped. For a
									// duplicate key, the later value overwrites the earlier one.
									if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
										userdata.put(key, value);
									}
								}
							}
							else if(lastTag.equals("products")) {
								if(isUserNodeActive) {
									isProductsNodeActive = true;
								}
							}
							else if(lastTag.equals("product") || lastTag.equals("feed")) {
								// iterate through products if available
								if(isProductsNodeActive) {
									String id = LoginTask.this.parser.getAttributeValue(null, "id");
									String display = LoginTask.this.parser.getAttributeValue(null, "display");
									String subdisplay = LoginTask.this.parser.getAttributeValue(null, "subdisplay");
									String url = LoginTask.this.parser.getAttributeValue(null, "url");
									String validTo = LoginTask.this.parser.getAttributeValue(null, "validTo"); // may be null
									String eraseOn = LoginTask.this.parser.getAttributeValue(null, "eraseOn");
									String iconURL = LoginTask.this.parser.getAttributeValue(null, "icon-url");
									String type = LoginTask.this.parser.getAttributeValue(null, "type");
									String position = LoginTask.this.parser.getAttributeValue(null, "position");
									String descriptionlink = LoginTask.this.parser.getAttributeValue(null, "descriptionLink");
									String category = LoginTask.this.parser.getAttributeValue(null, "category");
									String categorysort = LoginTask.this.parser.getAttributeValue(null, "categorySort");
									String classification = LoginTask.this.parser.getAttributeValue(null, "classification");
									String productIdent = LoginTask.this.parser.getAttributeValue(null, "ident");

									// Defaults when the attribute is missing or not a number:
									// position 1, category sort 0, type -1.
									int positionInt = Utils.parseIntOr(position, 1);
									int categorysortInt = Utils.parseIntOr(categorysort, 0);
									int typeInt = Utils.parseIntOr(type, -1); // -1 -> productType is not set

									new StringBuilder("Produkt ermittelt, tag=").append(LoginTask.this.parser.getName())
											.append(", display=").append(display)
											.append(", subdisplay=").append(subdisplay)
											.append(", id=").append(id)
											.append(", validTo=").append(validTo)
											.append(", url=").append(url)
											.append(", icon-url=").append(iconURL)
											.append(", type=").append(type)
											.append(", position=").append(position)
											.append(", descriptionlink= ").append(descriptionlink)
											.append(", category= ").append(category)
											.append(", categorysort= ").append(categorysort)
											.append(", classification= ").append(classification);

									// convert String to Long or set default as 0
									long validToMS = LoginTask.this.parseTimestamp(validTo);
									// A missing eraseOn becomes 0, and saveProducts then derives
									// it from validTo.
									long eraseOnMS = LoginTask.this.parseTimestamp(eraseOn);

									// use null if feed url is empty
									if("".equals(url)) {
										// An empty feed URL is stored as null, while a missing one
										// is already null.
										url = null;
									}

									// a product without a category goes into the untitled section
									if(category == null) {
										category = "";
									}

									// hash the product values to verify the product ident
									String clientIdentString = id + (validTo != null ? validTo : "")
											+ Settings.Secure.getString(LoginTask.this.context.getContentResolver(), "android_id")
											+ XaverApplication.getConfiguration().general.app.appSecret;
									String clientIdent = sha1.hash(clientIdentString).toUpperCase();

									// only accept product if check was successful
									if(productIdent != null && productIdent.toUpperCase().equals(clientIdent)) {
										// New products start at version 0 with the display name
										// "Originalversion". saveProducts writes these only on
										// insert.
										Product product = new Product(id, display, subdisplay,
												0, "Originalversion", validToMS, eraseOnMS,
												url, iconURL, typeInt, positionInt, descriptionlink,
												category, categorysortInt, classification);

										// download the product icon unless kiosk mode is enabled
										if((product.iconUrl != null) && !KioskBuilder.isKioskEnabled()) {
											// Icons are queued into the queue that was cleared at
											// the start of onStream. Only accepted products queue
											// their icon.
											DownloadManager.getInstance().enqueue(iconURL, product.getIconFile(), false);
										}

										LoginTask.this.products.add(product);
									} else {
										String.format("Produkt hat die Identitätsprüfung nicht bestanden!, productId=%s, productDisplay=%s, expectedHash=%s, productIdent=%s", id, display, clientIdent, productIdent);
									}
								}
							}
							else if(lastTag.equals("error")) {
								// reached error message from server
								String errorCode = LoginTask.this.parser.getAttributeValue(null, "errorCode");
								if(errorCode != null) {
									// A non-numeric errorCode throws NumberFormatException, so the
									// login ends with state 3 instead of 4.
									Integer.parseInt(errorCode);
								}
								LoginTask.this.result.message = LoginTask.this.parser.getAttributeValue(null, "errorMessage");

								LoginTask.this.result.state = 4;
							}
						}
						else if(eventType == XmlPullParser.TEXT) {
							// Text inside a loginerror element becomes the message and sets state
							// 4. lastTag identifies the enclosing element.
							if(lastTag.equals("loginerror")) {
								new StringBuilder("Fehler beim Login, message=").append(LoginTask.this.parser.getText());
								LoginTask.this.result.state = 4;
								LoginTask.this.result.message = LoginTask.this.parser.getText();
							}
						}

						eventType = LoginTask.this.parser.next();
					}

					if (!isUserdataNodeActive) {
						// result.state starts at 1, so a reply without a user element under
						// userinfo and without any error tag would otherwise count as a success.
						// Here it becomes state 3 with an error. A state of 4 is kept.
						if (LoginTask.this.result.state == 1) {
							LoginTask.this.result.state = 3;
							LoginTask.this.result.error = new IllegalArgumentException("Login-Antwort ist ungültig.");
						}
					}

					if (LoginTask.this.result.state == 1) {
						if (KioskBuilder.isKioskEnabled()) {
							KioskBuilder.downloadKioskPage();
						}

						/* Calling the application's {@link XaverApplication#clearAllData} method to reset
						 * this application's stored contents if another user logged in.
						 */
						String lastLoginUsername = UserDataStore.getUserValue("lastLoginUsername");
						// Data is cleared only when a previous user exists and differs. On the
						// very first login, lastLoginUsername is null and nothing is cleared.
						String username = UserDataStore.getUserValue("login");
						if (lastLoginUsername != null && !lastLoginUsername.equals(username)) {
							// the login data of the user who has just logged in stay
							String password = UserDataStore.getUserValue("password");
							// Password and sec are read before clearAllData, so they can be
							// written back to the preferences afterwards, together with the login
							// name.
							String secret = UserDataStore.getUserValue("sec");
							XaverApplication.clearAllData(LoginTask.this.context);
							XaverApplication.runUpdateMigration(LoginTask.this.context);
							XaverApplication.preferences.edit().putString("password", password).putString("sec", secret).commit();
							UserDataStore.setUserValue("login", username);
						}
						UserDataStore.setUserValue("lastLoginUsername", username);

						// inserting userdata into database
						DatabaseManager.Database databaseManager = DatabaseManager.getInstance();
						SQLiteDatabase db = databaseManager.getAccountDatabase();
						// One non-exclusive transaction covers the userdata writes, saveProducts
						// and eraseOldProducts. setTransactionSuccessful runs before
						// endTransaction so that they are committed.
						db.beginTransactionNonExclusive();

						Iterator<String> it = userdata.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							String value = userdata.get(key);

							UserDataStore.setUserValue(key, value);
						}

						// saveProducts runs first. eraseOldProducts then compares every stored
						// product against products and skips those just delivered.
						LoginTask.this.saveProducts();
						LoginTask.this.eraseOldProducts();

						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();

						// Runs after the transaction has ended, then refreshes the DatabaseManager
						// cache.
						LoginTask.this.downloadIcons();
						DatabaseManager.getInstance().refreshCache();
					}

					// update last login time in both success and fail case
					if ((LoginTask.this.mode == 1) || (LoginTask.this.mode == 2)) {
						// statistics mode: the last login time is not updated
					}
					else {
						// Reached only when parsing and storing finish. An exception jumps to the
						// catch, which records state 3 and leaves the stored credentials as they
						// are.
						if(LoginTask.this.result.state == 1) {
							// Stores the current time in milliseconds as a decimal string.
							UserDataStore.setUserValue("lastLogin", String.format("%d", (new Date()).getTime()));
							UserDataStore.setUserValue("userHasAlreadyLoggedIn", "true");
						}
						else {
							// delete usertoken or other auth. information
							UserDataStore.clearCredentials();
						}
					}
				} catch (Exception e) {
					// Any exception while parsing or storing, including a null parser, ends up as
					// state 3 with the exception kept.
					LoginTask.this.result.state = 3;
					LoginTask.this.result.error = e;
				}
			}
		};
	}

	/**
	 * Speichert {@link LoginTask#products} in die Tabelle "products". Fuer
	 * bereits vorhandene Produkte werden die Eintraege aktualisiert.
	 */
	private void saveProducts() {
		DatabaseManager.Database databaseManager = DatabaseManager.getInstance();
		SQLiteDatabase db = databaseManager.getAccountDatabase();
		// Existing ids are read once before the loop and decide between insert and update for each
		// delivered product.
		List<String> productIds = ProductStore.getAllProductIds();

		long eraseDelay = XaverApplication.getConfiguration().authentication.getDenyWaitingMillis();

		for(Product product : this.products) {
			ContentValues values = new ContentValues();
			values.put("display", product.displayName);
			values.put("subdisplay", product.subDisplay);
			values.put("validto", product.validTo);
			values.put("feedurl", product.feedUrl);
			values.put("iconurl", product.iconUrl);
			values.put("type", product.type);
			values.put("position", product.position);
			values.put("descriptionlink", product.descriptionLink);
			values.put("category", product.category);
			values.put("categorysort", product.categorySort);
			values.put("classification", product.classification);

			// Example: validTo 1000 and a deny delay of 500 give eraseon 1500. When both validTo
			// and eraseOn are 0, eraseon stays 0.
			if (product.eraseOn == 0) { // if it's not set, we need to set it
				if (product.validTo == 0) // if valid to is not set either, we don't set eraseon
					values.put("eraseon", 0);
				else
					values.put("eraseon", product.validTo + eraseDelay);
			}
			else {
				values.put("eraseon", product.eraseOn);
			}

			// id and the version columns are written only on insert, so an update keeps the stored
			// version values.
			if(!productIds.contains(product.productId)) {
				values.put("id", product.productId);
				values.put("currversion", product.currentVersion);
				values.put("currversiondisplay", product.currentVersionDisplay);
				db.insert("products", null, values);
			}
			else {
				ProductStore.updateProductValues(product.productId, values);
			}
		}
	}

	/**
	 * Markiert alle Produkte der lokalen Datenbank, die nicht in
	 * {@link LoginTask#products} enthalten sind und fuer die
	 * {@link Product#isNotExpired} zutrifft, als abgelaufen und plant ihre
	 * Loeschung ein.
	 */
	private void eraseOldProducts() {
		long now = (new Date()).getTime();
		// Every product removed here gets the same erase time: now plus the deny delay.
		long eraseOn = now + XaverApplication.getConfiguration().authentication.getDenyWaitingMillis();
		boolean isProductInList;
		List<Product> oldProducts = ProductStore.getProducts(); // all products currently stored in the DB
		ContentValues values;

		for(Product oldProduct : oldProducts) {
			isProductInList = false;

			// check whether the product was delivered by the server
			for(Product product : this.products) {
				// Matches by productId with a linear scan over the delivered list for each stored
				// product.
				if(product.productId.equals(oldProduct.productId)) {
					isProductInList = true;
					break;
				}
			}

			// Only products that are still valid are changed. Expired ones keep their earlier
			// eraseon. Setting validto to now marks the product as expired.
			if(!isProductInList && Product.isNotExpired(oldProduct.validTo)) {
				// erase product
				values = new ContentValues();
				values.put("eraseon", eraseOn);
				values.put("validto", now); // set valid to, to now to mark it as expired
				ProductStore.updateProductValues(oldProduct.productId, values);
			}
		}
	}

	/**
	 * Loescht abgelaufene, nicht installierte Produkte und startet das
	 * Loeschen der zur Loeschung vorgesehenen Produkte.
	 */
	private void downloadIcons() {
		// first, seek for expired but not installed products and delete them
		List<Product> oldProducts = ProductStore.getExpiredProducts();

		for(Product prod : oldProducts) {
			// Installed expired products are not deleted here. They are left for the
			// DeleteProductTask below.
			if(!prod.isInstalled()) {
				ProductStore.deleteProduct(context, prod, false);
			}
		}

		// run an erase task at the end of this task to remove products that are scheduled for deletion
		List<Product> affectedProducts = ProductStore.getProductsToErase();
		// The DeleteProductTask is started only when at least one product is scheduled for
		// erasure.
		if (affectedProducts.size() != 0) {
			new DeleteProductTask(this.context, affectedProducts).execute();
		}
	}

	/**
	 * Builds the parameters first and the callback second, then sends both with the request to the
	 * configured login URL.
	 */
	public final void startLogin() {
		// create login http post data
		Map<String, String> loginParams = this.buildLoginParams();

		// the callback to be executed at end of request (or on error)
		ResponseCallback callback = this.createCallback();

		// create request object
		HttpRequest request = new HttpRequest(XaverApplication.getConfiguration().authentication.loginUrl.url, loginParams, callback);
		request.execute();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Always returns null. The outcome is available only through result.
		this.startLogin();
		return null;
	}
}
