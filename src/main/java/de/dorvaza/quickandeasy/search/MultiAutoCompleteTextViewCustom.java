/*
 * Multi-token auto-complete field that, when a suggestion is picked, drops any pending
 * input-method composition and replaces the token ending at the cursor with the suggestion as the
 * tokenizer terminates it.
 */
package de.dorvaza.quickandeasy.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * A MultiAutoCompleteTextView that clears any composing text before replacing
 * the current token with the selected suggestion.
 */
public class MultiAutoCompleteTextViewCustom extends MultiAutoCompleteTextView
{
	/**
	 * Copy of the tokenizer given to setTokenizer; replaceText reads it, so setTokenizer must run
	 * before any suggestion is chosen.
	 */
	private MultiAutoCompleteTextView.Tokenizer tokenizer;

	public MultiAutoCompleteTextViewCustom(Context context)
	{
		super(context);
	}

	public MultiAutoCompleteTextViewCustom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MultiAutoCompleteTextViewCustom(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void replaceText(CharSequence text)
	{
		clearComposingText();

		int end = getSelectionEnd();
		int start =
			this.tokenizer.findTokenStart(getText(), end);
		getText().replace(start, end, this.tokenizer.terminateToken(text));
	}
	
	 @Override
	 public void setTokenizer(Tokenizer t)
	 {
		 super.setTokenizer(t);
		 this.tokenizer = t;
	 }
}
