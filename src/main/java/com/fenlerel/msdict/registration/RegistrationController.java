/*
 * Runs an online serial registration for a host activity. startRegistration builds a
 * VoucherVerifier from the serial and the RegistrationManager singleton's ids, shows a cancelable
 * progress dialog and starts the worker. ResultHandler moves each outcome onto the UI thread.
 * There it clears the shared worker and dialog fields, and then either stores the serial and marks
 * the host registered or shows an error alert.
 */
package com.fenlerel.msdict.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.helpers.DialogHelper;
import com.fenlerel.msdict.helpers.NetworkUtils;
import com.fenlerel.msdict.viewer.R;

public class RegistrationController
{
	public interface RegistrationHost
	{
		public void setRegistered(boolean isRegistered);

		public Activity getActivity();
	}

	RegistrationHost	host			= null;
	RegistrationManager	store;
	String				serial			= null;
	Activity			activity		= null;
	VoucherVerifier		worker			= null;
	ProgressDialog		progressDialog	= null;

	public RegistrationController(RegistrationHost host)
	{
		this.host = host;
		// The activity is captured once; it supplies resources, dialogs and the UI thread.
		activity = host.getActivity();

		store = RegistrationManager.getInstance();
	}

	public void startRegistration(String serial)
	{
		this.serial = serial;

		// worker is assigned before the dialog appears so the cancel listener can find it.
		worker = new VoucherVerifier(activity, new ResultHandler(),
				this.serial, store.getActiveId(), store.getServerId(),
				store.getKind(), store.getFlag(), false);
		progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.b), activity.getResources().getString(R.string.a), true, true, new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling clears both fields, so a later cancel does nothing.
				if (worker != null)
				{
					worker.cancel();
					worker = null;
					progressDialog = null;
				}

			}
		});

		// Starts only after progressDialog is set, because both handlers dismiss it without a null
		// check.
		worker.start();
	}

	class ResultHandler implements ActivationListener
	{
		@Override
		public void onResult(final int code)
		{
			// The result can arrive off the UI thread, and dialogs must be touched on it.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressDialog.dismiss();
					progressDialog = null;
					worker = null;

					String title = activity.getResources().getString(R.string.l0);
					String message = "";
					boolean error = true;

					// Code 0 means success; 2, 4 and 5 each select their own message, and any
					// other code selects J1.
					if (code == 0)
					{
						error = false;
						// The serial is stored only on success, before the host is told.
						store.setKey(serial);
						host.setRegistered(true);
					}
					else if (code == 2)
						message = activity.getResources().getString(R.string.I1);
					else if (code == 4)
						message = activity.getResources().getString(R.string.K1);
					else if (code == 5)
						message = activity.getResources().getString(R.string.L1);
					else
						message = activity.getResources().getString(R.string.J1);

					if (error)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setNeutralButton(android.R.string.ok, null);
						AlertDialog dialog = builder.create();
						// The host hears of a failure only when the user dismisses the alert.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								host.setRegistered(false);
							}
						});
						dialog.show();
					}
				}
			});
		}

		@Override
		public void onError(final Throwable th)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressDialog.dismiss();
					progressDialog = null;
					worker = null;

					// When offline, a shared helper dialog is shown; when online, the throwable's
					// own message is shown.
					if (!NetworkUtils.isOnline(activity))
					{
						DialogHelper.showErrorDialog(activity);
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(activity.getResources().getString(R.string.l0));
						builder.setMessage(th.getMessage());
						builder.setNeutralButton(android.R.string.ok, null);
						builder.show();
					}
				}
			});
		}
	}
}
