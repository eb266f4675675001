package nl.melsano.ui.components.itemfilter;

import java.util.List;

/**
 * Called after every confirm or cancel, and by setItems when an index is given.
 */
public interface OnItemsSelectedListener {

	/**
	 * On items selected.
	 *
	 * @param items the items
	 */
	void onItemsSelected(List<FilterItem> items);
}
