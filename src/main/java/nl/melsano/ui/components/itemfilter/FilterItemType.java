/*
 * Distinguishes FILTER items, which the spinner's summary counts, from QUERY items.
 */
package nl.melsano.ui.components.itemfilter;

public enum FilterItemType {
	FILTER, QUERY
}
