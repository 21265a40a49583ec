/*
 * Dialog fragment that builds an AlertDialog from a title resource, an optional message, up to
 * three buttons and an optional custom view, all given to the constructor. The instance is
 * retained across configuration changes so these unsaved fields survive. A dialog with titleId 0,
 * as made by the no-argument constructor, dismisses itself in onCreate instead of showing.
 */
package de.dorvaza.quickandeasy.content;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.util.DialogButton;

public class MessageDialog extends DialogFragment { 

	public static final String TAG = "MessageDialog";
	
	private final int titleId;
	private final String message;
	private final DialogButton positiveButton;
	private final DialogButton negativeButton;
	private final DialogButton neutralButton;
	private final View customView;
	/**
	 * Applied in onStart rather than in the constructor because the Dialog only exists after
	 * onCreateDialog has run.
	 */
	private final boolean cancelableOnTouchOutside;
	
	/**
	 * Used by the system when it recreates the dialog from saved state. The text, buttons and
	 * view are not saved, so such a dialog closes itself in onCreate.
	 */
	public MessageDialog() {
		this(0, null, null, null, null, null, true);
	}

	public MessageDialog(int titleId, String message,
			DialogButton positiveButton, DialogButton negativeButton,
			DialogButton neutralButton, View customView, boolean cancelableOnTouchOutside) {
		super();
		this.titleId = titleId;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.neutralButton = neutralButton;
		this.customView = customView;
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this same object, with its listeners and custom view, when the activity
		// is recreated.
		setRetainInstance(true);
		if (titleId == 0) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		getDialog().setCanceledOnTouchOutside(cancelableOnTouchOutside);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);																			 
		builder.setTitle(titleId);		

		if (message != null) {			
			builder.setMessage(message);			
		}
					
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton.code, positiveButton.listener);			
		}
		
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton.code, negativeButton.listener);			
		}
		if (neutralButton != null) {
			builder.setNeutralButton(neutralButton.code, neutralButton.listener);
		}

		if (customView != null) {
			builder.setView(customView);
			// When the custom view contains a bookmark field, that field is capped at seven
			// visible lines.
			EditText bookmark = ((EditText) customView.findViewById(R.id.bookmark));
			if (bookmark != null) {
				bookmark.setMaxLines(7);
			}
		}

		return builder.create();
	}
	
	@Override
	public void onDestroyView() {
		// For a retained fragment, the dialog's dismiss message would otherwise fire when the view
		// is torn down on rotation and close the fragment. Clearing it keeps the dialog open.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);		
		super.onDestroyView();
	}
	
}
