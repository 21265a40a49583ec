/*
 * Shows one product in the product list and reacts to taps on it. A product without a feed URL is
 * bound from its UpdateStore status, which picks the title colour, the spinner and the listener on
 * the update button. A feed product shows a spinner while refreshing, or its unread count.
 * onSelected makes the same split: feeds open their first entry or their TOC, while other products
 * report progress, offer installation, or open if installed. The listener classes in this package
 * reach the MainActivity through the row's activity field.
 */
package de.dorvaza.quickandeasy.list;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.OrdersTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.database.UpdateStore.UpdateInfo;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ProductRow extends ListItem {
	MainActivity activity;
	/**
	 * Primary text colours, loaded on the first bind of a non-feed product and reused for
	 * installed titles after that.
	 */
	ColorStateList textColors = null;
	public Product product;

	public ProductRow(Product product, MainActivity activity) {
		super("");
		this.activity = activity;
		this.layoutRes = R.layout.product_item;
		this.product = product;
	}

	/**
	 * The label appears only when Product.isNotExpired rejects validUntil, and then it shows the
	 * eraseOn date, not validUntil, in the full date format; otherwise it is hidden so a recycled
	 * row loses an old date.
	 */
	private void setValidUntil(View view, long validUntil, long eraseOn) {
		TextView tv = (TextView) view.findViewById(R.id.validUntilLabel);
		if (!Product.isNotExpired(validUntil)) {
			tv.setText(activity.getString(R.string.product_valid_to, DateFormat
					.getDateInstance(DateFormat.FULL).format(
							new Date(eraseOn))));
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	private static void setIcon(View view, Product product) {
		int visibility = View.GONE;
		ImageView img = (ImageView) view.findViewById(R.id.productIcon);
		// The icon is decoded from the local icon file only when an icon URL is set; visibility is
		// set in both cases so a recycled row drops another product's icon.
		if (!TextUtils.isEmpty(product.iconUrl)) {
			Bitmap b = BitmapFactory.decodeFile(product.getIconFile()
					.getAbsolutePath());
			img.setImageBitmap(b);
			visibility = View.VISIBLE;
		}
		img.setVisibility(visibility);
	}

	private static void setSubtitle(View view, String subtitle) {
		TextView tv = (TextView) view.findViewById(R.id.subDisplay);
		if (TextUtils.isEmpty(subtitle)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(subtitle);
			// recycled rows may have hidden the label before
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used by the check-mark button in bind and by onSelected for status 2: install starts the
	 * download with request code 100, and cancel does nothing.
	 */
	public static void startInstall(final MainActivity activity,
			final String productId) {
		DialogButton installButton = new DialogButton(R.string.install,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startDownload(productId, 100);
					}
				});
		DialogButton cancel = new DialogButton(R.string.cancel,
				new NoOpListener());
		activity.showDialog(new MessageDialog(
				R.string.update_process_ready,
				activity.getString(R.string.update_process_ready_question),
				installButton, cancel, null, null, true));
	}

	/**
	 * Products with a feed URL take the feed route. Others go through the update status checks,
	 * then open only if installed.
	 */
	@Override
	public void onSelected(Fragment fragment) {
		final String productId = product.productId;
		if (product.hasFeedUrl()) {
			// isProductUpdating also makes bind show the spinner on this row, so a tap at that
			// time only shows a toast.
			if (this.activity.isProductUpdating(productId)) {
				Toast.makeText(this.activity,
						R.string.feed_refresh_not_finished_yet,
						Toast.LENGTH_LONG).show();
			} else {
				// With two panes and showFirstPageOfFeeds, the entry at position 0 opens directly;
				// if there is no such entry, the feed TOC opens as in single pane.
				if (this.activity.twoPane
						&& XaverApplication.getConfiguration().settings.gui.productOverview.showFirstPageOfFeeds) {
					String guid = FeedTable.getGuidAtPosition(productId, 0L);
					if (!TextUtils.isEmpty(guid)) {
						activity.openFeedPage(productId, guid, "");
					} else {
						activity.openFeedToc(productId);
					}
				} else {
					activity.openFeedToc(productId);
				}
			}
		} else {
			// Status 3 only shows a toast and status 2 only offers installation. Any other status,
			// or no record, goes on to open the product, and that happens only when it is
			// installed.
			UpdateInfo info = UpdateStore.getUpdateForProduct(productId);
			if (info != null) {
				if (info.updateStatus == 3) {
					Toast.makeText(this.activity,
							R.string.update_in_progress, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (info.updateStatus == 2) {
					startInstall(activity, productId);
					return;
				}
			}
			if (product.isInstalled()) {
				ArrayList<String> parentLabels = new ArrayList<String>();
				parentLabels.add(product.displayName);
				// With two panes and showFirstPageOfProducts, the page OrdersTable reports first
				// is opened by name; otherwise the root TOC opens (-1, -1) with the product name
				// as its one label.
				if (this.activity.twoPane
						&& XaverApplication.getConfiguration().settings.gui.productOverview.showFirstPageOfProducts) {
					long pageId = OrdersTable.getFirstPageId(productId);
					String name = PagesTable.getPagename(productId,
							pageId);
					this.activity.openProductPage(productId, name, "");
				} else {
					this.activity.openProductToc(product.productId, -1, -1,
							parentLabels);
				}
			}
		}
	}

	@Override
	public void bind(View view) {
		// With the product_item layout this sets no text; Product.setText fills the title next.
		super.bind(view);
		Product.setText((TextView) view.findViewById(R.id.title), product.displayName);
		if (product.feedUrl == null) {
			// bind Product
			TextView tv = ((TextView) view.findViewById(R.id.title));
			if (this.textColors == null) {
				this.textColors = tv.getResources().getColorStateList(R.color.primary_text);
			}
			final UpdateInfo info = UpdateStore
					.getUpdateForProduct(product.productId);
			setValidUntil(view, product.validTo, product.eraseOn);
			setIcon(view, product);
			setSubtitle(view, product.subDisplay);
			// Installed titles take the theme colour and others grey (166, 166, 166); statuses 3
			// and 2 below override this.
			if (product.isInstalled()) {
				tv.setTextColor(textColors);
			} else {
				tv.setTextColor(Color.rgb(166, 166, 166));
			}
			view.findViewById(R.id.count).setVisibility(View.GONE);
			ImageButton updateButton = (ImageButton) view
					.findViewById(R.id.update_available);
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.progressSpinner);
			// Both controls start hidden with the plain update icon, so the row shows only what
			// the current status turns on.
			updateButton.setVisibility(View.GONE);
			updateButton.setBackgroundResource(R.drawable.update_available);
			progress.setVisibility(View.GONE);
			if (info != null || !product.isInstalled()) {
				final String productId = product.productId;
				TextView title = (TextView) view.findViewById(R.id.title);

				// Status 1 shows the update button with the update-available dialog; 3 turns the
				// title red and shows the spinner; 2 turns it green with a check icon that offers
				// installation; -1 shows the update button with the update choice dialog. Any
				// other status, or no record, leaves both hidden.
				if (info != null) {
					if (info.updateStatus == 1) {
						updateButton.setVisibility(View.VISIBLE);
						updateButton.setOnClickListener(new UpdateAvailableListener(this, productId));
					} else if (info.updateStatus == 3) {
						title.setTextColor(Color.rgb(255, 0, 0));
						progress.setVisibility(View.VISIBLE);
					} else if (info.updateStatus == 2) {
						title.setTextColor(Color.rgb(0, 255, 0));
						updateButton.setVisibility(View.VISIBLE);
						updateButton
								.setBackgroundResource(R.drawable.ic_check_circle_black_24dp);
						updateButton.setOnClickListener(new InstallClickListener(this, productId));
					} else if (info.updateStatus == -1) {
						updateButton.setVisibility(View.VISIBLE);
						updateButton.setOnClickListener(new UpdateActionListener(this, productId));
					}
				}
			}
		} else {
			// Feed rows reset the title colour and hide the update button on each bind, because a
			// recycled view may still carry a product row's colours and button.
			setValidUntil(view, product.validTo, product.eraseOn);
			setIcon(view, product);
			setSubtitle(view, product.subDisplay);
			((TextView) view.findViewById(R.id.title)).setTextColor(view.getResources().getColorStateList(R.color.primary_text));
			view.findViewById(R.id.update_available).setVisibility(View.GONE);

			// While the feed refreshes the spinner replaces the count; otherwise the unread total
			// is shown as text, e.g. 7 becomes "7".
			if (this.activity.isProductUpdating(product.productId)) {
				(view.findViewById(R.id.progressSpinner))
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.count).setVisibility(View.GONE);
			} else {
				(view.findViewById(R.id.progressSpinner))
						.setVisibility(View.GONE);
				view.findViewById(R.id.count).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.count)).setText(""
						+ FeedTable.countUnread(product.productId));
			}

		}
	}
}
