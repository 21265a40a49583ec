package de.dorvaza.quickandeasy.content;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.database.OrdersTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

/**
 * Dieses Fragment zeigt Inhalte gemäß seines {@link ContentInfo} Objektes an und
 * deren Einstellungen. Unterstützt werden PDF-Seiten ({@link #createPage(int, View) PDF-Seiten}),
 * Feeds ({@link #createPage(int, View) Feed-Beiträge}) und statische Seiten. {@link #onPageSelected(int)} wird immer
 * dann ausgelöst, wenn eine neue Seite angezeigt wird. Zudem wird beim Anzeigen eines Artikels
 * dieser auf 'gelesen' gesetzt. Der Button zum Hinzufügen/Löschen einer Randnotiz wird mit
 * {@link #onOptionsItemSelected(MenuItem)} und {@link #isBookmarked()} gesteuert.
 */
public class ContentViewFragment extends Fragment implements ContentFactory {

	/**
	 * Name, der zum Loggen verwendet wird
	 */
	private static final String TAG = "ContentViewFragment";

	/**
	 * ViewPager, der die einzelnen Inhaltsseiten anzeigt
	 */
	public XaverViewPager viewPager;

	/**
	 * Index gemäß Liste der angesehenen Artikel
	 * Bei `0` verweist dieser auf das letzte Element des Verlaufes
	 */
	public int historyIndex = 0;

	/**
	 * Aktuell geladener Inhalt, aus dem die Seiten des Adapters erzeugt werden
	 */
	public ContentPage currentContent = null;

	/**
	 * Falls gesetzt, wird beim nächsten Anzeigen einer Seite, kein neues
	 * Inhaltsverzeichnis geladen
	 */
	private boolean skipFirstSync = false;


	/**
	 * Builds a fresh adapter for the content type and jumps to the page that was asked for. For a
	 * product page with chain [12, 15, 20] and pageId 15, that gives 3 pages at position 1.
	 */
	private void showContent(ContentPage contentpage) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		int newPageCount = 0;
		int newLocation = 0;

		ContentPagerAdapter nextViewPagerAdapter = null;

		if (contentpage instanceof PageLoader) {
			nextViewPagerAdapter = new ArticleAdapter(inflater, this);
			((ArticleAdapter) nextViewPagerAdapter).pageIds = OrdersTable
					.getPageChain(contentpage.info.productId, contentpage.info.pageId);
			newPageCount = ((ArticleAdapter) nextViewPagerAdapter).pageIds.size();
			// List.indexOf gives -1 if the requested page is not in its own chain.
			newLocation = ((ArticleAdapter) nextViewPagerAdapter).pageIds.indexOf(contentpage.info.pageId);
		} else if (contentpage instanceof ArticleLoader) {
			nextViewPagerAdapter = new ContentPagerAdapter(inflater, this);
			// Only the feed's entry count is needed here, so the cursor is closed right after it
			// is read.
			Cursor c = FeedTable.queryFeed(contentpage.info.productId, FeedTable.COLUMNS);
			newPageCount = c.getCount();
			c.close();
			newLocation = FeedTable.getPosition(contentpage.info.productId, contentpage.info.fileName);
		} else if (contentpage instanceof ExternalPageLoader) {
			nextViewPagerAdapter = new ContentPagerAdapter(inflater, this);
			// A static page is always a single page at position 0.
			newPageCount = 1;
		}
		nextViewPagerAdapter.pageCount = newPageCount;
		// loadOnSelect is off while the adapter is attached and back on before setCurrentItem, so
		// only the move to newLocation is treated as a selection.
		nextViewPagerAdapter.loadOnSelect = false;

		viewPager.setAdapter(nextViewPagerAdapter);

