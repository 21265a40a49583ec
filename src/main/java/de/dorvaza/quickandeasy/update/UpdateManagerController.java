package de.dorvaza.quickandeasy.update;

import static de.dorvaza.quickandeasy.update.UpdateManagerService.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one update flow. Each second it polls the bound UpdateManagerService's state and shows
 * one managed dialog per state. The state constants double as dialog ids, and dialogState holds
 * the one on screen, with -1 meaning none.
 */
public class UpdateManagerController extends AppCompatActivity {
	private static final String KEY_REQUEST_CODE = "requestCode";

	/**
	 * Sums neededSize over all stored updates when hasMultipleUpdates is true. Otherwise it uses
	 * only updateId's entry, and returns 0 if there is none. Example: stored entries of 300 and
	 * 200 give 500.
	 */
	public static long getUpdateSize(boolean hasMultipleUpdates, String updateId) {
		long size = 0;
		if (hasMultipleUpdates) {
			for (UpdateStore.UpdateInfo update : UpdateStore.getAllUpdates()) {
				size += update.neededSize;
			}
		} else {
			UpdateStore.UpdateInfo prodUpdate = UpdateStore.getUpdateForProduct(updateId);
			if (prodUpdate != null) {
				size += prodUpdate.neededSize;
			}
		}
		return size;
	}

	/**
	 * Erzeugt ein Aktualisierungs-Intent mit allen erforderlichen Parametern
	 */
	public static Intent createUpdateIntent(Context ctx, String updateId, int requestCode, boolean skipUpdateInfoDialog) {
		// onCreate copies these extras unchanged to the service intent, so the keys must stay
		// those the service reads.
		Intent intent = new Intent(ctx, UpdateManagerController.class);
		intent.putExtra(UpdateManagerService.KEY_INTENT_COMMAND, UpdateManagerService.INTENT_UPDATE_COMMAND);
		intent.putExtra(UpdateManagerService.KEY_UPDATE_ID, updateId);
		intent.putExtra(KEY_REQUEST_CODE, requestCode);
		intent.putExtra(UpdateManagerService.KEY_SKIP_UPDATE_INFO_DIALOG, skipUpdateInfoDialog);
		return intent;
	}

	/**
	 * Only INTENT_UPDATE_COMMAND has a name; any other value becomes, for example, "UNKNOWN(=-1)".
	 */
	private static String describeCommand(int command) {
		String name;
		switch (command) {
			case UpdateManagerService.INTENT_UPDATE_COMMAND:
				name = "INTENT_UPDATE_COMMAND";
				break;
			default:
				name = "UNKNOWN(=" + command + ")";
				break;
		}
		return name;
	}

