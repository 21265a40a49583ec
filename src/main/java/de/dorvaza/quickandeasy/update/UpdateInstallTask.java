/*
 * Downloads and installs product updates on a background thread and reports the outcome through
 * the service's state and notifications. runUpdate asks UpdateChecker for the pending updates and
 * stores them on the service. installUpdates then takes each product in turn: downloadProduct
 * fetches its files into downloadedFiles, and installProduct merges each .sqlite file into the
 * product database and copies every other file under the base directory. The steps share request,
 * currentProduct, downloadedFiles and progressStep, which onProgressUpdate reads on the UI thread.
 * Every step returns an integer code (3 success, 1 abort, 4 check failed, 11 install failed), and
 * onPostExecute turns that code into the final notification.
 */
package de.dorvaza.quickandeasy.update;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.database.OrdersTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.PostingsTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.TocStore;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.login.LoginTask;
import de.dorvaza.quickandeasy.util.HttpRequest;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AsyncTask zum Download von Updates und dem Einbinden in die Datenbank.
 */
public class UpdateInstallTask extends AsyncTask<Void, ProductUpdate, Integer> {

	private static final String TAG = "UpdateInstallTask";
	
	/**
	 * Code returned when the task is cancelled or the user declines a retry. As a constant
	 * variable it can also serve as a case label in onPostExecute.
	 */
	public final int abortResult = 1;
	private UpdateManagerService service;
	private UpdateRequest request;
	private String productId = null;
	/**
	 * Starts closed, so block() after a failed download waits until another thread opens it.
	 * retryRequested should be set before that, because it is read right after the wait.
	 */
	public ConditionVariable retryCondition;
	public boolean retryRequested = false;
	
	/**
	 * Counts the finished steps of one database merge, from 0 to 6, and onProgressUpdate shows it
	 * against a maximum of 6.
	 */
	public int progressStep = 0; 
	/**
	 * Set by installUpdates before each download. The download and install error paths write its
	 * error, and case 11 of onPostExecute reads its description and exception.
	 */
	public ProductUpdate currentProduct = null;
		
	/**
	 * Konstruktor.
	 * @param service Service
	 * @param productId <code>null</code>, wenn alle Updates geprüft werden sollen. Ansonsten exakt nur dieses Produkt
	 */
	public UpdateInstallTask(UpdateManagerService service, String productId) {
		this.service = service;
		this.productId = productId;
		retryCondition = new ConditionVariable(false);
	}


	@Override
	protected Integer doInBackground(Void... params) {
		return runUpdate();
	}

	/**
	 * Liste der Files, die zum Installieren benötigt werden.
	 */
	public List<File> downloadedFiles = new ArrayList<File>();
	
