/*
 * Dialog that lets the user pick how to pay, showing only the methods passed in through its
 * arguments. loadPaymentMethods builds that list from the "-"-separated payment setting and keeps
 * only recognised values, and newInstance stores the list in the arguments. onCreate reads it
 * back, and onCreateView shows or hides the card and Google rows to match. Clicking a row starts
 * the matching payment in the hosting activity and then closes the dialog.
 */
package com.fenlerel.msdict.viewer.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.config.SettingsFacade;

import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.viewer.BillingActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PaymentMethodFragment extends SizedDialogFragment implements View.OnClickListener {

	public static final String TAG = PaymentMethodFragment.class.getCanonicalName();

	private LinearLayout cardLayout;
	private LinearLayout googleLayout;
	private ArrayList<String> paymentMethods;

	private boolean isCardEnabled() {
		// The card row needs "card" in the list and isCardSupported to be true.
		return hasMethod("card") && isCardSupported();
	}

	private boolean isGoogleEnabled() {
		return hasMethod("google");
	}

	private boolean hasMethod(String method) {
		// A null list, which happens when no arguments were given, hides every method.
		if (paymentMethods == null || method == null) {
			return false;
		}
		Iterator<String> iterator = paymentMethods.iterator();
		while (iterator.hasNext()) {
			if (method.equals(iterator.next())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCardSupported() {
		return true;
	}

	public static ArrayList<String> loadPaymentMethods() {
		ArrayList<String> list = new ArrayList<String>();
		String theme = SettingsFacade.getPaymentMethod();
		if (!TextUtils.isEmpty(theme)) {
			// Only exact values are kept, in their original order: "google-card-other" yields
			// [google, card]. An empty setting gives an empty list.
			String[] data = theme.split("-");
			for (String item : data) {
				if ("google".equals(item)) {
					list.add(item);
				} else if ("card".equals(item) && isCardSupported()) {
					list.add(item);
				} else if ("huawei".equals(item)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	public static PaymentMethodFragment newInstance(ArrayList<String> methods) {
		PaymentMethodFragment f = new PaymentMethodFragment();
		Bundle args = new Bundle();
		// The list travels in the arguments bundle, so it is restored together with the fragment.
		args.putStringArrayList("payment-methods", methods);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onClick(View v) {
		// A card click assumes the host is a BillingActivity; the cast fails otherwise.
		if (v == cardLayout) {
			((BillingActivity) getActivity()).startCardPayment();
		} else if (v == googleLayout) {
			// A Google purchase needs the host activity to implement PurchaseCallback; any other
			// host throws IllegalStateException.
			if (getActivity() instanceof BillingCheck.PurchaseCallback) {
				try {
					BillingCheck.startPurchase(getActivity(), false, (BillingCheck.PurchaseCallback) getActivity());
				} catch (IllegalStateException e) {
					// An IllegalStateException thrown when the purchase starts is shown to the
					// user as a toast and is not rethrown.
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				throw new IllegalStateException(
						"PaymentMethodFragment must be called from activity that " +
								"implements BillingUtils.BillingListener.");
			}
		}

		// The dialog closes after every click, whatever was clicked.
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// The arguments are read before super.onCreate, so the list is set before any later
		// lifecycle step uses it.
		if (arguments != null && arguments.containsKey("payment-methods")) {
			paymentMethods = arguments.getStringArrayList("payment-methods");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			cardLayout = (LinearLayout) view.findViewById(R.id.M1);
			googleLayout = (LinearLayout) view.findViewById(R.id.N1);
		}
		if (cardLayout != null) {
			cardLayout.setOnClickListener(this);
			// Each row is set to GONE or VISIBLE explicitly, so the layout's default visibility
			// does not matter.
			if (!isCardEnabled()) {
				cardLayout.setVisibility(View.GONE);
			} else {
				cardLayout.setVisibility(View.VISIBLE);
			}
		}
		if (googleLayout != null) {
			googleLayout.setOnClickListener(this);
			if (!isGoogleEnabled()) {
				googleLayout.setVisibility(View.GONE);
			} else {
				googleLayout.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.q0;
	}

	@Override
	protected int maxHeight() {
		return 200;
	}

	@Override
	protected int maxWidth() {
		return 350;
	}

	@Override
	protected void updateLayout() {
		setTabletSize();
	}
}
