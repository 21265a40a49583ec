package de.dorvaza.quickandeasy.search;

import android.text.TextUtils;

import de.dorvaza.quickandeasy.XaverConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Rebuilds XHTML from pull-parser events and wraps query matches found in body text with hit
 * markup.
 */
public final class SearchHighlighter
{
	// The query string
	String query;

	// The type of the search
	private String type;

	// XML pull parser factory
	private XmlPullParserFactory factory = null;

	// Stores the patterns which apply the filters we use for the highlighting
	// -- place this in class to avoid constant creating and destroying objects
	private Set<Pattern> patterns = null;

	// Used to determine if the current tag is within the body tag.
	private boolean inBody = false;

	private static final String TAG = SearchHighlighter.class.getSimpleName();

	// Constructor
	public SearchHighlighter()
	{
		// If the factory cannot be created, factory and patterns remain null.
		try
		{
			// Get a new XML Pull parser factory
			this.factory = XmlPullParserFactory.newInstance();

			// Namespace aware please!
			this.factory.setNamespaceAware(true);

			this.patterns = new HashSet<Pattern>();
			this.inBody = false;
		} catch (XmlPullParserException e)
		{
			new StringBuilder("ERROR: Highlighter could not be initialized. Message: '")
				.append(e.getLocalizedMessage()).append("'.");
		}

	}

	// Apply highlighter to the given element
	private String applyHighlight(String text, boolean inLink, List<Matcher> filters)
	{
		// Only text seen while inBody is set is rewritten; empty text is returned as is.
		if (!TextUtils.isEmpty(text) && this.inBody)
		{
			// Inside an existing link only a span is added, because HTML anchors must not nest.
			// Elsewhere the hit is also wrapped in a named anchor that serves as a jump target. $1
			// requires every pattern to have a capturing group.
			String sub =
				inLink
					? "<span class=\"dtXaverPlayer4iPhoneSearchHit\">$1</span>"
					: "<a name=\"dtXaverPlayer4iPhoneSearchHitLink\"><span class=\"dtXaverPlayer4iPhoneSearchHit\">$1</span></a>";

			for (Matcher m : filters)
			{
				// Patterns apply in sequence, each to the result of the previous one.
				text = m.reset(text).replaceAll(sub);
				// Dropping the processed text keeps the matcher from holding on to it between
				// calls.
				m.reset("");
			}
		}
		return text;
	}

	// Highlights the current query in the given XHTML input
	public final String highlight(String xhtml, XaverConfig.SearchField search, XaverConfig.NoSplitCharacters options) throws IOException,
		XmlPullParserException
	{
		// Until setQuery has supplied both a query and a type, the input is returned unchanged.
		if (this.type != null && this.query != null)
		{
			// Build query based on type (tokenize only if type is 'term').
			List<String> terms;
			// Only "term" splits the query into words, and '*' counts as a word character there.
			// Any other type treats the whole query as one term.
			if (this.type.equals("term"))
			{
				WordTokenizer tokenizer = new WordTokenizer(options, WordTokenizer.DEFAULT_WORD_CHARACTERS);
				terms = tokenizer.tokenize(this.query);
			}
			else
			{
				terms = Arrays.asList(new String[] { this.query });
			}

			// Create a set of regular expression patterns based on the type
			// -- provided by the search field parameters.
			this.patterns = search.queryOperators.buildPatterns(terms, this.type);

			// Create a parser based on the given input
			XmlPullParser parser = this.factory.newPullParser();
			// Every document starts outside its body.
			this.inBody = false;

			// List of patters used to find search items within the given
			// document
			List<Matcher> filters = new ArrayList<Matcher>();

			// Create string buffer to cache each "entry" (which can be comprised
			// of several pairs of opening/closing element duplets).
			StringBuilder buffer = new StringBuilder();

			// Make sure we have filters to test; if not, we just return our input
			if (!this.patterns.isEmpty())
			{
				StringBuilder output;

				// Loop through the set of patterns
				for (Pattern pattern : this.patterns)
				{
					filters.add(pattern.matcher(""));
				}

				// Try to match each element in the given input
				try
				{
					// Init stringbuilder, set output and init the parser
					output = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					parser.setInput(new StringReader(xhtml));

					String name = "";
					boolean inHyperlinked = false;

					// Process each document element until the end of the document
					for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next())
					{
						// Process the given pattern type for the current node
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
							{
								// Add item within element tag to result output
								output.append(applyHighlight(buffer.toString(), inHyperlinked, filters));
								// Buffered text is flushed at every tag, so a match can never span
								// two elements.
								buffer.setLength(0);

								// Obtain element name from the parser
								name = parser.getName().toLowerCase();

								// Body element?
								if (name.equals("body"))
								{
									this.inBody = true;
								}

								// Start adding the start tag
								output.append("<");
								output.append(name);

								// Are we inside an anchor element?
								if (name.equals("a"))
								{
									inHyperlinked = true;
								}

								// Add each attribute from the current element
								for (int i = 0; i != parser.getAttributeCount(); ++i)
								{
									// Values are re-encoded because the parser hands them back
									// decoded. A prefix, as in xml:lang, is written back with the name.
									String prefix = parser.getAttributePrefix(i);
									output.append(String.format(" %s%s=\"%s\"", prefix != null ? prefix + ":" : "", parser.getAttributeName(i), TextUtils
										.htmlEncode(parser.getAttributeValue(i))));
								}

								// For any start of an html element, we add the
								// appropiate xmlns below
								if (name.equals("html"))
								{
									// With namespace-aware parsing, xmlns declarations are not
									// reported as attributes, so the XHTML namespace has to be
									// written back here.
									output.append(" xmlns=\"http://www.w3.org/1999/xhtml\"");
								}

								// Close start tag
								output.append(">");
								continue;
							}
							case XmlPullParser.END_TAG:
							{
								// Apply filter to buffer and empty its contents
								output.append(applyHighlight(buffer.toString(), inHyperlinked, filters));
								buffer.setLength(0);

								// Obtain element name and convert to lowercase
								name = parser.getName().toLowerCase();

								// Are we about to leave an anchor element?
								if (name.equals("a"))
								{
									inHyperlinked = false;
								}

								// Write the end tag
								output.append("</");
								output.append(name);
								output.append(">");
								continue;
							}
							case XmlPullParser.TEXT:
							{
								// Add textual content to the buffer
								buffer.append(TextUtils.htmlEncode(parser.getText()));
								// Text is encoded before matching, so patterns see entities such
								// as &amp; rather than raw characters.
								continue;
							}
							// START_DOCUMENT arrives here. next() itself reports only tags, text
							// and the document end.
							default:
								break;
						}
					}
				} catch (XmlPullParserException e)
				{
					// Parse errors reach the caller as IOException carrying only the message.
					throw new IOException(e.getLocalizedMessage());
				}

				// Return transformed input
				xhtml = output.toString();

				// Empty output buffer
				output.setLength(0);
			}
		}
		return xhtml;
	}

	// Used to set the query of the search objects and reset the highlight state
	public final void setQuery(String query, String type)
	{
		// Clear current query data and re-initialize
		this.patterns.clear();
		// Clearing inBody means the next document is treated as outside the body until body is
		// reached.
		this.inBody = false;

		// Set the query+type values
		this.query = query;
		this.type = type;
	}
}