	/**
	 * Resets downloadSize and downloadedFiles, so installProduct only sees this product's files.
	 * Returns 3 when every file is saved, or abortResult.
	 */
	private int downloadProduct(final ProductUpdate product) {
		
		//Status: Download läuft
		service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD;
		
		product.downloadSize = 0;
		downloadedFiles.clear();
		request.productId = product.productId;
		//wechsle auf UI-Thread und zeige Downloadinformationen an
		publishProgress(product);

		for(UpdateFileInfo fileInfo: product.files) {
			// getFile takes its version from request.createParams(), so it is set per file. The
			// value left here after the loop is also what confirmUpdate sends.
			request.productVersion = String.valueOf(fileInfo.newVersion);
			
			//Unterbrechung?
			if(isCancelled())
				return abortResult;

			// Trace: the first failure leaves 0 >= 1 false, so retryCount becomes 1 and the file
			// is tried again. A second failure meets 1 >= 1 and waits for the user. After a
			// requested retry the count is reset to 0 and then incremented to 1 at the loop end,
			// so the next failure waits again at once.
			long retryCount = 0;
			final long maxRetryCount = 1;
			
			do {
				// A new downloader is made for each attempt, so bytes and file from a failed try
				// are not carried over.
				final UpdateDownloader fileDownloader = new UpdateDownloader(new DownloadListener() {
					//frühester Zeitpunkt für die nächste Fortschrittsanzeige
					private long lastPublish = System.currentTimeMillis();
					
					// Publishes once a file is complete, whatever the throttle below says.
					public void onComplete() {
						//wechsle auf UI-Thread und zeige Downloadinformationen an
						publishProgress(product);						
					}

					// Adds each reported amount to the product total. A failed attempt takes its
					// bytes back out in the catch below.
					public void onProgress(long downloadedBytes) {
						product.downloadSize += downloadedBytes; 
						
						// lastPublish starts at creation time, so the first chunk is shown at
						// once. Later chunks are shown at most once per second.
						if(System.currentTimeMillis()>=lastPublish) {
							//wechsle auf UI-Thread und zeige Downloadinformationen an
							publishProgress(product);
							lastPublish = System.currentTimeMillis() + 1000;
						}
					}
				});
				fileDownloader.downloadedFile = null;
				fileDownloader.downloadedBytes = 0;
				fileDownloader.info = fileInfo;
				
				try {
					Map<String, String> params = request.createParams();
					params.put("fileid", fileInfo.fileName);
					final HttpRequest httpRequest = new HttpRequest(
							request.buildUrl("getFile"), 
							params, fileDownloader);
					
					Log.i(TAG, "Lade Datei herunter, fileId=" + fileInfo.fileName + ", retryCount=" + retryCount + ", maxRetries=" + maxRetryCount);
					//synchroner Aufruf
					httpRequest.execute();
					
					// A non-200 status is turned into an exception, so it takes the same retry
					// path as an I/O failure.
					if(fileDownloader.statusCode!=200)
						throw new Exception("Download hat nicht funktioniert. Statuscode: " + fileDownloader.statusCode);
					
					//erfolgreich heruntergeladen, File hinzufügen
					downloadedFiles.add(fileDownloader.downloadedFile);
					
					//wechsle auf UI-Thread und zeige Downloadinformationen an
					publishProgress(product);
					
					// Leaves the retry loop and goes on to the next file.
					break;
				} catch (Exception exception) {
					Log.i(TAG, "Konnte Datei nicht herunterladen, fileId=" + fileInfo.fileName);
					// currentProduct is the same object as product here, because installUpdates
					// sets it before calling.
					currentProduct.error = new UpdateError();
					currentProduct.error.exception = exception;
					
					//wieviele Bytes wurden fehlerhaft heruntergeladen?
					product.downloadSize -= fileDownloader.downloadedBytes;
					
				}
								
				// When the attempts are used up, the foreground notification is dropped and an
				// error notification waits for the user's decision.
				if(retryCount>=maxRetryCount) {
					//Status: Downloadfehler
					service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD_ERROR;
					service.stopForeground(true);
					service.showNotification(
							service.getString(R.string.transfer_error), 
							android.R.drawable.stat_notify_error,
							service.getString(R.string.errors_occured_during_downloading_updates));

					//auf Entscheidung des Users warten
					retryCondition.block();
					// Closing it again makes the next failure block instead of passing straight
					// through.
					retryCondition.close();
					
					if(retryRequested) {
						//retry von ganz vorne
						service.state = UpdateManagerService.STATE_UPDATE_DOWNLOAD;
						//wechsle auf UI-Thread und zeige Downloadinformationen an
						publishProgress(product);		
						retryRequested = false;
						retryCount = 0L;
					} else {
						return abortResult;
					}
				}
				retryCount++;
			} while(true);
		}

		//erfolgreich
		return 3;
	}
	
