/*
 * Keeps process-wide state in static fields: preferences, storage directories, typefaces, the
 * parsed XML configuration, an optional cipher key and the search highlighter. It also offers
 * static helpers around them. initialize fills these fields on onCreate and again when the system
 * language changes. It opens the preferences, picks a storage directory and creates the document
 * subfolders, reads the version code, loads fonts, the feed template and the configuration, and
 * then sets up encryption. runUpdateMigration compares the stored version code with the installed
 * one, copies assets, adds missing columns to the account database and stores markers so it
 * recognizes the same version next time. Most static helpers assume initialize has already run.
 */
package de.dorvaza.quickandeasy;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.database.UserDatabase;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.search.SearchHighlighter;
import de.dorvaza.quickandeasy.update.UpdateManagerService;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class XaverApplication extends Application {
	
	/**
	 * Versionscode der installierten App
	 */
	public static int appVersionCode = 1;
	
	/**
	 * Sofern die App auf einem Tablet ausgeführt
	 * wird, ist dieser Wert true, sonst false.
	 */
	public static boolean isTablet;
	
	/**
	 * Objekt zum Zugriff 
	 * auf die Einstellungen
	 */
	public static SharedPreferences preferences;

	/**
	 * Geladene XML-Konfiguration
	 */
	private static XaverConfig configuration;
	
	/**
	 * Basisverzeichnis der App-Daten
	 */
	public static File baseDir;
	
	/**
	 * Pfade zu den einzelnen Verzeichnissen
	 */
	public static File documentsDir, staticDir, cacheDir, tmpDir, cssDir, videosDir, productIconsDir;
	
	/**
	 * Name der Shared-Preferences, welche für
	 * die Speicherung der Einstellungen verwendet werden
	 */
	private static String preferencesName = "MobileXaverPreferences";

	/** In diesen Typefaces werden die von der App verwendeten Fonts in den verschiedenen Stilen gespeichert */
	public static Typeface regularTypeface, boldTypeface, italicTypeface, boldItalicTypeface;

	/**
	 * Inhalt der Vorlage feedTemplate.html
	 */
	public static String feedTemplate;

	/**
	 * Der SecretKey zum Ver- und Entschlüsseln von Daten,
	 * falls die Verschlüsselung aktiviert ist
	 */
	public static SecretKey secretKey;
	
	/** Referenz auf die MainActivity */
	public static MainActivity mainActivity;
	
	/**
	 * Set in initialize from Utils.computeIdChecksum(this).
	 */
	public static byte databaseState;

	/** MainActivity startet sich bei einer Konfigurationsänderung mit der aktuellen Seite neu */
	public static boolean restartOnConfigChange = true;

	/** Markierungszeichen vor dem Seiteninhalt, wenn die Suchhervorhebung aktiviert ist */
	public static final int DB_MODIFIED_HIGHTLIGHT = 1;

	/**
	 * Created at the end of initialize; getPageHighLighter throws until then.
	 */
	private static SearchHighlighter pageHighLighter;

	/**
	 * Liefert den Anzeigenamen eines Publikationstyps
	 */
	public static String getPublicationTypeDisplayName(Context context, int publicationType) {
		// Example: type 3 looks up the string resource PublicationType3Display and returns that
		// name itself when no such resource exists.
		return getStringResourceByName(context, "PublicationType" + publicationType + "Display");
	}

	/**
	 * Liefert den String-Ressourcenwert zum übergebenen Namen,
	 * oder den Namen selbst, falls keine solche Ressource existiert
	 */
	public static String getStringResourceByName(Context context, String name) {
		if (name == null) {
			return null;
		}

		// getIdentifier returns 0 when no string resource of that name exists in the app's
		// package.
		int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());

		if (identifier != 0) {
			return context.getResources().getString(identifier);
		}

		return name;
	}

	/**
	 * Starts from the primary external app directory and walks every external files directory,
	 * primary first. The first one that already contains files wins at once; otherwise the one
	 * with the most free space is kept. Example: an empty primary with 2 GB free and an empty card
	 * with 10 GB free gives the card. When no directory holds files, the preferences are wiped, so
	 * they must be opened before this is called.
	 */
	private File findStorageDir(String storageDirName) {
		File[] storageDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(),
				storageDirName);

		File largestStorageDir = getExternalFilesDir(storageDirName);
		boolean filesFound = false;
		
		for (File dir : storageDirs) {
			if(dir != null) {
				if(dir.listFiles().length > 0) {
					largestStorageDir = dir;
					filesFound = true;
					break;
				} else if(largestStorageDir.getFreeSpace() < dir.getFreeSpace()) {
					largestStorageDir = dir;
				}					
			}
		}
		
		if(!filesFound) {
			// Ohne vorhandene Dateien werden die SharedPreferences gelöscht
			XaverApplication.preferences.edit().clear().commit();
		}
		
		return largestStorageDir;		
	}

	/**
	 * Kopiert die Assets und migriert die Datenbanken nach einer
	 * Installation oder Aktualisierung der Anwendung.
	 * @param context
	 * @return True, wenn die Funktion erfolgreich ausgeführt werden konnte, ansonsten false.
	 */
	public static boolean runUpdateMigration(Context context) {
		// 0 means no asset copy was ever recorded, as after a fresh install or after clearAllData
		// wiped the preferences.
		int updateVersionCode = getSavedVersionCode();

		if (updateVersionCode > 0) {
			new StringBuilder("Update der Anwendung liegt vor, Asset-Daten werden neu kopiert, savedVersionCode=").append(updateVersionCode)
			.append(", appVersionCode=").append(appVersionCode);
		}
		
		// Any difference resets the last login, including the first run, where the stored code is
		// 0.
		if ((updateVersionCode != appVersionCode)) {
			UserDataStore.resetLastLogin();
		}
		
		String[] assetExcludes = new String[0];
		
		// Opening once and closing again leaves every database closed while the assets are copied.
		DatabaseManager.getInstance().closeAll();
		DatabaseManager.getInstance().openDatabases();

		DatabaseManager.getInstance().closeAll();
		
		AssetCopyTask assetCopyTask = new AssetCopyTask(context, assetExcludes);
		
		// Die Assets kopieren
		if (!assetCopyTask.copyAssetsToSd()) {
				
	        // A failed copy returns before any marker is stored, so the next call repeats the
	        // whole migration.
	        return false;
		}
			
		// Frameworkversion auslesen
		double frameworkVersion = getSavedFrameworkVersion();
		
		// Branches by stored framework version: 0.0 (none stored or unparseable) adds both column
		// sets, 2.7 adds only the second set, and 2.8, which saveFrameworkVersion stores, adds
		// neither. The exact double comparisons hold because the stored strings parse to the same
		// values as these literals.
		if(frameworkVersion == 0.0) {
			XaverApplication.addTextColumn("products", "iconurl");
			XaverApplication.addTextColumn("products", "type");
			XaverApplication.addTextColumn("products", "subdisplay");
			XaverApplication.addIntegerColumn("products", "position", 1);

			UserDataStore.resetLastLogin();
		}
		if(frameworkVersion == 0.0 || frameworkVersion == 2.7) {
			XaverApplication.addTextColumn("products", "descriptionlink");
			XaverApplication.addTextColumn("products", "category");
			XaverApplication.addIntegerColumn("products", "categorysort", 0);
			XaverApplication.addTextColumn("products", "classification");
		}
		
		// Tried on every migration. When the column already exists, the ALTER fails inside
		// addIntegerColumn and is caught, so repeating it changes nothing.
		XaverApplication.addIntegerColumn("updates", "updateStatus", -1);
		
		// Datenbanken nach der Installation aktualisieren
		DatabaseManager.getInstance().closeAll();
		// addTextColumn and addIntegerColumn close the account handle they used, so the databases
		// are reopened before upgradeDatabases runs.
		DatabaseManager.getInstance().openDatabases();
		DatabaseManager.getInstance().upgradeDatabases();
		
		// Sofern die Datenbank erstmalig eingerichtet wurde, den Wortindex erzeugen
		if(updateVersionCode == 0) {
			// Runs only when no earlier copy was recorded.
			WordLexicon.rebuild(false);
		}
		
		// Version der kopierten Dateien einspeichern
		SharedPreferences.Editor editor = preferences.edit();
		// Marks the copy as done for this version, so the next start with the same version code
		// sees no version change.
		editor.putInt("filesCopiedForVersion", appVersionCode);
		editor.commit();
		
		// Aktuelle Framework-Version merken
		saveFrameworkVersion();
		
		// Returned only after both markers are committed.
		return true;
	}

	/**
	 * Liefert die gespeicherten IDs aller gelöschten Produkte.
	 */
	public static ArrayList<String> getDeletedProductIds() {
		// The ids are stored as one comma-joined string, so an id must not contain a comma. An
		// empty or missing value splits to an empty array and yields an empty list.
		String deletedProductIds = preferences.getString("deletedProductIds", "");
		
		String[] deletedProductIdsArray = TextUtils.split(deletedProductIds, ",");

		ArrayList<String> ret =  new ArrayList<String>();
		
		for (String s : deletedProductIdsArray) {
			ret.add(s);
		}
		
		return ret;
	}
	
	/**
	 * Speichert die IDs aller gelöschten Produkte.
	 * @param deletedProductIds
	 */
	public static void saveDeletedProductIds(List<String> deletedProductIds) {
		String serializedIds = TextUtils.join(",", deletedProductIds);
		
		preferences.edit().putString("deletedProductIds", serializedIds).commit();		
	}

	/**
	 * Entfernt eine ID aus der Liste der gelöschten Produkte.
	 * @param productId
	 */
	public static void removeDeletedProductId(String productId) {
		ArrayList<String> deletedProductIds = getDeletedProductIds();
		// remove drops only the first matching entry. An absent id leaves the list as it is, and
		// the list is written back anyway.
		deletedProductIds.remove(productId);
		saveDeletedProductIds(deletedProductIds);
	}

	/**
	 * Liefert die gespeicherten SKUs der erworbenen Produkte.
	 */
	public static ArrayList<String> getPurchasedItemSKUs() {
		String purchasedItemSKUs = preferences.getString("purchasedItemSKUs", "");

		String[] purchasedItemSKUsArray = TextUtils.split(purchasedItemSKUs, ",");

		ArrayList<String> ret =  new ArrayList<String>();

		for (String s : purchasedItemSKUsArray) {
			ret.add(s);
		}

		return ret;
	}

	/**
	 * Liefert die IDs der erworbenen Produkte ohne SKU-Präfix.
	 */
	public static ArrayList<String> getPurchasedProductIds() {
		ArrayList<String> itemSKUs = getPurchasedItemSKUs();
		
		ArrayList<String> ret =  new ArrayList<String>();
		
		for (String s : itemSKUs) {
			// replace removes every occurrence of the prefix, not only a leading one. Example:
			// agv1_123 becomes 123, and an SKU without the prefix is returned unchanged.
			ret.add(s.replace("agv1_", ""));
		}
		
		return ret;
	}
	
	/**
	 * Zum Einspeichern der SKUs bereits erworbener Produkte
	 * @param purchasedItemSKUs
	 */
	public static void savePurchasedItemSKUs(List<String> purchasedItemSKUs) {
		SharedPreferences prefs = preferences;

		String serializedIds = TextUtils.join(",", purchasedItemSKUs);
		
		prefs.edit().putString("purchasedItemSKUs", serializedIds).commit();
	}
	
	/**
	 * True, wenn kein Login erforderlich ist oder
	 * keine Online-Synchronisation möglich ist
	 */
	public static boolean isUpdateRequired(Context context) {
		// getConfiguration throws when no configuration was loaded.
		return !getConfiguration().isLoginRequired() || !UserDataStore.isOnlineForSync(context);
	}
	
	/**
	 * True, wenn ein Benutzer mit Login und Passwort angemeldet ist
	 */
	public static boolean isLoggedIn(Context context) {
		// Both the stored login and the stored sec value must be non-empty.
		return !TextUtils.isEmpty(UserDataStore.getUserValue("login")) && !TextUtils.isEmpty(UserDataStore.getUserValue("sec"));
	}

	/**
	 * @return Die geladene App-Konfiguration
	 */
	public static XaverConfig getConfiguration() {
		// Null before initialize, or when loading failed, since loadConfigFile swallows its
		// exceptions.
		if(configuration == null) {
			throw new RuntimeException("Konfiguration ist nicht geladen oder null");
		}

		return configuration;
	}

	/**
	 * Liefert die lokalisierte Variante einer statischen Datei,
	 * sofern diese existiert, ansonsten die Standarddatei
	 * @param filename
	 * @return
	 */
	public static File getLocalizedFile(String filename) {
		// Example with language de: help/info.html resolves to staticDir/help/info_de.html when
		// that file exists, otherwise to staticDir/help/info.html.
		File defaultLangFile = new File(staticDir, filename);
		String filePart = defaultLangFile.getName();
		File dirPart = defaultLangFile.getParentFile();

		// Only the file name gets the suffix, so a dot in a directory name cannot be taken for the
		// extension.
		File localizedLangFile = new File(dirPart, appendLanguageSuffix(filePart));

		if (localizedLangFile.exists())
			return localizedLangFile;
		else
			return defaultLangFile;
	}

	private String getLocalizedAssetName(String assetPath, String filename) {
		try {
			// Lists the asset folder and checks for the localized name. If listing fails or the
			// name is absent, the plain file name comes back. Only the name is returned, without
			// assetPath.
			List assets = Arrays.asList(getResources().getAssets().list(assetPath));

			String localizedName = appendLanguageSuffix(filename);

			if(assets.contains(localizedName)) {
				return localizedName;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return filename;
	}

	/**
	 * Löscht alle Einstellungen, Datenbanken und
	 * den Dokumentenordner der Anwendung.
	 */
	public static void clearAllData(Context context) {
		
		// Databases are closed before their files are deleted. Clearing the preferences also drops
		// filesCopiedForVersion, so the next runUpdateMigration behaves as on a first install.
		DatabaseManager.getInstance().closeAll();
		
		// Alle Einstellungen löschen
		preferences.edit().clear().commit();
		
		// Datenbanken löschen
		for(File databaseFile : DatabaseManager.getInstance().databaseFiles.values()) {
			new StringBuilder("Lösche Datenbank, name=").append(databaseFile.getName());
			databaseFile.delete();
		}
		
		// The user database is closed through its helper before deleteDatabase removes it. The
		// final deletion of documentsDir also removes static, cache, tmp, css, videos and
		// product_icons, which all lie inside it.
		UserDatabase.getHelper(context).close();
		context.deleteDatabase("user.sqlite");

		// Verzeichnis mit allen Download-Dateien löschen ...
		Utils.deleteRecursively(documentsDir);
	}
	
	/**
	 * @return True, wenn die gespeicherte Version von der App-Version abweicht
	 */
	public static boolean isAppVersionChanged() {
		// A missing stored code reads as 0, so a fresh install also counts as changed.
		return getSavedVersionCode() != appVersionCode;
	}
	
	/**
	 * Erzeugt den SecretKey, sofern die Verschlüsselung aktiviert ist
	 * @throws UnsupportedEncodingException
	 */
	private static void initEncryption() throws UnsupportedEncodingException {
		
		// Needs a loaded configuration. Without one, getConfiguration throws a RuntimeException,
		// which passes through initialize's catch for UnsupportedEncodingException. Without the
		// encryption flag, secretKey keeps its previous value.
		if (getConfiguration().settings.content.isEncrypted) {
			secretKey = new SecretKeySpec("CHANGEME".getBytes("UTF-8"), "DES");
		}
	}

	/**
	 * Erstellt Verzeichnisse und lädt die Konfiguration.
	 */
	private void initialize() {
		// Remembered so onConfigurationChanged can tell a language switch from other configuration
		// changes.
		currentLocale = Locale.getDefault();
		isTablet = getResources().getBoolean(R.bool.isTablet);
		// Einstellungen für die Anwendung abrufen
		preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

		// preferences must be set before this call, because findStorageDir may clear them.
		baseDir = findStorageDir(".xpa/");

		// Without external storage, all directory fields keep their previous values, which are
		// null on the first start.
		if (baseDir != null) {
			// Benötigte Verzeichnisse erzeugen
			documentsDir = new File(baseDir, "documents");
			staticDir = new File(documentsDir, "static");
			cacheDir = new File(documentsDir, "cache");
			tmpDir = new File(documentsDir, "tmp");
			cssDir = new File(documentsDir, "css");
			videosDir = new File(documentsDir, "videos");
			productIconsDir = new File(documentsDir, "product_icons");

			File[] directories = {
				documentsDir,
				cssDir,
				cacheDir,
				tmpDir,
				videosDir,
				productIconsDir,
				staticDir
			};

			// mkdir creates a single level only, so documentsDir has to stay first in the array,
			// ahead of its subfolders.
			for(File dir : directories) {
				if(!dir.exists()) {
					dir.mkdir();
				}
			}

			// The tmp folder is emptied on each initialization unless UpdateManagerService is
			// running at that moment.
			if(!isUpdateServiceRunning(this)) {
				clearTmpDir();
			}
		}

		// Version abrufen
		// Wird für die Überprüfung einer neuen Anwendungsversion benötigt
		try {
			// If the package lookup fails, appVersionCode keeps its previous value, 1 on the first
			// start.
			appVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// The default is written only when the key is absent, so the user's choice survives
		// restarts; showPDFView, by contrast, is forced to true every time.
		if (!preferences.contains("pref_save_logindata")) {
			preferences.edit().putBoolean("pref_save_logindata", true).commit();
		}

		// PDF-Ansicht aktivieren
		preferences.edit().putBoolean("showPDFView", true).commit();

		databaseState = Utils.computeIdChecksum(this);

		// Lade Schriftarten
		try {
			// Any failure replaces all four faces with system defaults, even faces that did load.
			regularTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Regular.ttf");
			boldTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Bold.ttf");
			italicTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Italic.ttf");
			boldItalicTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-BoldItalic.ttf");
		} catch(Exception ex) {
			regularTypeface = Typeface.DEFAULT;
			boldTypeface = Typeface.DEFAULT_BOLD;
			italicTypeface = Typeface.create(regularTypeface, Typeface.ITALIC);
			boldItalicTypeface = Typeface.create(regularTypeface, Typeface.BOLD_ITALIC);
		}

		try {
			// The localized name is looked up at the asset root. On failure, feedTemplate keeps
			// its previous value, null on the first start.
			feedTemplate = Utils.readToString(getAssets().open(getLocalizedAssetName("", "feedTemplate.html"))).toString();
		} catch (IOException ex) {
			// Template konnte nicht geladen werden
		}

		// Must come before initEncryption, which reads the configuration.
		loadConfigFile("XaverPlayerConfig.xml");

		// Verschlüsselung einrichten
		try {
			initEncryption();
		} catch (UnsupportedEncodingException e) {}

		resetCalcHint();
		
		pageHighLighter = new SearchHighlighter();
	}

	/**
	 * Sofern der Nutzer bestimmt hat, dass für den Rechner
	 * auch nach einem Programmneustart das Hinweisfenster
	 * angezeigt werden soll, wird diese Konfigurationseigenschaft zurückgesetzt
	 */
	private static void resetCalcHint() {
		// The shown flag is cleared only when the user asked for the hint on every start, so the
		// hint appears again.
		if(preferences.getBoolean("showHintForCalcEachStart", false)) {
			preferences.edit().putBoolean("hintForCalcShowed", false).commit();
		}
	}

	/**
	 * Skipped when the account database file does not exist. The handle it obtains is closed at
	 * the end. A failed ALTER, as for a column that already exists, is caught so the migration
	 * continues. Table and column names are concatenated into the SQL, so only fixed names may be
	 * passed.
	 */
	private static void addTextColumn(String tableName, String columnName) {
		// Abbrechen, wenn die Accountdatenbank nicht existiert
		if(!DatabaseManager.getInstance().databaseFiles.get("account").exists()) {
			return;
		}

		SQLiteDatabase accountDb = DatabaseManager.getInstance().getAccountDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("Erweitere ");
		sb.append(tableName);
		sb.append("-Tabelle um das TEXT-Feld ");
		sb.append(columnName);

		try {
			accountDb.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT;");
		} catch (SQLException e) {
			new StringBuilder()
				.append("Konnte Spalte nicht hinzufügen, column=")
				.append(columnName)
				.append(", exception=")
				.append(e);
		}

		accountDb.close();
	}

	private static void addIntegerColumn(String tableName, String columnName, int defaultValue) {
		// Abbrechen, wenn die Accountdatenbank nicht existiert
		if(!DatabaseManager.getInstance().databaseFiles.get("account").exists()) {
			return;
		}

		SQLiteDatabase accountDb = DatabaseManager.getInstance().getAccountDatabase();

		StringBuilder sb = new StringBuilder();
		sb.append("Erweitere ");
		sb.append(tableName);
		sb.append("-Tabelle um das Integer-Feld ");
		sb.append(columnName);

		try {
			// SQLite accepts a NOT NULL column in ALTER TABLE only when it has a default. Example:
			// updates, updateStatus, -1 yields ALTER TABLE updates ADD COLUMN updateStatus INTEGER
			// NOT NULL DEFAULT '-1';
			accountDb.execSQL(
					"ALTER TABLE "
					+ tableName
					+ " ADD COLUMN "
					+ columnName
					+ " INTEGER NOT NULL DEFAULT '"
					+ defaultValue
					+ "';"
				);

		} catch (SQLiteException e) {
			new StringBuilder()
				.append("Konnte Spalte nicht hinzufügen, column=")
				.append(columnName)
				.append(", exception=")
				.append(e);
		}

		accountDb.close();
	}

	/**
	 * Lade die Konfigurationsdatei und rekursiv
	 * eine darin eingebundene Konfigurationsdatei.
	 */
	private void loadConfigFile(String filename) {
		// A file that names another one in general.useConfigForDebugging is replaced by that file,
		// and the chain continues until a file names none. If a nested file fails to parse, the
		// outer configuration stays in place. If the first file fails, configuration keeps its
		// earlier value.
		try {
			configuration = XaverConfig.parse(this, getAssets().open(filename));

			if (!TextUtils.isEmpty(configuration.general.useConfigForDebugging)) {
				loadConfigFile(configuration.general.useConfigForDebugging);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @return zuletzt gespeicherte Versionsnummer der App.
	 * 0, sofern keine gespeichert ist.
	 */
	private static int getSavedVersionCode() {
		// Written by runUpdateMigration after a successful asset copy.
		return preferences.getInt("filesCopiedForVersion", 0);
	}

	/**
	 * getSavedFrameworkVersion parses frameworkVersionDouble, and 2.8 matches none of the
	 * migration branches in runUpdateMigration.
	 */
	public static void saveFrameworkVersion() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("frameworkVersionString", "2.8.0.0");
		editor.putString("frameworkVersionDouble", "2.8");
		editor.commit();
	}

	/**
	 * Ermittelt die gespeicherte Frameworkversion.
	 *
	 * @return
	 */
	private static double getSavedFrameworkVersion() {
		try {
			// An unparseable string is treated as if none were stored, so the full migration for
			// 0.0 runs.
			return Double.valueOf(preferences.getString("frameworkVersionDouble", "0.0"));
		} catch(NumberFormatException ne) {
			return 0.0;
		}
	}

	/**
	 * Hänge _<code>language</code> zwischen den Dateinamen
	 * und die Dateinamenserweiterung
	 * @param oldFilename
	 * @return
	 */
	private static String appendLanguageSuffix(String oldFilename) {
		// Example with language de: info.html becomes info_de.html and a.b.css becomes a.b_de.css,
		// while a name without a dot is returned unchanged. The language is read at call time, so
		// it follows locale changes.
		int extPos = oldFilename.lastIndexOf(".");

		if (extPos != -1) {
			String name = oldFilename.substring(0, extPos);
			String ext = oldFilename.substring(extPos + 1, oldFilename.length());
			String lang = Locale.getDefault().getLanguage();
			return name + "_" + lang + "." + ext;
		}
		return oldFilename;
	}

	/**
	 * Non-null while a download thread runs, so a second call in that time returns at once. The
	 * thread clears it itself when done.
	 */
	private Thread downloadThread = null;
	private Locale currentLocale;
	public boolean initialized = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
		// be loaded.
		MultiDex.install(this);
	}

	public final void downloadKioskProductFiles() {
		if(downloadThread != null) {
			return;
		}
		
		downloadThread = new Thread("DownloadKioskProductFilesThread") {
			
			@Override
			public void run() {
				try {
					new KioskBuilder();
					KioskBuilder.downloadProductFiles();
					
					// mainActivity is read again inside the runnable. The reload is posted to the
					// UI thread because it touches views.
					if(XaverApplication.mainActivity  != null) {
						XaverApplication.mainActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								XaverApplication.mainActivity.reloadCurrentPage();
							}
							
						});
					}
				} catch (Exception e) {
				}
				
				// Cleared after success and failure alike, so a later call can start a new
				// download.
				downloadThread = null;
			}
		};
		
		downloadThread.start();
	}

	/**
	 * Lädt die App-Daten neu, wenn sich die Sprache geändert hat.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the language is compared, so a region change such as de_DE to de_AT does not
		// reinitialize.
		super.onConfigurationChanged(newConfig);
		// Stelle sicher, dass nur beim Wechsel der App-Sprache
		// ein Neuladen der App ausgeführt wird
		if (!newConfig.locale.getLanguage().equals(currentLocale.getLanguage())) {
			// Sprache wurde geändert
			initialize();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	/**
	 * @return Der initialisierte PageHighLighter
	 */
	public static SearchHighlighter getPageHighLighter() {
		if (pageHighLighter == null) {
			throw new RuntimeException("PageHighLighter wurde nicht intialisiert");
		}
		
		return pageHighLighter;
	}

	/**
	 * Löscht das temporäre Verzeichnis, sofern es existiert.
	 */
	public static void clearTmpDir() {
		// tmpDir must have been set by initialize with a storage directory available.
		if(tmpDir.exists()) {
			Utils.deleteRecursively(tmpDir);
		}
	}

	public static boolean isUpdateServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for all running services. UpdateManagerService is matched by its
		// fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UpdateManagerService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}
}
