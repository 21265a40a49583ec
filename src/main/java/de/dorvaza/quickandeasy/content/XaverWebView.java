/*
 * WebView that runs JavaScript from local files and intercepts every link the page follows. js2ios
 * links answer page script through its success callback. xaver links are dispatched by prefix to
 * activity actions: product, feed or static pages, media and PDF intents, a calculator dialog and
 * product checks. Other links go to the browser. Actions that open something in the app push a
 * back-stack entry that reopens the current page. CalcRequest parses a calculator link into the
 * static currentCalc, which formatFactorLabel reads, so it must be set first.
 */
package de.dorvaza.quickandeasy.content;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.NavigationManager;
import de.dorvaza.quickandeasy.ProductCheckTask;
import de.dorvaza.quickandeasy.ProgressDialogFragment;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XaverWebView extends WebView {
	public static final String TAG = XaverWebView.class.getSimpleName();
	private MainActivity activity;
	public ContentPage contentPage;
	private WebViewClient webViewClient;
	private GestureDetector gestureDetector;

	public XaverWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event first; when it consumes one, the short-circuit skips the
		// WebView's own handling of it.
		if(gestureDetector != null) {
			return gestureDetector.onTouchEvent(event) 
					|| super.onTouchEvent(event);
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected final void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
	}

	public XaverWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webViewClient = new XaverWebViewClient();
		setWebViewClient(webViewClient);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		// The cast requires the view to be inflated with a MainActivity context.
		activity = (MainActivity)context;
	}
	
	final class XaverWebViewClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every path returns true, so the WebView never loads a clicked URL itself; an empty
			// URL is simply swallowed.
			if(TextUtils.isEmpty(url)) {
				return true;
			}
			
			// Prefixes are matched on the decoded text, while query parameters, fragment and path
			// segments come from the raw url.
			final String decodedUrl = Uri.decode(url);
			
			final Uri uri = Uri.parse(url);
			final List<String> pathSegments = uri.getPathSegments();
			
			boolean openInApp = false;
			if(decodedUrl.startsWith("js2ios://")) {
				// The rest after the scheme must be a JSON object with functionname and success.
				// Only getListOfActiveModules is answered: success "cb" with ids a and b runs
				// cb({"result":["a","b"]}). Malformed JSON is ignored.
				final String json = decodedUrl.replace("js2ios://", "");
				try {
					JSONObject execObject = new JSONObject(json);
					String functionName = execObject.getString("functionname");
					if(functionName.equals("getListOfActiveModules")) {
						JSONArray result = new JSONArray(XaverApplication.getPurchasedProductIds());
						JSONObject wrapperObject = new JSONObject();
						wrapperObject.put("result", result);
						String successFunction = execObject.getString("success");
						String command = "javascript:" + successFunction + "(" + wrapperObject.toString() + ");";
						loadUrl(command);
					} 
				} catch(JSONException e) {
				}
			} else if(decodedUrl.startsWith("xaver://")) {
				// Captured before branching, so the back-stack action below reopens this page even
				// after contentPage points elsewhere.
				final String productId = contentPage.info.productId;
				final String fileName = contentPage.info.fileName;
				final String className = contentPage.getClass().getSimpleName();
				if(decodedUrl.startsWith("xaver://showHintForCalc.xav")) {
					// The hint shows at most once: hintForCalcShowed is set as soon as it appears,
					// whatever is pressed, and the buttons only store showHintForCalcEachStart.
					if(!XaverApplication.preferences.getBoolean("hintForCalcShowed", false)) {
						final ImageView imageView = new ImageView(getContext());
						imageView.setImageResource(R.drawable.gebrechner);
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext()).setTitle(R.string.calculator_hint_title)
							.setMessage(R.string.calculator_hint_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									XaverApplication.preferences.edit().putBoolean("showHintForCalcEachStart", true).commit();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									XaverApplication.preferences.edit().putBoolean("showHintForCalcEachStart", false).commit();
									dialog.dismiss();
								}
							}).setView(imageView);
						AlertDialog dialog = dialogBuilder.create();
						dialog.show();
						XaverApplication.preferences.edit().putBoolean("hintForCalcShowed", true).commit();
					}
				} else if (decodedUrl.startsWith("xaver://localhost/calc.xav")) {
					try {
						currentCalc = new CalcRequest(decodedUrl);
						// A local copy keeps the calculate button working with this request even
						// after another calculator link replaces the static currentCalc.
						final CalcRequest calcRequest = currentCalc;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
						@SuppressLint("InflateParams")
						final LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.goz_calculator, null);
						((TextView)layout.findViewById(R.id.tv_titel)).setText(currentCalc.title);
						((TextView)layout.findViewById(R.id.tv_points)).setText(String.valueOf(currentCalc.points));
						((TextView)layout.findViewById(R.id.tv_points_per_cent)).setText(String.valueOf(currentCalc.pointValue));
						((TextView)layout.findViewById(R.id.tv_faktor_1)).setText(formatFactorLabel(1));
						((TextView)layout.findViewById(R.id.tv_faktor_2)).setText(formatFactorLabel(2));
						((TextView)layout.findViewById(R.id.tv_faktor_3)).setText(formatFactorLabel(3));
						dialogBuilder.setView(layout);
						dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) { 
							}
						});
						dialogBuilder.setPositiveButton(R.string.calculate, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog dialog = dialogBuilder.create();
						dialog.show();
						// The calculate button gets its own listener so that the dialog stays open
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(View v) {
								EditText factorEditText = (EditText)layout.findViewById(R.id.et_factor);
								EditText chargeEditText = (EditText)layout.findViewById(R.id.et_charge_per_euro);
								// The factor field wins when both are filled. Factor 2,3 with
								// totalValue 5.62421 gives 12.935683, shown as 12,94 in the charge
								// field. With only a charge, the factor is charge / totalValue,
								// also shown with two decimals.
								if(factorEditText.getText().length() > 0) {
									double factorValue = parseNumber(factorEditText.getText().toString());
									chargeEditText.setText(formatCurrency(factorValue * calcRequest.totalValue));
								} else if(chargeEditText.getText().length() > 0) {
									double chargeValue = parseNumber(chargeEditText.getText().toString());
									factorEditText.setText(formatCurrency(chargeValue / calcRequest.totalValue));
								}
							}
						});
					} catch (final ParseException e) {
						// invalid numbers in the link, no calculator is shown
					}
					// Set even when parsing failed, so a back-stack entry is pushed although no
					// dialog appeared.
					openInApp = true;
				} else if (decodedUrl.startsWith("xaver://localhost/info.xav")) {
					final String moduleIdsString = Uri.parse(decodedUrl).getQueryParameter("module_ids");
					// Only the first id of the comma-separated module_ids is opened, in
					// store.html.
					final String[] splittedIds = moduleIdsString.split(",");
					if(splittedIds.length > 0) {
						activity.openStaticPage("store.html", splittedIds[0]);
					}
				} else if (decodedUrl.startsWith("xaver://localhost/popup.xav?pagename=")) {
					// The type suffixes are tested before .pdf, so "x.pdf&type=static" opens a
					// static page; whatever remains after removing the prefix and suffix names the
					// target.
					if (decodedUrl.endsWith("&type=video")) {
						final Intent intent = new Intent(activity, VideoViewer.class);
						final String videoName = decodedUrl.replace("xaver://localhost/popup.xav?pagename=", "")
								.replace("&type=video", "").toLowerCase();
						intent.putExtra("videoId", videoName);
						activity.startActivity(intent);
						openInApp = true;
					} else if (decodedUrl.endsWith("&type=audio")) {
						// Audio names are lower-cased and resolved in documentsDir, then handed to
						// any app that views audio/mp3.
						final String audioFileName = decodedUrl.replace("xaver://localhost/popup.xav?pagename=", "")
								.replace("&type=audio", "").toLowerCase();
						
						File destFile = new File(XaverApplication.documentsDir, audioFileName);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(destFile), "audio/mp3");
						try {
							activity.startActivity(intent);
						} catch(final ActivityNotFoundException e) {
							// no app available to play the audio file
						}
						openInApp = true;
					} else if (decodedUrl.endsWith("&type=static")) {
						final String staticPageName = decodedUrl.replace("xaver://localhost/popup.xav?pagename=", "")
								.replace("&type=static", "");
						// No back-stack entry is pushed for static pages opened here.
						activity.openStaticPage(staticPageName, null);
					} else if (decodedUrl.endsWith(".pdf")) {
						//Open PDF
						final String pdfFileName = decodedUrl.replace("xaver://localhost/popup.xav?pagename=", "");
						// PDFs are taken from staticDir, not documentsDir, and the name keeps its
						// .pdf suffix.
						final Uri pdfUri = Uri.parse("file://" + XaverApplication.staticDir.getAbsolutePath() + "/" + pdfFileName);
						Intent intent = new Intent(Intent.ACTION_VIEW);  
						intent.setDataAndType(pdfUri, "application/pdf");  
						try {
							activity.startActivity(intent);	
						} catch(final ActivityNotFoundException e) {
							// no app available to show the PDF
						}
						openInApp = true;
					} else {
						// Any other popup name is opened as a page of the current product.
						final String pageName = decodedUrl.replace("xaver://localhost/popup.xav?pagename=", "");
						activity.openProductPage(contentPage.info.productId, pageName, "");
						openInApp = true;
					}
				} else if (pathSegments.contains("text.xav") || decodedUrl.startsWith("xaver://localhost/text.xav?pagename=")) {
					final String productIdParam = uri.getQueryParameter("productid");
					final String pageName = uri.getQueryParameter("pagename");
					final String anchor = uri.getFragment();
					// A link naming a product is consumed without navigating. Otherwise pagename
					// opens in the current product at the URL fragment, with no back-stack entry.
					if(productIdParam != null) {
						return true;
					} else {
						final String currentProductId = contentPage.info.productId;
						activity.openProductPage(currentProductId, pageName, anchor);
					}
				} else if (decodedUrl.equals("xaver://localhost/push.xav?type=triggerSearch")) {
					openInApp = true;
				} else if (decodedUrl.startsWith("xaver://localhost/push.xav?type=buyProduct")) {
					// purchases are not handled in the web view
					Uri.parse(decodedUrl);
				} else if (decodedUrl.startsWith("xaver://localhost/push.xav?type=restoreProducts")) {
					// restoring products is not handled in the web view
				} else if(decodedUrl.startsWith("xaver://localhost/kioskDetailPage")) {
					final String productIdParam = uri.getQueryParameter("productid");
					final String voucherFileName = productIdParam + ".html";
					// The detail page counts as available only if staticDir holds
					// <productid>.html; it is then opened by the bare product id, otherwise a
					// toast is shown.
					if(new File(XaverApplication.staticDir + "/" + voucherFileName).exists()) {
						activity.openStaticPage(productIdParam, null);
						openInApp = true;
					} else {
						final String message = activity.getString(R.string.kiosk_detail_not_yet_available);
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
				} else if (decodedUrl.startsWith("xaver://localhost/update")) {
					final String productIdParam = uri.getQueryParameter("productid");
					// The progress dialog is shown before the check starts. ProductCheckTask runs
					// on the thread-pool executor, so it runs alongside other AsyncTasks instead
					// of queuing behind them.
					ProgressDialogFragment.showProgress(activity.getFragmentManager(), activity.getString(R.string.check_user_data));
					ProductCheckTask userDataDownloader = new ProductCheckTask(activity, activity, productIdParam);
					userDataDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// Unrecognised xaver links are swallowed but still push a back-stack entry.
					openInApp = true;
				}
				//Push an action onto the back stack that reopens the current page
				if(openInApp) {
					Runnable openPageAction = new Runnable() {
						@Override
						public final void run() {
							// When the entry fires, the page is reopened by the kind of loader
							// that showed it; nothing happens while the activity is paused or for
							// other page classes.
							if(!activity.paused) {
								if(className.equals(PageLoader.class.getSimpleName())) {
									activity.openProductPage(productId, fileName, "");
								} else if(className.equals(ArticleLoader.class.getSimpleName())) {
									activity.openFeedPage(productId, fileName, "");
								} else if(className.equals(ExternalPageLoader.class.getSimpleName())) {
									activity.openStaticPage(fileName, null);
								}
							}
						}
					};
					NavigationManager navigationManager = activity.navigator;
					navigationManager.backStack.add(navigationManager.new BackStackAction(openPageAction));
				}
			} else {
				// Links with any scheme other than js2ios or xaver are never loaded in this view.
				Utils.openInBrowser(activity, uri);
			}
			return true;
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each load the page's Zoom function gets the stored font size, falling back to
			// the configured normal size, so the chosen text size carries over to every page.
			int zoomLevel = XaverApplication.preferences.getInt("pref_font_size", XaverApplication.getConfiguration().settings.font.normalFont.size);
			view.loadUrl("javascript:Zoom(" + zoomLevel +")");
		}
	}
	
	/**
	 * Shared by all instances; holds the calculator link parsed most recently.
	 */
	public static CalcRequest currentCalc = null;
	public static final class CalcRequest {
		double pointValue;
		int points;
		double totalValue;
		String title;
		double factor1;
		double factor2;
		double factor3;
		
		public CalcRequest(String url) throws ParseException {
			Uri uri = Uri.parse(url);
			// Numbers use German notation with a decimal comma: "5,62421" parses to 5.62421.
			// punktzahl is truncated by intValue, so "12,7" gives 12. Text with no leading number
			// throws ParseException.
			final NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMANY);
			pointValue = numberFormat.parse(uri.getQueryParameter("punktwert")).doubleValue();
			points = numberFormat.parse(uri.getQueryParameter("punktzahl")).intValue();
			// pointValue times points divided by 100: 5.62421 with 250 points gives 14.060525,
			// which the calculator multiplies by a factor to get an amount.
			totalValue = pointValue * ((double)points / 100);
			title = uri.getQueryParameter("title");
			factor1 = numberFormat.parse(uri.getQueryParameter("f1")).doubleValue();
			factor2 = numberFormat.parse(uri.getQueryParameter("f2")).doubleValue();
			factor3 = numberFormat.parse(uri.getQueryParameter("f3")).doubleValue();
		}
	}

	private static String formatCurrency(final double value) {
		// a value that is no number, or infinite as a factor for an amount with no points, has no amount to show
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "";
		}
		// BigDecimal.valueOf rounds the double's decimal text half-up to two places, so 2.675
		// becomes 2.68. The pattern always keeps at least one fraction digit and a dot, which is
		// then swapped for a comma: 3.5 gives "3,5" and 12.935683 gives "12,94".
		String valueString = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT))
				.format(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP));
		String[] splittedValue = valueString.split("\\.");
		valueString = splittedValue[0] + ",";
		if (splittedValue[1].length() < 2) {
			valueString += splittedValue[1];
		} else {
			valueString += splittedValue[1].substring(0, 2);
		}
		return valueString;
	}
	
	private static double parseNumber(final String value) {
		// Accepts a decimal comma or dot. Anything Double.parseDouble rejects, such as "1.234,5"
		// turned into "1.234.5", yields NaN, which formatCurrency shows as an empty field.
		String cleanedValue = value.replace(",", ".");
		double result = Double.NaN;
		try {
			result = Double.parseDouble(cleanedValue);
		} catch (Exception ex) {
		}
		return result;
	}
	
	private static String formatFactorLabel(final int pos) {
		final double factor;
		// Positions other than 1 and 2 fall through to factor3. The label is that factor times
		// totalValue plus a euro sign: factor 2,3 with totalValue 5.62421 gives "12,94 €".
		if (pos == 1) {
			factor = currentCalc.factor1;
		} else if (pos == 2) {
			factor = currentCalc.factor2;
		} else {
			factor = currentCalc.factor3;
		}
		return formatCurrency(factor * currentCalc.totalValue) + " €";
	}
}
