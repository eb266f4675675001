package nl.melsano.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	/**
	 * Instantiates a new search auto complete text view.
	 *
	 * @param context the context
	 */
	public SearchAutoCompleteTextView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new search auto complete text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public SearchAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new search auto complete text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public SearchAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.widget.AutoCompleteTextView#enoughToFilter()
	 */
	@Override
	public boolean enoughToFilter() {
		// Always true, so suggestions are filtered even when the field is empty, regardless of the
		// threshold.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			if (getText().toString().length() == 0) {
				setText("");
			}
			// Runs the filter on every focus gain, so the suggestion list is requested even for
			// empty text.
			performFiltering(getText(), 0);
		}
	}
}