		nextViewPagerAdapter.loadOnSelect = true;
		viewPager.setCurrentItem(newLocation);
	}


	/**
	 * Navigiert im Verlauf der angesehenen Artikel.
	 * Nutzt dafür den Navigationsindex {@link #historyIndex}, welcher den aktuell angezeigten
	 * Artikel im Verlauf beschreibt, und öffnet den so gefundenen Artikel.
	 *
	 * @param back <code>true</code> wenn die Navigation in der Vergangenheit, sonst
	 * Zukunft im Verlauf
	 */
	private void navigateHistory(boolean back) {
		// historyIndex 0 is the newest history entry. Going back raises the index, so with index
		// 0, "back" opens entry 1.
		Cursor cursor = HistoryTable.queryAll(getActivity(), HistoryTable.COLUMNS);
		if (cursor.getCount() < historyIndex) {
			cursor.close();
			return;
			/* Ignoriere die Navigation, wenn der Index hinter dem Ende des Verlaufes liegt. */
		}

		if (back) historyIndex++;
		else historyIndex--;

		/* Der historyIndex beschreibt hier die Position im Verlauf. */
		cursor.moveToPosition(historyIndex);

		// Column 1 holds the product id and column 2 the page name.
		String productId = cursor.getString(1);
		String pageName = cursor.getString(2);

		cursor.close();

		((MainActivity) getActivity()).openDocument(productId, pageName);
	}


	/**
	 * Setzt die Schriftgröße des Artikels im WebView auf {@param size}
	 * und speichert die aktuelle Schriftgröße in den SharedPreferences, sodass auch nach Öffnen
	 * eines neuen Artikels mit dessen Einstellungen fortgefahren werden kann.
	 *
	 */
	private void setFontSize(int size) {
		// The size is saved before it is applied so that articles opened later use it too. For
		// size 14 the script is "Zoom(14)".
		XaverApplication.preferences.edit().putInt("pref_font_size", size).commit();
		((ContentPagerAdapter) getPagerAdapter()).loadScript("Zoom(" + String.valueOf(size) + ")");
	}


	/**
	 * Lädt eine Produktseite aus der Datenbank
	 *
	 * @param args Argumente, die das Laden der entsprechenden Seite beschreiben
	 */
	private void loadProductPage(Bundle args) {
		String productId = args.getString("PRODUCT_ID");
		String fileName = args.getString("PAGE_NAME");
		// The page key is kept in pageId. On -1 nothing is shown and currentContent stays as it
		// was.
		long pageId = PagesTable.getPageKey(productId, fileName);
		//Breche ab, falls keine Seite gefunden wurde
		if (pageId == -1) return;
		ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
		builder.productId = productId;
		builder.fileName = fileName;
		builder.pageId = pageId;
		builder.anchor = args.getString("ANCHOR");
		ContentInfo info = builder.build();
		currentContent = new PageLoader(info);

		//Und zeigen, falls ausgewählte Seite erfolgreich berechnet wurde
		showContent(currentContent);
	}

	//load feed article page
	private void loadFeedPage(Bundle args) {
		ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
		builder.productId = args.getString("PRODUCT_ID");
		// For feed articles, fileName holds the feed GUID.
		builder.fileName = args.getString("FEED_GUID");
		builder.anchor = args.getString("ANCHOR");
		ContentInfo info = builder.build();
		currentContent = new ArticleLoader(info);
		showContent(currentContent);
	}

	//load static page
	private void loadStaticPage(Bundle args) {
		String staticFileName = args.getString("STATIC_FILE_NAME");
		ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
		// The ".html" suffix is removed, so "about.html" becomes "about". The title is looked up
		// by the full file name.
		builder.fileName = staticFileName.replace(".html", "");
		builder.anchor = args != null ? args.getString("ANCHOR") : "";
		builder.title = ExternalPageLoader.pageTitleFor(staticFileName);
		ContentInfo info = builder.build();
		currentContent = new ExternalPageLoader(info);

		showContent(currentContent);
	}

	public final PagerAdapter getPagerAdapter() {
		// This is null until onCreateView has run.
		if (viewPager == null) return null;
		else return viewPager.getAdapter();
	}

	/**
	 * Called by the adapter for each position. It builds the ContentPage for that position and
	 * loads it into the WebView inside v.
	 */
	@Override
	public final ContentPage createPage(int position, View v) {
		ContentPage nextPage = null;
		String productId = currentContent.info.productId;
		if (currentContent instanceof PageLoader) {
			//Seiten-Id an der Position gemäß pageIds ermitteln
			long currentPageId = ((ArticleAdapter) getPagerAdapter()).pageIds.get(position);

			ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
			builder.productId = productId;
			builder.pageId = currentPageId;
			builder.fileName = PagesTable.getPagename(productId, currentPageId);
			builder.title = PagesTable.getPagetitle(productId, currentPageId);
			// Every page keeps the anchor of the content that was opened.
			builder.anchor = currentContent.info.anchor;
			ContentInfo info = builder.build();
			nextPage = new PageLoader(info);
		} else if (currentContent instanceof ArticleLoader) {
			String nextGuid = FeedTable.getGuidAtPosition(productId, position);
			FeedTable.Entry entry = FeedTable.getEntryByGuid(productId, nextGuid);
			ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
			builder.productId = productId;
			builder.fileName = nextGuid;
			builder.title = entry.title;
			builder.anchor = currentContent.info.anchor;
			ContentInfo info = builder.build();
			nextPage = new ArticleLoader(info);
		} else if (currentContent instanceof ExternalPageLoader) {
			// A static page has only one page, so the loaded content itself is used.
			nextPage = currentContent;
		}

		if (nextPage != null) {
			//Eintrag aktualisieren und verteilen
			ContentInfo.ContentInfoBuilder builder = nextPage.info.toBuilder();
			// noteId holds the id of the note for this page name. isBookmarked and the bookmark
			// dialog read it from there.
			builder.noteId =
					NotesTable.getIdByPagename(getActivity(), nextPage.info.fileName);
			nextPage.info = builder.build();
		}

		nextPage.load(getActivity());

		XaverWebView wv = (XaverWebView) v.findViewById(R.id.xaverWebView);

		wv.contentPage = nextPage;

		if (nextPage instanceof PageLoader || nextPage instanceof ArticleLoader) {
			// Product and feed pages are loaded from their html, with getUrl() as the base
			// URL. Static pages are loaded from their URL.
			wv.loadDataWithBaseURL(nextPage.getUrl(), nextPage.html, "application/xhtml+xml", "utf-8", null);
		} else if (nextPage instanceof ExternalPageLoader) {
			wv.loadUrl(nextPage.getUrl());
		}

		return nextPage;
	}

	/**
	 * Runs for each page that is shown. It marks feed articles as read and records the visit in
	 * the history.
	 */
	@Override
	public final void onPageSelected(int position) {
		ContentPage page = ((ContentPagerAdapter) getPagerAdapter()).getContentPage(position);

		boolean isArticle = page instanceof ArticleLoader;
		if (isArticle) {
			FeedTable.markRead(page.info.productId, page.info.fileName);
		}

		String finalPageName = null;
		String pageName = page.info.fileName;

		// Set History Item
		if (page instanceof ExternalPageLoader) finalPageName = ((ExternalPageLoader) page)
				.getFileName();
		else finalPageName = pageName;
		HistoryTable.recordVisit(getActivity(), page.info.productId, finalPageName, page.info.title);


		// skipFirstSync suppresses the table-of-contents update once. It is cleared at the end of
		// this method.
		if (!skipFirstSync) { //Inhaltsverzeichnis aktualisieren
			if (page instanceof PageLoader) {
				((MainActivity) getActivity()).openPage(page);
			}

			if (isArticle) {
				((MainActivity) getActivity()).showFeedToc(page.info.productId);
			}

		}

		((MainActivity) getActivity()).refreshUi();

		setHasOptionsMenu(true); //Um die Menü-Items anzuzeigen
		getActivity().invalidateOptionsMenu();


		// Only the first selection after a load is skipped. Later page changes update the table of
		// contents again.
		skipFirstSync = false;


	}


	/**
	 * Lädt den entsprechenden Inhalt gemäß {@param args} und ruft intern die Funktionen
	 * {@link #loadFeedPage(Bundle)}, {@link #loadProductPage(Bundle)} sowie {@link #loadStaticPage(Bundle)} auf
	 *
	 * @param args Argumente, die das Laden der entsprechenden Seite beschreiben
	 */
	public final void loadContent(Bundle args) {
		// A null args does nothing. ACTION_TYPE must be present, and unknown types are ignored.
		if (args != null) {
			// This is set before loading, so the page selection caused by the load sees it.
			skipFirstSync = args.getBoolean("SKIP_FIRST_SYNC_TOC", false);

			String type = args.getString("ACTION_TYPE");
			if (type.equals("LOAD_PRODUCT_PAGE")) {
				loadProductPage(args);
			} else if (type.equals("LOAD_FEED_PAGE")) {
				loadFeedPage(args);
			} else if (type.equals("LOAD_STATIC_PAGE")) {
				loadStaticPage(args);
			}
		}
	}


	public final ContentPage getCurrentContent() {
		if (getPagerAdapter() == null)
			return null;
		else return ((ContentPagerAdapter) getPagerAdapter())
				.getCurrentContentPage();
	}

	/**
	 * A page counts as bookmarked when a note exists under the id kept in info.noteId.
	 */
	public final boolean isBookmarked() {
		return getCurrentContent() != null && NotesTable
				.exists(getActivity(), getCurrentContent().info.noteId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadContent(getArguments());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Without content no items are added.
		if (getCurrentContent() == null) return;

		// Static pages get no bookmark, share or text-size items.
		if (!(getCurrentContent() instanceof ExternalPageLoader)) {
			inflater.inflate(isBookmarked() ? R.menu.content_bookmarked : R.menu.content_not_bookmarked, menu);

			if (XaverApplication.getConfiguration().settings.gui.showShareButton) inflater
					.inflate(R.menu.share,
							menu);
			if (XaverApplication.getConfiguration().settings.gui.showFontSelectionButton) inflater
					.inflate(R.menu.change_textsize,
							menu);
		}

		if (XaverApplication.getConfiguration().settings.gui.showHistoryButtons) {
			// "Back" is offered only while an older entry exists. With 3 entries and index 1, back
			// is possible. With index 2 it is not.
			Cursor history = HistoryTable.queryAll(getActivity(), HistoryTable.COLUMNS);
			int historyCount = history.getCount();
			history.close();
			inflater.inflate(
					(historyIndex + 1 >= historyCount ? R.menu.history_back_impossible
							: R.menu.history_back_possible),
					menu);
			// "Forward" is impossible at index 0, the newest entry.
			inflater.inflate(
					(historyIndex == 0 ? R.menu.history_forward_impossible
							: R.menu.history_forward_possible),
					menu);
		}

		if (getCurrentContent() instanceof PageLoader) {
			PageLoader currentPage = (PageLoader) getCurrentContent();
			// The PDF/HTML toggle is offered only when the page HTML holds the marker for the
			// other view.
			if (((ContentPagerAdapter) getPagerAdapter()).getCurrentWebView().getVisibility() == View.VISIBLE) {
				// html is visible, if pdf is available, display button to toggle
				boolean pdfView = currentPage.html.contains("id=\"mainview\"");
				if (pdfView) inflater.inflate(R.menu.switch_content_to_pdf, menu);
			} else {
				// pdf is visible, if html is available, display button to toggle
				boolean htmlView = currentPage.html != null && currentPage.html
						.contains("id=\"readview\"");
				if (htmlView) inflater.inflate(R.menu.switch_content_to_html, menu);
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.content_view, container, false);
		viewPager = (XaverViewPager) view.findViewById(R.id.viewpager_webview);
		return view;
	}


	@Override
	public void onDestroyView() {
		// The adapter is detached before the view goes away.
		viewPager.setAdapter(null);
		super.onDestroyView();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_share) { // Optionsbutton Teilen
			if (getCurrentContent() instanceof ArticleLoader) {
				String username = UserDataStore.getUserValue("login");
				// Without a login, the app name is used as the sender in the subject.
				if (username == null) username = XaverApplication.getConfiguration().general.app.appNameDisplay;
				String productId = getCurrentContent().info.productId;
				String fileName = getCurrentContent().info.fileName;

				Cursor cursor = FeedTable.queryByGuid(productId, new String[]{"title", "link"}, fileName);
				if (cursor.moveToFirst()) {

					String title = cursor.getString(0);
					String link = cursor.getString(1);

					String text = title + "\n\n" + link;
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, username + " " + getString(R.string.share_suggests_link));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
				}
				cursor.close();
			}


		} else if (id == R.id.action_bookmark) {
			//Eintrag hinzufügen, Titel geben

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			// Layout des Dialogs laden
			View dialogLayout = inflater.inflate(R.layout.add_bookmark, null);

			// acquire inner EditText objects
			final EditText et = (EditText) dialogLayout.findViewById(R.id.bookmark);
			(et).setText(NotesTable.getNote(getActivity(), getCurrentContent().info.noteId));
			et.setSingleLine(false);
			// Notes are limited to 200 characters. The cursor is placed after the existing text.
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
			(et).setSelection(et.getText().length());

			// Saving creates the note row first if the page has none yet. It then keeps the new id
			// in noteId and writes the text under that id.
			DialogButton ok = new DialogButton(R.string.bookmark_button_save, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					String noteText = et.getText().toString();
					boolean bookmarkAlreadyExisted = isBookmarked(),
							bookmarkCreated = false;
					long noteId;

					if (bookmarkAlreadyExisted) {
						noteId = getCurrentContent().info.noteId;
					} else {
						//Zeile erstellen, falls existiert noch nicht
						bookmarkCreated = true;
						noteId = NotesTable
								.insertNote(getActivity(), getCurrentContent().info.productId,
										getCurrentContent().info.fileName,
										getCurrentContent().info.title);

						ContentPage page = getCurrentContent();
						ContentInfo.ContentInfoBuilder builder = getCurrentContent().info.toBuilder();
						builder.noteId = noteId;
						page.info = builder.build();
						getActivity().invalidateOptionsMenu();
					}

					NotesTable
							.updateNote(getActivity(), noteId, noteText);

					((MainActivity) getActivity()).refreshBookmarks();

					if (bookmarkCreated) {
						Toast.makeText(getActivity(), getString(R.string.toast_bookmark_created),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.toast_bookmark_saved),
								Toast.LENGTH_LONG).show();
					}
				}
			});


			// Delete is offered only for a page that already has a note.
			DialogButton del = isBookmarked() ? new DialogButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {

					NotesTable.deleteById(getActivity(), getCurrentContent().info.noteId);


					ContentPage page = getCurrentContent();
					ContentInfo.ContentInfoBuilder builder = getCurrentContent().info.toBuilder();
					// The stored note id is reset to 0 after the note row is deleted.
					builder.noteId = 0L;
					page.info = builder.build();

					getActivity().invalidateOptionsMenu();
					((MainActivity) getActivity()).refreshBookmarks();

					Toast
							.makeText(getActivity(), getString(R.string.bookmark_deleted),
									Toast.LENGTH_LONG)
							.show();


				}
			}) : null;

			DialogButton cancel = new DialogButton(R.string.cancel, new NoOpListener());
			MessageDialog dialog = new MessageDialog(isBookmarked() ? R.string.edit_bookmark
					: R.string.add_bookmark,
					null,
					ok, del, cancel, dialogLayout, true);

			((MainActivity) getActivity())
					.showDialog(dialog);


		} else if (id == R.id.history_back_possible) {
			navigateHistory(true);
		} else if (id == R.id.history_forward_possible) {
			navigateHistory(false);
		} else if (id == R.id.small_sized) {
			setFontSize(XaverApplication.getConfiguration().settings.font.smallFont.size);
		} else if (id == R.id.normal_sized) {
			setFontSize(XaverApplication.getConfiguration().settings.font.normalFont.size);
		} else if (id == R.id.large_sized) {
			setFontSize(XaverApplication.getConfiguration().settings.font.largeFont.size);
		} else if (id == R.id.switch_content_to_html) {
			// showPDFView is stored as a preference, and the menu is rebuilt so the opposite
			// toggle appears.
			XaverApplication.preferences.edit().putBoolean("showPDFView", false).commit();
			(getActivity())
					.invalidateOptionsMenu();
		} else if (id == R.id.switch_content_to_pdf) {
			XaverApplication.preferences.edit().putBoolean("showPDFView", true).commit();
			(getActivity())
					.invalidateOptionsMenu();
		}
		// Handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
}
