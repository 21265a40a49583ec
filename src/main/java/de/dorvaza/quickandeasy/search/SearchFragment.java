/*
 * Runs a full-text search over the product databases from one or more configured search fields and
 * shows the hits grouped by publication type. The fragment builds one suggesting editor per
 * configured field and restores and saves its text in shared preferences by field index. On Enter
 * or a suggestion click, it copies the text into the configuration and starts a SearchTask on the
 * thread pool, optionally watched by a TimeoutWatcher that raises the task's timedOut flag. In the
 * background the task first tries regex-selected whole-word searches, then a scored per-word
 * postings search whose results are intersected across fields, and then appends keyword matches
 * from the feed tables. The task polls cancellation and the timeout flag between database steps,
 * and onPostExecute either builds a sectioned list or opens a single product directly.
 */
package de.dorvaza.quickandeasy.search;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.SectionedAdapter;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig.NoSplitCharacters;
import de.dorvaza.quickandeasy.XaverConfig.RegsubTerm;
import de.dorvaza.quickandeasy.XaverConfig.SearchField;
import de.dorvaza.quickandeasy.XaverConfig.SearchFieldRef;
import de.dorvaza.quickandeasy.XaverConfig.SearchTerm;
import de.dorvaza.quickandeasy.database.FeedTable;
import de.dorvaza.quickandeasy.database.PagesTable;
import de.dorvaza.quickandeasy.database.PostingsTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.WordLexicon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment {
    private static final String TAG = "SearchFragment";
    private String filterKey = null;
    /**
     * Each query aliases its key column to _id, the column name Android cursor adapters expect.
     */
    private static final String[] PAGE_COLUMNS = new String[]{"id as _id",  "pagename", "pagetitle"};
    /**
     * searchPages reads these by position: index 1 is the guid used to drop duplicates, index 2
     * the fallback title, and index 3 the content that matchers test when the title does not
     * match.
     */
    private static final String[] ARTICLE_COLUMNS = new String[]{"guid as _id", "guid", "title", "content", "date"};
    private static final String[] WORD_COLUMNS = new String[]{"id as _id", "word"};
    /**
     * readPostings reads these by position: 0 is the encoded postings blob, 1 the lexicon word
     * compared with the query word, and 2 the ief value that scales each score.
     */
    private static final String[] POSTING_COLUMNS = new String[]{"postings", "word", "ief"};
    /**
     * Built in onCreateView from PAGE_COLUMNS plus whatever PagesTable requires, and null until
     * then; searchProduct queries the pages with it.
     */
    private String[] pageSearchColumns;
    private View rootView;
    /**
     * The latest task started by startSearch, kept so cancelSearch can stop it before a new search
     * starts or when a field is cleared.
     */
    SearchTask searchTask;

    public SearchFragment() {
    }

    /**
     * Pairs each editor with the configured SearchField at the same index, which relies on
     * onActivityCreated having added the editors in configured order. Any running task is
     * cancelled even when every field turns out empty and no new search starts.
     */
    void startSearch() {
        // Suche abbrechen wenn schon am laufen
        cancelSearch();

        boolean populated = false;
        List<SearchField> searchFields = XaverApplication.getConfiguration().searchConfig.searchFields;

        for (int i = 0; i < fieldViews.size(); i++) {
            String text = fieldEditors.get(i).getText().toString();
            searchFields.get(i).enteredSearchTerm = text;
            if (!TextUtils.isEmpty(text)) {
                populated = true;
            }
        }

        if (populated) {
            saveSearchTerms();
            // Removing soft keyboard
            MainActivity.hideKeyboard(getActivity());
            for (MultiAutoCompleteTextView editor : fieldEditors) {
                editor.dismissDropDown();
            }
            searchTask = new SearchTask();
            // The search runs on the thread pool because the watcher is started with plain
            // execute(); if both used that serial executor, the watcher would only begin after the
            // search had finished.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            int timeout = XaverApplication.getConfiguration().searchConfig.timeoutSeconds;
            // A timeout of zero or less starts no watcher, so the search runs until it finishes or
            // is cancelled.
            if (timeout > 0) {
                // onTimeout is called on the watcher's background thread and only sets the
                // volatile flag. The task sees it through shouldStop and returns its partial
                // results instead of being cancelled, so onPostExecute still runs.
                TimeoutWatcher watcher = new TimeoutWatcher(searchTask, timeout) {
                    @Override
                    public void onTimeout(AsyncTask<?, ?, ?> target) {
                        if (target instanceof SearchTask) {
                            ((SearchTask)target).timedOut = true;
                        }
                    }
                };
                watcher.execute();
            }
        }
    }

    /**
     * Finds the message view through the activity rather than rootView, so it needs an attached
     * activity; onPostExecute checks for one before calling.
     */
    void showSearchMessage(int resid) {
        TextView messageView = getActivity().findViewById(R.id.search_message);
        messageView.setText(resid);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * cancel(true) interrupts the worker and makes isCancelled true, which shouldStop picks up; a
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so its results are never
     * shown.
     */
    final void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    /**
     * Base type for list entries: text is the displayed label and the sort tie-breaker, detail an
     * optional second line, and score the ranking weight.
     */
    public static class ScoredItem implements Comparable {
        public String text = "";
        public String detail = null;
        public double score;

        public ScoredItem(double initialScore) {
            this.score = initialScore;
        }

        @Override
        public int compareTo(Object o) {
            ScoredItem other = (ScoredItem)o;
            // Sorts by descending score, then ascending text: scores 5 and 3 put the 5 first, and
            // two hits scoring 2 with texts "b" and "a" sort as "a", "b".
            int result = ((Double) other.score).compareTo(this.score);
            if(result == 0)
                result = this.text.compareTo(other.text);
            return result;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    public final class SearchTask extends AsyncTask<Void, Void, List<ProductResults>> {
        /**
         * Written by the watcher's thread and read by the search thread, hence volatile; it is
         * never reset, so each search uses a new task.
         */
        public volatile boolean timedOut = false;
        /**
         * The only constructor sets this to true, so a result with exactly one product opens that
         * product directly.
         */
        private boolean openSingle = false;

        public SearchTask() {
            openSingle = true;
        }

        /**
         * Reads an unsigned number stored in 7-bit groups, lowest group first, where a set high
         * bit means another byte follows. For bytes 0x96 0x01, the first byte gives 22 with the
         * continuation bit set, and the second adds 1 shifted left by 7, giving 150. It returns -1
         * only when the stream is already empty; if the stream ends inside a number, the bits read
         * so far are returned.
         */
        private static long readVarint(ByteArrayInputStream inputStream) {
            int i = inputStream.read();
            if(i == -1)
                return i;
            long result = 127 & i;
            long shiftCounter = 0;
            while((i & 128) == 128) {
                shiftCounter++;
                if((i = inputStream.read()) == -1)
                    return result;
                result |= ((long)(127 & i)) << (int)(7 * shiftCounter);
            }
            return result;
        }

        /**
         * Looks up each query word in the product's lexicon for every search term and reads the
         * matching postings into that word's hits. mergeHits then folds each word's hits into
         * productResults, intersecting for the AND operator and summing for any other. The
         * surviving page ids are resolved to title, name and detail. An early stop returns the
         * hits gathered so far, still without page text.
         */
        private List<ResultHit> searchProduct(ProductStore.Product product, SearchField searchField, List<SearchTerm> searchTerms, List<String> words, String queryType) {
            new StringBuilder("Produkt wird durchsucht, productId=").append(product.productId).append(", display=").append(product.displayName);
            List<ResultHit> productResults = new ArrayList<>();
            // j counts the words, so the first word seeds productResults and every later word is
            // intersected or summed into it.
            int j = 0;
            for (String word : words) {
                if (shouldStop()) {
                    return productResults;
                }
                // Collects one word's hits over all search terms; readPostings sums scores per
                // page id, so a page found by two terms gets both contributions.
                ArrayList<ResultHit> wordPostings = new ArrayList<>();
                for (SearchTerm searchTerm : searchTerms) {
                    // Get word ids
                    Cursor wordCursor = WordLexicon.queryWords(product.productId, searchTerm.name, WORD_COLUMNS, new String[] { word }, queryType, searchField);
                    if(wordCursor.getCount() > 0) {
                        Cursor postingsCursor = PostingsTable.queryPostings(product.productId, searchTerm.name, POSTING_COLUMNS, wordCursor);
                        if(postingsCursor.getCount() > 0) {
                            this.readPostings(searchField, postingsCursor, word, searchTerm, wordPostings);
                        }
                        postingsCursor.close();
                    }
                    wordCursor.close();
                    if (this.shouldStop()) {
                        return productResults;
                    }
                }
                j++;
                mergeHits(searchField.termOperator.equals(SearchField.AND_OPERATOR), wordPostings, productResults, j);
            }
            if (productResults.isEmpty()) {
                return productResults;
            }
            // All hit ids go into one query, and each returned row is matched back to its hit by
            // the id in column 0.
            Cursor pageCursor = PagesTable.queryByIds(product.productId, pageSearchColumns, ResultHit.collectIds(productResults));
            int titleColumn = pageCursor.getColumnIndex(XaverApplication.getConfiguration().searchConfig.labels.pageTitleFields.pageTitleKey);
            int detailColumn = pageCursor.getColumnIndex(XaverApplication.getConfiguration().searchConfig.labels.pageTitleFields.pageTitleSuffix);

            while (pageCursor.moveToNext()) {
                ResultHit result = ResultHit.findById(productResults, pageCursor.getLong(0));
                // Without the configured title column, the third selected column is used. A page
                // without a title keeps the empty text.
                String title = pageCursor.getString(titleColumn != -1 ? titleColumn : 2);
                result.text = title != null ? title : "";
                result.name = pageCursor.getString(1);
                // Without the configured suffix column, the detail is an empty string rather than
                // null.
                result.detail = detailColumn == -1 ? "" : pageCursor.getString(detailColumn);

                // if result is exactly the same as query: put it on top of list
                if (result.text.equalsIgnoreCase(searchField.enteredSearchTerm)) {
                    // Because the final sort is by descending score, adding 1000 puts an exact
                    // title match ahead of every hit whose score is not at least 1000 higher than
                    // its own.
                    result.score += 1000.0;
                }
            }
            pageCursor.close();
            // drop hits that have neither a title nor a name
            Iterator<ResultHit> toRemove = productResults.iterator();
            while(toRemove.hasNext()) {
                ResultHit hit = toRemove.next();
                // Hits whose id returned no page row keep the default empty text and null name, so
                // they are dropped here too.
                if (TextUtils.isEmpty(hit.text) && TextUtils.isEmpty(hit.name)) {
                    toRemove.remove();
                }
            }
            return productResults;
        }

        /**
         * Searches only installed products, and only when the field defines regsub terms;
         * otherwise the result is empty and doInBackground falls back to the normal search. The
         * whole entered text, not its tokens, is the single word, searched with query type
         * wholeword and with only the matching regsub as the search term.
         */
        private List<ProductResults> searchWholeWord(SearchField searchField, String searchTerm) {
            List<ProductResults> result = new ArrayList<>();
            List<ProductStore.Product> products = ProductStore.getInstalledProducts();
            if(products.size() != 0) {
                if(searchField.regsubTerms.regsubTerms.length != 0) {
                    RegsubTerm[] regsubTerms = searchField.regsubTerms.regsubTerms;
                    int i = 0;
                    while(i < regsubTerms.length) {
                        if (this.shouldStop()) {
                            break;
                        }
                        RegsubTerm regsubTerm = regsubTerms[i];
                        // Regsubs are tried in array order, and the first one that matches and
                        // yields hits ends the search. The whole input is then used as a single
                        // word.
                        Matcher matcher = Pattern.compile(regsubTerm.regsub, Pattern.CASE_INSENSITIVE).matcher(searchTerm);
                        if(matcher.find()) {
                            List<SearchTerm> searchTerms = new ArrayList<>();
                            searchTerms.add(regsubTerm);
                            Iterator<ProductStore.Product> productIterator = products.iterator();
                            while(productIterator.hasNext()) {
                                ProductStore.Product p = productIterator.next();
                                if(this.shouldStop()) {
                                    break;
                                }
                                List<ResultHit> productResults = this.searchProduct(p, searchField, searchTerms, Arrays.asList(new String[] {searchTerm}), "wholeword");
                                Collections.sort(productResults);
                                // Products without hits are left out, so a non-empty result means
                                // at least one product matched.
                                if(!productResults.isEmpty()) {
                                    result.add(new ProductResults(p, new ArrayList<>(productResults)));
                                }
                            }
                            // A regsub that matches but finds nothing lets the loop go on to the
                            // next regsub.
                            if(!result.isEmpty()) {
                                return result;
                            }
                        }
                        ++i;
                    }
                }
            }
            return result;
        }

        /**
         * Searches the feed products' articles for the tokenized query, using patterns built from
         * the field's query operators with type term. Each product with matches contributes one
         * ProductResults of PageItems in cursor order; these lists are not sorted.
         */
        private List<ProductResults> searchByTerms(SearchFieldRef searchRef, String query) {
            List<ProductStore.Product> products = ProductStore.getFeedProducts();
            List<ProductResults> result = new ArrayList<>();
            if(products.size() != 0) {
                List<String> words = tokenize(query, searchRef.splitter);
                List<Matcher> matchers = new ArrayList<>();
                Set<Pattern> patterns = searchRef.searchField.queryOperators.buildPatterns(words, "term");
                for (Pattern pattern : patterns) {
                    // Each Matcher starts on empty input and is later retargeted with reset, so
                    // each pattern serves every row of every product.
                    matchers.add(pattern.matcher(""));
                }
                for (ProductStore.Product product : products) {
                    if (this.shouldStop()) {
                        break;
                    }
                    Map<String, ScoredItem> searchResult = searchPages(searchRef.searchField, product.productId, words, matchers);
                    if (!searchResult.isEmpty()) {
                        result.add(new ProductResults(product, new ArrayList<>(searchResult.values())));
                    }
                }
            }
            return result;
        }

        /**
         * Splits the query with the field's no-split characters and the default word characters,
         * then lowercases every token in place, so lexicon and feed queries always receive
         * lowercase words.
         */
        private static List<String> tokenize(String query, NoSplitCharacters noSplit) {
            List<String> splitted = new WordTokenizer(noSplit, WordTokenizer.DEFAULT_WORD_CHARACTERS).tokenize(query);
            for(int idx = 0; idx < splitted.size(); idx++) {
                splitted.set(idx, splitted.get(idx).toLowerCase());
            }
            return splitted;
        }

        /**
         * Runs FeedTable's term query and keeps at most one PageItem per guid, in first-seen
         * order. A row counts when a matcher finds its pattern in the title, or failing that in
         * the content. For AND fields every matcher must count; for other fields one is enough.
         * With two matchers and AND, a row whose first pattern appears only in the content and
         * whose second appears only in the title reaches two matches and is kept.
         */
        private static Map<String, ScoredItem> searchPages(SearchField searchField, String productId, List<String> words, List<Matcher> matchers) {
            boolean queryAnd = searchField.isAndOperator();
            Map<String, ScoredItem> result = new LinkedHashMap<>();
            Cursor articleCursor = FeedTable.searchByTerms(productId, ARTICLE_COLUMNS, words);
            int titleColumn = articleCursor.getColumnIndex(XaverApplication.getConfiguration().searchConfig.labels.titleFields.titleKey);
            int dateColumn = articleCursor.getColumnIndex(XaverApplication.getConfiguration().searchConfig.labels.titleFields.dateKey);

            while (articleCursor.moveToNext()) {
                String guid = articleCursor.getString(1);
                // Rows for a guid already kept are skipped, but a guid whose row failed the check
                // is tested again if it appears on a later row.
                if (!result.containsKey(guid)) {
                    String title = articleCursor.getString(titleColumn != -1 ? titleColumn : 2);
                    int matches = 0;
                    boolean matched = false;

                    PageItem item;
                    for (Matcher matcher : matchers) {
                        if (!matcher.reset(title).find()) {
                            matcher.reset(articleCursor.getString(3));
                            if (matcher.find()) {
                                matches += 1;
                            }
                        } else {
                            matches += 1;
                        }
                        matcher.reset("");
                        // matches never exceeds the number of matchers tried, so AND can only
                        // succeed at the last matcher, while OR succeeds at the first find; the
                        // break ends the loop at that point.
                        if (queryAnd ? matches == matchers.size() : matches > 0) {
                            matched = true;
                        }

                        if (matched) {
                            // Every item keeps PageItem's starting score of 1.0, so keyword
                            // results are ordered only by the cursor.
                            item = new PageItem();
                            item.key = guid;
                            item.text = title;
                            // The date column is read as seconds and scaled to milliseconds.
                            item.detail = dateColumn == -1 ? "" : DateFormat.getDateInstance(DateFormat.FULL).format(new Date(articleCursor.getLong(dateColumn) * 1000));
                            result.put(guid, item);
                            break;
                        }
                    }
                }
            }
            articleCursor.close();
            return result;
        }

        /**
         * Decodes each postings row and adds one weighted score per page id into termScoreList,
         * summing when an id is already present. Page ids are stored as gaps held in the upper
         * bits of each leading varint, and the gaps accumulate from 0 for each row.
         */
        private void readPostings(SearchField searchField, Cursor cursor, String query, SearchTerm term, List<ResultHit> termScoreList) {
            boolean queryAnd = searchField.isAndOperator();
            while (cursor.moveToNext()) {
                if (this.shouldStop()) {
                    break;
                }
                boolean sameWordAndSearchTerm = query.equals(cursor.getString(1));
                ByteArrayInputStream input = null;
                try {
                    input = new ByteArrayInputStream(cursor.getBlob(0));
                    long docId = 0;
                    long freq;
                    double ief = cursor.getDouble(2);
                    // The loop ends at the end of the blob, where readVarint returns -1, or when
                    // the search should stop; hits read up to then stay in the list.
                    while ((freq = readVarint(input)) != -1 && !shouldStop()) {
                        double score = 1.0;
                        // Frequenz und Dokumentnummer werden mit einer Laufenden-
                        // Länge-Kodierung komprimiert, von der das unterste Bit zur
                        // Unterscheidung von Lauflängen (1) und normalen Zahlen (0)
                        // verwendet wird.
                        if ((freq & 1) == 0) {
                            score = readVarint(input);
                        }
                        // Varints 5, then 4 and 7 decode as follows: 5 is odd, so its gap is 2 and
                        // it gives page 2 with raw score 1; 4 is even, so 7 is read as the count,
                        // and a gap of 2 gives page 4 with raw score 7.
                        docId += freq >> 1;
                        // With weight 2 and ief 0.5, a raw score of 7 becomes 2 * 1.5 * 7 = 21;
                        // the added 1 means a word with ief 0 still scores its weight times the
                        // count.
                        score = term.weight * (1. + ief) * score;

                        // an exact word match counts double unless all terms are required
                        if (!queryAnd && sameWordAndSearchTerm) {
                            // With the numbers above, an OR search whose lexicon word equals the
                            // query word adds 42 instead of 21.
                            score *= 2.0;
                        }

                        ResultHit existingHit = ResultHit.findById(termScoreList, docId);
                        if (existingHit != null) {
                            existingHit.score += score;
                        } else {
                            existingHit = new ResultHit(docId, score);
                            termScoreList.add(existingHit);
                        }
                    }
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        /**
         * The section title comes from the first product's type; callers pass lists from
         * filterByGroup, so every product in the list shares that type. An empty list adds no
         * section.
         */
        private void addSection(SectionedAdapter adapter, List<ProductResults> items) {
            if(items.size() == 0) {
                return;
            }
            adapter.addSection(XaverApplication.getPublicationTypeDisplayName(getActivity(), items.get(0).product.type),
                    new SearchGroupListAdapter(getActivity(), items));
        }

        /**
         * Intersects one field's product results into the running results, where group is the
         * 1-based count of non-empty fields searched so far. Group 1 adds every product. Later
         * groups keep only products found in both lists, and within those only the page ids found
         * in both, removing products left without hits. For example, running results A{1,2}, B{3}
         * and new items A{2,5} at group 2 leave A{2}, and B is removed because the new items lack
         * it.
         */
        private static void mergeResults(List<ProductResults> items, List<ProductResults> results, int group) {
            // merge the hits of products found in both lists
            for (ProductResults item : items) {
                ProductResults match = ProductResults.findByProductKey(results, item.product.productId);
                if (match == null) {
                    if(group == 1) {
                        results.add(item);
                    }
                } else {
                    // getHits returns new lists, so mergeHits trims hits2 and the trimmed list is
                    // written back to match.items; because addOnly is true, the kept hits retain
                    // the scores from earlier fields.
                    List<ResultHit> hits1 = item.getHits();
                    List<ResultHit> hits2 = match.getHits();
                    mergeHits(true, hits1, hits2, group);
                    // write merged result into item
                    item.items = new ArrayList<>(hits1);
                    if (hits2.size() > 0) {
                        match.items = new ArrayList<>(hits2);
                    } else {
                        results.remove(match);
                    }
                }
            }
            // when doing an and search, remove results that did not match this search
            if (group > 1) {
                Iterator<ProductResults> iterator = results.iterator();
                while (iterator.hasNext()) {
                    ProductResults result = iterator.next();
                    if(ProductResults.findByProductKey(items, result.product.productId) == null) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * With addOnly false, every source hit is either added or has its score summed into the
         * result with the same id, which is a union. With addOnly true, group 1 copies the source
         * in, and later groups keep only result hits whose id is also in the source, an
         * intersection that leaves scores unchanged. For results {1,2} and source {2,3} at group
         * 2, the union gives {1,2,3} with both scores of 2 summed, and the intersection gives {2}.
         */
        private static void mergeHits(boolean addOnly, List<ResultHit> source, List<ResultHit> results, int group) {
            for (ResultHit item : source) {
                ResultHit match = ResultHit.findById(results, item.id);
                if (match == null) {
                    if(!addOnly || group == 1) {
                        results.add(item);
                    }
                } else {
                    if (!addOnly) {
                        match.score += item.score;
                    }
                }
            }
            // when doing an and search, remove results that did not match this search
            if (addOnly && group > 1) {
                Iterator<ResultHit> iterator = results.iterator();
                while (iterator.hasNext()) {
                    ResultHit result = iterator.next();
                    if (ResultHit.findById(source, result.id) == null) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Checked between products, lexicon lookups, postings rows and regsubs; a cancel and a
         * timeout both end the current step early with the results built so far.
         */
        private boolean shouldStop() {
            return isCancelled() || timedOut;
        }

        /**
         * Searches every installed product with the field's configured term list and query type
         * term, and sorts each product's hits by descending score. Products without hits are left
         * out.
         */
        private List<ProductResults> searchNormal(SearchField searchField, String query) {
            List<ProductStore.Product> products = ProductStore.getInstalledProducts();
            List<ProductResults> result = new ArrayList<>();
            if(products.size() != 0) {
                List<String> terms = tokenize(query, searchField.splitter);
                new StringBuilder("Führe normale Suche durch, wörter=").append(terms).append(", termOperator=").append(searchField.termOperator);
                for (ProductStore.Product product : products) {
                    if (this.shouldStop()) {
                        break;
                    }
                    List<ResultHit> searchResult = this.searchProduct(product, searchField, searchField.termList.terms, terms, "term");
                    Collections.sort(searchResult);
                    if (!searchResult.isEmpty()) {
                        result.add(new ProductResults(product, new ArrayList<>(searchResult)));
                    }
                }
            }
            return result;
        }

        @Override
        protected final List<ProductResults> doInBackground(Void... sources) {
            List<SearchField> searchFields = XaverApplication.getConfiguration().searchConfig.searchFields;
            List<ProductResults> searchResults = new ArrayList<>();

            int j = 0;
            for (SearchField searchField : searchFields) {
                if (!TextUtils.isEmpty(searchField.enteredSearchTerm)) {
                    j++;
                    List<ProductResults> wholeWordResults = searchWholeWord(searchField, searchField.enteredSearchTerm);
                    if (wholeWordResults.isEmpty()) {
                        List<ProductResults> productResults = searchNormal(searchField, searchField.enteredSearchTerm);
                        mergeResults(productResults, searchResults, j);
                    } else {
                        // The highlighter gets this field's raw text in wholeword mode; on the
                        // normal path it gets the default field's text in term mode instead.
                        XaverApplication.getPageHighLighter().setQuery(searchField.enteredSearchTerm, "wholeword");
                        return wholeWordResults;
                    }
                }
            }

            SearchFieldRef keywordRef = XaverApplication.getConfiguration().searchConfig.searchFieldRef;
            searchResults.addAll(searchByTerms(keywordRef, keywordRef.searchField.enteredSearchTerm));
            SearchField defaultSearchField = XaverApplication.getConfiguration().searchConfig.getDefaultSearchField();
            XaverApplication.getPageHighLighter().setQuery(defaultSearchField.enteredSearchTerm, "term");
            return searchResults;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            showSearchMessage(R.string.search_is_running);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onCancelled(List<ProductResults> productResults) {
        }

        @Override
        protected final void onPostExecute(List<ProductResults> productResults) {
        	if(getActivity() == null) {
        		return;
        	}
            if(timedOut) {
                showSearchMessage(R.string.search_timed_out);
            }
            if(productResults.size() == 0) {
            	if(!timedOut) {
            		showSearchMessage(R.string.search_found_nothing);
            	}
            	return;
            }
            if(!timedOut) {
               hideSearchMessage();
            }
            for (ProductResults result : productResults) {
                new StringBuilder("  Produkt, id=").append(result.product.productId).append(", display=").append(result.product.displayName).append(", anzahl=").append(result.items.size());
            }
            if(filterKey != null) {
                ProductResults.findByProductKey(productResults, filterKey);
            }
            SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity());
            if(XaverApplication.getConfiguration().searchConfig.labels.externalLink != null) {
                // The online search always uses the first configured field's text, whichever
                // fields were filled.
                OnlineSearchAdapter onlineSearchAdapter = new OnlineSearchAdapter(getActivity(), XaverApplication.getConfiguration().searchConfig.searchFields.get(0).enteredSearchTerm);
                sectionedAdapter.addSection(XaverApplication.getConfiguration().searchConfig.labels.externalLink.sectionTitle, onlineSearchAdapter);
            }
            List<Integer> feedTypes = new ArrayList<>();
            for (ProductResults item : productResults) {
                // feedTypes holds the distinct product types in first-seen order; for types 3, 0,
                // 3, 1 the sections are 3, then 1, then 0.
                if(!feedTypes.contains(item.product.type)) {
                    feedTypes.add(item.product.type);
                }
            }
            for (Integer type : feedTypes) {
                if(type != 0) {
                    addSection(sectionedAdapter, ProductResults.filterByGroup(productResults, type));
                }
            }
            addSection(sectionedAdapter, ProductResults.filterByGroup(productResults, 0));
            final MainActivity mainActivity = (MainActivity) getActivity();
            // Because openSingle is true, exactly one product skips the group list and opens that
            // product's hits directly; zero products have already returned, and several show the
            // group list.
            if(!(openSingle && productResults.size() == 1)) {
                final SearchGroupsFragment searchGroups = new SearchGroupsFragment();
                searchGroups.setListAdapter(sectionedAdapter);
                mainActivity.navigator.showFragment(searchGroups, mainActivity.getString(R.string.navigation_search));
            }
            if(openSingle && productResults.size() == 1) {
                mainActivity.openSearch(new SearchItemAdapter(getActivity(), productResults.get(0)), productResults.get(0).product.productId);
            }
        }

    }

    /**
     * Parallel lists filled in onActivityCreated in configured field order; startSearch and
     * saveSearchTerms pair index i with search field i and preference key i.
     */
    List<View> fieldViews = new ArrayList<>();
    List<MultiAutoCompleteTextView> fieldEditors = new ArrayList<>();
    /**
     * The first field's editor, focused during setup, so onStart can show the keyboard for it.
     */
    private MultiAutoCompleteTextView focusedField = null;

    // Stores the entered terms of all search fields
    final void saveSearchTerms() {
        for (int i = 0; i < fieldViews.size(); i++) {
            MultiAutoCompleteTextView entry = fieldEditors.get(i);
            String text = entry.getText().toString();
            // Each term is stored under searchfield.<index>.enteredSearchTerm, the key
            // onActivityCreated reads back; commit writes synchronously before returning.
            XaverApplication.preferences
                    .edit().putString(String.format("searchfield.%d.enteredSearchTerm", i), text).commit();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the message takes no layout space while results are shown.
     */
    void hideSearchMessage() {
        View message = getActivity().findViewById(R.id.search_message);
        message.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int j = 0;
        for(final SearchField searchField : XaverApplication.getConfiguration().searchConfig.searchFields) {
            String term = XaverApplication.preferences
                    .getString(String.format("searchfield.%d.enteredSearchTerm", j), null);
            searchField.enteredSearchTerm = term;
            j++;
        }

        List<SearchField> searchFields = XaverApplication.getConfiguration().searchConfig.searchFields;
        ViewGroup fieldsLayout = this.rootView.findViewById(R.id.searchFieldsLayout);
        int i = 0;
        for(final SearchField searchField : searchFields) {
            i++;
            final View searchfield = getActivity().getLayoutInflater().inflate(R.layout.searchfieldlayout, null);
            final MultiAutoCompleteTextView editor = searchfield.findViewById(R.id.search_text);
            TextInputLayout floatingLabel = searchfield.findViewById(R.id.searchfield_floating_label);
            floatingLabel.setHint(searchField.placeholder);
            // The editor splits its text with the same no-split rules that tokenize uses for this
            // field, so completed tokens line up with the searched words.
            editor.setTokenizer(new WordTokenizer(searchField.splitter, WordTokenizer.DEFAULT_WORD_CHARACTERS));
            editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocused) {
                    // Every focus change rechecks all fields, so moving between two search fields
                    // keeps the keyboard up, and leaving all of them hides it.
                    ViewGroup fieldsLayout = getActivity().findViewById(R.id.searchFieldsLayout);
                    if (fieldsLayout != null) {
                        boolean anyFocused = false;
                        for (int j = 0; j < fieldsLayout.getChildCount(); j++) {
                            MultiAutoCompleteTextView child = fieldsLayout.getChildAt(j).findViewById(R.id.search_text);
                            if (child.isFocused()) {
                                anyFocused = true;
                            }
                        }
                        if (!anyFocused) {
                            // Removing soft keyboard
                            MainActivity.hideKeyboard(getActivity());
                            return;
                        }
                        ((MainActivity) getActivity()).showKeyboard(getView());
                    }
                }
            });
            editor.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Clearing pageHighlighter query when character is deleted from searchfield edittext
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            if (v instanceof MultiAutoCompleteTextViewCustom) {
                                MultiAutoCompleteTextViewCustom editor = (MultiAutoCompleteTextViewCustom) v;
                                // The key listener sees the key-down before the editor deletes the
                                // character, so a length of 1 or less means the field is about to
                                // become empty.
                                if(editor.getText().toString().length() <= 1) {
                                    XaverApplication.getPageHighLighter().query = null;
                                }
                            }
                        }
                    }

                    // Returning true consumes Enter, so it starts a search instead of reaching the
                    // editor.
                    if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        startSearch();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            editor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    startSearch();
                }
            });
            int threshold = editor.getThreshold();
            // Raising the threshold while restoring the text stops setText from filtering and
            // opening the suggestion dropdown; the original threshold is restored right after.
            editor.setThreshold(1000);
            editor.setText(searchField.enteredSearchTerm);
            editor.setThreshold(threshold);
            // first search field gets keyword suggestions and the focus
            if (i == 1) {
                editor.setAdapter(new KeywordSuggestAdapter(getActivity(), searchField));
                editor.requestFocus();
                focusedField = editor;
                editor.setSelection(editor.getText().length());
            } else {
                editor.setAdapter(new TermSuggestAdapter(getActivity(), searchField));
            }
            fieldEditors.add(editor);
            TextView clearButton = searchfield.findViewById(R.id.clear_button);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling first keeps a running search from showing results after the field
                    // is cleared, and the empty text is saved at once so it is not restored later.
                    cancelSearch();
                    editor.setText("");
                    saveSearchTerms();
                    // removing text from searching highlighter
                    XaverApplication.getPageHighLighter().query = null;
                    // set focus to search field and show soft keyboard
                    editor.requestFocus();
                    ((MainActivity) getActivity()).showKeyboard(editor);
                }
            });
            fieldsLayout.addView(searchfield);
            fieldViews.add(searchfield);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search, container, false);
        ((TextView) rootView.findViewById(R.id.section_title)).setText(R.string.navigation_search);
        this.rootView = rootView;
        pageSearchColumns = PagesTable.withRequiredColumns(PAGE_COLUMNS);
        return rootView;
    }

    /**
     * A keyword-search entry keyed by article guid; every item starts with score 1.0.
     */
    public static final class PageItem extends ScoredItem {
        public String key;

        public PageItem() {
            super(1.0);
        }
    }

    /**
     * One product's hits. product is final, but mergeResults replaces items with a new list.
     */
    public static final class ProductResults {
        public final ProductStore.Product product;
        public List<ScoredItem> items;

        public ProductResults(ProductStore.Product product, List<ScoredItem> items) {
            this.product = product;
            this.items = items;
        }

        /**
         * Linear scan by product id that returns the first match, or null when there is none.
         */
        public static ProductResults findByProductKey(List<ProductResults> results, String productId) {
            for (ProductResults result : results) {
                if(result.product.productId.equals(productId)) {
                    return result;
                }
            }
            return null;
        }

        /**
         * Keeps the input order, so each section lists its products in result order.
         */
        public static List<ProductResults> filterByGroup(List<ProductResults> results, int group) {
            List<ProductResults> filtered = new ArrayList<>();
            Iterator<ProductResults> iterator = results.iterator();
            while (iterator.hasNext()) {
                ProductResults result = iterator.next();
                if (result.product.type == group) {
                    filtered.add(result);
                }
            }
            return filtered;
        }

        /**
         * Casts every item, so it only suits lists of ResultHit, and doInBackground calls it only
         * on results from the postings search. The returned list is new, so changes to it do not
         * reach items until they are written back.
         */
        public final List<ResultHit> getHits() {
            List<ResultHit> result = new ArrayList<>();
            for (ScoredItem item : items) {
                result.add((ResultHit) item);
            }
            return result;
        }
    }

    /**
     * A scored page from the postings search: id is the decoded page id, and name and text are
     * filled from the pages table in searchProduct.
     */
    public static final class ResultHit extends ScoredItem {
        public String name;
        public long id;

        public ResultHit(long itemId, double score) {
            super(score);
            this.id = itemId;
        }

        /**
         * Returns the first hit with the id, or null. readPostings and mergeHits add an id only
         * when it is absent, which keeps ids unique within their lists.
         */
        public static ResultHit findById(List<ResultHit> items, long itemId) {
            for (ResultHit item : items) {
                if (item.id == itemId) {
                    return item;
                }
            }
            return null;
        }

        public static List<Long> collectIds(List<ResultHit> results) {
            List<Long> ids = new ArrayList<>();
            for (ResultHit item : results) {
                ids.add(item.id);
            }
            return ids;
        }

    }

    /**
     * A background task that waits up to timeoutSeconds for another task and calls onTimeout on
     * its own thread if the target has not finished; it never cancels the target itself.
     */
    public abstract static class TimeoutWatcher extends AsyncTask<Object, Void, Void> {
        private AsyncTask<?, ?, ?> target;
        private int timeoutSeconds = 0;
        public TimeoutWatcher(AsyncTask<?, ?, ?> task, int timeout) {
            this.target = task;
            this.timeoutSeconds = timeout;
        }

        /**
         * Polls once a second, so the timeout can fire up to about a second late: with a timeout
         * of 3 it checks after roughly 1, 2 and 3 seconds, then calls onTimeout if the target is
         * still not FINISHED. It returns early when the watcher is cancelled or the target has
         * finished. An interrupted sleep is printed and polling continues.
         */
        private Void watch() {
            long start = System.currentTimeMillis();
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(isCancelled() || target.getStatus() == Status.FINISHED) {
                    return null;
                }
            } while(System.currentTimeMillis() < start + timeoutSeconds * 1000);
            // The status is checked again because the target may have finished since the last
            // check inside the loop.
            if(target.getStatus() != Status.FINISHED) {
                onTimeout(target);
            }

            return null;
        }

        public abstract void onTimeout(AsyncTask<?, ?, ?> task);

        @Override
        protected Void doInBackground(Object[] params) {
            return watch();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (focusedField != null) {
            ((MainActivity) getActivity()).showKeyboard(focusedField);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing soft keyboard
        MainActivity.hideKeyboard(getActivity());
    }

}
