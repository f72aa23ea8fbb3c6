/*
 * Dialog for typing a numeric device code. The base class gets fixed string resources, an empty
 * default and false, and onStart limits the field to digits and sets a hint.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.R;

public class DeviceIdDialog extends ValidatingRegistrationDialog {

	public DeviceIdDialog(Context context, int id, RegistrationDialog.ResultListener resultListener,
			RegistrationDialog.KeyValidator keyValidator) {
		super(context, id, resultListener, keyValidator, 
				R.string.k0, R.string.G1, "", false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EditText edit = getEditText();
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setHint(R.string.H1);
		InputFilter[] filters = edit.getFilters();
		// Keeps any filters already on the field and appends a 13-character length cap after them,
		// so the earlier filters still apply.
		int count = filters != null ? filters.length + 1 : 1;
		InputFilter[] newFilters = new InputFilter[count];
		if (filters != null) {
			System.arraycopy(filters, 0, newFilters, 0, count - 1);
		}
		newFilters[count - 1] = new InputFilter.LengthFilter(13);
		edit.setFilters(newFilters);
	}
}
