package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

/**
 * A page of the main screen. While active it watches its list through registerObserver.
 */
public class BaseFragment extends Fragment {

	/**
	 * The host activity's answers to its pages.
	 */
	public interface Callback {
		boolean onNotificationHandled(BaseFragment fragment);

		void onNothing();
	}

	/**
	 * A list over the words of one query. Rows are inflated from the word row layout, which holds
	 * the icon U0 and the text G3.
	 */
	public static class ListBaseAdapter extends BaseAdapter {
		private String query;

		public void setQuery(String query) {
			this.query = query;
			notifyDataSetChanged();
		}

		public String getCurrentQuery() {
			return query;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				return convertView;
			}
			return LayoutInflater.from(parent.getContext()).inflate(R.layout.e_word_row, parent, false);
		}
	}

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			registerObserver();
		}
	}

	protected void registerObserver() {
	}
}