	/** Fortschrittsdialog für Updateinfo */
	private ProgressDialog progressDialog = null;
	/** Binder-Verbindung zum Dienst nutzbar */
	private AtomicBoolean serviceBound = new AtomicBoolean();
	/** Service-Verbindung */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Wird aufgerufen, wenn Service gebunden ist
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Holt Service über Binder, speichert Referenz
			LocalBinder binder = (LocalBinder) serviceBinder;
			// service must be set before serviceBound turns true, because pollRunnable reads
			// service only after checking the flag.
			service = binder.service;
			serviceBound.set(true);
			// Binding completing is what starts polling; onStart removes any earlier ticks.
			startPolling();
		}

		// Wird aufgerufen, wenn Service die Verbindung verliert
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The next tick sees the flag cleared and returns without re-posting, which ends
			// polling.
			serviceBound.set(false);
		};
	};
	/** Wird gesetzt als Referenz auf den Service */
	UpdateManagerService service;
	/** Aktueller wird im Moment schon gezeigte Dialogtyp */
	int dialogState = -1;
	/** Regelmäßiger Status-Update-Handler */
	Handler handler = new Handler();
	/** Wird gesetzt, wenn es sich um ein Gesamtupdate handelt */
	boolean updateIdEmpty = false;
	String updateId = null;
	/**
	 * Runs on the main thread. A state equal to dialogState refreshes or re-shows that dialog; a
	 * different state is a transition to handle.
	 */
	Runnable pollRunnable = new Runnable() {
		@Override
		public final void run() {
			// Beendet Polling, wenn Dienst nicht gebunden
			if (!serviceBound.get()) {
				// Returning without posting ends the loop until onServiceConnected or a dialog
				// button calls startPolling.
				return;
			}
			// Status des Dienstes einmal lesen
			int state = service.state;
			// Statusbehandlung erfolgreich, kein weiteres Polling für aktuellen Status erforderlich?
			boolean continuePolling = true;
			if (state == dialogState) {
				// Aktueller Fortschritt, wenn Fortschrittsdialog
				if (state == STATE_UPDATE_DOWNLOAD || state == STATE_UPDATE_INSTALLING) {
					// Calling showDialog on an existing managed dialog runs onPrepareDialog again,
					// which refreshes the message and progress.
					showDialog(dialogState);
				} else if (state == STATE_UPDATE_DOWNLOAD_ERROR || state == STATE_UPDATE_INSTALL_ERROR) {
					// Aktueller Fehler, wenn Fehlerdialog
					handler.removeCallbacks(this);
					showStateDialog(state);
					// An error dialog waits for the user; its buttons restart polling or finish.
					continuePolling = false;
				}
			} else {
				// In STATE_NOT_RUNNING the controller acts only on the update command; otherwise
				// it keeps polling.
				if (state == STATE_NOT_RUNNING) {
					// UpdateUpdateService noch nicht gestartet und INTENT_UPDATE_COMMAND erhalten -> starten
					if (service.intentCommand == INTENT_UPDATE_COMMAND) {
						// Skipping the info dialog also skips the free-space check and the
						// confirmation.
						if (skipUpdateInfoDialog) {
							service.startDownload();
						} else {
							boolean hasUpdate = false;
							// Gesamtupdate prüfen
							if (updateIdEmpty) {
								if (UpdateStore.hasUpdateForAllProducts()) {
									hasUpdate = true;
								}
							} else {
								// Produktupdate prüfen
								UpdateStore.UpdateInfo prodUpdate = UpdateStore.getUpdateForProduct(updateId);
								if (prodUpdate != null) {
									hasUpdate = true;
								}
							}
							// If stored update data already exists, the fetch is skipped, and the
							// next tick shows the confirmation dialog.
							if (!hasUpdate) {
								service.startUpdateInfoFetch();
							} else {
								// Update-Info bereits vorhanden
								service.state = STATE_UPDATE_INFO_AVAILABLE;
							}
						}
						// Queues an immediate tick so the new state is handled without waiting
						// 1000 ms.
						startPolling();
					}
				} else if (state == STATE_GET_UPDATE_INFO) {
					// Update-Info wird gerade abgerufen
					dismissStateDialog();
					// The previous state dialog is dismissed first so only one is ever shown.
					showStateDialog(state);
				} else if (state == STATE_UPDATE_INFO_AVAILABLE || state == STATE_UPDATE_INFO_ERROR) {
					// Nach Statusbehandlung immer Fortschrittsdialog schließen
					handler.removeCallbacks(this);
					dismissStateDialog();
					// Update-Info wurde beschafft, wird benötigt, ob abgleichen oder bestätigen
					showStateDialog(state);
					// Polling stops here; the dialog's buttons decide what happens next.
					continuePolling = false;
				} else if (state == STATE_UPDATE_DOWNLOAD || state == STATE_UPDATE_INSTALLING) {
					// Download oder Installation läuft
					dismissStateDialog();
					showStateDialog(state);
				} else if (state == STATE_UPDATE_SUCCESS) {
					// Updates erfolgreich installiert, Benachrichtigung anzeigen und beenden
					handler.removeCallbacks(this);
					dismissStateDialog();
					service.showNotification(getString(R.string.updates_successfully_installed), android.R.drawable.checkbox_on_background, null);
					// resetState(true) clears intentCommand, so a later start does not repeat this
					// run.
					service.resetState(true);
					stopUpdateAndFinish();
					continuePolling = false;
				} else if (state == STATE_UPDATE_DOWNLOAD_ERROR || state == STATE_UPDATE_INSTALL_ERROR) {
					// Fehler bei Statusbehandlung beenden
					handler.removeCallbacks(this);
					dismissStateDialog();
					showStateDialog(state);
					continuePolling = false;
				}
			}
			// With no state change the loop re-posts itself every 1000 ms.
			if (continuePolling) {
				// Aktualisiert Nutzerschnittstelle alle 1000ms
				handler.postDelayed(this, 1000);
			}
		}
	};
	private Intent serviceIntent;
	/** true, wenn der Update-Info-Dialog übersprungen werden soll */
	boolean skipUpdateInfoDialog;

	private static final String TAG = UpdateManagerController.class.getSimpleName();

	/**
	 * Initialisierung
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The service is started, not just bound, so it keeps running across onStop unbinding.
		super.onCreate(savedInstanceState);

		// Schaltet Standby aus
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Speichert Kommando
		int command = getIntent().getIntExtra(UpdateManagerService.KEY_INTENT_COMMAND, -1);
		// Schließt Updateinfo, wenn gewünscht
		skipUpdateInfoDialog = getIntent().getBooleanExtra(UpdateManagerService.KEY_SKIP_UPDATE_INFO_DIALOG, false);
		// Speichert die Produkt-ID
		updateId = getIntent().getStringExtra(UpdateManagerService.KEY_UPDATE_ID);
		// A null or empty updateId means a combined update of all products.
		updateIdEmpty = TextUtils.isEmpty(updateId);
		serviceIntent = new Intent(this, UpdateManagerService.class);
		serviceIntent.putExtras(getIntent());
		// Startet Service
		startService(serviceIntent);
	}

	/**
	 * Erzeugt den Dialog zum jeweiligen Servicestatus
	 */
	@Override
	protected Dialog onCreateDialog(int dialogState) {
		// Stornieren, wenn Bedingungen nicht erfüllt
		if (service == null) {
			// Without a bound service no dialog is built, and dialogState is left unchanged.
			return super.onCreateDialog(dialogState);
		}

		Dialog dialog = null;
		switch (dialogState) {
			case STATE_GET_UPDATE_INFO:
				// Aufbau des Fortschrittsdialogs
				String msg = getString(R.string.get_update_info);
				// Not cancelable, so only a state change dismisses the spinner.
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(msg);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
			case STATE_UPDATE_INFO_AVAILABLE:
				// Dialog für Bestätigung des Updates mit Warnung
				long size = 0;
				// Fügt Größe aller Updates zusammen (für Gesamtupdate) oder nur angefordertes Update (für Produktupdate)
				size = getUpdateSize(updateIdEmpty, updateId);
				long avail = Utils.freeSpace();
				// A size equal to the free space still passes. When there is too little space, the
				// only button ends the flow.
				if (size > avail) {
					// Nicht genug Speicher, Mitteilung
					String message = getString(R.string.not_enough_space_message, android.text.format.Formatter.formatFileSize(this, size),
						android.text.format.Formatter.formatFileSize(this, avail));
					// Dialog erzeugen
					dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.got_it, new OnClickListener() {
						public final void onClick(DialogInterface di, int which) {
							di.dismiss();
							stopUpdateAndFinish();
						}
					}).create();
				} else {
					String message = getString(R.string.update_manager_storage_info, android.text.format.Formatter.formatFileSize(this, size),
						android.text.format.Formatter.formatFileSize(this, avail));
					// Yes starts the download and resumes polling, which stopped at
					// STATE_UPDATE_INFO_AVAILABLE.
					dialog = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).setPositiveButton(R.string.yes, new OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							// Startet Download manuell
							service.startDownload();
							startPolling();
						}
					}).setNegativeButton(R.string.cancel, new OnClickListener() {
						// Cancel clears the command, reports RESULT_CANCELED and stops the
						// service.
						public final void onClick(DialogInterface dialog, int which) {
							// Meldung des Abbruchs mitteilen
							service.showNotification(getString(R.string.updates_aborted), android.R.drawable.ic_menu_close_clear_cancel, null);
							// Status zurücksetzen
							service.resetState(true);
							// Ergebnis an aufrufende Activity melden
							setResult(RESULT_CANCELED);
							// Activity beenden
							stopUpdateAndFinish();
						}
					}).create();
				}
				break;
			case STATE_UPDATE_INFO_ERROR:
				// Aufbau des Meldungsfensters für Update-Info-Fehler
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(false).setTitle("Titel").setPositiveButton(android.R.string.ok, new OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Rücksetzen des Status, ohne Zurücksetzen des Kommandos, für Neuabruf von Update-Info
						service.resetState(false);
						// Statussetzen auf Meldungsfenster gelöscht
						UpdateManagerController.this.dialogState = -1;
						// Starten von Verhalten des regelmäßigen Abrufs von Update-Info
						startPolling();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Meldung des Abbruchs mitteilen
						service.showNotification(getString(R.string.updates_aborted), android.R.drawable.ic_menu_close_clear_cancel, null);
						// Status zurücksetzen
						service.resetState(true);
						// Ergebnis an aufrufende Activity melden
						setResult(RESULT_CANCELED);
						// Activity beenden
						stopUpdateAndFinish();
					}
				});
				dialog = dialogBuilder.create();
				break;
			case STATE_UPDATE_DOWNLOAD:
			case STATE_UPDATE_INSTALLING: {
				// Erzeugen Fortschrittsdialog
				ProgressDialog d = new ProgressDialog(this);
				d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				d.setMessage("");
				d.setCancelable(false);
				// Returned directly; onPrepareDialog fills in the message, maximum and progress.
				return d;
			}
			case STATE_UPDATE_DOWNLOAD_ERROR:
				// Aufbau des Dialogs für Download-Fehler
				dialogBuilder = new AlertDialog.Builder(this).setMessage(R.string.errors_occured_during_downloading_updates).setCancelable(false).setPositiveButton(android.R.string.yes,
					new OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							// The answer goes into retryRequested before retryCondition opens.
							// Polling resumes to follow the retried download. The download state
							// is set here already: the tick that startPolling runs at once could
							// otherwise still see the error state and show this dialog again.
							service.state = STATE_UPDATE_DOWNLOAD;
							service.downloadTask.retryRequested = true;
							service.downloadTask.retryCondition.open();
							// Regelmäßige Statusabfrage starten
							startPolling();
						}
					}).setNegativeButton(android.R.string.no, new OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// Antwort weiterleiten
						service.downloadTask.retryRequested = false;
						service.downloadTask.retryCondition.open();
						// Activity beenden
						stopUpdateAndFinish();
					}
				});
				dialog = dialogBuilder.create();
				break;
			case STATE_UPDATE_INSTALL_ERROR:
				ProductUpdate update = service.downloadTask.currentProduct;
				// Fehlermeldung ermitteln
				String errorMsg;
				// Without an exception the message falls back to "Unbekannt".
				if (update.error != null && update.error.exception != null) {
					errorMsg = update.error.exception.toString();
				} else {
					errorMsg = "Unbekannt";
				}
				// Aufbau des Dialogs für Installationsfehler
				dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.product_installation_error_title).setMessage(errorMsg).setCancelable(false).setNegativeButton(android.R.string.ok,
					new OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							stopUpdateAndFinish();
						}
					});

				dialog = dialogBuilder.create();
				break;
			default:
				break;
		}
		// States without a dialog reset dialogState, so the next tick does not treat them as
		// shown.
		if (dialog == null) {
			this.dialogState = -1;
		}
		return dialog;
	}

	/**
	 * Wird aufgerufen, wenn Aktivität in den Hintergrund tritt.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Passt Dialogtexte und Fortschritt an den aktuellen Servicestatus an.
	 */
	@Override
	protected void onPrepareDialog(int dialogState, Dialog dialog, Bundle args) {
		super.onPrepareDialog(dialogState, dialog, args);
		// Erzeugt Dialog anpassen
		Utils.disableBackKey(dialog);
		if (dialogState == STATE_UPDATE_INFO_ERROR) {
			// Fehler bei Update-Info passiert
			AlertDialog alertDialog = (AlertDialog) dialog;
			String message = null;
			UpdateError error = service.updateInfo.error;
			Context context = alertDialog.getContext();
			// Error code 6 gets the technical-update text. Other errors show the exception text if
			// present, else error.message.
			if (error.errorCode == 6L) {
				// App veraltet, technisches Update erforderlich
				alertDialog.setTitle(R.string.technical_update_required);
				message = context.getString(R.string.please_update_app);
			} else {
				String errorMsg = error.message;
				if (error.exception != null) {
					errorMsg = error.exception.toString();
				}
				alertDialog.setTitle(R.string.get_update_info_failed_title);
				message = context.getString(R.string.get_update_info_failed_message, errorMsg);
			}
			alertDialog.setMessage(message);
		} else if (dialogState == STATE_UPDATE_DOWNLOAD) {
			// Fortschritt des Downloads
			ProgressDialog d = (ProgressDialog) dialog;
			String msg;
			if (service.downloadTask.currentProduct == null) {
				// Produkt unbekannt
				msg = getString(R.string.downloading_unknown);
			} else {
				// Mit Produktname
				msg = getString(R.string.downloading_product, service.downloadTask.currentProduct.description);
			}
			d.setMessage(msg);
			// Gesamtfortschritt der laufenden Downloads
			UpdateInfo info = service.updateInfo;
			if (info != null) {
				// Fortschritt in KiB
				long byteSize = info.getDownloadedBytes();
				// Bytes become KiB so they fit the int progress range; for example, 5,242,880
				// bytes gives 5120.
				int total = UpdateManagerService.toKiB(info.getTotalTransferSize());
				int progress = UpdateManagerService.toKiB(byteSize);
				d.setMax(total);
				d.setProgress(progress);
			}
		} else if (dialogState == STATE_UPDATE_INSTALLING) {
			// Fortschritt der Installation, aktuelles Produkt
			ProgressDialog d = ((ProgressDialog) dialog);
			String msg;
			if (service.downloadTask.currentProduct == null) {
				// Produkt unbekannt
				msg = getString(R.string.installation_unknown);
			} else {
				// Mit Produktname
				msg = getString(R.string.installation_product, service.downloadTask.currentProduct.description);
			}
			// Nimmt Artikelnamen auf
			d.setMessage(msg);
			// Anzahl der Installationsschritte (Maximalfortschritt)
			d.setMax(6);
			// Stellt aktuellen Schritt dar (der gerade bearbeitet wird)
			d.setProgress(service.downloadTask.progressStep);
		}
	}

	/**
	 * Wird aufgerufen, wenn Aktivität in den Vordergrund (Benutzeroberfläche)
	 */
	@Override
	public void onResume() {
		super.onResume();
		// After resuming, the next tick shows the current state's dialog again, even if the state
		// is unchanged.
		dialogState = -1;
	}

	/**
	 * Returning false disables search while the update flow runs.
	 */
	@Override
	public boolean onSearchRequested() {
		// Suche deaktivieren
		return false;
	}

	/**
	 * Bindet den Dienst
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Pending ticks are dropped so that polling restarts only from onServiceConnected.
		handler.removeCallbacks(pollRunnable);
		// Flags 0 omit BIND_AUTO_CREATE, so binding only reaches the service started in onCreate.
		bindService(serviceIntent, serviceConnection, 0);
		dialogState = -1;
	}

	/**
	 * Beendet die Statusabfrage und löst die Bindung zum Dienst
	 */
	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(pollRunnable);
		// compareAndSet unbinds at most once; stopUpdateAndFinish may already have unbound and
		// cleared the flag.
		if (serviceBound.compareAndSet(true, false)) {
			unbindService(serviceConnection);
		}
	}

	/**
	 * Versteckt Dialog, ohne neu zu starten
	 */
	public final void dismissStateDialog() {
		// -1 means no dialog is shown; dismissDialog on an id never shown would throw.
		if (dialogState == -1) {
			return;
		}
		dismissDialog(dialogState);
		dialogState = -1;
	}

	final void showStateDialog(int state) {
		// While unbound nothing is shown, and dialogState is left unchanged.
		if (!serviceBound.get()) {
			return;
		}
		dialogState = state;
		showDialog(dialogState);
	}

	/**
	 * Löst die Bindung, stoppt den Dienst und beendet die Activity
	 */
	final void stopUpdateAndFinish() {
		// Bindung lösen und Dienst stoppen
		unbindService(serviceConnection);
		// Unbinding does not stop a started service, so stopSelf ends it. Clearing the flag keeps
		// onStop from unbinding twice.
		service.stopSelf();
		serviceBound.set(false);
		// Activity beenden
		finish();
	}

	/**
	 * Posts without delay. The tick itself decides whether to re-post.
	 */
	public final void startPolling() {
		handler.post(pollRunnable);
	}
}
