package de.dorvaza.quickandeasy.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import de.dorvaza.quickandeasy.R;

/**
 * Started, then bound, by UpdateManagerController. It holds the state the controller polls and
 * runs the info fetch and download tasks.
 */
public class UpdateManagerService extends Service {
	/** Schlüssel und Kommando der Intents */
	static final String KEY_INTENT_COMMAND = "intentCommand";
	static final String KEY_UPDATE_ID = "updateId";
	static final String KEY_SKIP_UPDATE_INFO_DIALOG = "skipUpdateInfoDialog";
	/**
	 * The only command this service and the controller act on.
	 */
	static final int INTENT_UPDATE_COMMAND = 1;

	/** Zustände des Dienstes */
	static final int STATE_NOT_RUNNING = 0;
	/**
	 * These values double as the controller's dialog ids, so each must stay unique and must not be
	 * -1.
	 */
	static final int STATE_GET_UPDATE_INFO = 4;
	static final int STATE_UPDATE_INFO_AVAILABLE = 5;
	static final int STATE_UPDATE_INFO_ERROR = 6;
	static final int STATE_UPDATE_DOWNLOAD = 7;
	static final int STATE_UPDATE_DOWNLOAD_ERROR = 8;
	static final int STATE_UPDATE_SUCCESS = 9;
	static final int STATE_UPDATE_INSTALLING = 10;
	static final int STATE_UPDATE_INSTALL_ERROR = 11;

	/**
	 * Returns the service instance itself, so binding works only within the same process.
	 */
	public static final class LocalBinder extends Binder {
		public UpdateManagerService service;

		public LocalBinder(UpdateManagerService service) {
			this.service = service;
		}
	}

	/**
	 * Divides by 1024 and truncates; for example, 1536 gives 1. Inputs above about 2 TiB overflow
	 * the int cast.
	 */
	public static int toKiB(long bytes) {
		return (int) (bytes / 1024);
	}

	/**
	 * Beschreibt einen Service-Status als Text
	 */
	public static String describeState(int state) {
		String name;
		switch (state) {
			case STATE_GET_UPDATE_INFO:
				name = "STATE_GET_UPDATE_INFO";
				break;
			case STATE_NOT_RUNNING:
				name = "STATE_NOT_RUNNING";
				break;
			case STATE_UPDATE_DOWNLOAD:
				name = "STATE_UPDATE_DOWNLOAD";
				break;
			case STATE_UPDATE_DOWNLOAD_ERROR:
				name = "STATE_UPDATE_DOWNLOAD_ERROR";
				break;
			case STATE_UPDATE_INFO_AVAILABLE:
				name = "STATE_UPDATE_INFO_AVAILABLE";
				break;
			case STATE_UPDATE_INFO_ERROR:
				name = "STATE_UPDATE_INFO_ERROR";
				break;
			case STATE_UPDATE_INSTALLING:
				name = "STATE_UPDATE_INSTALLING";
				break;
			case STATE_UPDATE_INSTALL_ERROR:
				name = "STATE_UPDATE_INSTALL_ERROR";
				break;
			case STATE_UPDATE_SUCCESS:
				name = "STATE_UPDATE_SUCCESS";
				break;
			default:
				name = "UNKNOWN(=" + state + ")";
				break;
		}
		return name;
	}

	/**
	 * Every start command overwrites this, even while an update runs.
	 */
	public static Intent lastIntent;
	private static final String TAG = UpdateManagerService.class.getSimpleName();
	/** Binder nach außen */
	private final IBinder binder = new LocalBinder(this);
	/** Kommando des Intents */
	int intentCommand = -1;
	/** Schutz für Prozessor */
	private PowerManager.WakeLock wakeLock;
	/** Schutz für WLAN */
	private WifiManager.WifiLock wifiLock;
	/** Letzter Status des Abrufs der Update-Info */
	protected UpdateInfo updateInfo;
	public UpdateInstallTask downloadTask;
	/** Servicestatus */
	int state = STATE_NOT_RUNNING;
	/**
	 * Set only by a start command that arrives in STATE_NOT_RUNNING; startUpdateInfoFetch fetches
	 * the update info for it and startDownload passes it to the install task.
	 */
	private String productId;

