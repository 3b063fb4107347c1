/*
 * Wraps an OK/Cancel AlertDialog in a DialogFragment whose type, title and body live in the
 * arguments bundle, so they survive re-creation of the fragment. newInstance fills the bundle,
 * onCreateDialog reads it, and each button passes the type with true or false to the host
 * activity.
 */
package de.zalvidor.universe2goEN.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * DialogOKCancel asks a question with OK and Cancel and reports the answer
 * to the activity that shows it
 */

public class DialogOKCancel extends DialogFragment {

	private static final String kDialogType = "dialogType";
	private static final String kTitle = "title";
	private static final String kBody = "body";

	public interface DialogOKCancelListener {
		void onFinishDialog(int dialogType, boolean positiveClick);
	}

	/**
	 * Values go through arguments rather than a constructor, because the framework re-creates
	 * fragments with the no-argument constructor.
	 */
	public static DialogOKCancel newInstance(int dialogType, String title, String body) {
		DialogOKCancel dialog = new DialogOKCancel();
		Bundle args = new Bundle();
		args.putInt(kDialogType, dialogType);
		args.putString(kTitle, title);
		args.putString(kBody, body);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The type is read once into a final local so that both click listeners can use it.
		final int dialogType = getArguments().getInt(kDialogType);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(kTitle))
				.setMessage(getArguments().getString(kBody))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// The host activity is cast when a button is clicked, so an activity without
					// DialogOKCancelListener throws a ClassCastException then.
					public void onClick(DialogInterface dialog, int which) {
						((DialogOKCancelListener) getActivity()).onFinishDialog(dialogType, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((DialogOKCancelListener) getActivity()).onFinishDialog(dialogType, false);
					}
				})
				.create();
	}
}
