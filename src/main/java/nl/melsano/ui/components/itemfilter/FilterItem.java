package nl.melsano.ui.components.itemfilter;

/**
 * Only FILTER items count toward the spinner title and badge. The selected field is flipped in
 * place by the spinner.
 */
public final class FilterItem {

	/** The type. */
	FilterItemType type;
	
	/** The name. */
	public String name;

	/** The label. */
	String label;

	/** The value. */
	String value;

	/** The selected. */
	public boolean selected;

	/**
	 * Instantiates a new filter item.
	 *
	 * @param type the type
	 * @param name the name
	 * @param label the label
	 * @param value the value
	 * @param selected the selected
	 */
	public FilterItem(FilterItemType type, String name, String label, String value, boolean selected) {
		this.type = type;
		this.name = name;
		this.label = label;
		this.value = value;
		this.selected = selected;
	}
}
