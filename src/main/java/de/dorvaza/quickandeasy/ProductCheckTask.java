/*
 * Checks a product after the login task ends and either starts its download or explains why not.
 * Once the task finishes, the progress dialog is dismissed; with result state 1 and a found,
 * unexpired product, the activity starts the download with request code 100 unless it is stopped.
 * A missing or expired product gets a message whose button rebuilds the kiosk and pops one screen.
 * Any other state offers login: without a login, running update work and queued downloads are
 * stopped before the login screen opens; with one, the last login and credentials are cleared.
 * Both paths then refresh the drawer and screen.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.login.LoginTask;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.DownloadManager;
import de.dorvaza.quickandeasy.util.NoOpListener;

/**
 * Product check task: starts the download of a valid product or shows a message.
 */
public final class ProductCheckTask extends LoginTask {
    final MainActivity activity;
    final String productId;

    public ProductCheckTask(MainActivity activity, Context context, String productId) {
        super(context, 0);
        this.activity = activity;
        this.productId = productId;
    }

    @Override
    protected void onPostExecute(Object object) {
        // Dismissed before any branch so the progress dialog never stays up once the check is
        // done.
        ProgressDialogFragment.dismissProgress(activity.getFragmentManager());
        MessageDialog message;
        if (result.state == 1) {
            final ProductStore.Product product = ProductStore.getProductById(productId);

            // The product may be null:
            if(product != null && ProductStore.Product.isNotExpired(product.validTo)) {
                // A stopped activity skips the download; code 100 makes onActivityResult rebuild
                // the home screens later.
                if (!activity.paused) {
                    activity.startDownload(productId, 100);
                }
                return;
            } else {
                message = new MessageDialog(R.string.product_or_login_expired,
                        activity.getString(R.string.check_choice_and_connection),
                        new DialogButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Refreshes the product list and leaves the screen that asked for
                                // the product.
                                activity.rebuildKiosk();
                                activity.navigator.popBackStack();
                            }
                        }),
                        null, // Cancel button
                        null, // No detail message
                        null, // Detail button name
                        false
                );
            }
        } else {
            message = new MessageDialog(
                    R.string.login_to_get_updates,
                    null,
                    new DialogButton(R.string.login_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final boolean hasLogin = XaverApplication.isLoggedIn(activity);
                            if (!hasLogin) {
                                // Cancels the update check only while it is RUNNING, then the feed
                                // task, then marks the update manager not running and clears
                                // download queue.
                                boolean isUpdatingNow = activity.updateTask != null && activity.updateTask.getStatus().equals(AsyncTask.Status.RUNNING);
                                if (isUpdatingNow) {
                                    activity.updateTask.cancel(true);
                                }
                                activity.cancelLoadTask();
                                if (activity.updateManager != null) {
                                    activity.updateManager.running = false;
                                }
                                DownloadManager.getInstance();
                                DownloadManager.clearQueue();
                                // Opens the login screen and finishes this activity.
                                activity.openLogin();
                            } else {
                                UserDataStore.resetLastLogin();
                                UserDataStore.clearCredentials();
                            }
                            activity.updateNavigationAdapter();
                            activity.refreshUi();
                        }
                    }),
                    new DialogButton(R.string.cancel, new NoOpListener()),
                    null, // No detail message
                    null, // Detail button name
                    false
            );
        }
        // Shown only if the activity is not stopped; otherwise the message is dropped.
        activity.showDialog(message);
    }
}
