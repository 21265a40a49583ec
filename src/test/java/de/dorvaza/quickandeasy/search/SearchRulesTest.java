/*
 * Checks the search rules on their own, with no product installed: how typed text is split into
 * words, how a posting list becomes scored hits, how asterisks change the lookup operator, and how
 * the highlighter marks hits in an XHTML page. Each test builds its own configuration objects,
 * except the highlighter test, which takes the default search field from the application's
 * configuration. The postings test reaches the private readPostings method of SearchTask through
 * reflection.
 */
package de.dorvaza.quickandeasy.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig.NoSplitCharacters;
import de.dorvaza.quickandeasy.XaverConfig.QueryOperators;
import de.dorvaza.quickandeasy.XaverConfig.SearchField;
import de.dorvaza.quickandeasy.XaverConfig.SearchTerm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Test
    public void tokenizerSplitsAtAllButLettersDigitsAndTheConfiguredCharacters() {
        // Only the hyphen is configured as a character that does not split, on top of the default
        // word characters passed as the second argument.
        NoSplitCharacters noSplit = new NoSplitCharacters();
        noSplit.noSplitChars = "-".toCharArray();
        WordTokenizer tokenizer = new WordTokenizer(noSplit, WordTokenizer.DEFAULT_WORD_CHARACTERS);
        // "GOZ-Nummer" stays one token because of the hyphen, the asterisk stays on "*faden", and
        // "2,3" splits at the comma into two numbers. Leading, doubled and trailing separators
        // give no empty tokens. findTokenStart, with the cursor at 8 (the end of "goz leit"), goes
        // back to just after the space, which is index 4.
        assertEquals(List.of("GOZ-Nummer", "*faden", "2", "3"), tokenizer.tokenize(" GOZ-Nummer, *faden  2,3"));
        // the word being typed, which the suggestion replaces
        assertEquals(4, tokenizer.findTokenStart("goz leit", 8));
    }

    @Test
    public void postingsAreGapsWithAnOptionalScore() throws Exception {
        // page 2 (score 1), page 4 with score 3, then page 104 in a varint of two bytes
        MatrixCursor postings = new MatrixCursor(new String[] {"postings", "word", "ief"});
        // The cursor's columns are the ones the search reads: the postings bytes, the word, and
        // its ief of 0.5.
        postings.addRow(new Object[] {new byte[] {5, 4, 3, (byte) 0xC9, 0x01}, "goz", 0.5});
        SearchField field = new SearchField();
        // The field joins its terms with AND, and the term gets a weight of 2, which enters every
        // hit's score.
        field.termOperator = SearchField.AND_OPERATOR;
        SearchTerm term = new SearchTerm("text");
        term.weight = 2;
        List<SearchFragment.ResultHit> hits = new ArrayList<SearchFragment.ResultHit>();
        // readPostings is not public, so it is looked up by its exact parameter types and made
        // accessible.
        Method read = SearchFragment.SearchTask.class.getDeclaredMethod("readPostings", SearchField.class,
                android.database.Cursor.class, String.class, SearchTerm.class, List.class);
        read.setAccessible(true);
        // SearchTask is an inner class, so building one needs a SearchFragment instance. The hits
        // are added to the list that is passed in.
        read.invoke(new SearchFragment().new SearchTask(), field, postings, "goz", term, hits);
        List<String> found = new ArrayList<String>();
        for (SearchFragment.ResultHit hit : hits) {
            found.add(hit.id + ":" + hit.score);
        }
        // Hits come out in page order. A stored score of 3 gives three times the score of the
        // pages stored without one: 9.0 against 3.0.
        assertEquals(List.of("2:3.0", "4:9.0", "104:3.0"), found);
    }

    @Test
    public void asterisksWidenTheConfiguredLookup() {
        // translateOperator keeps the configured operator for a bare word and widens it according
        // to where the asterisks stand.
        QueryOperators prefix = new QueryOperators();
        prefix.operator = "prefix";
        // With "prefix" configured, a trailing asterisk adds nothing, while a leading one widens
        // the lookup to "contains".
        assertEquals("prefix", prefix.translateOperator("goz*", "term"));
        assertEquals("contains", prefix.translateOperator("*goz", "term"));
        QueryOperators wholeword = new QueryOperators();
        wholeword.operator = "wholeword";
        assertEquals("wholeword", wholeword.translateOperator("goz", "term"));
        // With "wholeword" configured, a trailing asterisk gives prefix, a leading one postfix,
        // and one on each side contains.
        assertEquals("prefix", wholeword.translateOperator("goz*", "term"));
        assertEquals("postfix", wholeword.translateOperator("*goz", "term"));
        assertEquals("contains", wholeword.translateOperator("*goz*", "term"));
    }

    @Test
    public void highlighterMarksHitsInTheBodyOnly() throws Exception {
        // The page has an XML declaration, a namespaced root and a title that contains the word,
        // so the test can show that only the body is marked.
        String page = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"de\">"
                + "<head><title>Leitfaden</title></head><body><p>Der Leitfaden, <a href=\"x\">Leitfäden</a>: leiten</p></body></html>";
        SearchField field = XaverApplication.getConfiguration().searchConfig.getDefaultSearchField();
        SearchHighlighter highlighter = new SearchHighlighter();
        highlighter.setQuery("Leitf", "term");
        String highlighted = highlighter.highlight(page, field, field.splitter);
        // The page is written out again, with the root's attributes in a different order. Only the
        // first hit gets the named anchor; later hits, including one inside an existing link, get
        // only the span. The title stays unmarked, and only the matched part "Leitf" is wrapped,
        // with the rest of each word following the span.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xml:lang=\"de\" xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>Leitfaden</title></head><body><p>Der <a name=\"dtXaverPlayer4iPhoneSearchHitLink\">"
                + "<span class=\"dtXaverPlayer4iPhoneSearchHit\">Leitf</span></a>aden, <a href=\"x\">"
                + "<span class=\"dtXaverPlayer4iPhoneSearchHit\">Leitf</span>äden</a>: leiten</p></body></html>", highlighted);
        // the next page, or the same one again, is marked the same way
        assertEquals(highlighted, highlighter.highlight(page, field, field.splitter));

        // A whole-word query in lower case still marks "Leitfaden" but leaves "Leitfäden" alone.
        highlighter.setQuery("leitfaden", "wholeword");
        assertTrue(highlighter.highlight(page, field, field.splitter).contains("Leitfaden</span></a>, <a href=\"x\">Leitfäden</a>"));
    }
}
