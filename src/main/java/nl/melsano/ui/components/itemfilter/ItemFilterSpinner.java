/*
 * Replaces a spinner's drop-down with a dialog of switch rows, so the user can turn several
 * FilterItem entries on or off at once, and then shows a one-line summary with a count badge as
 * the spinner's only entry. setItems must be called first, because it stores the list and the
 * listener that every later step uses, and it may preselect one item. The dialog's list adapter
 * writes each toggle straight into the shared FilterItem objects. Confirming or cancelling the
 * dialog then runs onCancel, which recomputes the title and badge through getTitle, installs a
 * fresh TitleAdapter and hands the same list to the listener.
 */
package nl.melsano.ui.components.itemfilter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import nl.melsano.princetime.R;
import nl.melsano.util.ToggleColors;

public class ItemFilterSpinner extends AppCompatSpinner implements DialogInterface.OnCancelListener {

	/** The items. */
	private List<FilterItem> items;
	
	/** The listener. */
	private OnItemsSelectedListener listener;

	/** The dialog. */
	private AlertDialog dialog;

	/** The list adapter. */
	private ItemListAdapter listAdapter;

	/** The title. */
	private String title = "SUBASSEMBLIES";

	/** The selected count. */
	private int selectedCount = 0;

	public ItemFilterSpinner(Context context) {
		super(context);
	}

