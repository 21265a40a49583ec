package de.dorvaza.quickandeasy.search;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import de.dorvaza.quickandeasy.XaverConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple word tokenizer.
 * <p>
 * Letters, digits and the characters provided as parameters form words;
 * any other character splits two words.
 * These separators are excluded from the result.
 */
public class WordTokenizer implements MultiAutoCompleteTextView.Tokenizer, Iterable<String>
{
	/**
	 * Default additional word characters.
	 */
	public static char[] DEFAULT_WORD_CHARACTERS = { '*' };
	/**
	 * A general utility TAG
	 */
	private static final String TAG = WordTokenizer.class.getSimpleName();
	/**
	 * Used to test the validity of characters.
	 */
	private SeparatorTest checker;
	/**
	 * The currently active iterator.
	 */
	public Iterator<String> tokens;

	/**
	 * Constructor
	 *
	 * @param options The character options
	 */
	public WordTokenizer(XaverConfig.NoSplitCharacters options)
	{
		// Only letters, digits and options.noSplitChars then count as word characters.
		this(options, new char[0]);
	}

	/**
	 * Constructor
	 *
	 * @param options   The character options
	 * @param wordCharacters Additional characters that do not split words
	 */
	public WordTokenizer(XaverConfig.NoSplitCharacters options, char[] wordCharacters)
	{
		this(new SeparatorFilter(options, wordCharacters));
	}

	/**
	 * Constructor
	 *
	 * @param filter Checker for the token validity
	 */
	private WordTokenizer(SeparatorTest filter)
	{
		this.checker = filter;
	}

	/**
	 * Scans the text sequence from the given offset to the limit for the next
	 * token end.
	 *
	 * @param text   The sequence which should be scanned
	 * @param offset The actual offset in this token
	 * @param limit  Scanning limit
	 * @return The position of the next separator, or the limit if there is none
	 */
	public final int scanToken(CharSequence text, int offset, int limit)
	{
		// Returns the first separator at or after offset. For example, "ab cd" scanned from 0 to 5
		// gives 2. When offset is already at or past limit, limit itself is returned.
		while (offset < limit)
		{
			if (this.checker.isSeparator(text.charAt(offset)))
			{
				return offset;
			}
			offset++;
		}
		return limit;
	}

	/**
	 * Tokenize the text sequence, filling the set of tokens.
	 *
	 * @param text The sequence which should be tokenized
	 * @return A set of found tokens
	 */
	public final List<String> tokenize(CharSequence text)
	{
		List<String> tokens = new ArrayList<String>();

		// Scanning starts at start + 1 so a separator sitting at start cannot stall the loop,
		// which ends once the end stops advancing. For "ab, cd" the ends found are 2, 3 and 6. End
		// 3 gives an empty token and is skipped, so the result is ["ab", "cd"]. Empty text yields
		// an empty list.
		for (int start = 0, end = 0; (end = this
			.findTokenEnd(text, start + 1)) > start; start = end)
		{
			int first = this.findTokenStart(text, end);
			if (first != end)
			{
				tokens.add((text.subSequence(first, end)).toString());
			}
		}
		return tokens;
	}

	/**
	 * Scans the text sequence from the given offset to the end for the next
	 * token end.
	 *
	 * @param text   The sequence which should be scanned
	 * @param offset The actual offset in this token
	 */
	@Override
	public int findTokenEnd(CharSequence text, int offset)
	{
		return this.scanToken(text, offset, text.length());
	}

	/**
	 * Scans the text sequence from the given offset to the start for the next
	 * token start.
	 *
	 * @param text   The sequence which should be scanned
	 * @param offset The actual offset in this token
	 */
	@Override
	public int findTokenStart(CharSequence text, int offset)
	{
		// Walks left to just after the nearest separator. For "ab cd" with offset 5 this gives 3.
		// If the character before offset is a separator, offset itself comes back, meaning an
		// empty token.
		int index = offset;
		while (index > 0)
		{
			if (this.checker.isSeparator(text.charAt(index - 1)))
			{
				break;
			}
			else
			{
				index--;
			}
		}
		while (index < offset && this.checker.isSeparator(text.charAt(index)))
		{
			index++;
		}
		return index;
	}

