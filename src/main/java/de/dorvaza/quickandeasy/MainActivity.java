/*
 * Hosts the app's navigation: a drawer of five fixed entries and a NavigationManager stack of
 * fragments, shown full-screen or in the left pane when the layout has no fragment_container.
 * Drawer clicks, menu actions, intent extras and other classes call the open* methods, which pack
 * argument Bundles and hand fragments to the navigator; clearBackStack runs first when a screen
 * should sit directly on the home list. Background feed sync, update checks, deletions and kiosk
 * builds report back through callbacks that call refreshUi or rebuildKiosk. The paused flag, kept
 * by onStart and onStop, stops UI from being shown while the activity is stopped.
 */
package de.dorvaza.quickandeasy;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import de.dorvaza.quickandeasy.content.ArticleLoader;
import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.content.ContentPagerAdapter;
import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.content.ExternalPageLoader;
import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.content.PageLoader;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.TocStore;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.feed.FeedPagerFragment;
import de.dorvaza.quickandeasy.feed.FeedUpdateListener;
import de.dorvaza.quickandeasy.feed.FeedUpdateTask;
import de.dorvaza.quickandeasy.list.ProductRow;
import de.dorvaza.quickandeasy.list.TocFragment;
import de.dorvaza.quickandeasy.search.SearchFragment;
import de.dorvaza.quickandeasy.search.SearchHitsFragment;
import de.dorvaza.quickandeasy.search.SearchItemAdapter;
import de.dorvaza.quickandeasy.update.UpdateChecker;
import de.dorvaza.quickandeasy.update.UpdateDownload;
import de.dorvaza.quickandeasy.update.UpdateInfo;
import de.dorvaza.quickandeasy.update.UpdateManagerController;
import de.dorvaza.quickandeasy.util.DownloadManager;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity mit der Navigation Drawer und Navigation Manager
 *
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, FeedUpdateListener {

    final static String TAG = "MainActivity";

    /**
     * Set to this activity in onCreate, right after the navigator is created.
     */
    public MainActivity self;

    private DrawerLayout drawerLayout;
    /**
     * Drawer list; position 0 is not backed by navigationItems, so entry i sits at list position i
     * + 1, and every lookup adds or subtracts one.
     */
    private ListView navigationList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Fixed drawer entries filled in onCreate; their order sets the list positions, and entry 0
     * (home) is the default for the restart in onConfigurationChanged.
     */
    private List<DrawerItem> navigationItems = new ArrayList<DrawerItem>();
    /**
     * Stack of shown fragments; its first entry is the ProductListFragment pushed in onCreate,
     * which clearBackStack always keeps.
     */
    public NavigationManager navigator;

    /**
     * Running feed download; non-null blocks a second one in syncProducts and is reset in
     * onUpdateFinished.
     */
    public FeedUpdateTask loadTask;

    public UpdateChecker updateTask;
    /**
     * At most one update download at a time: checkUpdates only creates one while this is null, and
     * a result with request code 100 resets it.
     */
    public UpdateDownload updateManager;

    /**
     * Product the feed task is currently working on, set by onFeedUpdated and cleared in
     * onUpdateFinished; read by isProductUpdating.
     */
    private ProductStore.Product updatingFeed;

    private BillingClient billingClient;

    /** Indicates that this is a two-pane layout */
    public boolean twoPane = false;

    private boolean pendingLogout;

    /**
     * True between onStop and the next onStart; dialogs, kiosk rebuilds and downloads started from
     * tasks check it before touching UI.
     */
    public boolean paused = false;

    public final int REQUEST_CODE = 10001;

    /**
     * Methode zum Ausblenden der Tastatur
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        // Uses the root view's window token, so any focused field in the activity loses the
        // keyboard; static so other activities can use it too.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Methode zum Einblenden der Tastatur
     *
     * @param view
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard only as a soft request; the view should be focusable
        // and focused.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Load a ContentFragment
     *
     * @param actionParams Aktionsparameter
     * @param onLoadFinish Runnable - opt.: Operation, die nach dem Laden ausgeführt werden soll
     */
    private void showContentFragment(final Bundle actionParams, final Runnable onLoadFinish) {
        // Reuses a shown content fragment so a new page replaces the old one in place instead of
        // stacking a new fragment per page.
        final ContentViewFragment contentFragment = currentContentFragment();
        if (contentFragment != null) {
            // On this path onLoadFinish is not run; it is only handed over when a new fragment is
            // pushed.
            contentFragment.loadContent(actionParams);
        } else if (!twoPane) {
            //add new fragment
            ContentViewFragment fragment = new ContentViewFragment();
            fragment.setArguments(actionParams);
            navigator.showFragment(fragment, onLoadFinish);
        }
    }

    /**
     * Fragt die bestehenden In-App-Käufe ab und speichert deren Produkte
     */
    private void queryPurchases() {
        // Asynchronous; the result arrives later on the listener, so stored SKUs are only updated
        // after the billing service replies.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Starts from the already stored SKU list and appends every product of
                        // each purchase in the PURCHASED state; pending purchases are skipped,
                        // then the merged list is saved once.
                        ArrayList<String> purchasedProducts = XaverApplication.getPurchasedItemSKUs();
                        for (final Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            for (final String sku : purchase.getProducts()) {
                                purchasedProducts.add(sku);
                            }
                        }

                        XaverApplication.savePurchasedItemSKUs(purchasedProducts);
                    }
                });
    }

    /**
     * Aufbau eines TOC aus der Pfadinformation eines TOC-Eintrags
     *
     * @param productId
     * @param pageId
     * @param anchor
     */
    private void buildProductToc(String productId, int pageId, String anchor) {
        // Only rebuilds the TOC when the home entry is selected and no content page is on top, so
        // reading a page or another drawer screen is not disturbed.
        final Fragment currentFragment = currentFragment();

        if (currentFragment instanceof ContentViewFragment) {
            return;
        }
        if (!isHomeSelected()) {
            return;
        }

        // Deepest TOC entry matching page and anchor; its parent tells whether the TOC shown on
        // top already lists it.
        int destinationId = TocStore.getLastMatchingId(productId, pageId, anchor);
        int parentTocId = TocStore.getParentId(productId, destinationId);

        // Same parent already shown: only the entry is highlighted, avoiding a rebuild of the
        // stack.
        if (currentFragment instanceof TocFragment && ((TocFragment) currentFragment).parentId == parentTocId) {
            TocFragment tocFragment = (TocFragment) currentFragment;
            //just highlight
            tocFragment.highlightItem(TocStore.getLastMatchingId(productId, pageId, anchor));
        } else {
            //build path stack
            navigator.popUntilClass(TocFragment.class);
            List<Integer> path = TocStore.findTocPath(productId, pageId, anchor);

            // Labels for breadcrumbs: product name first, then the title of each path entry;
            // entries without a title are left out.
            final ArrayList<String> parentLabels = new ArrayList<String>();
            if (path.size() > 0) {
                for (Integer parentId : path) {
                    String title = TocStore.getTitle(productId, parentId);
                    if (title != null) {
                        parentLabels.add(title);
                    }
                }
            }
            parentLabels.add(0, ProductStore.getDisplayName(productId));

            // For each level ix, the fragment gets the first ix + 1 labels and highlights the next
            // path entry. Example: path [10, 20, 30] opens TOC 10 with [product] highlighting 20,
            // then 20 with [product, title10] highlighting 30, then 30 with three labels
            // highlighting the matched entry.
            int ix = -1;
            for (Integer tocId : path) {
                ix++;
                final ArrayList<String> labels = new ArrayList<String>();

                for (int i = 0; i <= ix; i++) {
                    labels.add(parentLabels.get(i));
                }
                int highlighId;
                if (ix == path.size() - 1) {
                    highlighId = TocStore.getLastMatchingId(productId, pageId, anchor);
                } else {
                    highlighId = path.get(ix + 1);
                }
                openProductToc(productId, tocId, highlighId, labels);
            }
        }
    }

    /**
     * Gibt den aktuell ausgewählten NavigationDrawer-Eintrag zurück
     *
     * @return
     */
    private DrawerItem currentNavItem() {
        // Subtracts one because list position 0 is not a drawer entry; with nothing checked the
        // position is -1.
        return navigationItems.get(navigationList.getCheckedItemPosition() - 1);
    }

    /**
     * Prüft die Navigation so, ob der Home-Eintrag ausgewertlt ist
     *
     * @return
     */
    private boolean isHomeSelected() {
        final DrawerItem currentItem = currentNavItem();
        final String home = getString(R.string.navigation_home);
        // Compares the entry title with the home string, so a rename of that string must stay in
        // step with the drawer item built in onCreate.
        return currentItem.title.equals(home);
    }

    /**
     * Entfernt sämtliche Fragmente aus dem BackStack
     */
    private void clearBackStack() {
        // Pops until only the bottom fragment (the home product list) is left, then restores the
        // app name as the action bar title.
        while (navigator.fragments.size() > 1) {
            navigator.popBackStack();
        }
        trackScreen(XaverApplication.getConfiguration().general.app.appNameDisplay);
    }

    /**
     * Gibt das aktuell angezeigte ContentPage-Fragment zurück, sowie null falls keines angezeigt wird
     */
    private ContentViewFragment currentContentFragment() {
        // Two-pane layouts keep the content fragment in its own view; single-pane only counts it
        // when it is on top of the stack.
        if (twoPane) {
            return (ContentViewFragment) getFragmentManager().findFragmentById(R.id.content_view_fragment);
        } else {
            Fragment fragment = currentFragment();
            if (fragment instanceof ContentViewFragment) {
                return (ContentViewFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Liefert das aktuell angezeigte ContentPage
     */
    public final ContentPage currentContentPage() {
        ContentViewFragment fragment = currentContentFragment();
        if (fragment != null) {
            return fragment.getCurrentContent();
        }
        return null;
    }

    /**
     * Liefert das ProductListFragment aus dem Navigationsstapel, bzw. null wenn keines vorhanden ist
     *
     * @return
     */
    public final ProductListFragment findHomeFragment() {
        // Searches the whole stack, not only the top, since other screens may be pushed over the
        // home list; null before the navigator exists.
        if (navigator != null) {
            for (Fragment f : navigator.fragments) {
                if (f instanceof ProductListFragment) {
                    return (ProductListFragment) f;
                }
            }
        }
        return null;
    }

    /**
     * Startet den Download der Nachrichten für die Feedprodukte, wenn er fällig ist oder erzwungen wird
     *
     * @param forceFeedUpdate
     */
    public final void syncProducts(boolean forceFeedUpdate) {
        // Only one feed task at a time; later calls do nothing until onUpdateFinished clears
        // loadTask.
        if (loadTask != null) {
            return;
        }
        // Wenn Feed-Download ansteht, oder Neu-Download erzwungen wird,
        // und mindestens ein Feed vorhanden ist:
        if ((UserDataStore.isFeedDownloadDue() || forceFeedUpdate) && !ProductStore.getFeedProducts().isEmpty()) {
            //Start FeedUpdateTask
            loadTask = new FeedUpdateTask(this, this);
            // Runs on the thread pool executor so it does not wait behind other AsyncTasks on the
            // serial default executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Methode um das TOC-Fragment als Startseite anzuzeigen
     *
     * @param productId
     */
    public final void showFeedToc(final String productId) {
        // Same guards as buildProductToc: nothing changes while a page is shown or another drawer
        // entry is selected.
        final Fragment currentFragment = currentFragment();

        if (currentFragment instanceof ContentViewFragment) {
            return;
        }
        if (!isHomeSelected()) {
            return;
        }
        if (currentFragment instanceof FeedPagerFragment) {
            FeedPagerFragment feedFrag = (FeedPagerFragment) currentFragment;
            // A feed pager for another product is popped and replaced; for the same product, or
            // one without id, it only reloads its pages.
            if (feedFrag.productId != null && !feedFrag.productId.equals(productId)) {
                navigator.popBackStack();
            } else {
                feedFrag.reloadPages();
                return;
            }
        }
        openFeedToc(productId);
    }

    /**
     * Zeigt eine Textmeldung an
     */
    public final void showMessage(String text, String fragmentId) {
        // The text travels in the MESSAGE argument; the fragment id decides which drawer section
        // the message belongs to.
        final Bundle args = new Bundle();
        args.putString("MESSAGE", text);
        final TextViewFragment message = new TextViewFragment();
        message.setArguments(args);
        navigator.showFragment(message, fragmentId);
    }

    /**
     * Zeigt den Dialog an, solange die Activity nicht gestoppt ist
     */
    public final void showDialog(MessageDialog dialog) {
        // While stopped the dialog is dropped, not queued, so callers that need it later must show
        // it again.
        if (!paused) {
            dialog.show(getFragmentManager(), MessageDialog.TAG);
        }
    }

    /**
     * Methode um das Such Fragment anzuzeigen
     */
    public final void openSearchPage() {
        SearchFragment search = new SearchFragment();
        navigator.showFragment(search, getString(R.string.navigation_search));
        trackScreen(getString(R.string.navigation_search));
    }

    /**
     * Methode um das Such Fragment anzuzeigen
     */
    public final void openSearch(SearchItemAdapter adapter, String query) {
        // The query and adapter are set after the fragment is handed to the navigator, so the
        // fragment must not need them at creation.
        SearchHitsFragment searchHits = new SearchHitsFragment();
        navigator.showFragment(searchHits, getString(R.string.navigation_search));
        searchHits.query = query;
        searchHits.setListAdapter(adapter);
    }

    /**
     * Methode um das Bookmarks Fragment anzuzeigen
     */
    public final void openBookmarks() {
        BookmarksFragment bookmarks = new BookmarksFragment();
        navigator.showFragment(bookmarks, getString(R.string.bookmarks));
        trackScreen(getString(R.string.bookmarks));
    }

    /**
     * Methode um die Verlaufsliste anzuzeigen
     */
    public final void openHistory() {
        HistoryFragment history = new HistoryFragment();
        navigator.showFragment(history, getString(R.string.navigation_history));
        trackScreen(getString(R.string.navigation_history));
    }

    /**
     * Methode um die Optionen Liste anzuzeigen
     */
    public final void openSettings() {
        SettingsFragment options = new SettingsFragment();
        navigator.showFragment(options, getString(R.string.navigation_settings));
        trackScreen(getString(R.string.navigation_settings));
    }

    /**
     * Baut das Inhaltsverzeichnis zur angegebenen Seite auf
     *
     * @param page
     */
    public final void openPage(final ContentPage page) {
        // Only syncs the TOC to the page; the page itself is not loaded here.
        buildProductToc(page.info.productId, (int)page.info.pageId, page.info.anchor);
    }

    /**
     * Methode um Inhaltsverzeichnis zu öffnen
     */
    public final void openFeedToc(final String productId) {
        final Bundle args = new Bundle();
        args.putString("PRODUCT_ID", productId);
        final FeedPagerFragment toc = new FeedPagerFragment();
        toc.setArguments(args);
        navigator.showFragment(toc, getString(R.string.navigation_home));
        // The product must exist: its display name is read for the title without a null check.
        trackScreen(ProductStore.getProductById(productId).displayName);
    }

    /**
     * Methode um Inhaltsverzeichnis zu öffnen
     */
    public final void openProductToc(final String productId, int parentId, int highlightId, ArrayList<String> parentLabels) {
        final Bundle args = new Bundle();
        args.putString("PRODUCT_ID", productId);
        args.putInt(TocFragment.ARG_PARENT_ID, parentId);
        args.putInt(TocFragment.ARG_HIGHLIGHT_ID, highlightId);
        args.putStringArrayList(TocFragment.ARG_PARENT_LABELS, parentLabels);

        final TocFragment toc = new TocFragment();
        toc.setArguments(args);
        navigator.showFragment(toc, getString(R.string.navigation_home));
        trackScreen(ProductStore.getDisplayName(productId));
    }

    /**
     * Löscht ein Produkt bzw. einen Feed im Hintergrund und zeigt währenddessen einen Fortschrittsdialog
     *
     * @param productId
     * @param onFinish Runnable - opt.: Operation, die nach dem Löschen ausgeführt werden soll
     */
    public final void deleteProduct(String productId, final Runnable onFinish) {
        final ProductStore.Product product = ProductStore.getProductById(productId);
        // Message text differs for feed products and static products, with the display name filled
        // in.
        String message = getString(product.hasFeedUrl() ? R.string.delete_feed : R.string.delete_product, product.displayName);
        ProgressDialogFragment.showProgress(getFragmentManager(), message);
        // onPostExecute runs on the UI thread after the background delete, so the fragment and
        // dialog calls there are allowed.
        DeleteProductTask task = new DeleteProductTask(this, product) {
            @Override
            protected void onPostExecute(Object result) {
                // die angezeigte Seite gehört zum gelöschten Produkt: Startseite anzeigen
                ContentPage page = currentContentPage();
                // If the page being read belongs to the deleted product, the configured start page
                // is opened instead of leaving stale content.
                if (page != null && page.info.productId != null && page.info.productId.equals(product.productId)) {
                    openStaticPage(XaverApplication.getConfiguration().settings.startpageEntries.getStartpageEntry().target, null);
                }
                rebuildKiosk();
                if (onFinish != null) {
                    onFinish.run();
                }
                // The progress dialog is dismissed last, after the kiosk rebuild and onFinish have
                // been started.
                ProgressDialogFragment.dismissProgress(getFragmentManager());
            }
        };
        task.forceDelete = true;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Öffnet eine Feed- oder Produktseite, bzw. eine statische Seite wenn keine Produkt ID angegeben ist
     *
     * @param productId
     * @param pageName
     */
    public final void openDocument(String productId, String pageName) {
        // No product id means a static file; an unknown product id opens nothing; otherwise feed
        // products and static products take their own loaders, both with an empty anchor.
        if (productId == null) {
            openStaticPage(pageName, null);
            return;
        }
        final ProductStore.Product product = ProductStore.getProductById(productId);
        if (product == null) {
            return;
        }
        if (product.hasFeedUrl()) {
            openFeedPage(productId, pageName, "");
            return;
        }
        if (!product.hasFeedUrl()) {
            openProductPage(productId, pageName, "");
        }
    }

    /**
     * Öffnet eine Seite eines statischen Produkts ohne Runnable, mit Synchronisation des TOC.
     */
    public final void openProductPage(final String productId, final String pageName, final String anchor) {
        // Passes no Runnable and false for skipFirstSyncToc, so the content fragment syncs the TOC
        // on its first load.
        openProductPage(productId, pageName, anchor, null, false);
    }

    /**
     * Öffnet eine Seite eines statischen Produkts. Der ContentViewFragment erhält die folgenden Felder:
     * <ul>
     * <li><b>ACTION_TYPE</b>, "LOAD_PRODUCT_PAGE"</li>
     * <li><b>PRODUCT_ID</b>, product ID</li>
     * <li><b>PAGE_NAME</b>, page name</li>
     * <li><b>ANCHOR</b>, anchor to load in the html page</li>
     * <li><b>SKIP_FIRST_SYNC_TOC</b></li>
     * </ul>
     *
     * @param productId
     * @param pageName
     * @param anchor
     * @param onLoadFinish Runnable, ausgeführt nach dem Laden der Inhalte (bzw. der aktuellen Fragment Transaktion)
     */
    public final void openProductPage(final String productId, final String pageName, final String anchor, final Runnable onLoadFinish, final boolean skipFirstSyncToc) {
        // These keys are the contract with ContentViewFragment and with the intent extras read in
        // onCreate, so both sides must use the same names.
        final Bundle actionParams = new Bundle();
        actionParams.putString("ACTION_TYPE", "LOAD_PRODUCT_PAGE");
        actionParams.putString("PRODUCT_ID", productId);
        actionParams.putString("PAGE_NAME", pageName);
        actionParams.putString("ANCHOR", anchor);
        actionParams.putBoolean("SKIP_FIRST_SYNC_TOC", skipFirstSyncToc);

        showContentFragment(actionParams, onLoadFinish);
        trackScreen(ProductStore.getDisplayName(productId));
    }

    /**
     * Öffnen einer Feed Seite mit Synchronisation des TOC.
     */
    public final void openFeedPage(final String productId, final String feedGuid, final String anchor) {
        // skipFirstSyncToc is false here, so the first load syncs the TOC.
        openFeedPage(productId, feedGuid, anchor, false);
    }

    /**
     * Öffnen einer Feed Seite. Weitere Parameter siehe openProductPage.
     *
     * @param productId
     * @param feedGuid
     * @param anchor
     * @param skipFirstSyncToc
     */
    public final void openFeedPage(final String productId, final String feedGuid, final String anchor, final boolean skipFirstSyncToc) {
        // Feed pages are addressed by FEED_GUID instead of PAGE_NAME; otherwise the Bundle matches
        // openProductPage.
        final Bundle actionParams = new Bundle();
        actionParams.putString("ACTION_TYPE", "LOAD_FEED_PAGE");
        actionParams.putString("PRODUCT_ID", productId);
        actionParams.putString("FEED_GUID", feedGuid);
        actionParams.putString("ANCHOR", anchor);
        actionParams.putBoolean("SKIP_FIRST_SYNC_TOC", skipFirstSyncToc);

        showContentFragment(actionParams, null);
        trackScreen(ProductStore.getDisplayName(productId));
    }

    /**
     * Zeigt eine statische Seite. Mit Anker wird zuvor der BackStack geleert.
     *
     * @param fileName
     * @param anchor
     */
    public final void openStaticPage(final String fileName, final String anchor) {
        String fName = fileName;

        // Adds the extension when missing: "start" becomes "start.html", "start.html" stays as it
        // is.
        if (!fName.endsWith(".html")) {
            fName = fName + ".html";
        }
        final Bundle actionParams = new Bundle();
        actionParams.putString("ACTION_TYPE", "LOAD_STATIC_PAGE");
        actionParams.putString("STATIC_FILE_NAME", fName);

        // With an anchor the stack is cleared first, so the page opens directly over the home
        // list.
        if (anchor != null) {
            //navigate to anchor
            actionParams.putString("ANCHOR", anchor);
            clearBackStack();
        }
        showContentFragment(actionParams, null);
        // The title comes from the file name with the extension already added.
        trackScreen(ExternalPageLoader.pageTitleFor(fName));
    }

    /**
     * Methode um Update Activity zu öffnen
     *
     * @param productId Produkt ID falls der Download nur für ein Produkt angezeigt werden soll
     */
    public final void startDownload(String productId, int requestCode) {
        // Without a login only a message is shown and no activity is started.
        if (!XaverApplication.isLoggedIn(MainActivity.this)) {
            showMessage(getString(R.string.login_to_get_updates), getString(R.string.navigation_home));
        } else {
            boolean startImmediately = true;

            // Request code 75 skips the checks and always starts at once. Otherwise the download
            // only starts at once when an update exists, its status is 2 and it fits: size 500
            // with 400 free gives false.
            if (requestCode != 75) {
                final UpdateStore.UpdateInfo update = UpdateStore.getUpdateForProduct(productId);
                //check disk space
                if (update == null || update.updateStatus != 2
                        || UpdateManagerController.getUpdateSize(false, productId) >= Utils.freeSpace()) {
                    startImmediately = false;
                }
            }
            //openUpdates
            clearBackStack();

            // Result comes back in onActivityResult with the same request code; code 100 rebuilds
            // the home screens afterwards.
            Intent updateActivityIntent = UpdateManagerController.createUpdateIntent(MainActivity.this, productId, requestCode, startImmediately);
            startActivityForResult(updateActivityIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 resets the update manager, rebuilds the kiosk, checks for further updates and
        // returns to home, opening the kiosk page if enabled.
        switch (requestCode) {
            case 100:
                updateManager = null;

                rebuildKiosk();

                checkUpdates(null);

                clearBackStack();
                if(KioskBuilder.isKioskEnabled()) {
                    openStaticPage(XaverApplication.getConfiguration().settings.kiosk.buildFilename, null);
                }
                break;
            default:
                // Any other result closes the app when the stored flag shows the user never logged
                // in.
                if (!UserDataStore.getUserBoolean("userHasAlreadyLoggedIn")) {
                    finish();
                }
                break;
        }
    }

    /**
     * Markiert den Navigationseintrag mit der angegebenen Beschriftung
     */
    public final void selectNavigationItem(String selectedCaption) {
        // Checks exactly one entry per caption and clears the rest; the +1 offset skips list
        // position 0.
        for (DrawerItem item : navigationItems) {
            boolean newHighlight = item.title.equals(selectedCaption);
            navigationList.setItemChecked(navigationItems.indexOf(item) + 1, newHighlight);
            item.highlighted = newHighlight;
            if (newHighlight) {
                navigationItems.indexOf(item);
            }
            ((NavigationDrawerAdapter) navigationList.getAdapter()).notifyDataSetChanged();
        }
        // Forces onCreateOptionsMenu to run again, since the menu depends on the selected entry.
        invalidateOptionsMenu();
    }

    /**
     * Aktualisiert die Navigationsliste und das aktuell angezeigte Fragment
     */
    public final void refreshUi() {

        // Runs on the UI thread so callers from background callbacks can use it; the refresh
        // depends on the fragment now on top.
        runOnUiThread(new Runnable() {
            public void run() {
                navigationList.invalidateViews();
                final Fragment fragment = currentFragment();

                // A fragment without activity is detached, so touching its views is skipped.
                if (fragment.getActivity() == null) {
                    return;
                }

                if (fragment instanceof ProductListFragment) {
                    ((ProductListFragment) fragment).refreshAdapter();
                } else if (fragment instanceof TocFragment) {
                    // nothing to refresh
                } else if (fragment instanceof CategoryFragment) {
                    final SectionedAdapter adapter = (SectionedAdapter) ((CategoryFragment) fragment).getListAdapter();
                    adapter.notifyDataSetChanged();
                } else if (fragment instanceof FeedPagerFragment) {
                    ((FeedPagerFragment) fragment).reloadPages();
                } else if (fragment instanceof HistoryFragment) {
                    final HistoryFragment history = (HistoryFragment) fragment;
                    // Reloads history unless an article was just opened from it, and resets the
                    // flag so the next refresh reloads.
                    if (!history.articleOpened) {
                        history.loadHistory();
                    }
                    history.articleOpened = false;
                } else if (fragment instanceof FavoritesFragment) {
                    ((FavoritesFragment) fragment).refresh();
                }
            }
        });
    }

    /**
     * Setzt den Bildschirmnamen als Titel der ActionBar, wenn dies in den Einstellungen aktiviert ist.
     *
     * @param screenName
     */
    public final void trackScreen(String screenName) {
        // Sets the action bar title only when the configuration allows it; empty names leave the
        // current title.
        if (XaverApplication.getConfiguration().settings.content.changeActionBarTitle && !"".equals(screenName)) {
            getSupportActionBar().setTitle(screenName);
        }
    }

    /**
     * Lädt das Lesezeichen-Fragment im Navigationsstapel neu
     */
    public final void refreshBookmarks() {
        // Only the first BookmarksFragment in the stack is reloaded.
        for (int i = 0; i < navigator.fragments.size(); i++) {
            if (navigator.getFragment(i) instanceof BookmarksFragment) {
                ((BookmarksFragment) navigator.getFragment(i)).loadBookmarks();
                return;
            }
        }
    }

    /**
     * Prüft, ob das angegebene Produkt gerade vom Feed-Download aktualisiert wird
     */
    public final boolean isProductUpdating(String productId) {
        return updatingFeed != null && updatingFeed.productId.equals(productId);
    }

    //----------------------------------------------------

    /**
     * Creates the UpdateManager for the given product
     *
     * @param productId
     */
    public final UpdateDownload startUpdateManager(final String productId) {
        // Replaces any earlier manager; the Runnable passed in calls ProductRow.startInstall for
        // the same product.
        updateManager = new UpdateDownload(MainActivity.this, productId, new Runnable() {
            public void run() {
                ProductRow.startInstall(MainActivity.this, productId);
            }
        });
        return updateManager;
    }

    @Override
    public final void onFeedUpdated(final ProductStore.Product product) {
        // Remembers the product being fetched so isProductUpdating can mark it in the lists
        // refreshed next.
        updatingFeed = product;
        //child list may have an updated product
        refreshUi();
    }

    private boolean isLoadTaskRunning() {
        // Counts only the RUNNING state; a task still PENDING is neither reported nor cancelled by
        // cancelLoadTask.
        return loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    @Override
    public final void onUpdateFinished() {
        // Cleared first so syncProducts can start a new feed task right away.
        loadTask = null;
        updatingFeed = null;
        refreshUi();

        if (pendingLogout) {
            WordLexicon.cancelBuild();
            if (isLoadTaskRunning()) {
                loadTask.cancel(true);
                pendingLogout = true;
                return;
            }
            DatabaseManager.getInstance().reopen();
        }
    }

    /**
     * Bricht den laufenden Feed-Download ab
     */
    public final void cancelLoadTask() {
        if (isLoadTaskRunning()) {
            loadTask.cancel(true);
        }
    }

    public final Fragment currentFragment() {
        // Top of the navigator stack; callers assume at least one fragment is shown.
        return navigator.getFragment(navigator.fragments.size() - 1);
    }

    @Override
    public void onBackPressed() {
        // Pops inside the app while more than one entry is stacked; at the last one the default
        // handling closes the activity.
        if (navigator.backStack.size() > 1) {
            navigator.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Verarbeitet den Lebenszyklus der Hauptansicht. Zu Beginn werden folgende Operationen ausgeführt:
     * <ul>
     * <li>Navigation-Drawer initialisieren</li>
     * <li>Fragment-Layout initialisieren</li>
     * <li>Übergebene Seite anzeigen oder Updates prüfen und statische Dateien herunterladen</li>
     * <li>Billing Client starten</li>
     * </ul>
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The chosen layout decides the pane mode: a layout without fragment_container is treated
        // as two-pane.
        setContentView(R.layout.content_overview);

        this.getApplication();
        XaverApplication.mainActivity = this;

        int fragmentContainerId = R.id.fragment_container;
        twoPane = findViewById(fragmentContainerId) == null;

        //initialize navigation drawer
        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // The home entry does nothing itself: onItemClick clears the stack first, which already
        // shows the home list.
        navigationItems.add(new DrawerItem(getString(R.string.navigation_home), R.drawable.ic_tab_home, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        }}));

        navigationItems.add(new DrawerItem(getString(R.string.bookmarks), R.drawable.ic_tab_important, new View.OnClickListener() {
            @Override
            public void onClick(View view) { openBookmarks(); }
        }));

        navigationItems.add(new DrawerItem(getString(R.string.navigation_history), R.drawable.ic_tab_history, new View.OnClickListener() {
            @Override
            public void onClick(View view) { openHistory(); }
        }));

        navigationItems.add(new DrawerItem(getString(R.string.navigation_search), R.drawable.ic_tab_search, new View.OnClickListener() {
            @Override
            public void onClick(View view) { openSearchPage(); }
        }));

        navigationItems.add(new DrawerItem(getString(R.string.navigation_settings), R.drawable.ic_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) { openSettings(); }
        }));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationList = (ListView) findViewById(R.id.left_drawer);

        //add toggle menu button
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.hideKeyboard(MainActivity.this);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        navigationList.setOnItemClickListener(this);
        // Needs navigationItems filled first, since the adapter is built from that list.
        updateNavigationAdapter();

        // Init fragment layout
        int fragmentLayoutId = twoPane ? R.id.left_pane_frameLayout : fragmentContainerId;
        // Must exist before any open* call below, since they all push through the navigator.
        navigator = new NavigationManager(this, fragmentLayoutId, drawerLayout, drawerToggle);
        self = this;

        // sync the toggle indicator with the drawer state
        drawerToggle.syncState();
        final ProductListFragment gridFragment = new ProductListFragment();
        final String fragmentId = getString(R.string.navigation_home);
        // First fragment on the stack; clearBackStack and findHomeFragment rely on it staying at
        // the bottom.
        navigator.showFragment(gridFragment, fragmentId, false, null);

        // Ask for feed updates
        syncProducts(false);

        // Extras come from a restart in onConfigurationChanged: the saved drawer entry is opened
        // first, then the saved page.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            final String caption = extras.getString("SELECTED_NAVIGATION_CAPTION");
            // The caption must be present; it is compared with each drawer title to reopen the
            // same section.
            if (caption.equals(getString(R.string.bookmarks))) {
                openBookmarks();
            } else if (caption.equals(getString(R.string.navigation_history))) {
                openHistory();
            } else if (caption.equals(getString(R.string.navigation_search))) {
                openSearchPage();
            } else if (caption.equals(getString(R.string.navigation_settings))) {
                openSettings();
            }

            final String navigationCaption = extras.getString("SELECTED_NAVIGATION_CAPTION");
            final String actionType = extras.getString("ACTION_TYPE");
            final String productId = extras.getString("PRODUCT_ID");

            final String pageName = extras.getString("PAGE_NAME");
            final String feedGuid = extras.getString("FEED_GUID");
            final String anchor = extras.getString("ANCHOR");

            if (actionType != null) {
                if (actionType.equals("LOAD_PRODUCT_PAGE")) {
                    // The TOC is only rebuilt when home was the selected entry, matching the guard
                    // inside buildProductToc.
                    if (navigationCaption.equals(getString(R.string.navigation_home))) {
                        // Looks up the numeric page id, read from column 2 of the projection, so
                        // the TOC can be built before the page itself is opened.
                        final Cursor cursor = PagesTable.queryByPagename(productId, PagesTable.withRequiredColumns(PageLoader.PROJECTION_COLUMNS), pageName);
                        cursor.moveToFirst();
                        long pageId = cursor.getLong(2);
                        cursor.close();
                        buildProductToc(productId, (int)pageId, anchor);
                    }
                    openProductPage(productId, pageName, anchor, null, false);
                } else if (actionType.equals("LOAD_FEED_PAGE")) {
                    if (navigationCaption.equals(getString(R.string.navigation_home))) {
                        showFeedToc(productId);
                    }
                    openFeedPage(productId, feedGuid, anchor, false);
                } else if (actionType.equals("LOAD_STATIC_PAGE")) {
                    final String staticFileName = extras.getString("STATIC_FILE_NAME");
                    openStaticPage(staticFileName, null);
                }
            }
        } else {
            // A fresh start without extras checks updates and fetches the configured static files.
            checkUpdates(null);

            //Statische Dateien herunterladen
            if (XaverApplication.getConfiguration().updates.statics != null) {
                String baseUrl = XaverApplication.getConfiguration().updates.statics.baseUrl;
                for (final File each : XaverApplication.getConfiguration().updates.statics.files) {
                    // Each file goes into staticDir under its own name; its URL is baseUrl, a
                    // slash and that name, so base B and file x.css give B/x.css.
                    String fileUrl = baseUrl + "/" + each.getName();
                    File file = new File(XaverApplication.staticDir, each.getName());
                    DownloadManager.getInstance().enqueue(fileUrl, file, true);
                }
                // Queued files are only fetched once start is called after the loop.
                DownloadManager.getInstance().start();
            }
        }

        // Start billing client for in-app purchases
        Context context = getApplicationContext();
        // New purchases arrive on purchaseListener; enablePendingPurchases lets pending purchases
        // be reported, which both handlers then skip.
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the library's OK code; only then are already owned purchases read.
                if(billingResult.getResponseCode() == 0) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // Definition of PurchasesUpdatedListener for use of google playstore in-app purchases
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Ignores all results unless the code is 0; pending purchases are skipped.
            if(billingResult.getResponseCode() == 0) {
                for(final Purchase purchase : purchases) {
                    // handle in-app purchases
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    // Reads and saves the stored list once per purchase, so each save includes the
                    // SKUs added for earlier purchases in the same call.
                    ArrayList<String> purchasedProducts = XaverApplication.getPurchasedItemSKUs();
                    for(final String sku : purchase.getProducts()) {
                        purchasedProducts.add(sku);
                    }

                    XaverApplication.savePurchasedItemSKUs(purchasedProducts);
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu choice: none without fragments; home actions only on the home list itself; search
        // actions while search is selected; the general set otherwise.
        if (navigator.fragments.size() == 0) {
            // no menu without fragments
        } else if (isHomeSelected() && !(currentFragment() instanceof TocFragment) && !(currentFragment() instanceof FeedPagerFragment)
                && !(currentFragment() instanceof ContentViewFragment)) {
            getMenuInflater().inflate(R.menu.overview_home_actions, menu);
        } else if (currentNavItem().title.equals(getString(R.string.navigation_search))) {
            getMenuInflater().inflate(R.menu.overview_search_actions, menu);
        } else {
            getMenuInflater().inflate(R.menu.overview_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Öffnet den Anmeldebildschirm und beendet diese Activity
     */
    public final void openLogin() {
        // The COMMAND extra tells the login screen what to do; finish removes this activity so
        // back does not return to it.
        Intent intent = new Intent(MainActivity.this, LoginSplashActivity.class);
        intent.putExtra("COMMAND", "LOGIN");
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        AdvertisementHelper.getInstance();

        // Shows the advertisement at most once per day: with no stored time the default 0 makes
        // the first resume show it.
        final long lastShownTimestamp = XaverApplication.preferences.getLong("AdvertisementLastShownTimestamp", 0L);
        final boolean shouldShowToday;

        if ((System.currentTimeMillis() - lastShownTimestamp) > DateUtils.DAY_IN_MILLIS) {
            // Log last shown time and date
            XaverApplication.preferences.edit().putLong("AdvertisementLastShownTimestamp", System.currentTimeMillis()).commit();
            shouldShowToday = true;
        } else {
            shouldShowToday = false;
        }

        if(shouldShowToday) {
            // Initialize advertisement dialog
            final AdvertisementHelper advertisementHelper = AdvertisementHelper.getInstance();
            // The dialog is stored in the helper so its listeners and the load tasks can reach it;
            // the back key is disabled for it.
            final Dialog advertisingDialog = new Dialog(this);
            advertisingDialog.setOnShowListener(new AdvertisementHelper.AdvertisementShowListener(advertisementHelper));
            new AdvertisementHelper.AdvertisementPreloadTask(advertisementHelper, advertisingDialog).execute();
            advertisementHelper.dialog = advertisingDialog;
            advertisementHelper.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            advertisementHelper.dialog.setContentView(R.layout.dialog_advertisement);
            advertisementHelper.dialog.findViewById(R.id.advertisingImage).setOnClickListener(new AdvertisementHelper.AdvertisementClickListener(advertisementHelper, this));
            Utils.disableBackKey(advertisementHelper.dialog);
            advertisementHelper.dialog.show();
            advertisementHelper.new AdvertisementLoadTask().execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;

        // Opens login when sync is possible but the application is not initialized and no update
        // service runs; the rest of onStart is then skipped.
        if (UserDataStore.isOnlineForSync(this) && !((XaverApplication) getApplication()).initialized && !XaverApplication.isUpdateServiceRunning(this)) {
            openLogin();
            return;
        }

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.update_notification_channel_name);
            String description = getString(R.string.update_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channels only exist from API 26; creating the same channel again on each start is
            // allowed by the platform.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Defined only for API 26 and later, matching the channel created in onStart.
     */
    final static public String CHANNEL_ID = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? "update_notification_channel" : "";

    /**
     * Checks if any automatic update download is due and starts it if suitable
     */
    public final void checkUpdates(final String productId) {
        // Without a login URL or a login there are no products to update, so nothing starts.
        if (XaverApplication.getConfiguration().authentication.loginUrl.url == null) {
            return; // No login, no products to update
        }
        if (!XaverApplication.isLoggedIn(this)) {
            return;
        }
        // The result rebuilds the kiosk only if the activity is not stopped meanwhile.
        updateTask = new UpdateChecker(this, productId, false) {
            @Override
            protected void onPostExecute(UpdateInfo result) {
                //refresh, but not if meanwhile the activity has been stopped
                if (!paused)
                    rebuildKiosk();
            }
        };
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        for(UpdateStore.UpdateInfo updateInfo : UpdateStore.getAllUpdates()) {
            if(updateInfo.updateStatus == 3) {
                // Since startUpdateManager sets updateManager, only the first update with status 3
                // starts per call; the rest wait for the next check.
                if (updateManager == null) {
                    startUpdateManager(updateInfo.productId).start();
                }
            }
        }
    }

    /**
     * Erneuere die Daten für die Navigationsliste
     */
    public final void updateNavigationAdapter() {
        boolean loggedIn = XaverApplication.isLoggedIn(this);
        // Shows the stored login name, or the logged-out text, in the drawer; call again after the
        // login state changes.
        final String userName = loggedIn ? UserDataStore.getUserValue("login") : this.getString(R.string.logged_out);
        navigationList.setAdapter(new NavigationDrawerAdapter(this, navigationItems, userName, loggedIn));
    }

    /**
     * Lädt die Produktübersicht neu und baut die Kiosk-Seite neu auf, wenn der Kiosk aktiviert ist
     */
    public final void rebuildKiosk() {
        // Reloads the home list at once; the kiosk file is built on its own thread and the page
        // reloaded on the UI thread afterwards.
        final ProductListFragment home = findHomeFragment();
        home.reload();
        if (KioskBuilder.isKioskEnabled()) {
            new Thread("BuildKioskThread") {
                public void run() {
                    new KioskBuilder().build();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            reloadCurrentPage();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Load the current page for display, only if this is the kiosk page
     */
    public final void reloadCurrentPage() {
        final ContentPage currentPage = currentContentPage();

        // Only reloads when the shown page is the kiosk file, compared by file name.
        if (currentPage != null && currentPage instanceof ExternalPageLoader
                && ((ExternalPageLoader) currentPage).getFileName().equals(KioskBuilder.getKioskFile().getName())) {
            ((ContentPagerAdapter) currentContentFragment().getPagerAdapter()).getCurrentWebView().reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Restarts the activity instead of adjusting the layout, passing the drawer section and
        // the current page in extras that onCreate reads.
        if(XaverApplication.restartOnConfigChange) {
            // Restart the activity, keeping the selected navigation and the current page
            finish();
            final Intent intent = getIntent();
            Bundle extras = new Bundle();
            // Defaults to the first entry (home); the last highlighted entry wins.
            String selectedNav = navigationItems.get(0).title;
            for (final DrawerItem navigationItem : navigationItems) {
                if (navigationItem.highlighted) {
                    selectedNav = navigationItem.title;
                }
            }
            extras.putString("SELECTED_NAVIGATION_CAPTION", selectedNav);
            final ContentPage page = currentContentPage();
            String actionType = null;
            String pageKey = null;
            // The page's loader type decides the action, and its fileName fills the matching key
            // for onCreate.
            if (page instanceof PageLoader) {
                actionType = "LOAD_PRODUCT_PAGE";
                pageKey = "PAGE_NAME";
                extras.putString(pageKey, page.info.fileName);
            } else if (page instanceof ArticleLoader) {
                actionType = "LOAD_FEED_PAGE";
                pageKey = "FEED_GUID";
                extras.putString(pageKey, page.info.fileName);
            } else if (page instanceof ExternalPageLoader) {
                actionType = "LOAD_STATIC_PAGE";
                pageKey = "STATIC_FILE_NAME";
                extras.putString(pageKey, page.info.fileName);
            }

            if (actionType != null) {
                extras.putString("ACTION_TYPE", actionType);
                extras.putString("PRODUCT_ID", page.info.productId);
                extras.putString("ANCHOR", page.info.anchor);
            }
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // In two-pane with no saved state an empty history opens the configured start page in the
        // right pane.
        if (twoPane && savedInstanceState == null) {
            //display last visited page
            final Context context = getApplicationContext();
            final Cursor cursor = HistoryTable.queryLatest(context, HistoryTable.COLUMNS);
            if (cursor.moveToFirst()) {
                cursor.getString(1);  //Page column idx
                cursor.getString(2);  //Anchor column idx
            } else {
                openStaticPage(XaverApplication.getConfiguration().settings.startpageEntries.getStartpageEntry().target, null);
            }
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the drawer toggle handles the home button while its indicator is enabled
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                navigator.popBackStack();
                break;
            case (R.id.action_home):
                // The search action returns to home first, so search always sits directly over the
                // home list.
                clearBackStack();
                break;
            case (R.id.action_search):
                clearBackStack();
                openSearchPage();
                break;
            default:
                break;
        }
        drawerLayout.closeDrawers();
        navigationList.invalidateViews();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clears the stack before the entry's listener runs, so the new screen is pushed directly
        // over the home list.
        clearBackStack();
        final DrawerItem itemClicked = navigationItems.get(position - 1);
        itemClicked.clickListener.onClick(view);
        drawerLayout.closeDrawers();
    }

}
