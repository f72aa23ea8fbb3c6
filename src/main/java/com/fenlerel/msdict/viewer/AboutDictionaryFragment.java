/*
 * Shows a dictionary's "about" page, either as a dialog or embedded in the main activity's content
 * area, by building an ArticleDocument from data that LookupManager supplies. If the requested
 * dictionary is not the current lookup, a DictionaryLoadTask is queued and the page is rebuilt
 * when it completes. Otherwise loadDictionaryInfo fills the fields and then renderAboutDocument
 * assembles and displays the document. In prompt mode, the dialog's buttons open a product web
 * page or a key-entry dialog. A successful registration comes back through setRegistered, which
 * refreshes the status text and disables those buttons.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.SettingsFacade;
import app.popup.document.ArticleDocument;
import app.popup.document.NodeStyle;
import com.fenlerel.billing.BillingCheck;
import com.fenlerel.msdict.TaskHelper;
import com.fenlerel.msdict.core.DictionaryException;
import com.fenlerel.msdict.helpers.DisplayUtils;
import com.fenlerel.msdict.registration.DeviceIdDialog;
import com.fenlerel.msdict.registration.RegistrationController;
import com.fenlerel.msdict.registration.RegistrationDialog;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryCatalog;
import com.fenlerel.msdict.viewer.catalog.DictionaryInfo;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Locale;

/**
 * Fragment that serves both as a dialog and as an embedded page. getShowsDialog decides which of
 * onCreateDialog or onCreateView builds the content. It acts as the registration host and as the
 * click listener for the version label and the purchase button.
 */
