/*
 * Drives the launch screen: a pulsing splash image and a fading status text are shown while an
 * optional license check and any version migration run, and the flow then logs in automatically,
 * shows the login form, or goes straight to the main activity. The fields loginInProgress and
 * statusMessage are shared with a background SplashTextThread that polls them every 500 ms and
 * animates the views when they change, so each step reports progress by writing these two fields.
 * Control runs onCreate → verifyLicense → checkLicense (if needed) → updateAppAndProceed →
 * handleSavedLogin → performLogin or openMainActivity. A "RESET" command instead clears all data
 * and schedules a fresh start.
 */
package de.dorvaza.quickandeasy;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.login.LoginTask;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.util.LicenseChecker;
import de.dorvaza.quickandeasy.util.Utils;
import de.dorvaza.quickandeasy.update.UpdateManagerController;
import de.dorvaza.quickandeasy.update.UpdateManagerService;

public class LoginSplashActivity
		extends AppCompatActivity
{
	private static final String		TAG					= "LoginSplashActivity";
	/**
	 * Created only when the license has not been checked before; kept so the retry dialog and
	 * onDestroy can reach it, and stays null otherwise.
	 */
	private LicenseChecker			licenseChecker;
	/**
	 * While true, the splash thread keeps restarting the pulse animation; each step sets it false
	 * when the flow stops waiting (form shown, failure, main activity opened).
	 */
	private boolean					loginInProgress		= false;
	/**
	 * The splash thread calls equals on this value, so it must be set before startSplashThread
	 * runs; both branches in onCreate do so.
	 */
	private String					statusMessage;
	private SplashTextThread		splashThread;

	/**
	 * Toggles every direct child of the login container; for a TextInputLayout its first child,
	 * the edit field itself, is toggled as well.
	 */
	private void setLoginFieldsEnabled(boolean enable)
	{
		RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_container);
		for (int i = 0; i < loginLayout.getChildCount(); i++)
		{
			View child = loginLayout.getChildAt(i);
			if (child instanceof TextInputLayout)
				((TextInputLayout) child).getChildAt(0).setEnabled(enable);
			child.setEnabled(enable);
		}
	}

	private void startSplashThread()
	{
		splashThread = new SplashTextThread(this);
		splashThread.start();
	}

	private void checkLicense()
	{
		// The flag is stored after a successful check, so later launches skip the check entirely.
		boolean licenseCheckedBefore = XaverApplication.preferences.getBoolean("licenseChecked", false);
		if (licenseCheckedBefore)
			updateAppAndProceed();
		else
		{
			// The anonymous subclass keeps the base handling of each result and, only for result
			// 256, also persists the flag and continues the flow.
			licenseChecker = new LicenseChecker(this)
			{
				@Override
				public void showResult(int result)
				{
					super.showResult(result);
					if (result == 256)
					{
						// commit() writes synchronously, so the flag is stored before the flow
						// moves on.
						XaverApplication.preferences.edit().putBoolean("licenseChecked", true).commit();
						updateAppAndProceed();
					}
				}
			};
			licenseChecker.checkLicense();
		}
	}

	/**
	 * Dialoge der Lizenzprüfung: 100 während der Prüfung, 102 nicht lizenziert, 103 Fehler,
	 * 104 erneut versuchen.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// All alert dialogs share a non-cancelable builder whose negative button closes the
		// activity, so the user can only quit or, for 104, retry.
		DialogInterface.OnClickListener quit = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
			.setNegativeButton(R.string.quit, quit);
		switch (id)
		{
			case 100:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.license_check_running));
				progress.setCancelable(false);
				return progress;
			case 102:
				return builder.setTitle(R.string.license_not_licensed_title)
					.setMessage(R.string.license_not_licensed_message).create();
			case 103:
				// Built with an empty argument; onPrepareDialog puts in the real error text each
				// time the dialog is shown.
				return builder.setMessage(getString(R.string.license_error_message, "")).create();
			case 104:
				return builder.setMessage(R.string.license_retry_message)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Retry reruns the check on the same licenseChecker instance created
							// in checkLicense.
							licenseChecker.checkLicense();
						}
					}).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		// Managed dialogs are created once per id, so the message for 103 is replaced on every
		// show; args must then carry "applicationError".
		if (id == 103)
			((AlertDialog) dialog).setMessage(getString(R.string.license_error_message, args.getString("applicationError")));
	}

	private void handleSavedLogin()
	{
		// Without a connection for sync, the form is never shown and the app opens directly.
		if (UserDataStore.isOnlineForSync(this))
		{
			setupLoginViews();
			// Without a saved login the form stays visible and the status keeps the "please login"
			// text set by setupLoginViews.
			if (UserDataStore.isLoginSaved())
			{
				/*
				 * Wurde ein Benutzer bereits eingetragen, wird dieser genutzt,
				 * um nun und hier direkt den Login zu starten.
				 */
				performLogin();
				// Runs after performLogin returns, overwriting its "check user data" text, so the
				// auto-login text shows until the task's result arrives.
				statusMessage = getString(R.string.do_auto_login);
			}
		}
		else
			/*
			 * Wenn online nicht möglich ist, wird die App einfach normal
			 * gestartet
			 */
			openMainActivity();
	}

	private void setupLoginViews()
	{
		// Credentials are written to UserDataStore before performLogin; the keyboard Done action
		// in onCreate repeats the same sequence.
		View.OnClickListener logInButtonAction = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText inputLogin = (EditText) findViewById(R.id.login_input_username);
				EditText inputPassword = (EditText) findViewById(R.id.login_input_password);
				String login = inputLogin.getText().toString();
				String password = inputPassword.getText().toString();

				MainActivity.hideKeyboard(LoginSplashActivity.this);

				UserDataStore.setUserValue("login", login);
				UserDataStore.setUserValue("password", password);

				performLogin();
			}
		};

		// Skipping marks the application initialized and opens the main activity without any
		// login.
		View.OnClickListener skipLoginButtonAction = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setLoginFieldsEnabled(false);
				((XaverApplication) getApplication()).initialized = true;
				openMainActivity();
			}
		};

		final Activity activity = this;
		View.OnClickListener forgotPasswordAction = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.openInBrowser(activity, Uri.parse(XaverApplication.getConfiguration().authentication.forgotPasswordUrl));
			}
		};

		CompoundButton.OnCheckedChangeListener saveLoginDataChanged = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The checkbox state is persisted immediately on each change.
				XaverApplication.preferences.edit().putBoolean("pref_save_logindata", isChecked).commit();
			}
		};

		RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
		loginContainer.setVisibility(View.VISIBLE);
		// The container was hidden in onCreate; it is made visible and faded from transparent to
		// opaque over 200 ms.
		ObjectAnimator animFadeIn = ObjectAnimator.ofFloat(loginContainer, "alpha", 0f, 1f);
		animFadeIn.setDuration(200);
		animFadeIn.setStartDelay(0);
		animFadeIn.start();

		ObjectAnimator animFadeIn2 = ObjectAnimator.ofFloat(loginContainer, "alpha", 0f, 1f);
		animFadeIn2.setDuration(200);
		animFadeIn2.setStartDelay(0);
		animFadeIn2.start();

		final Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(logInButtonAction);

		final Button skipLoginButton = (Button) findViewById(R.id.login_skip_button);
		skipLoginButton.setOnClickListener(skipLoginButtonAction);

		TextView messageForgotPassword = (TextView) findViewById(R.id.forgot_password);
		messageForgotPassword.setOnClickListener(forgotPasswordAction);

		CheckBox saveLoginData = (CheckBox) findViewById(R.id.save_login_data);
		saveLoginData.setOnCheckedChangeListener(saveLoginDataChanged);
		// Set after the listener is installed, so restoring the stored value fires the listener
		// and writes the same value back.
		saveLoginData.setChecked(XaverApplication.preferences.getBoolean("pref_save_logindata", false));

		// Überspringen ist nur möglich, wenn sich der Benutzer schon einmal
		// angemeldet hat
		boolean alreadyLoggedInBefore = UserDataStore.getUserBoolean("userHasAlreadyLoggedIn");
		if (!alreadyLoggedInBefore)
			skipLoginButton.setVisibility(View.GONE);

		EditText inputLogin = (EditText) findViewById(R.id.login_input_username);
		inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ScrollView scrollview = (ScrollView) findViewById(R.id.login_scrollview);
				// Either field, on a focus change, scrolls the scroll view to the login button's
				// vertical position.
				scrollview.scrollTo(0, (int) loginButton.getY());
			}
		});
		inputLogin.setText(UserDataStore.getUserValue("login"));

		EditText inputPassword = (EditText) findViewById(R.id.login_input_password);
		inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ScrollView scrollview = (ScrollView) findViewById(R.id.login_scrollview);
				scrollview.scrollTo(0, (int) loginButton.getY());
			}
		});

		// Stops the pulse and asks for a login; handleSavedLogin replaces this text right away
		// when a login is saved.
		loginInProgress = false;
		statusMessage = getString(R.string.please_login);
	}

	final void performLogin()
	{
		// Fields stay disabled for the whole request and are re-enabled only on failure.
		setLoginFieldsEnabled(false);

		// The task runs on the thread pool; onPostExecute runs on the UI thread and reads the
		// result the task filled in.
		new LoginTask(this, 0)
		{
			@Override
			protected void onPostExecute(Object dummy)
			{
				// 1 = erfolgreich angemeldet
				if (result.state == 1)
				{
					openMainActivity();
				}
				else
				// Wenn eine Fehlermeldung vorliegt, oder ein Login fehlschlug
				{
					setLoginFieldsEnabled(true);
					loginInProgress = false;
					String errorMessage = "";
					// State 3 appends result.error on a new line in parentheses; state 4 maps the
					// HTTP status, e.g. 404 gives please_check_login_data, 200 shows the server
					// message, 403 gives "unknown error (Code: 403)"; other states use the message
					// or "unknown error, loginState=N".
					switch (result.state)
					{
						case 3:
						{
							errorMessage = getString(R.string.internal_error_occured) + "\n("
								+ result.error + ")";
							break;
						}
						case 4:
						{
							if (result.status == 404)
								errorMessage = getString(R.string.please_check_login_data);
							else if (result.status == 500)
								errorMessage = getString(R.string.internal_error_occured);
							else if (result.status == 200)
								errorMessage = result.message;
							else
								errorMessage =
									getString(R.string.unknown_error) + " (Code: " + result.status
										+ ")";
							break;
						}
						default:
						{
							if (result.message != null)
								errorMessage = result.message;
							else
								errorMessage =
									getString(R.string.unknown_error) + ", loginState="
										+ result.state;
						}
					}
					statusMessage = errorMessage;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Runs right after the task is queued, before its result, so the splash pulses and shows
		// "check user data" until onPostExecute changes these fields.
		loginInProgress = true;
		statusMessage = getString(R.string.check_user_data);
	}

	public final void verifyLicense()
	{
		// Lizenzüberprüfung nur, wenn nötig
		if (XaverApplication.getConfiguration().general.licenseCheckEnabled)
			checkLicense();
		else
			updateAppAndProceed();
	}

	public final void updateAppAndProceed()
	{
		// On a version change the migration runs on a background thread and the rest of the flow
		// is posted back to the UI thread; otherwise the framework version is saved and the flow
		// continues synchronously.
		if (XaverApplication.isAppVersionChanged())
		{
			new Thread("DoAppUpdatesThread")
			{
				@Override
				public void run()
				{
					final boolean copied = XaverApplication.runUpdateMigration(LoginSplashActivity.this);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// A failed copy ends the flow here with an error status and no pulse;
							// neither the form logic nor the main activity is reached.
							if (!copied)
							{
								statusMessage = getString(R.string.could_not_copy_data_to_sd_card);
								loginInProgress = false;
								return;
							}
							else if (XaverApplication.getConfiguration().authentication.required.equals("never"))
							{
								// With authentication set to "never", the word lexicon is rebuilt
								// after migration before continuing.
								WordLexicon.rebuild(false);
							}
							handleSavedLogin();
						}
					});
				}
			}.start();
		}
		else
		{
			XaverApplication.saveFrameworkVersion();
			handleSavedLogin();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Clears all app data in the background, schedules this activity to start again about 100 ms
	 * later through AlarmManager, then ends the process with System.exit(0).
	 */
	final class RestartTask
			extends AsyncTask<Void, Void, Void>
	{
		private Context	context;

		public RestartTask(Context context)
		{
			super();
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			XaverApplication.clearAllData(context);
			Intent startIntent = new Intent(context, LoginSplashActivity.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
			// so only one restart is scheduled.
			PendingIntent intent = PendingIntent.getActivity(context, 123456, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC fires at wall-clock time now + 100 ms and does not wake a sleeping device.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
			System.exit(0);
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy)
		{
			verifyLicense();
		}
	}

	/**
	 * Loops every 500 ms, comparing the activity's shared fields with its own last seen state and
	 * posting all view work to the UI thread.
	 */
	class SplashTextThread
			extends Thread
	{
		final LoginSplashActivity	activity;
		String					lastStatus	= null;
		/**
		 * Volatile so the stop flag written by onDestroy on the UI thread is seen by the loop.
		 */
		volatile boolean		stopped		= false;
		final TextView			splashText;

		private Animation		pulseAnimation;
		AlphaAnimation			fadeOutAnimation;
		AlphaAnimation			fadeInAnimation;

		/**
		 * Uses the outer activity's findViewById, so it must be built after setContentView; both
		 * fades last 400 ms and fillAfter keeps the final alpha.
		 */
		SplashTextThread(Activity activity)
		{
			super(SplashTextThread.class.getSimpleName());
			TextView splashText = (TextView) findViewById(R.id.splash_text);
			this.activity = (LoginSplashActivity) activity;
			this.splashText = splashText;
			this.pulseAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.pulse);
			
			fadeOutAnimation = new AlphaAnimation(1, 0);
			fadeOutAnimation.setDuration(400);
			fadeOutAnimation.setFillAfter(true);

			fadeInAnimation = new AlphaAnimation(0, 1);
			fadeInAnimation.setDuration(400);
			fadeInAnimation.setFillAfter(true);
		}

		@Override
		public void run()
		{
			try
			{
				while (!stopped)
				{
					// Restarting when the pulse has not started or has ended makes it loop for as
					// long as a login is in progress.
					if (activity.loginInProgress
						&& (!pulseAnimation.hasStarted() || pulseAnimation.hasEnded()))
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activity.findViewById(R.id.splash_image).startAnimation(pulseAnimation);
							}
						});

					// lastStatus is updated here and read again only when the fade-out ends, so if
					// the status changes twice within one fade, the newer text is the one shown.
					if (!activity.statusMessage.equals(lastStatus))
					{
						lastStatus = activity.statusMessage;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								splashText.startAnimation(fadeOutAnimation);
								fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
								{
									
									@Override
									public void onAnimationStart(Animation animation)
									{
									}
									
									@Override
									public void onAnimationRepeat(Animation animation)
									{
									}
									
									@Override
									public void onAnimationEnd(Animation animation)
									{
										splashText.setText(lastStatus);
										splashText.startAnimation(fadeInAnimation);
									}
								});
							}
						});
					}
					// A change shows up to half a second late, plus the 400 ms fade-out.
					sleep(500);
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop; only the stack trace is printed.
				e.printStackTrace();
			}
		}
	}

	public final void openMainActivity()
	{
		// With kiosk mode on, the kiosk build and product downloads start in the background before
		// moving on.
		if (KioskBuilder.isKioskEnabled())
		{
			KioskBuilder.buildInBackground();
			((XaverApplication) getApplication()).downloadKioskProductFiles();
		}

		loginInProgress = false;
		startActivity(new Intent(LoginSplashActivity.this, MainActivity.class));
		// Finishing removes the splash from the back stack, so back from the main activity does
		// not return here.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog_with_splash);

		if (XaverApplication.isUpdateServiceRunning(this))
		{
			// The last intent ends up on top, so the update controller shows above MainActivity
			// with the service's last extras, and no login runs.
			startActivities(new Intent[] { 
				new Intent(this, MainActivity.class),
				new Intent(this, UpdateManagerController.class).putExtras(UpdateManagerService.lastIntent) });
			finish();
		}
		else
		{
			RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
			loginContainer.setVisibility(View.GONE);

			EditText passwordField = (EditText) findViewById(R.id.login_input_password);
			// The Done key on the password field repeats the login button's action.
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						EditText inputLogin = (EditText) findViewById(R.id.login_input_username);
						EditText inputPassword = (EditText) findViewById(R.id.login_input_password);
						String login = inputLogin.getText().toString();
						String password = inputPassword.getText().toString();

						MainActivity.hideKeyboard(LoginSplashActivity.this);

						UserDataStore.setUserValue("login", login);
						UserDataStore.setUserValue("password", password);

						performLogin();
						handled = true;
					}
					return handled;
				}
			});

			// Missing extras or a missing COMMAND default to LOGIN; any other value leaves the
			// form hidden and starts no thread.
			String command = "LOGIN";
			if (getIntent().getExtras() != null)
				command = getIntent().getExtras().getString("COMMAND", "LOGIN");

			if (command.equals("RESET"))
			{
				loginInProgress = true;
				statusMessage = getString(R.string.app_is_resetting);

				startSplashThread();
				// The splash thread is started first so the reset text is shown while data is
				// cleared.
				new RestartTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if (command.equals("LOGIN"))
			{
				loginInProgress = true;
				statusMessage = getString(R.string.copying_sd_files);
				startSplashThread();

				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				String availableSpace = "Verfügbarer Arbeitsspeicher für diese Anwendung=" + am.getMemoryClass() + " MB";

				// Without mounted external storage the flow stops with a message naming the
				// storage state, and the pulse stops.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					statusMessage = getString(R.string.sd_card_not_available, Environment.getExternalStorageState());
					loginInProgress = false;
					return;
				}
				// Without configuration the activity just closes.
				if (XaverApplication.getConfiguration() == null)
				{
					finish();
					return;
				}
				verifyLicense();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The splash thread ends after its current sleep, once it sees the flag.
		if (licenseChecker != null)
			licenseChecker.checker.onDestroy();
		if (splashThread != null)
			splashThread.stopped = true;
	}
}