	/**
	 * Liefert den Binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Gibt Binder zurück
		return binder;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Übernimmt das Kommando, wenn gerade kein Update läuft
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start arriving mid-update keeps the running command and product; only lastIntent
		// changes. START_NOT_STICKY avoids a restart with a null intent.
		super.onStartCommand(intent, flags, startId);
		// Intent merken
		lastIntent = intent;
		// Initialisierung nur, wenn gerade kein Update läuft
		if (state == STATE_NOT_RUNNING) {
			// Befehl aus Absicht abrufen
			intentCommand = intent.getIntExtra(KEY_INTENT_COMMAND, -1);
			if (intentCommand == INTENT_UPDATE_COMMAND) {
				this.productId = lastIntent.getStringExtra(KEY_UPDATE_ID);
			}
		}
		// Dienst wird nach Beenden durch das System nicht neu gestartet
		return START_NOT_STICKY;
	}

	/**
	 * Ruft die Update-Info ab
	 */
	public final synchronized void startUpdateInfoFetch() {
		// Locks taken here are released in onPostExecute on both success and error.
		showNotification(getString(R.string.get_update_info), android.R.drawable.stat_sys_download, null);
		// Wake- und WLAN-Sperre holen
		acquireLocks();
		// Aktualisiert Zustand
		state = STATE_GET_UPDATE_INFO;
		// Produkt-ID des laufenden Kommandos
		String productId = this.productId;
		// Update-Info asynchron abrufen
		new UpdateChecker(this, productId, true) {
			@Override
			protected void onPostExecute(UpdateInfo result) {
				// Übernimmt Informationen
				UpdateInfo updateInfo = result;
				// Vordergrundstatus beenden
				stopForeground(true);
				// Sperren freigeben
				releaseLocks();
				// Update-Info übernehmen
				UpdateManagerService.this.updateInfo = updateInfo;
				// A null error means success. The controller picks up the new state on its next
				// tick.
				if (updateInfo.error == null) {
					// Status setzen und benachrichtigen
					UpdateManagerService.this.state = STATE_UPDATE_INFO_AVAILABLE;
					showNotification(getString(R.string.get_update_info_available), android.R.drawable.stat_sys_download_done, null);
				} else {
					String errorMessage = updateInfo.error.message;
					if (updateInfo.error.exception != null) {
						errorMessage = updateInfo.error.exception.toString();
					}
					// Status-Update, UPDATE_INFO_ERROR setzen, Fehlermeldung
					UpdateManagerService.this.state = STATE_UPDATE_INFO_ERROR;
					showNotification(getString(R.string.get_update_info_failed_title), android.R.drawable.stat_notify_error, errorMessage);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Zeigt eine Benachrichtigung an
	 */
	public final void showNotification(CharSequence message, int icon, CharSequence details) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(message).setSmallIcon(icon).setContentText(details);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		notificationBuilder.setAutoCancel(true);
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		// Stellt Meldung aus
		manager.notify(1, notificationBuilder.build());
	}

	/**
	 * Setzt den Status zurück
	 */
	public final void resetState(boolean reInitIntent) {
		// Vordergrundstatus beenden
		stopForeground(true);
		// Status entfernen
		state = STATE_NOT_RUNNING;
		// Kommando zurücksetzen
		if (reInitIntent) {
			// Passing false keeps the command, so the controller's next STATE_NOT_RUNNING tick
			// retries the info fetch.
			intentCommand = -1;
		}
	}

	/**
	 * The partial wake lock keeps the CPU running and the full WiFi lock keeps WiFi up. Each call
	 * creates new locks, so pair every call with releaseLocks.
	 */
	public final void acquireLocks() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wakeLock.acquire();
		wifiLock.acquire();
	}

	public final void releaseLocks() {
		// The null checks cover a release before any acquire.
		if (wakeLock != null) {
			wakeLock.release();
		}
		if (wifiLock != null) {
			wifiLock.release();
		}
	}

	/**
	 * Startet Download und Installation der Updates.
	 */
	public final void startDownload() {
		// Leaves STATE_NOT_RUNNING at once, so the controller's next tick does not start a second
		// task.
		state = STATE_UPDATE_DOWNLOAD;
		// Ausführen des Downloads auf separatem Thread
		downloadTask = new UpdateInstallTask(this, this.productId);
		// Runs on the thread pool rather than AsyncTask's default serial executor, using productId
		// from the start command.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