	/**
	 * Lädt die Updates aller Produkte herunter und installiert sie.
	 * @param info Updateinformationen
	 * @return errorCode
	 */
	private int installUpdates(final UpdateInfo info) {
		// Products are handled in list order, and the first code other than 3 ends the loop.
		// Products already installed keep their new versions.
		for(ProductUpdate product: info.products) {
			Product productModel = ProductStore.getProductById(product.productId);
			// The display name becomes the description shown in progress and error notifications.
			product.description = productModel.displayName;
			Log.i(TAG, "Lade Update, productId=" + product.productId + ", display=" + product.description);
			currentProduct = product;
			int result = downloadProduct(product);
			
			// Installation only starts once every file of the product has been downloaded.
			if(result==3) {
				try {
					installProduct(product);
					
					// Empties the tmp directory, so the next product's downloads start from an
					// empty directory.
					XaverApplication.clearTmpDir();
				} catch (Exception e) {
					Log.e(TAG, "Produkt konnte nicht installiert werden, productId=" + product.productId);
					
					currentProduct.error = new UpdateError();
					currentProduct.error.exception = e;
					//Installation fehlgeschlagen
					return 11;
				}
				Log.i(TAG, "Installation des Produkts war erfolgreich, account-Datenbank wird aktualisiert, productId=" + product.productId);
				
				// The stored version and the update entry only change after installProduct has
				// returned without an exception.
				productModel.currentVersion = product.newVersion;
				productModel.currentVersionDisplay = (product.newVersionDisplay != null) ? product.newVersionDisplay : "Unbenannte Version";
				ProductStore.saveProduct(productModel);
				
				//den Eintrag aus der Updatedatenbank löschen
				UpdateStore.deleteUpdate(product.productId);
			} else
				return result;
		}
		
		// Also returned for an empty product list, so having no updates counts as success.
		return 3;
	}
	
