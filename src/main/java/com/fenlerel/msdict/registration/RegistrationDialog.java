/*
 * An AlertDialog that asks for a key in a text field, checks it with a KeyValidator and reports
 * the outcome to a ResultListener tagged with dialogId. onCreate inflates the layout and registers
 * this object for the buttons and cancellation. onStart fills the message and initial text and
 * attaches this object as the field's TextWatcher. The field is read only on a positive click; the
 * watcher callbacks do nothing here, so subclasses override afterTextChanged to react to edits.
 * neutralButtonRes must be set before onCreate for a neutral button to appear.
 */
package com.fenlerel.msdict.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

public class RegistrationDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener, TextWatcher, DialogInterface.OnCancelListener {
	private int titleRes;
	private int messageRes;
	private String text;
	protected KeyValidator validator;
	private ResultListener listener;
	private View view;
	protected int dialogId;
	int neutralButtonRes;

	/**
	 * text must not be null, because onStart calls text.length() on it.
	 */
	public RegistrationDialog(Context context, int dialogId, ResultListener listener, KeyValidator validator, int titleRes, int messageRes, String text) {
		super(context);

		this.listener = listener;
		this.validator = validator;
		this.titleRes = titleRes;
		this.messageRes = messageRes;
		this.text = text;
		this.dialogId = dialogId;
	}

	protected EditText getEditText() {
		return (EditText) findViewById(R.id.l4);
	}

	protected TextView getMessageView() {
		return (TextView) findViewById(R.id.m4);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// ignore
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onNegative(dialogId);
		}
	}

	/**
	 * This method will be invoked when a button in the dialog is clicked.
	 *
	 * @param dialog The dialog that received the click.
	 * @param which  The button that was clicked (ex. {@link DialogInterface#BUTTON_POSITIVE}) or the position
	 *               of the item clicked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A valid key goes to onPositive and the dialog is dismissed; an invalid key is reported
		// through onNegative. text keeps the last value read, so the next onStart shows it again.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			text = getEditText().getText().toString();

			// validator and listener are used here without the null check that onCancel makes.
			if (validator.isValid(dialogId, text)) {
				listener.onPositive(dialogId, text);
				dismiss();
			} else {
				listener.onNegative(dialogId);
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			listener.onNegative(dialogId);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			listener.onNeutral(dialogId);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Context context = getContext();

		view = LayoutInflater.from(context).inflate(R.layout.A0, null);
		setView(view);
		setTitle(titleRes);

		// Set before super.onCreate, which builds the dialog's content from the view, title and
		// buttons set up to that point.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.w), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.r), this);

		if (neutralButtonRes != 0) {
			setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(neutralButtonRes), this);
		}

		setOnCancelListener(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		getMessageView().setText(messageRes);
		getEditText().setText(text);
		getEditText().addTextChangedListener(this);

		// Disable the positive button while the text is empty.
		if (text.length() == 0) {
			// Only disables the button; re-enabling on edits is left to a subclass such as
			// ValidatingRegistrationDialog.
			getButton(BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// From here on, cancelling the dialog no longer calls onNegative.
		setOnCancelListener(null);
		view = null;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * isValid decides whether a key is accepted; ValidatingRegistrationDialog shows getKey's
	 * result as the field's error text.
	 */
	public interface KeyValidator {
		boolean isValid(int dialogId, String key);

		String getKey();
	}

	/**
	 * Every callback carries the dialogId, so one listener can serve several dialogs.
	 */
	public interface ResultListener {
		void onPositive(int dialogId, String key);

		void onNegative(int dialogId);

		void onNeutral(int dialogId);
	}
}