	@Override
	public Iterator<String> iterator()
	{
		return this.tokens;
	}

	/**
	 * Returns the text unchanged unless it is empty or consists only of
	 * spaces, in which case a space is appended.
	 */
	@Override
	public CharSequence terminateToken(CharSequence text)
	{
		// Counts the text without trailing spaces; any non-space character returns the text
		// untouched, so nothing is appended.
		int i = text.length();

		while (i > 0 && text.charAt(i - 1) == ' ')
		{
			i--;
		}

		if (i > 0)
		{
			return text;
		}
		else
		{
			if (text instanceof Spanned)
			{
				// Spans are copied so that styling on the suggestion survives the appended space.
				SpannableString spannable = new SpannableString(text + " ");

				// Transfer the spans onto the new text
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
					Object.class, spannable, 0);
				return spannable;
			}
			else
			{
				return text + " ";
			}
		}
	}

	/**
	 * Specifies whether a character is a tokenizer separator.
	 */
	public interface SeparatorTest
	{
		/**
		 * Tests if the given character is a separator.
		 *
		 * @param ch The character that is to be tested.
		 * @return {@code true} if the given character is a separator, otherwise
		 * {@code false}.
		 */
		public boolean isSeparator(char ch);
	}

	/**
	 * Filters contents according to separators.
	 */
	static final class SeparatorFilter implements SeparatorTest
	{
		/**
		 * The characters that do not split words.
		 */
		private XaverConfig.NoSplitCharacters options;

		/**
		 * Additional characters that do not split words.
		 */
		private char[] extraWordCharacters = new char[0];

		/**
		 * Creates a new separator filter.
		 *
		 * @param options    The characters that do not split words.
		 * @param extra      Additional characters that do not split words.
		 */
		public SeparatorFilter(XaverConfig.NoSplitCharacters options,
			char[] extra)
		{
			this.options = options;
			this.extraWordCharacters = extra;
		}

		/**
		 * Tests whether the given character is a separator.
		 *
		 * @param ch The character that is to be tested
		 * @return {@code true} if the given character is a separator or {@code
		 * false} otherwise.
		 */
		@Override
		public final boolean isSeparator(char ch)
		{
			// With no options nothing is a separator, so the whole text forms a single token.
			if (this.options == null)
			{
				return false;
			}

			if (Character.isLetterOrDigit(ch))
			{
				return false;
			}

			// noSplitChars must be non-null whenever options is set.
			for (char c : this.options.noSplitChars)
			{
				if (ch == c)
				{
					return false;
				}
			}

			for (char c : this.extraWordCharacters)
			{
				if (ch == c)
				{
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Iterator over the tokens of a text sequence.
	 */
	public final class TokenIterator implements Iterator
	{
		/**
		 * The actual text sequence.
		 */
		private CharSequence text;
		/**
		 * The actual token start.
		 */
		private int tokenStart = 0;
		/**
		 * The actual position in the text.
		 */
		private int position = 0;
		/**
		 * The end of the next token.
		 */
		private int nextEnd = 0;
		/**
		 * The length of the given text sequence.
		 */
		private int length = 0;

		/**
		 * Creates a new token iterator.
		 *
		 * @param text The text to iterate over.
		 */
		public TokenIterator(CharSequence text)
		{
			this.text = text;
			this.length = text.length();
		}

		@Override
		public final boolean hasNext()
		{
			// Tests the position only. With trailing separators left, such as after "ab" in "ab ",
			// next() can still return null.
			return this.position < this.text.length();
		}

		@Override
		public final Object next()
		{
			// Uses the same advancing scheme as tokenize: empty tokens are skipped, and the loop
			// stops once the end no longer moves.
			while ((nextEnd =
				WordTokenizer.this.scanToken(text, position + 1, length)) > position)
			{
				this.position = nextEnd;
				this.tokenStart =
					WordTokenizer.this.findTokenStart(this.text, this.position);
				if (this.tokenStart != this.position)
				{
					return (text.subSequence(this.tokenStart, this.position))
						.toString();
				}
			}
			return null;
		}

		@Override
		public final void remove()
		{
			// Removal is a no-op; tokens cannot be removed through this iterator.
			return;
		}
	}
}