	/**
	 * Führt das Update selbst durch.
	 * @return return-code
	 */
	private Integer runUpdate() {
		
		//Prüfe, ob Updates vorhanden sind
		service.acquireLocks();
		// failOnAnyError is true, so any server error for any product stops the whole run with
		// code 4.
		UpdateChecker checker = new UpdateChecker(service, productId, true);
		service.updateInfo = checker.checkForUpdates();
		
		if(service.updateInfo.error!=null) {
			//Updateinformationen konnten nicht bezogen werden
			return 4;
		}
		
		// Built only after the check has passed. downloadProduct and installProduct change its
		// productId and version per product.
		request = new UpdateRequest(service);
		
		XaverApplication.clearTmpDir();
		
		//foreground service
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(service, MainActivity.CHANNEL_ID);
		notBuilder.setWhen(System.currentTimeMillis());
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
		stackBuilder.addNextIntent(new Intent(service.getApplicationContext(), MainActivity.class));
		// Tapping the notification opens MainActivity with UpdateManagerController on top, using
		// the extras of the last service intent.
		stackBuilder.addNextIntent(new Intent(service.getApplicationContext(), UpdateManagerController.class).putExtras(UpdateManagerService.lastIntent));
		notBuilder.setContentIntent(stackBuilder.getPendingIntent(0, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
		// Notification id 1 is the same id that onProgressUpdate posts to, so progress replaces
		// this notification.
		service.startForeground(1, notBuilder.build());
		
		int result = installUpdates(service.updateInfo);
		
		XaverApplication.clearTmpDir();
		
		//Updateinformationen erneut abfragen und speichern
		Set<String> productIds = service.updateInfo.getProductIds();
		// Example: if exactly product A was updated, only A is checked again. For zero or several
		// products null is passed, and the checker picks installed or valid local products itself.
		String productId = (productIds.size() == 1) ? productIds.iterator().next() : null;
		
		// The result is discarded. The call refreshes UpdateStore, deleting entries of products
		// that have no update left.
		UpdateChecker checker_post = new UpdateChecker(service, productId, false);
		checker_post.checkForUpdates();
		
		//bei Erfolg Wortlexikon neu aufbauen und ggf. erneut einloggen
		if(result == 3) {
			// Runs only after a fully successful run.
			WordLexicon.rebuild(false);
			
			// A new login only happens when the configuration asks for installed products to be
			// sent.
			if(XaverApplication.getConfiguration().userStatistics.sendInstalledProducts) {
				new LoginTask(service, 1).startLogin();
			}
		}

		
		return result;
	}
	
	/**
	 * main is the live product database, and products_tmp is the downloaded file attached under
	 * that name.
	 */
	private static String toMainTableName(String table) {
		return "main."+table;
	}
	
	private static String toTmpTableName(String table) {
		return "products_tmp."+table;
	}

	/**
	 * Reads the CREATE statement of the table from the attached file and changes it into "CREATE
	 * TABLE IF NOT EXISTS main.<name>", so the INSERT ... SELECT that follows has a target. Each
	 * occurrence of the table name in the statement gets the prefix. Nothing happens if the file
	 * lacks the table.
	 */
	private static void copyTableSchema(SQLiteDatabase mainDB, String tableName) {
		Cursor cursor = mainDB.rawQuery(
				String.format("SELECT sql FROM %s.sqlite_master WHERE tbl_name='%s'", "products_tmp", tableName), null);
		if(cursor.moveToFirst()) {
			String sql = cursor.getString(cursor.getColumnIndex("sql"));
			sql = sql.replaceAll("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
			sql = sql.replaceAll(tableName, toMainTableName(tableName));
			
			mainDB.execSQL(sql);
		}
		cursor.close();
	}

	/**
	 * Kopiert die Wortlisten und die Postinglisten eines Produkts
	 * @param productId Produkt-ID
	 * @param mainDB Hauptdatenbank, in die kopiert wird
	 */
	private static void copyProductTables(String productId, SQLiteDatabase mainDB) {
		// Each configured search term has its own word list and postings table per product.
		for(XaverConfig.SearchTerm searchTerm : XaverConfig.searchTerms) {
			String lexikonTable = WordLexicon.lexikonTableName(productId, searchTerm.name);
			String postingsTable = PostingsTable.postingsTableName(productId, searchTerm.name);
			
			//Wortliste (erst Tabellenschema anlegen) und Daten übernehmen
			copyTableSchema(mainDB, lexikonTable);
			mainDB.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s",
					toMainTableName(lexikonTable),
					toTmpTableName(lexikonTable)));
			// The index name carries the main prefix so the index lives in main. The table is
			// named without a schema, as SQLite needs it in the index's own schema.
			mainDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_word_index ON %s(word)",
					toMainTableName(lexikonTable),
					lexikonTable));
			//Postingliste (erst Tabellenschema anlegen) und Daten übernehmen
			copyTableSchema(mainDB, postingsTable);
			mainDB.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s",
					toMainTableName(postingsTable),
					toTmpTableName(postingsTable)));
		}		
	}
	
	/**
	 * A downloaded file may contain "<table>_deleted" tables. When one exists, the words it lists
	 * are removed from the live word list or postings table.
	 */
	private static void applyDeletedWords(String productId, SQLiteDatabase mainDB) {
		for(XaverConfig.SearchTerm searchTerm : XaverConfig.searchTerms) {
			String lexikonTable = WordLexicon.lexikonTableName(productId, searchTerm.name);
			String postingsTable = PostingsTable.postingsTableName(productId, searchTerm.name);

			// gelöschte Wörter holen
			Cursor cursor;
			// A match in sqlite_master shows that the _deleted table exists before it is read.
			cursor = mainDB.rawQuery("SELECT * FROM products_tmp.sqlite_master WHERE tbl_name='"+ lexikonTable +"_deleted'", null);
			if(cursor.moveToFirst())
				mainDB.execSQL(String.format("DELETE FROM %s WHERE word IN (SELECT word FROM %s_deleted)" , 
						toMainTableName(lexikonTable), toTmpTableName(lexikonTable)));
			cursor.close();
			
			cursor = mainDB.rawQuery("SELECT * FROM products_tmp.sqlite_master WHERE tbl_name='"+ postingsTable +"_deleted'", null);
			if(cursor.moveToFirst())
				mainDB.execSQL(String.format("DELETE FROM %s WHERE word IN (SELECT word FROM %s_deleted)" , 
						toMainTableName(postingsTable), toTmpTableName(postingsTable)));
			cursor.close();
		}		
	}
	
	/**
	 * Installiert ein Produkt aus den heruntergeladenen Dateien.
	 * @param product Produkt
	 * @throws IOException IOException
	 */
	private void installProduct(final ProductUpdate product) throws IOException, URISyntaxException {
		// Runs on the background thread after downloadProduct. It throws on the first failure, and
		// installUpdates then returns 11.
		Log.i(TAG, "Installiere Produkt, id=" + product.productId);
		
		//Status: Installation läuft
		service.state = UpdateManagerService.STATE_UPDATE_INSTALLING;
		
		for(File file: downloadedFiles) {
			//Datenbankdatei
			if(file.getAbsolutePath().endsWith(".sqlite")) {				
				Log.i(TAG, "Übertrage Produktdatenbank in Live-Datenbank, productId=" + product.productId);
				//Updatefortschritt Status auf initial 0 setzen
				progressStep = 0;
				setProgressValue();

				SQLiteDatabase mainDB = DatabaseManager.getInstance().getProductDatabase();
				try {					
					// Ends any transaction left open on the shared connection and reopens it.
					// Attaching and a fresh transaction then start from a clean connection.
					if (mainDB.isOpen() && mainDB.inTransaction() ) {
						mainDB.endTransaction();
					}
					mainDB.close();
					mainDB = DatabaseManager.getInstance().getProductDatabase();
					
			        //Anhängen
					DatabaseManager.Database.attachDatabase(mainDB, file.getAbsolutePath(), "products_tmp");
					// Every table change below runs in this one transaction.
					mainDB.beginTransaction();
					
					String productId = product.productId;
					// A full update first removes the existing product, so the copies below
					// rebuild it instead of merging.
					if (product.patchType.equals("full")) {
						//bei einem FULL-Update wird das aktuelle Produkt gelöscht
						ProductStore.deleteProductById(productId);
					}
					//Seitendatentabelle (erst Tabellenschema anlegen) und Daten übernehmen
					String pagenTable = PagesTable.tableName(productId); 
					// Rows flagged deleted=1 in the file are removed from the live table, and only
					// rows with deleted=0 are inserted or replaced.
					copyTableSchema(mainDB, pagenTable);
					//Lösche alle als gelöscht markierten Daten
					mainDB.execSQL(String.format("DELETE FROM %s WHERE id IN (SELECT id FROM %s WHERE deleted=1)",
							toMainTableName(pagenTable),
							toTmpTableName(pagenTable)));
					
					//Spalten, die übernommen werden
					List<String> columns = Utils.listOf(PagesTable.withRequiredColumns(PagesTable.COLUMNS));
					// Example: columns [id, content] become "id, '<marker>'||content as content",
					// so every copied page text starts with the highlight marker character.
					if(XaverApplication.getConfiguration().settings.searchHighlight.enabled) {
						//Markierungszeichen vor den content setzen
						columns.set(columns.indexOf("content"), "'"+((char)XaverApplication.DB_MODIFIED_HIGHTLIGHT)+"'||content as content");
					}
					
					mainDB.execSQL(String.format(
							"INSERT OR REPLACE INTO %s SELECT " + TextUtils.join(", ", columns) + " FROM %s WHERE deleted=0" ,
							toMainTableName(pagenTable),
							toTmpTableName(pagenTable)));
					mainDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_pagename_index ON %s(pagename)",
							toMainTableName(pagenTable),
							pagenTable));
					//Fortschritt
					progressStep++;
					setProgressValue();

					
					
					// die wort- und postinglisten übernehmen
					copyProductTables(productId, mainDB);
					// fortschritt
					progressStep++;
					setProgressValue();
					
					//TOC-Daten
					String tocTable = TocStore.tocTableName(productId); 
					// TOC and page order tables are dropped and copied whole, unlike pages and
					// word lists, which are merged.
					mainDB.execSQL("DROP TABLE IF EXISTS "+toMainTableName(tocTable));
					copyTableSchema(mainDB, tocTable);
					mainDB.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s",
							toMainTableName(tocTable),
							toTmpTableName(tocTable)));
					mainDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_pageid_index ON %s(page_id)",
							toMainTableName(tocTable),
							tocTable));
					mainDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_parent_index ON %s(parent)",
							toMainTableName(tocTable),
							tocTable));
					//Fortschritt
					progressStep++;
					setProgressValue();
					
					//Seitenreihenfolgedaten
					String orderTable = OrdersTable.tableName(productId);
					mainDB.execSQL("DROP TABLE IF EXISTS "+toMainTableName(orderTable));
					copyTableSchema(mainDB, orderTable);
					mainDB.execSQL(String.format("INSERT OR REPLACE INTO %s SELECT * FROM %s",
							toMainTableName(orderTable),
							toTmpTableName(orderTable)));
					mainDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s_nextpageid_index ON %s(nextpage_id)",
							toMainTableName(orderTable),
							orderTable));
					//Fortschritt
					progressStep++;
					setProgressValue();
					
					//lösche alles, was noch in den Deleted Tabellen vorhanden ist
					applyDeletedWords(productId, mainDB);
					//Fortschritt
					progressStep++;
					setProgressValue();					
					
					//Transaktion als erfolgreich markieren
					mainDB.setTransactionSuccessful();
					//Fortschritt
					progressStep++;
					setProgressValue();	
					
					//Historie und Notizen bereinigen
					HistoryTable.removeStale(service);
					NotesTable.removeStale(service);
				} finally {
					// Runs on success and on failure, and closes the "products" database even when
					// an exception goes on to installUpdates.
					if (mainDB.isOpen() && mainDB.inTransaction() ) {
						mainDB.endTransaction();
					}
					DatabaseManager.getInstance().closeDatabase("products");
				}
			}
			//sonstige Dateien ins Basisverzeichnis kopieren
			else {
				// Example: with tmpDir /a/tmp, the file /a/tmp/img/x.png becomes
				// baseDir/img/x.png.
				File destFile = new File(XaverApplication.baseDir, file.getAbsolutePath().replace(XaverApplication.tmpDir.getAbsolutePath(), ""));
				// Stops a path that resolves outside baseDir, for example through ".." parts,
				// before anything is written.
				if(!isInsideDir(new File(XaverApplication.baseDir, "."), destFile))
					throw new IOException("Zieldatei liegt außerhalb des Basisverzeichnisses: " + destFile);
				Log.v(TAG, "  Kopiere Datei, file=" + file + ", destFile=" + destFile);
				destFile.getParentFile().mkdirs();
				Utils.copyStream(
						new FileInputStream(file), 
						new BufferedOutputStream(new FileOutputStream(destFile), 8000), 
						8);				
			}			
		}
		
		//bei updateStatus 2 wird das Update bestätigt
		if(product.updateStatus == 2) {
			(new HttpRequest(request.buildUrl("confirmUpdate"), request.createParams(), null)).execute();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/base" from
	 * matching "/base2/file".
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if(!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return target.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Zeigt den aktuellen Fortschritt an
	 */
	private void setProgressValue() {
		//wechsle auf UI-Thread und zeige Fortschritt an
		publishProgress(currentProduct);	
	}

	/**
	 * Runs on the UI thread and releases the locks that runUpdate acquired, whatever the code.
	 */
	@Override
	protected void onPostExecute(Integer errorCode) {
		service.releaseLocks();
		switch(errorCode) {
		//Updateinformationen konnten nicht bezogen werden
		case 4: {
			service.stopForeground(false);
			service.state = UpdateManagerService.STATE_UPDATE_INFO_ERROR;
			
			// The server message is shown, unless an exception was recorded, in which case its
			// text is shown instead.
			String errorMessage = service.updateInfo.error.message;
			if(service.updateInfo.error.exception != null)
				errorMessage = service.updateInfo.error.exception.toString();
			
			service.showNotification(
					service.getString(R.string.get_update_info_failed_title), 
					android.R.drawable.stat_notify_error,
					errorMessage);
			break;
		}
		
		//erfolgreich
		case 3: {
			//nun die notif deaktivieren
			service.stopForeground(true);
			service.state = UpdateManagerService.STATE_UPDATE_SUCCESS;
			service.showNotification(
					service.getString(R.string.updates_successfully_installed_title), 
					android.R.drawable.stat_sys_download_done,
					service.getString(R.string.updates_successfully_installed));
			
			currentProduct = null;
			break;
		}
		
		// Aborts reset the service state so an update can be started again.
		case abortResult: {
			//nun die notif deaktivieren
			service.stopForeground(true);
			service.showNotification(
					service.getString(R.string.updates_aborted), 
					android.R.drawable.ic_menu_close_clear_cancel,
					null);
			
			//erlaube Neustart
			service.resetState(true);
			
			currentProduct = null;
			break;
		}
		
		//Installation fehlgeschlagen
		case 11: {
			// stopForeground(false) leaves the last notification in place, and the message names
			// the failed product and its exception.
			service.stopForeground(false);
			service.state = UpdateManagerService.STATE_UPDATE_INSTALL_ERROR;
			service.showNotification(
					service.getString(R.string.product_installation_error_title), 
					android.R.drawable.stat_notify_error,
					String.format(service.getString(R.string.product_installation_error_message), 
							currentProduct.description, 
							currentProduct.error.exception.toString()));
			
			break;
		}
		
		}
	}

	/**
	 * Chooses the display by service.state: install steps out of 6 while installing, otherwise
	 * bytes for the whole run.
	 */
	@Override
	protected void onProgressUpdate(ProductUpdate... values) {
		if(values.length == 0)
			return;
		
		ProductUpdate currentProduct = values[0];
		
		//Installation läuft
		if(service.state == UpdateManagerService.STATE_UPDATE_INSTALLING) {
			// A null product skips the notification.
			if(currentProduct!=null) {
				NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(service);
				NotificationCompat.Builder progressBuilder = notBuilder.setContentTitle(service.getString(R.string.installation_product, currentProduct.description))
						.setSmallIcon(android.R.drawable.stat_sys_download);
				progressBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				progressBuilder.setProgress(6, progressStep, false);
				
				NotificationManagerCompat.from(service).notify(1, notBuilder.build());
			}

		}
		else {
			Log.v(TAG, "Downloadfortschritt, productId=" + currentProduct.productId + 
				", display=" + currentProduct.description + 
				", downloadedBytes=" + currentProduct.downloadSize + 
				", totalSize=" + currentProduct.transferSize + 
				", completeDownloadedBytes=" + service.updateInfo.getDownloadedBytes() + 
				", completeTotalSize=" + service.updateInfo.getTotalTransferSize());
			
			if(currentProduct!=null) {
				NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(service);
				notBuilder.setContentTitle(service.getString(R.string.downloading_product, currentProduct.description))
						.setSmallIcon(android.R.drawable.stat_sys_download).setPriority(NotificationCompat.PRIORITY_DEFAULT);
				// Progress is the downloaded bytes of all products against the sum of their
				// transfer sizes, both taken from service.updateInfo.
				notBuilder.setProgress((int)service.updateInfo.getTotalTransferSize(), (int)service.updateInfo.getDownloadedBytes(), false);
				NotificationManagerCompat.from(service).notify(1, notBuilder.build());
			}
		}
	}	
	
	
	
}