@SuppressWarnings("nls,WeakerAccess")
public class AboutDictionaryFragment extends DialogFragment
		implements RegistrationController.RegistrationHost, View.OnClickListener {

	/**
	 * Taken in onCreate and fetched again in loadDictionaryInfo, because it may still be null
	 * until RegistrationManager.init has run there.
	 */
	RegistrationManager registrationManager;
	/**
	 * Non-null only while the key-entry dialog is open; each listener callback clears it.
	 */
	DeviceIdDialog registrationDialog = null;
	/**
	 * Text node of the status paragraph, kept so setRegistered can replace its text without
	 * rebuilding the document.
	 */
	ArticleDocument infoNode = null;
	private String dictionaryId;
	ArticleView articleView;
	/**
	 * These four values are copied from LookupManager in loadDictionaryInfo and feed
	 * RegistrationManager.init and buildProductUrl.
	 */
	int productId;
	int version;
	int siteId;
	int catalogId;
	/**
	 * The title and body subtrees come from LookupManager; renderAboutDocument attaches them, so
	 * it must run after loadDictionaryInfo.
	 */
	ArticleDocument titleNode;
	ArticleDocument bodyNode;
	private TextView versionView;
	/**
	 * Counts taps on the version label for the lifetime of this fragment instance.
	 */
	private int clickCount = 0;
	private Button purchaseButton;
	String dictionaryTitle;

	public AboutDictionaryFragment() {
	}

	/**
	 * Stores both values in the arguments Bundle so they survive fragment recreation;
	 * isRegistrationPrompt reads the flag back without a null check, so instances must come from
	 * here.
	 */
	static AboutDictionaryFragment newInstance(String dictionaryId, boolean registrationPrompt) {
		AboutDictionaryFragment f = new AboutDictionaryFragment();

		Bundle args = new Bundle();
		args.putString("dictionaryId", dictionaryId);
		args.putBoolean("registrationPrompt", registrationPrompt);
		f.setArguments(args);

		return f;
	}

	/**
	 * Resolves one theme attribute to a colour and returns 0xff0000 when the attribute has no
	 * colour value.
	 */
	static int getThemeColor(Context context, int id) {
		int[] attrs = new int[]
				{
						id
				};
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);

		// getIndex(0) is the position of the first attribute actually retrieved; recycle must
		// follow because the TypedArray is pooled.
		int textColor = ta.getColor(ta.getIndex(0), 0xff0000);
		ta.recycle();

		return textColor;
	}

	/**
	 * Rereads the id from the arguments on every call and falls back to the cached field only when
	 * there are no arguments.
	 */
	private String getDictionaryId() {
		if (getArguments() != null) {
			dictionaryId = getArguments().getString("dictionaryId");
		}
		return dictionaryId;
	}

	/**
	 * Returns false while detached, so callers then take the phone-layout branches.
	 */
	private boolean isTabletLayout() {
		if (getActivity() != null)
			return getActivity().getResources().getBoolean(R.bool.c);
		else
			return false;
	}

	boolean isRegistrationPrompt() {
		return this.getArguments().getBoolean("registrationPrompt");
	}

	/**
	 * Builds the page top to bottom: a title paragraph, the attached title subtree, a separator,
	 * the status paragraph, a separator, the attached body subtree, a final separator, and then
	 * the document-wide style.
	 */
	void renderAboutDocument(Context context) throws DictionaryException {
		ArticleDocument doc = ArticleDocument.create(0);

		// title paragraph
		ArticleDocument paraNode = doc.addChild(12);
		NodeStyle defStyle = NodeStyle.create();
		defStyle.display = 2;
		defStyle.flags = 4;
		paraNode.setStyle(defStyle);

		ArticleDocument angleNode = paraNode.addChild(13);
		angleNode.setAttribute(4, dictionaryTitle);

		// title block
		NodeStyle titleStyle = NodeStyle.create();
		titleStyle.fontSize = 2;
		titleStyle.display = 2;
		titleStyle.marginLeft = 2;
		titleStyle.marginRight = 2;
		titleStyle.marginBottom = 2;
		titleStyle.marginTop = 2;
		titleStyle.flags = 70;

		doc.attach(titleNode);
		titleNode.setStyle(titleStyle);

		// add line mark
		doc.addChild(10);

		// add status box
		defStyle = NodeStyle.create();
		defStyle.display = 2;
		defStyle.flags = 4;
		paraNode = doc.addChild(2);
		paraNode.setStyle(defStyle);
		// infoNode is reassigned on every render so it always points into the document currently
		// shown.
		ArticleDocument docInfo = paraNode.addChild(1);
		docInfo.setText(getDictionaryStatusText());
		infoNode = docInfo;

		doc.addChild(10);

		// body style
		defStyle = NodeStyle.create();
		defStyle.marginLeft = 2;
		defStyle.marginRight = 2;
		defStyle.marginTop = 2;
		defStyle.marginBottom = 2;
		defStyle.flags = 2;
		doc.attach(bodyNode);
		bodyNode.setStyle(defStyle);

		doc.addChild(10);

		// default document style
		defStyle = NodeStyle.create();
		// The default text colour is set from ComponentBase; on a light theme it is then replaced
		// by the theme's secondary text colour.
		defStyle.color =
				ComponentBase.themeColor(ComponentBase.isDarkTheme(getActivity()),
						0xFFFFFFL);
		defStyle.flags = 512;
		doc.setStyle(defStyle);

		if (!ComponentBase.isDarkTheme(getActivity())) {
			doc.getStyle().color = getThemeColor(context, android.R.attr.textColorSecondary);
		}

		articleView.setDocument(doc);
		// Link colour is applied only after setDocument, walking the body nodes and changing their
		// style objects in place.
		setLinkColor(getThemeColor(context, android.R.attr.textColorLink));
	}

	/**
	 * Opens the product page from buildProductUrl in whichever activity handles ACTION_VIEW.
	 */
	void openWebsite() {
		String apiUrl = this.buildProductUrl();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apiUrl));
		startActivity(intent);
	}

	/**
	 * Does nothing once registered. Otherwise it shows a DeviceIdDialog whose validator accepts a
	 * key only if RegistrationManager.isValidKey does.
	 */
	void showRegistrationDialog() {
		if (registrationManager.isRegistered())
			return;

		RegistrationDialog.ResultListener resultListener = new RegistrationDialog.ResultListener() {
			@Override
			public void onPositive(int id, String key) {

				// Before the dialog reference is dropped, the soft keyboard is hidden using the
				// window token of a view inside the key dialog.
				View view = registrationDialog.findViewById(R.id.m4);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				registrationDialog = null;

				// Registration uses this fragment as its host, so the outcome comes back through
				// setRegistered.
				RegistrationController regController = new RegistrationController(
						AboutDictionaryFragment.this);
				regController.startRegistration(key);
			}

			@Override
			public void onNeutral(int id) {

				registrationDialog = null;
			}

			@Override
			public void onNegative(int id) {

				View view = registrationDialog.findViewById(R.id.m4);
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				registrationDialog = null;
			}
		};

		RegistrationDialog.KeyValidator keyValidator = new RegistrationDialog.KeyValidator() {
			@Override
			public boolean isValid(int id, String key) {
				return RegistrationManager.isValidKey(key);
			}

			@Override
			public String getKey() {
				return getActivity().getString(R.string.F1);
			}
		};

		registrationDialog = new DeviceIdDialog(getActivity(), 0, resultListener, keyValidator);
		registrationDialog.show();
	}

	/**
	 * Applies only to the embedded phone layout (no dialog, not a tablet): it reshapes the
	 * MainActivity toolbar and shows the content view; the casts require the host to be
	 * MainActivity.
	 */
	protected void configureMainActivity() {
		if (!isTabletLayout()) {
			if (getDialog() == null) {
				((MainActivity) getActivity()).hideOfferBar();
				((MainActivity) getActivity()).setDrawerIndicator(true);
				((MainActivity) getActivity()).getSearchBar().setVisibility(View.GONE);
				((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(72));
				((MainActivity) getActivity()).setTitleVisible(true);
				((MainActivity) getActivity()).setTitle(R.string.Y);
				((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
				((MainActivity) getActivity()).getContentView().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Copies the current lookup's metadata into fields. It creates the RegistrationManager
	 * singleton only if none exists, preferring the product and site ids from the catalog callback
	 * when one is present.
	 */
	void loadDictionaryInfo() throws DictionaryException {
		LookupManager lookupMan = LookupManager.getInstance(getActivity());

		productId = lookupMan.getPendingCount();
		version = lookupMan.getIndexCount();
		siteId = lookupMan.getDownloadCount();
		catalogId = lookupMan.getMaxIndexRange();
		titleNode = lookupMan.getDescription();
		bodyNode = lookupMan.getAbout();
		dictionaryTitle = lookupMan.getTitle();

		if (RegistrationManager.getInstance() == null) {
			int product_id = version;
			int site_id = siteId;
			DictionaryCatalog.ProductSite prodSite = lookupMan.getCallbackInterface();
			if (prodSite != null) {
				product_id = prodSite.getProductId();
				site_id = prodSite.getSiteId();
			}
			// The short casts keep only the low 16 bits; for example, a catalogId of 70000 becomes
			// 4464.
			RegistrationManager.init(getActivity(), (short) catalogId, (short) product_id, (short) site_id,
					(short) 7);
		}
		// onCreate may have run before the manager existed.
		registrationManager = RegistrationManager.getInstance();

	}

	/**
	 * Walks the nodes from bodyNode on in document order. Only type 7 nodes that have a child and
	 * a non-null style are recoloured. A null bodyNode does nothing.
	 */
	void setLinkColor(int color) {
		ArticleDocument refDoc = bodyNode;
		while (refDoc != null) {

			if (refDoc.getType() == 7) {
				ArticleDocument childNode = refDoc.getFirstChild();
				if (childNode != null)
				{
					NodeStyle style = refDoc.getStyle();
					if (style != null) {
						style.color = color;
					}
				}
			}
			refDoc = refDoc.getNext();
		}
	}

	/**
	 * Only a successful result has any effect: the status text is recomputed, the view is laid out
	 * again, and the dialog's positive and neutral buttons are disabled.
	 */
	@Override
	public void setRegistered(boolean success) {
		if (success) {
			infoNode.setText(getDictionaryStatusText());
			articleView.relayoutDocument();

			AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog != null) {
				Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (posBtn != null) {
					posBtn.setEnabled(success ? false : true);
				}
				Button neutBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (neutBtn != null) {
					neutBtn.setEnabled(success ? false : true);
				}
			}

			((HostActivityCallback)getActivity()).onDialogDismissed();
		}
	}

	/**
	 * Loads the requested dictionary in the background, then redraws this fragment in whichever
	 * mode it is showing.
	 */
	class DictionaryLoadTask extends DictionaryTask {

		DictionaryLoadTask(String id) {
			super(id);
		}

		@Override
		public void onDictionaryChanged() {
			// Results for any other dictionary are ignored, and nothing happens once the fragment
			// has been detached.
			if (getDictionaryId().equals(
					LookupManager.getInstance(getActivity()).getCurrentLookup())) {
				if (!isAdded()) {
					return;
				}

				// onError is called on a load failure, but execution still continues to the redraw
				// below.
				try {
					loadDictionaryInfo();
				} catch (DictionaryException e) {
					this.onError(e);
				}

				// Dismissing and showing the dialog again makes onCreateDialog run once more; the
				// ids now match, so it builds the full dialog instead of the placeholder.
				if (getDialog() != null) {
					AboutDictionaryFragment.this.dismiss();
					AboutDictionaryFragment.this.show(getFragmentManager(),
							"AboutDictionaryFragment");
				} else {
					// If the view was never looked up, it is found in the fragment's root view,
					// which must exist in embedded mode.
					if (articleView == null) {
						articleView =
								(ArticleView) getView().findViewById(R.id.a);
					}

					try {
						renderAboutDocument(getActivity());
						articleView.relayoutDocument();
						articleView.setBackgroundColor(Color.WHITE);
					} catch (DictionaryException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		protected Context getContext() {
			return getActivity();
		}
	}

	public interface HostActivityCallback
	{
		void onDialogDismissed();
	}

	/**
	 * start is called first so that getInstance can return a manager that already exists; before
	 * init, getInstance may still return null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RegistrationManager.start(getActivity());
		registrationManager = RegistrationManager.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		Activity activity = getActivity();
		MSDictApp.asContext(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LookupManager lookupMan = LookupManager.getInstance(getActivity());

		// When the dictionary is not yet current, this returns a placeholder dialog with only a
		// title and one neutral button; DictionaryLoadTask replaces it later.
		if (!getDictionaryId().equals(lookupMan.getCurrentLookup())) {
			lookupMan.enqueue(new DictionaryLoadTask(getDictionaryId()));
			builder.setTitle(R.string.E0);
			builder.setNeutralButton(R.string.s, null);
			return builder.create();
		} else {
			// Any load or render failure returns null, leaving DialogFragment to create its
			// default dialog.
			try {
				loadDictionaryInfo();
			} catch (DictionaryException e1) {
				e1.printStackTrace();
				return null;
			}
		}

		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View root = createArticleView(inflater, null, savedInstanceState);
		articleView = (ArticleView) root.findViewById(R.id.a);
		articleView.setDefaultKeyHandler(false);
		String versionName;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		versionView = (TextView) root.findViewById(R.id.y4);
		// The version label is filled in only when the package name lacks one specific substring;
		// the click listener is attached in every case.
		if (!activity.getPackageName().contains("oxford.minibulgarian")) {
			versionView.setText(getString(R.string.H0) + " " + versionName);
		}
		versionView.setOnClickListener(this);

		purchaseButton = (Button) root.findViewById(R.id.N);
		if (purchaseButton != null) {
			purchaseButton.setOnClickListener(this);
		}

		TextView linksView = (TextView) root.findViewById(R.id.n2);
		if (DictionaryUrls.baseUrls == null)
			linksView.setVisibility(View.GONE);

		builder.setView(root);

		try {
			renderAboutDocument(activity);
		} catch (DictionaryException e) {
			e.printStackTrace();
			return null;
		}

		// Without the registration prompt, the dialog has one neutral button and no click handling
		// of its own.
		if (!isRegistrationPrompt()) {
			builder.setNeutralButton(R.string.s, null);

			return builder.create();
		}
		// Set up the buttons
		builder.setPositiveButton(R.string.x, null);
		// The positive and neutral listeners are null here and are replaced in onShow. Setting a
		// button's OnClickListener directly bypasses AlertDialog's automatic dismiss, so the
		// dialog stays open behind the website or key dialog.
		builder.setNeutralButton(R.string.q, null);
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		builder.setNegativeButton(R.string.s, cancel);

		dialog = builder.create();

		// getButton returns the buttons only after the dialog has been created and shown, which is
		// why the listeners are wired in onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				View.OnClickListener helpClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWebsite();
					}
				};

				AlertDialog alertDialog = (AlertDialog) dialog;
				Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (neutralButton != null) {
					neutralButton.setOnClickListener(helpClick);
				}
				View.OnClickListener registrationClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRegistrationDialog();
					}
				};

				Button registrationButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (registrationButton != null) {
					registrationButton.setOnClickListener(registrationClick);
				}
			}
		});

		return dialog;
	}

	/**
	 * In dialog mode, super's view is used and onCreateDialog supplies the content; the code below
	 * runs only for the embedded page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		// Clears whatever the container held before, so this method requires a non-null container.
		container.removeAllViews();
		View dictionaryBar = getActivity().findViewById(R.id.s3);
		if (dictionaryBar != null && isTabletLayout()) {
			dictionaryBar.setVisibility(View.GONE);
		}

		setHasOptionsMenu(false);
		((MainActivity)getActivity()).clearToolbarMenu();

		View root = createArticleView(inflater, null, savedInstanceState);
		articleView = (ArticleView) root.findViewById(R.id.a);
		articleView.setDefaultKeyHandler(false);

		LookupManager lookupMan = LookupManager.getInstance(getActivity());
		// A null id skips the queue and loads the current lookup directly.
		if (getDictionaryId() != null && !getDictionaryId().equals(
				lookupMan.getCurrentLookup())) {
			lookupMan.enqueue(new DictionaryLoadTask(getDictionaryId()));
		} else {
			try {
				loadDictionaryInfo();
			} catch (DictionaryException e1) {
				e1.printStackTrace();
			}
		}

		// This catches every Exception because rendering runs even when the load was only queued;
		// in that case the task renders again after it finishes.
		try {
			renderAboutDocument(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Activity activity = getActivity();
		MSDictApp.asContext(activity);
		String versionName;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		versionView = (TextView) root.findViewById(R.id.y4);

		if (!activity.getPackageName().contains("oxford.minibulgarian")) {
			versionView.setText(getString(R.string.H0) + " " + versionName);
		}
		versionView.setOnClickListener(this);

		purchaseButton = (Button) root.findViewById(R.id.N);
		if (purchaseButton != null) {
			purchaseButton.setOnClickListener(this);
		}

		if (!activity.getPackageName().contains("oxford.minibulgarian")) {
			versionView.setText(getString(R.string.H0) + " " + versionName);
		}

		TextView linksView = (TextView) root.findViewById(R.id.n2);
		if (DictionaryUrls.baseUrls == null)
			linksView.setVisibility(View.GONE);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		configureMainActivity();
	}

	/**
	 * onStart hides the dictionary bar on phones and onCreateView hides it on tablets, so together
	 * they cover both layouts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		View dictionaryBar = getActivity().findViewById(R.id.s3);
		if (dictionaryBar != null && !isTabletLayout()) {
			dictionaryBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates one of two layouts chosen by package name, installs one ArticleImageProvider as
	 * both image loader and drawer, and routes link clicks to ACTION_VIEW. The local articleView
	 * shadows the field, so callers look it up again.
	 */
	View createArticleView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {

		Activity activity = getActivity();
		MSDictApp.asContext(activity);
		View root = activity.getPackageName().contains(
				"oxford.minibulgarian") ?
				inflater.inflate(R.layout.b, container, false) :
				inflater.inflate(R.layout.a, container, false);

		ArticleView articleView =
				(ArticleView) root.findViewById(R.id.a);
		articleView.setDefaultKeyHandler(false);

		ArticleImageProvider artLoader = new ArticleImageProvider(getActivity(),
				getActivity().getWindowManager().getDefaultDisplay());

		articleView.setImageLoader(artLoader);
		articleView.setImageDrawer(artLoader);

		articleView.setOnLinkListener(new ArticleView.LinkListener() {
			@Override
			public void onLinkClicked(String href, String id, TaskHelper.TaskCallback callback) {
				// for urls starting with "www." will be parsed as relative uris
				// force them as implicit uris
				String finalHref = href;
				if (href != null && href.startsWith("www.")) {
					finalHref = "http://" + href;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalHref));
				startActivity(intent);
			}

			// Highlighting a link has no effect.
			@Override
			public void onLinkHighlighted(String href, String id) {

			}
		});
		return root;
	}

	/**
	 * Uses the catalog callback's product and site ids when present, and otherwise falls back to
	 * productId and siteId.
	 */
	protected String buildProductUrl() {

		int product_id = productId;
		int site_id = siteId;

		DictionaryCatalog.ProductSite prodSite =
				LookupManager.getInstance(getActivity()).getCallbackInterface();
		if (prodSite != null) {
			product_id = prodSite.getProductId();
			site_id = prodSite.getSiteId();
		}

		byte platform_id = (byte) 7;

		// Locale.US keeps the digits ASCII. With product 12 and site 3, the query begins
		// PID=12&Version=7&SiteID=3&Platform=Android, followed by device id, device and
		// manufacturer.
		return String.format(
				Locale.US,
				"http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
				product_id, platform_id, site_id, "Android",
				DictionaryInfo.getDeviceId(getActivity()), getDeviceName(),
				getManufacturer());
	}

	/**
	 * Reads Build.MANUFACTURER through reflection and returns "Unknown" on any Throwable;
	 * getDeviceName does the same for Build.DEVICE.
	 */
	String getManufacturer() {
		try {
			return (String) Build.class.getField("MANUFACTURER").get(null);
		} catch (Throwable e) {
			return "Unknown";
		}

	}

	String getDeviceName() {
		try {
			return (String) Build.class.getField("DEVICE").get(null);
		} catch (Throwable e) {
			return "Unknown";
		}
	}

	@Override
	public void onClick(View v) {
		if (v == versionView) {
			clickCount++;
			// Only the tenth tap reveals the purchase button, and only if billing is available;
			// later taps pass 10 and never trigger it again.
			if (clickCount == 10 && BillingCheck.isBillingAvailable()) {
				if (purchaseButton != null) {
					purchaseButton.setVisibility(View.VISIBLE);
				}
			}
		} else if (v == purchaseButton) {
				BillingCheck.launch(getContext());
		}
	}

	/**
	 * Checks run in a fixed order: premium, then offline mode (empty text), then paid version,
	 * then the item count. Zero or fewer gives the z0 string; a count of 5, for example, is
	 * formatted into B0.
	 */
	String getDictionaryStatusText() {
		Activity activity = getActivity();

		DictionaryInfo dbInfo = DictionaryInfo.getInstance(activity);
		return SettingsFacade.isPremium()
				? getString(R.string.A0)
				: LookupManager.getInstance(activity).isOfflineMode()
				? ""
				: MSDictApp.isPaidVersion(activity)
				? getString(R.string.A0)
				: dbInfo.getCount() <= 0
				? getString(R.string.z0)
				: String.format(getString(R.string.B0),
				dbInfo.getCount());
	}
}
