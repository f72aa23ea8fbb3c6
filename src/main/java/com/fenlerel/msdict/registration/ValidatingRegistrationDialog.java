/*
 * Checks the key on every edit, enabling the positive button only for valid text and, when
 * showErrors is set, putting validator.getKey() on the field as its error. onStart runs the same
 * check on the initial text once the base class has filled the field.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.R;

public class ValidatingRegistrationDialog extends RegistrationDialog {
	protected boolean showErrors;

	public ValidatingRegistrationDialog(Context context, int dialogId, ResultListener listener, KeyValidator validator, int titleRes, int messageRes, String text, boolean showErrors) {
		super(context, dialogId, listener, validator, titleRes, messageRes, text);
		this.showErrors = showErrors;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = s.toString();
		boolean valid = validator == null || validator.isValid(dialogId, key);
		// Empty text gets no error message but still disables the button when invalid; a null
		// validator accepts any text, including empty.
		String error = (valid || key.length() == 0) ? null : validator.getKey();

		if (showErrors) {
			EditText keyText = getEditText();
			keyText.setError(error);
		}

		getButton(BUTTON_POSITIVE).setEnabled(valid);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after the base onStart has set the text and watcher, so the button state matches
		// the initial text and replaces the base rule that only disabled it when empty.
		afterTextChanged(getEditText().getText());
	}
}