	public ItemFilterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A prompt given in the layout replaces the item filter's default title.
		if (getPrompt() != null) title = getPrompt().toString();
	}

	/**
	 * Unlike the two-argument constructor, this one does not read the layout prompt, so the title
	 * stays at its default until getTitle changes it.
	 */
	public ItemFilterSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs both for the confirm button and for a cancel of the dialog, so either way applies
		// the toggles already written to the items; the dialog argument is unused, which lets
		// setItems pass null.
		int selectedFilterCount = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).selected && items.get(i).type.equals(FilterItemType.FILTER)) selectedFilterCount++;
		}

		// When no FILTER item is selected, every item named "S" is selected, whatever its type, so
		// the summary and the listener see that default.
		if (selectedFilterCount == 0) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).name.equals("S")) items.get(i).selected = true;
			}
		}

		// getTitle must run before selectedCount is read, because it is what stores the new count
		// in the field; it also updates the title field, which this local only shadows.
		String title = getTitle();
		TitleAdapter titleAdapter = new TitleAdapter(getContext(), new String[] {title});
		titleAdapter.badgeCount = selectedCount;
		setAdapter(titleAdapter);
		titleAdapter.notifyDataSetChanged();
		// listener is set only by setItems, so calling this earlier throws a NullPointerException.
		listener.onItemsSelected(items);
	}

	/* (non-Javadoc)
	 * @see android.widget.Spinner#performClick()
	 */
	@SuppressLint("InflateParams")
	@Override
	public boolean performClick() {

		// super.performClick is never called, so the spinner's own popup never opens; each click
		// builds a new dialog and adapter.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ItemFilterDialog);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.component_item_filter_spinner, null);

		ListView listView = view.findViewById(R.id.list_view);
		Button btnConfirm = view.findViewById(R.id.btnDialogOk);

		builder.setView(view);
		builder.setOnCancelListener(this);

		// The adapter gets the spinner's own list object, so each toggle changes the items at
		// once, before any confirmation.
		listAdapter = new ItemListAdapter(getContext(), items);
		// Which rows are on is kept in FilterItem.selected by each row's click listener, not in
		// the ListView's checked state.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setFastScrollEnabled(false);
		listView.setAdapter(listAdapter);
		dialog = builder.create();
		dialog.show();

		btnConfirm.setOnClickListener(this::onConfirmClicked);

		return true;
	}
	
	/**
	 * On confirm clicked.
	 *
	 * @param btn the btn
	 */
	private void onConfirmClicked(View btn) {
		// dialog is null only if performClick never ran. Dialog.dismiss does not fire the cancel
		// listener, so onCancel runs once here, not twice.
		if (dialog != null) {
			onCancel(dialog);
			dialog.dismiss();
		}
	}

	/**
	 * Sets the items.
	 *
	 * @param items the items
	 * @param current the current
	 * @param listener the listener
	 */
	public void setItems(List<FilterItem> items, int current, OnItemsSelectedListener listener) {
		// The list is kept by reference, so later toggles and the "S" fallback write into the
		// caller's FilterItem objects.
		this.items = items;
		this.listener = listener;

		title = getTitle();
		TitleAdapter titleAdapter = new TitleAdapter(getContext(), new String[] {title});
		titleAdapter.badgeCount = selectedCount;
		setAdapter(titleAdapter);

		// current is an index into items, with -1 meaning no preselection; only with a
		// preselection does onCancel notify the listener here.
		if (current != -1) {
			items.get(current).selected = true;
			onCancel(null);
		}
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	private String getTitle() {

		// One selected FILTER item gives its label, several give their values joined with " / ",
		// and all of them give "ALL". When FILTER items exist but none is selected, the title
		// field is left as it was, so the previous summary or the default stays.
		StringBuilder stringBuilder = new StringBuilder();
		int selectedCount = 0;
		int totalCount = 0;

		// Count the filter items and the selected ones
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).type.equals(FilterItemType.FILTER)) {
				totalCount++;
				if (items.get(i).selected) selectedCount++;
			} else if (items.get(i).type.equals(FilterItemType.QUERY)) {
			}
		}

		// If there is only one select, set the title to that
		if (selectedCount == 1) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).selected && items.get(i).type.equals(FilterItemType.FILTER)) {
					title = items.get(i).label;
				}
			}
		} else if(selectedCount > 1) {
			// Join the values of all selected filters
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).selected && items.get(i).type.equals(FilterItemType.FILTER)) {
					stringBuilder.append(items.get(i).value).append(" / ");
				}
			}
			// The builder ends with the separator, and cutting its last two characters removes the
			// final slash and the space after it.
			title = stringBuilder.substring(0, stringBuilder.length() - 2);
		}
		
		// This check comes after the branches above, so it overrides them. A single FILTER item
		// that is selected gives "ALL", and so does a list with no FILTER items, since 0 equals 0.
		if (selectedCount == totalCount) {
			title = "ALL";
		}
		this.selectedCount = selectedCount;
		return title;
	}

	/**
	 * The Class TitleAdapter.
	 */
	public final class TitleAdapter extends ArrayAdapter<String> {

		/** The titles. */
		String[] titles;
		
		/** The inflater. */
		LayoutInflater inflater;
		
		/** The badge count. */
		int badgeCount = 0;

		/**
		 * Instantiates a new title adapter.
		 *
		 * @param context the context
		 * @param titles the titles
		 */
		public TitleAdapter(Context context, String[] titles) {
			super(context, R.layout.component_item_filter_spinner_textview, R.id.spinnerText, titles);
			this.titles = titles;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * The Class TitleViewHolder.
		 */
		final class TitleViewHolder {
			
			/** The image. */
			ImageView image;
			
			/** The text. */
			AppCompatTextView text;
			
			/** The badge. */
			TextView badge;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public final View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {

			TitleViewHolder holder;
			if (view == null) {
				holder = new TitleViewHolder();
				view = inflater.inflate(R.layout.component_item_filter_spinner_textview, parent, false);

				holder.text = view.findViewById(R.id.spinnerText);
				holder.image = view.findViewById(R.id.spinnerImage);
				holder.badge = view.findViewById(R.id.spinnerBadge);
				
				view.setTag(holder);
			} else {
				holder = (TitleViewHolder) view.getTag();
			}

			String title = titles[position];
			holder.text.setText(title);
			holder.badge.setText(String.valueOf(badgeCount));

			// The cast needs the image's parent to be a FrameLayout. With no badge the image is
			// centred; with a badge, such as 3 for three selected filters, it moves to the bottom
			// centre.
			if (badgeCount == 0) {
				holder.badge.setVisibility(View.GONE);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
				lp.gravity = Gravity.CENTER;
			} else {
				holder.badge.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			}
			
			return view;
		}
	}

	/**
	 * The Class ItemListAdapter.
	 */
	public final class ItemListAdapter extends BaseAdapter {

		/** The items. */
		List<FilterItem> items;
		
		/** The inflater. */
		LayoutInflater inflater;

		/**
		 * Instantiates a new item list adapter.
		 *
		 * @param context the context
		 * @param items the items
		 */
		public ItemListAdapter(Context context, List<FilterItem> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public final int getCount() {
			return items.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public final Object getItem(int position) {
			// Returns the position itself, not the FilterItem, so a caller that wants the item
			// must index items.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * The Class ItemViewHolder.
		 */
		final class ItemViewHolder {
			
			/** The name. */
			TextView name;
			
			/** The checkbox. */
			SwitchCompat checkbox;
			
			/** The value text. */
			TextView valueText;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public final View getView(final int position, View view, ViewGroup parent) {

			final FilterItem item = items.get(position);
			ItemViewHolder holder;

			if (view == null) {
				holder = new ItemViewHolder();
				view = inflater.inflate(R.layout.component_item_filter_spinner_list_item, parent, false);

				holder.name = view.findViewById(R.id.name);
				holder.checkbox = view.findViewById(R.id.checkbox);
				holder.valueText = view.findViewById(R.id.tvFilterValue);

				view.setTag(holder);

				// The background is chosen only when the row is first inflated, from the item at
				// this position.
				if (item.type.equals(FilterItemType.QUERY)) {
					view.setBackgroundColor(0xFFF5F5F5);
				} else {
					view.setBackgroundColor(0xFFFFFFFF);
				}

			} else {
				holder = (ItemViewHolder) view.getTag();
			}

			holder.name.setText(item.label);
			if (item.selected) {
				holder.name.setTypeface(null, Typeface.BOLD);
			} else {
				holder.name.setTypeface(null, Typeface.NORMAL);
			}

			holder.checkbox.setChecked(item.selected);

			// For example, a colour of 0xFF303F9F is masked to 0x303F9F and formatted as
			// "#303F9F". The format always adds the '#', so the color string becomes "303F9F".
			int rgb = getContext().getResources().getColor(R.color.colorPrimaryDark);
			String color = String.format("#%06X", (0xFFFFFF & rgb));
			if (color.contains("#")) {
				color = color.replace("#", "");
			}
			if (!holder.checkbox.isChecked()) color = "FFFFFF";
			ToggleColors toggleColors = new ToggleColors(getContext(), holder.checkbox.isChecked(), color, color);
			holder.checkbox.setThumbDrawable(toggleColors.createCircleDrawable());
			holder.checkbox.setTrackDrawable(toggleColors.createPillDrawable());
			
			if (holder.checkbox.isChecked()) {
				holder.valueText.setText("ON");
				holder.valueText.setTextColor(0xFFFFFFFF);
				holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
			} else {
				// The fade-in runs only when a row turns to OFF; a row that already shows OFF is
				// left alone, so rebinding it does not replay the animation.
				if (!holder.valueText.getText().equals("OFF")) {
					holder.valueText.setAlpha(0.0f);
					holder.valueText.setText("OFF");
					holder.valueText.setTextColor(rgb);
					holder.valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
					
					holder.valueText.animate()
					.setDuration(250)
					.alpha(1.0f)
					.start();
				}
			}

			// Toggle the item when the row is clicked
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					ItemViewHolder holder = (ItemViewHolder) v.getTag();
					holder.checkbox.setChecked(!holder.checkbox.isChecked());
					// The listener is set again on every bind and captures the item at this
					// position, so a recycled row toggles the item it now shows;
					// notifyDataSetChanged then rebinds the bold label, switch colours and ON/OFF
					// text.
					item.selected = !item.selected;
					
					notifyDataSetChanged();
				}
			});

			holder.checkbox.setTag(holder);
			
			return view;
		}
	}
}
