/*
 * Supplies stored search-history entries for one query key to a filterable list. reloadItems
 * copies the history for that key from DatabaseManager.settings into items, and addSearchTerm
 * stores a new term under the same key. getView shows each entry in the text1 view of
 * cell_search_item. The filter does not narrow anything: it returns every loaded item, so the
 * suggestions change only when reloadItems runs.
 */
package nl.melsano.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.princetime.R;

public final class SearchAdapter extends ArrayAdapter {

	private Context context;
	private List<String> items = new ArrayList<>();
	/**
	 * Key under which history is read and written; a null query makes reloadItems leave the list
	 * empty.
	 */
	private String query;
	private Filter filter;

	public SearchAdapter(Context context, String query) {
		super(context, R.layout.cell_search_item);

		this.context = context;
		this.query = query;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	private String getItemAt(int position) {

		return items.get(position);
	}

	public final void reloadItems() {
		items.clear();

		if (items != null) {
			if (query != null) {
				if (DatabaseManager.settings != null) {
					if (DatabaseManager.settings.getSearchHistory(query) != null) {
						items.addAll(DatabaseManager.settings.getSearchHistory(query));
					}
				}
			}
		}

		notifyDataSetChanged();
	}

	public final void addSearchTerm(String term) {
		if (TextUtils.isEmpty(term)) {
			return;
		}

		// Only stores the term; the list on screen picks it up the next time reloadItems is
		// called.
		DatabaseManager.settings.addSearchHistory(query, term);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View _view = convertView;
		// A recycled convertView is reused. A new cell is inflated only when none is given, and if
		// no inflater can be obtained getView returns null.
		if (_view == null) {
			LayoutInflater _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (_inflater != null) {
				_view = _inflater.inflate(R.layout.cell_search_item, parent, false);
			}
		}

		if (_view != null) {
			TextView _text = _view.findViewById(android.R.id.text1);
			_text.setText(String.valueOf(getItemAt(position)));
		}

		return _view;
	}

	@Override
	public final Filter getFilter() {
		if (filter == null) {
			filter = new SearchFilter();
		}
		return filter;
	}

	final class SearchFilter extends Filter {

		@Override
		protected final void publishResults(CharSequence constraint, FilterResults results) {
			// Zero or missing results mark the data invalid, so the list drops its rows; otherwise
			// the list redraws from items.
			if (results == null || results.count <= 0) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		protected final FilterResults performFiltering(CharSequence constraint) {
			FilterResults _results = new FilterResults();

			// A null constraint leaves the count at zero, which publishResults treats as no
			// results even when items holds entries.
			if (constraint != null) {
				_results.values = items;
				_results.count = items.size();
			}

			return _results;
		}
	}
}
