/*
 * Builds a fixed menu of rows, each an entry with a title and a numeric id, and draws them as
 * header or item views. reload() rebuilds the whole list in order: an optional upgrade row, then
 * home, dictionary, optional topics, favorites, recent and word-of-day rows, then a separator.
 * After that it adds one of two trailing groups, depending on whether the full edition is present.
 * getView inflates each row, colours the row at the stored selected position with the theme's
 * selected colour, and asks the theme helper for an icon by the row's id.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.catalog.LookupManager;
import com.fenlerel.msdict.viewer.theme.ThemeHelper;

import app.config.SettingsFacade;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Defaults to 0, so until setSelectedPosition is called the first row is drawn as the selected
	 * one.
	 */
	private int selectedPosition;

	private List<ListEntry> items;
	
	/**
	 * Only addUpgradeItem writes this, and getView reads it for the row with id 104; a later
	 * reload that adds no upgrade row leaves the old label in place.
	 */
	private String dictionaryLabel;

	/**
	 * The given list becomes the backing list as is; reload() later swaps in a new list, after
	 * which the caller's list no longer affects what is shown.
	 */
	public MenuListAdapter(Context ctx, List<ListEntry> list) {
		items = list;
		context = ctx;
	}

	public MenuListAdapter(Context navContext) {
		// Starts from an empty list and fills it at once, so the adapter has rows as soon as it is
		// constructed.
		this(navContext, new ArrayList<ListEntry>());
		reload();
	}

	private void addAboutItem() {
	  items.add(new ItemEntry(getString(R.string.Y), 0, 503));
	}

	private void addDictionaryItem(LookupManager lookup) {
		String selectedDictLabel = lookup.getHomeUrl();
		// When getHomeUrl returns null, the dictionary row shows a fixed string resource instead.
		if (selectedDictLabel == null) {
			selectedDictLabel = getString(R.string.a0);
		}

		items.add(new ItemEntry(selectedDictLabel, 0, 101));
	}

	private void addFavoritesItem() {
		items.add(new ItemEntry(getString(R.string.b0), 0, 202));
	}

	private void addUpgradeItem(LookupManager lookup) {
		// The edition checks run in sequence and each match overwrites the label, so the last true
		// check wins; for example, a Plus edition in offline mode gets the N0 label, not d0.
		if (MSDictApp.isUpgradeNeeded(context)) {
			dictionaryLabel = (getString(R.string.c0));

			if (lookup.isOfflineMode()) {
				dictionaryLabel = (getString(R.string.d0));
			}

			if (MSDictApp.isFreemiumEdition(context)) {
				dictionaryLabel = getString(R.string.P0);
			}

			if (MSDictApp.isOfflineEdition(context)) {
				dictionaryLabel = (getString(R.string.d0));
			}

			if (MSDictApp.isPlusEdition(context)) {
				dictionaryLabel = (getString(R.string.N0));
			}
			items.add(new ItemEntry(dictionaryLabel, 0, 104));
		}
	}

	private void addHelpItem() {
		items.add(new ItemEntry(getString(R.string.e0), 0, 502));
	}
	
	private void addFeedbackItem() {
		items.add(new ItemEntry(getString(R.string.f0), 0, 504));
	}

	private void addHomeItem() {
		items.add(new ItemEntry(getString(R.string.g0), 0, 100));
	}

	private void addShareItem() {
		// The share row is added only when a base key is configured.
		if (SettingsFacade.getBaseKey() != null)
			items.add(new ItemEntry(getString(R.string.x0), 0, 402));
	}

	private void addRecentItem() {
		items.add(new ItemEntry(getString(R.string.h0), 0, 201));
	}

	private void addSeparator() {
		// A header with an empty title acts as a separator; getView gives it the header layout and
		// makes it non-interactive.
		items.add(new HeaderEntry("", 0));
	}

	private void addSettingsItem() {
		items.add(new ItemEntry(getString(R.string.i0), 0, 501));
	}

	private void addTopicsItem(LookupManager lookup) {
		// The topics row appears only when the lookup reports that sync is available.
		if (lookup.isSyncAvailable()) {
			items.add(new ItemEntry(getString(R.string.Z), 0, 102));
		}
	}

	private void addWordOfDayItem() {
		items.add(new ItemEntry(getString(R.string.j0), 0, 301));
	}

	private boolean isPremium() {
		return MSDictApp.isFullEdition(context);
	}

	/**
	 * The full edition gets settings and feedback, with no separator, help or about rows.
	 */
	private void addGroupOneItems() {
	  addSettingsItem();
    addFeedbackItem();
	}

	/**
	 * Other editions get share (if available), settings, a separator, then help and about.
	 */
	private void addGroupTwoItems() {
		addShareItem();
		addSettingsItem();
		addSeparator();
				
		addHelpItem();
		addAboutItem();
	}

	private boolean shouldShowNotification(int position, View view) {
		// True only for row 0 when a notification is pending and the dark theme is active.
		return position == 0
				&& Notificator.hasNotification(view.getContext())
				&& ComponentBase.isDarkTheme(view.getContext());
	}

	/**
	 * Return the size of the list
	 */
	public int getCount() {
		return items.size();
	}

	/**
	 * Return an item of the list
	 */
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Return the id of the item at position
	 */
	public long getItemId(int position) {
		return ((ListEntry) getItem(position)).getId();
	}

	/**
	 * convertView is not reused; each call inflates a new view.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(context);

		ListEntry item = (ListEntry) getItem(position);

		int layout = R.layout.E;
		String itemString = item.getTitle();

		switch (item.getType()) {
		case TYPE_HEADER:
			layout = R.layout.F;
			break;
		case TYPE_ITEM:
			// The upgrade row shows dictionaryLabel, which addUpgradeItem set to the same value it
			// stored as the row title.
			if (item.getId() == 104) {
				itemString = dictionaryLabel;
			}
			break;
		}

		View view = mInflater.inflate(layout, parent, false);

		// Headers are disabled, unfocusable and unclickable, so they cannot be picked like items.
		if (item.getType().equals(ListEntry.Type.TYPE_HEADER)) {
			view.setEnabled(false);
			view.setFocusable(false);
			view.setClickable(false);
		} else {
			TextView titleView = (TextView) view.findViewById(R.id.E0);
			TextView hint = (TextView) view.findViewById(R.id.Q3);
			ImageView icon = (ImageView) view.findViewById(R.id.C0);

			if (titleView != null) {
				titleView.setText(itemString);

				if (position == 0) {
					titleView.setTypeface(null, Typeface.BOLD);
				}

				// Colouring is skipped only for row 0 when a notification is pending and the theme
				// is not dark; every other row is coloured according to whether it is the selected
				// position.
				if (position != 0
						|| !Notificator.hasNotification(view.getContext())
						|| shouldShowNotification(position, view)) {
					if (position == this.getSelectedPosition()) {
						// The theme helper calls cast the context to Activity, so this adapter
						// must be built with an Activity context.
						titleView.setTextColor(ThemeHelper
								.getSelectedTextColor((Activity) context));
						if (icon != null) {
							icon.setSelected(true);
						}
					} else {
						titleView.setTextColor(ThemeHelper
								.getTextColor((Activity) context));
						if (icon != null) {
							icon.setSelected(false);
						}
					}
				}

			}

			if (icon != null) {
				icon.setImageDrawable(ThemeHelper.getItemIcon((Activity) context, item.getId()));
			}
		}
		return view;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	public void reload() {
		LookupManager lookup = LookupManager.getInstance(context);
		// A new list on each call, so repeated reloads do not pile up rows; notifyDataSetChanged
		// at the end makes an attached list redraw.
		items = new ArrayList<ListEntry>();
		
		addUpgradeItem(lookup);
		addHomeItem();
		addDictionaryItem(lookup);
		addTopicsItem(lookup);
		addFavoritesItem();
		addRecentItem();
		addWordOfDayItem();
		addSeparator();
    
    if (isPremium()) {
			addGroupOneItems();
		} else {
			addGroupTwoItems();
		}
		
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
}
