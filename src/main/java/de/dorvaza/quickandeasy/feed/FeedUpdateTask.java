/*
 * Downloads the feed of every valid feed product on a background thread, stores the feed's items
 * in that product's feed table and adds the words of titles and contents to the search lexicons.
 * onPreExecute first builds the entity map and the matcher. doInBackground then runs fetchFeeds,
 * which issues one HTTP request per product and passes the resulting stream through storeFeed into
 * parseFeed, all within one transaction; once every product is done, the lexicon is rebuilt. The
 * status field carries the outcome: any failing feed sets it to error, and only a run that ends as
 * finished marks the feed as downloaded in onPostExecute. Progress and completion reach the UI
 * through the FeedUpdateListener.
 */
package de.dorvaza.quickandeasy.feed;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.FeedTable.Entry;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.UserDataStore;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.search.WordTokenizer;
import de.dorvaza.quickandeasy.util.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Bezieht die Feeds (die Inhaltsverzeichnisse) der Produkte und baut mit diesen gleichzeitig das Suchlexikon auf.
 */
public class FeedUpdateTask extends AsyncTask<Void, Object, Void> {
	static final String TAG = FeedUpdateTask.class.getSimpleName();
	
	// Konstanten für den Status
	private final static int STATUS_IDLE = 0;
	private final static int STATUS_RUNNING = 1;
	private final static int STATUS_FINISHED = 2;
	private final static int STATUS_CANCELLED = 3;
	private final static int STATUS_ERROR = 4;
	
	// Einmal initialisiert sollen diese Objekte die ganze Zeit wieder benutzt werden
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
	static {
		dateFormat.setLenient(false);
	}

	// Spaltenindizes der Feed-Tabelle
    int titleColumn;
    int contentColumn;
    int dateColumn;
    int readColumn;
    int positionColumn;
    int guidColumn;
    int newColumn;
    int sectionColumn;
    int linkColumn;
    
    /**
     * Wird über den Fortschritt und das Ende der Aktualisierung informiert
     */
    private FeedUpdateListener listener;
    
    /**
     * Number of new items in the feed parsed last. It is reset at the start of every parseFeed and
     * is sent along with the progress of the following product.
     */
    private int newCount = 0;
    
    /**
     * Receives the SAX events of each item's content. Its writer goes into the content column and
     * its text into the lexicon.
     */
    private PlainTextSerializer handler;
    
    private Parser xmlReader;
    
    private Map<String, String> entities;
    
    /**
     * Null until onPreExecute builds it, so parseFeed depends on onPreExecute having run first.
     */
    private Matcher entityMatcher = null;
    
    // Mit dem XmlPullParser wird geparst
    private XmlPullParserFactory parserFactory = null;
    /**
     * The factory is namespace-aware, so content:encoded arrives as prefix content with name
     * encoded, which is the form parseFeed checks for.
     */
    private XmlPullParser parser = null; 
 
    // Die Activity, die hinter dem Updater steht
    private Activity activity = null;

    /**
     * The feed database, assigned in fetchFeeds and used by storeFeed and updatePositions.
     */
    SQLiteDatabase database = null;
    
    // In diese Statements wird jedesmal ein Wort gebunden und anschließend über executeInsert() eingefügt
    private SQLiteStatement insertLexikonStatement = null;
    private SQLiteStatement insertWwLexikonStatement = null;
    
    // Der Status verhindert, dass mehrere Aktualisierungen gleichzeitig gestartet werden
    private int status = STATUS_IDLE;
    
    /**
     * Maps raw pubDate text to epoch seconds for the duration of one fetchFeeds run, so a repeated
     * date string is parsed only once.
     */
    private HashMap<String, Long> pubDateCache = null;
    
    public FeedUpdateTask(final Activity activity, FeedUpdateListener listener) {
        handler = new PlainTextSerializer();
        xmlReader = createXmlReader(handler);
        entities = new HashMap<String, String>();
        status = STATUS_IDLE;
        
        this.activity = activity;
        this.listener = listener;
        
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
        }
    }
    
    private static String feedTableName(Product product) {
        // For productId 12 this gives p12_feed.
        return "p" + product.productId + "_feed";
    }
    
    /**
     * Erzeugt einen XMLReader ohne Namespace-Unterstützung, der an den übergebenen Handler liefert
     */
    public static Parser createXmlReader(PlainTextSerializer handler) {
        Parser xmlReader = new Parser();
        
        try {
            // TagSoup is told to ignore namespaces; if setting the feature fails, the error is
            // ignored and the reader keeps its default setting.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
        } catch (Exception e) {
        }
        
        xmlReader.setContentHandler(handler);
        
        return xmlReader;
    }
    
    /**
     * Parst einen Feed und fügt die Einträge ein bzw. aktualisiert sie
     */
    final void parseFeed(final Product product, final InsertHelper helper, final InputStream responseStream, final ArrayList<Entry> feedsTable)
            throws IOException, SAXException, XmlPullParserException {
        
        // A null encoding lets the pull parser determine the encoding itself from the stream.
        parser.setInput(responseStream, null);
        newCount = 0;
        int event = parser.getEventType();

        String guid = null;
        String text = null;
        String title = null;
        String pubDate = null;
        String content = null;
        
        // Counts items from 1 in document order. New entries take this value as their position
        // until updatePositions renumbers the table.
        int position = 0;

        boolean inItem = false;
        boolean guidTagFound = false;
        
        // Bis zum ersten <item> bzw. Stylesheet werden alle Tokens gelesen, danach nur noch die Standard-Events
        boolean advance = true;
        
        while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
            
            // Non-null only for prefixed names such as content:encoded; it is read for every
            // event, text events included.
            String prefix = parser.getPrefix();
            
            switch (event) {
                case XmlPullParser.PROCESSING_INSTRUCTION:
                    String instruction = parser.getText();
                    // For example, xml-stylesheet type="text/css" href="feed.css" is split after
                    // its first space into the name/value pairs type and href. Each attribute may
                    // use single or double quotes.
                    if (instruction.startsWith("xml-stylesheet ")) {
                        String name;
                        String value;
                        
                        HashMap<String, String> stylesheetAttrMap = new HashMap<String, String>();
                        
                        int nameStart = instruction.indexOf(" ", 0) + 1;
                        
                        // find all attrs in the content
                        while (true) { 
                            int equalsIndex = instruction.indexOf("=", nameStart); 
                            if (equalsIndex == -1) { 
                                break; 
                            } 
                            name = instruction.substring(nameStart, equalsIndex).trim();
                            equalsIndex++;
                            
                            // Der Wert steht in doppelten oder einfachen Anführungszeichen
                            String quote = instruction.substring(equalsIndex).trim().startsWith("'") ? "'" : "\"";
                            int valueStart = instruction.indexOf(quote, equalsIndex) + 1;
                            int valueEnd = instruction.indexOf(quote, valueStart);
                            
                            value = instruction.substring(valueStart, valueEnd).trim();
                            
                            // The next name starts after the closing quote, and the loop ends when
                            // no further = follows.
                            nameStart = valueEnd + 1;
                            stylesheetAttrMap.put(name, value);
                        }
                        
                        String type = stylesheetAttrMap.get("type");
                        String href = stylesheetAttrMap.get("href");
    
                        // Only a CSS stylesheet is downloaded. Any other stylesheet instruction is
                        // skipped, but either kind still ends the token-level scan.
                        if (type != null && href != null && type.equals("text/css")) {
                            downloadCss(product, href);
                        }
                        
                        advance = false;
                    }
                    break;
                    
                case XmlPullParser.START_TAG:
                    // Ein leeres Element liefert kein TEXT-Event und damit einen leeren Text
                    text = "";
                    if (parser.getName().equals("item")) {
                        // Replace mode makes the row executed at </item> replace a conflicting row
                        // instead of failing.
                        helper.prepareForReplace();
                        position++;
                        inItem = true;
                        advance = false;
                    }
                    break;
                    
                case XmlPullParser.END_TAG:
                    String tagName = parser.getName();
                    
                    // Any other prefixed end tag is ignored, even inside an item.
                    if (prefix != null) {
                        // das WordPress-Feed "content:encoded" unterstützen
                        if (prefix.equals("content") && tagName.equals("encoded")) {
                            content = text;
                        }
                    } else if (tagName.equals("item")) {
                        // Sofern kein Eintrag existiert, ist entry = null
                        Entry entry = FeedTable.findEntry(feedsTable, guid);
                        
                        // The match is tested at the end of each item, so every item after the
                        // first known guid is neither stored nor indexed. A cancellation leaves
                        // the method the same way, before anything more is written.
                        if ((entry != null && entry.guid.equals(guid)) || isCancelled()) {
                            // Der Eintrag ist bereits vorhanden, die folgenden Einträge müssen nicht mehr gelesen werden
                            new StringBuilder("FeedContent-Eintrag bereits vorhanden, FeedContent wird nicht weiter ausgelesen, , title=")
                                    .append(title).append(", pubDate=").append(pubDate).append(", guid=").append(guid);
                            return;
                        }
                        
                        // A new item gets its document position and is marked unread and new. An
                        // existing entry returned by findEntry keeps its stored position, read
                        // flag and new flag.
                        if (entry == null) {
                            newCount++;
                            
                            helper.bind(positionColumn, position);
                            helper.bind(readColumn, 0);
                            helper.bind(newColumn, 1);
                        } else {
                            helper.bind(positionColumn, entry.position);
                            helper.bind(readColumn, entry.read);
                            helper.bind(newColumn, entry.isNew);
                        }
                        
                        // Ein Eintrag ohne description und content:encoded hat einen leeren Inhalt
                        if (content == null) {
                            content = "";
                        }
                        
                        // entities ersetzen
                        StringBuffer sb = new StringBuffer(content.length());
                        // Every occurrence of a key of the entity map is replaced by its value
                        // before parsing, so escaped markup such as &lt;p&gt; turns into <p> and
                        // is then parsed as markup.
                        entityMatcher.reset(content);
                        while (entityMatcher.find()) {
                            entityMatcher.appendReplacement(sb, entities.get(entityMatcher.group(1)));
                        }
                        entityMatcher.appendTail(sb);
                        
                        StringReader strReader = new StringReader(sb.toString());
                        InputSource source = new InputSource(strReader);
                        // Parsed with the TagSoup reader; the handler collects both the serialized
                        // content and its text.
                        xmlReader.parse(source);
                        
                        helper.bind(contentColumn, handler.writer.toString());
                        
                        helper.execute();
                        
                        // Beim Ersterstellen, also wenn das Lexikon erzeugt wird, können wir uns das Ganze hier ersparen
                        if (!WordLexicon.building) {
                            // While the lexicon is being built, no terms are inserted here.
                            insertTerms(
                                    handler.text,
                                    insertLexikonStatement,
                                    insertWwLexikonStatement);
                        }
                        
                        new StringBuilder("FeedContent-Eintrag geparst, title=").append(title).append(", pubDate=")
                                .append(pubDate).append(", guid=").append(guid);
                        
                        // Reset for the next item. guid and title keep their values until the tags
                        // of the next item overwrite them.
                        inItem = false;
                        guidTagFound = false;
                        content = null;
                    } else if (inItem) {
                        // Nur Unterknoten eines <item> werden ausgewertet
                        if (tagName.equals("title")) {
                            helper.bind(titleColumn, text);
                            
                            if (!WordLexicon.building) {
                                insertTerms(text, insertLexikonStatement, insertWwLexikonStatement);
                            }
                            
                            // Ohne <guid>-TAG dient der Titel als guid
                            if (!guidTagFound) {
                                // A guid tag that follows later in the same item overrides this
                                // value; once a guid tag has been seen, the title no longer
                                // replaces it.
                                helper.bind(guidColumn, text);
                                guid = text;
                            }
                            title = text;
                        } else if (tagName.equals("description") && content == null) {
                            content = text;
                        } else if (parser.getName().equals("pubDate")) {
                            // A blank or unparsable pubDate is stored as 0; any other pubDate is
                            // stored as epoch seconds, truncated to int.
                            try {
							    if (!TextUtils.isEmpty(text)) {
							        Long seconds = pubDateCache.get(text);
							        
							        if (seconds == null) {
							            seconds = dateFormat.parse(text).getTime() / 1000;
							            
							            pubDateCache.put(text, seconds);
							        }
							        
							        helper.bind(dateColumn, seconds.intValue());
							    } else {
							        helper.bind(dateColumn, 0);
							    }
							} catch (ParseException e) {
							    helper.bind(dateColumn, 0);
							}
                            pubDate = text;
                        } else if (parser.getName().equals("guid")) {
                            helper.bind(guidColumn, text);
                            guid = text;
                            guidTagFound = true;
                        } else if (parser.getName().equals("link")) {
                            helper.bind(linkColumn, text);
                        } else if (parser.getName().equals("category")) {
                            helper.bind(sectionColumn, text);
                        }
                    }
                    break;
                    
                case XmlPullParser.TEXT:
                case XmlPullParser.CDSECT:
                    // Text is kept only inside an item, and an end tag sees only the most recent
                    // text event before it.
                    if (inItem) {
                        text = parser.getText();
                    }
                    break;
            }
            
            // nextToken reports every token, including the processing instructions that the
            // stylesheet lookup needs. next reports only tags, text and the end of the document,
            // so after the first item or stylesheet, later processing instructions are no longer
            // seen.
            event = advance ? parser.nextToken() : parser.next();
        }
    }
    
    /**
     * Schreibt einen bezogenen Feed in einer Transaktion in die Feed-Tabelle des Produkts
     */
    private void storeFeed(final Product product, final InputStream stream) {
        // Everything one feed writes, including deletions and renumbering, happens in a single
        // transaction. That transaction commits only when the parse was not cancelled and nothing
        // threw; any exception sets the status to error and leaves the transaction uncommitted.
        InsertHelper helper = null;
        
        try {
            database.beginTransactionNonExclusive();
            
            String tableName = feedTableName(product);

            helper = new InsertHelper(database, tableName);
            
            // parseFeed binds by these indices, so they must be read for this table before parsing
            // starts.
            titleColumn = helper.getColumnIndex("title");
            contentColumn = helper.getColumnIndex("content");
            dateColumn = helper.getColumnIndex("date");
            readColumn = helper.getColumnIndex("read");
            positionColumn = helper.getColumnIndex("position");
            guidColumn = helper.getColumnIndex("guid");
            newColumn = helper.getColumnIndex("new");
            sectionColumn = helper.getColumnIndex("section");
            linkColumn = helper.getColumnIndex("link");
            
            // A snapshot of the entries stored before this parse, which findEntry uses to tell new
            // items from known ones.
            ArrayList<Entry> feedsTable = FeedTable.queryAll(database, product.productId);
            
            parseFeed(product, helper, stream, feedsTable);
            
            if (isCancelled()) {
                database.endTransaction();
                return;
            }
            
            new StringBuilder("Parsen beendet, feedId=").append(product.productId);
            
            // Alte Einträge gemäß der Konfiguration löschen
            XaverConfig.SqlQuery q = XaverApplication.getConfiguration().settings.feeds.deleteSql;
            
            // The configured SQL is a WHERE clause with an optional $NOW$ placeholder for the
            // current time in Unix seconds. For example, " WHERE read = 1" queries with the
            // selection " read = 1" and then runs DELETE FROM p12_feed WHERE read = 1; for product
            // 12.
            if (q != null && q.sql.length() > 0) {
                String sql = q.sql;
                
                String now = String.valueOf(System.currentTimeMillis() / 1000);
                
                sql = sql.replace("$NOW$", now);
                
                String table = feedTableName(product);
                
                String wherePart = sql.replace("WHERE", "");
                
                Cursor existing = database.query(
                        table,
                        new String[] { "guid" },
                        wherePart,
                        null, null, null, null);
                
                int count = 0;
                
                if (existing.moveToFirst()) {
                    count = existing.getCount();
                }
                
                String deleteAlteFeeds = "DELETE FROM " + table + sql + ";";
                
                new StringBuilder("L\u00f6sche Feeds via Konfiguration, anzahl=").append(count)
                        .append(", deleteSql=").append(deleteAlteFeeds);
                
                database.execSQL(deleteAlteFeeds);
                
                existing.close();
            }
            
            // Renumbering runs after the deletion, so the positions stay consecutive from 0.
            updatePositions(tableName, product.productId);
            
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Die Aktualisierung endet dann nicht als abgeschlossen
            status = STATUS_ERROR;
        } finally {
            if (helper != null) {
                helper.close();
            }
            
            // Ends a transaction that is still open, which rolls it back unless
            // setTransactionSuccessful was reached.
            if (database.isOpen() && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }
    
    // Hilfsmethode, um die CSS-Datei zu laden und lokal abzuspeichern
    private static void downloadCss(final Product product, final String styleCssLocation) throws IOException {
        FileOutputStream fos = null;
        InputStream styleCss = null;

        try {
            // The href is resolved against the feed URL, so a relative href such as style.css
            // points to a file next to the feed.
            URL cssURL = new URL(new URL(product.feedUrl), styleCssLocation);

            // There is one file per product, and every download overwrites it.
            File cssOuputFile = new File(XaverApplication.cssDir, "product_" + product.productId + ".css");
            
            new StringBuilder("Lade CSS f\u00fcr FeedContent und schreibe auf SD-Karte, cssURL=").append(cssURL)
                    .append(", cssOuputFile=").append(cssOuputFile);
            
            fos = new FileOutputStream(cssOuputFile);
            
            styleCss = cssURL.openStream();
            byte buffer[] = new byte[10 * 1024];
            int read;
            
            while ((read = styleCss.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            
            fos.flush();
        } catch (Exception e) {
            // Fehler beim Laden des Stylesheets werden ignoriert
        } finally {
            // Exceptions during the download are swallowed above. Only a failing close reaches the
            // caller, where the IOException aborts the parse of that feed.
            if (styleCss != null) {
                styleCss.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    /**
     * Created on first use from the configured splitter and then shared by every call.
     */
    private static WordTokenizer termSplitter = null;
    
    /**
     * Splits the text with the configured splitter and inserts each lower-cased term through the
     * first statement, and also through the second one when it is not null. Both statements must
     * take the term as parameter 1. The statements compiled in fetchFeeds use insert or ignore, so
     * a repeated term adds no row.
     */
    public static void insertTerms(CharSequence text, SQLiteStatement alleTermsStatement, SQLiteStatement wwStatement) {
        if (termSplitter == null) {
            // Without a configured splitter no term can be indexed, so this fails with an
            // IllegalStateException.
            if (XaverApplication.getConfiguration().searchConfig.searchFieldRef.splitter == null) {
                throw new IllegalStateException("Für die Feedsuche wurde kein Term-Splitter in der Konfiguration gesetzt," +
                        " dieser ist jedoch zwingend erforderlich!");
            } else {
                termSplitter = new WordTokenizer(XaverApplication.getConfiguration().searchConfig.searchFieldRef.splitter);
            }
        }
        
        // The iterator for this text is set on the shared tokenizer and cleared again after the
        // loop.
        termSplitter.tokens = termSplitter.new TokenIterator(text);
        
        for (String term : termSplitter) {
            if (term == null) {
                continue;
            }
            
            term = term.toLowerCase();
            
            alleTermsStatement.bindString(1, term);
            
            
            alleTermsStatement.executeInsert();
            
            if (wwStatement != null) {
                wwStatement.bindString(1, term);
                wwStatement.executeInsert();
            }
        }

        termSplitter.tokens = null;
    }
    
    /**
     * Runs on the UI thread before doInBackground; parseFeed needs the matcher built here.
     */
    @Override
    protected void onPreExecute() {
        entities.put("&amp;", "&");
        entities.put("&apos;", "'");
        entities.put("&gt;", ">");
        entities.put("&lt;", "<");
        entities.put("&quot;", "\"");
        
        Set<String> entitiesKeys = entities.keySet();
        
        // Matcher-Objekt erzeugen (wird nach Bedarf neu befüllt)
        entityMatcher = Pattern.compile("(" + TextUtils.join("|", entitiesKeys) + ")").matcher("");
        
        // A running status is left alone; any other earlier status is reset to idle, so that
        // fetchFeeds will start.
        if (status != STATUS_RUNNING) {
            status = STATUS_IDLE;
        }
    }
    
    /**
     * Beginnt mit dem Updating.
     */
    private Void fetchFeeds() {
        // Wenn gerade geupdatet wird, dann brechen wir hier ab
        if (status != STATUS_IDLE) {
            // Any status other than idle means this instance is already busy or has already ended.
            return null;
        }
        
        List<Product> products = ProductStore.getValidFeedProducts();
        
        // With no valid products the run counts as finished, so onPostExecute still marks the feed
        // as downloaded.
        if (products.size() == 0) {
            status = STATUS_FINISHED;
            
            return null;
        }
        
        status = STATUS_RUNNING;
        
        try {
            database = DatabaseManager.getInstance().getFeedDatabase();
            
            // Both statements live for the whole run and are closed in finally. Every storeFeed
            // passes them on to insertTerms for titles and contents.
            insertLexikonStatement = database.compileStatement("insert or ignore into lexikon values(?)");
            insertWwLexikonStatement = DatabaseManager.getInstance().getProductDatabase()
                    .compileStatement("insert or ignore into ww_lexikon values(?)");
            
            pubDateCache = new HashMap<String, Long>();
            
            int requestCount = products.size();
            int fetchedFeeds = 0;
            
            for (final Product product : products) {
                if (isCancelled()) {
                    break;
                }
                
                fetchedFeeds += 1;
                
                // At this point newCount still holds the count of the previous product's feed, or
                // 0 for the first product. fetchedFeeds is 1-based, so with three products the
                // progress goes 1, 2 and 3 of 3.
                publishProgress(status, product, requestCount, fetchedFeeds, newCount);
                
                URL feedUrl = new URL(product.feedUrl);
                new HttpRequest(feedUrl, null, new HttpRequest.ResponseCallback() {
                    @Override
                    public void onError(int responseCode) {
                        new StringBuilder("Fehler w\u00e4hrend des Beziehens eines Feeds. Fehlercode: ").append(responseCode)
                                .append("; FeedURL: ").append(product.feedUrl)
                                .append("; FeedProdukt: ").append(product.productId);
                    }
                    
                    @Override
                    public void onStream(InputStream stream) {
                        // Each stream that opens is stored and parsed. An HTTP error reaches only
                        // onError, and the loop moves on to the next product without changing the
                        // status.
                        storeFeed(product, stream);
                    }
                }).execute();
            }
            
            if (!isCancelled()) {
                WordLexicon.rebuild(true);
            }
            
            // A failure in storeFeed has already set the status to error, and that status is kept
            // here.
            if (status == STATUS_RUNNING) {
                status = STATUS_FINISHED;
            }
        } catch (Exception ex) {
            new StringBuilder("Konnte Feeds nicht aktualisieren: ").append(ex);
            ex.printStackTrace();
        
            status = STATUS_ERROR;
        } finally {
            if (insertLexikonStatement != null && insertWwLexikonStatement != null) {
                insertLexikonStatement.close();
                insertWwLexikonStatement.close();
            }
        }
        
        return null;
    }
    
    // Nummeriert die Einträge der Feed-Tabelle in der Reihenfolge der Abfrage durch
    private void updatePositions(final String tableName, final String productId) {
        // For each guid, in the order FeedTable.queryWith returns them, sets position to 0, 1, 2
        // and so on; three rows get 0, 1 and 2.
        String positionUpdateSql = String.format("update %1$s set position = ? where guid = ?", tableName);

        SQLiteStatement statement = database.compileStatement(positionUpdateSql);
        
        Cursor allEntries = FeedTable.queryWith(database, productId, new String[] { "guid as _id" });
        
        long pos = 0;
        while (allEntries.moveToNext()) {
            statement.bindLong(1, pos);
            statement.bindString(2, allEntries.getString(0));
            
            statement.execute();
            
            pos += 1;
        }
        
        allEntries.close();
        statement.close();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchFeeds();
    }
    
    /**
     * Wird aufgerufen, wenn die Aktualisierung abgebrochen wurde
     */
    @Override
    protected void onCancelled() {
        // Called on the UI thread instead of onPostExecute once the task has been cancelled; in
        // both cases the listener is told that the update finished.
        status = STATUS_CANCELLED;
        
        WordLexicon.cancelBuild();
        
        listener.onUpdateFinished();
    }
    
    @Override
    protected void onPostExecute(Void param) {
        new StringBuilder("Aktualisierung abgeschlossen, status=").append(status);
        
        // Only a run in which every feed was stored without an exception marks the feed as
        // downloaded.
        if (status == STATUS_FINISHED) {
            UserDataStore.markFeedDownloaded();
        }
        
        listener.onUpdateFinished();
    }
    
    @Override
    protected void onProgressUpdate(Object... statii) {
        // A single value is a bare status. The per-product form from fetchFeeds carries the
        // status, product, total, count and number of new items, of which only the product is
        // passed on.
        if (statii.length == 1) {
            ((Integer) statii[0]).intValue();
            return;
        }
        
        Product product = (Product) statii[1];
        ((Integer) statii[2]).intValue();
        ((Integer) statii[3]).intValue();
        ((Integer) statii[4]).intValue();
        
        listener.onFeedUpdated(product);
    }
}
