/*
 * Lists hour entries as rows, each with a label and seven daily values, and reports per-day and
 * overall totals to a listener. The listener is the fragment passed to the constructor, so that
 * fragment must implement TimeDataListener or the cast fails. setItems and clear replace the rows
 * and push fresh totals. The delete button asks for confirmation, calls onEntryRemoved, drops the
 * entry and recalculates the totals from the remaining rows. Tapping a row passes its entry to
 * onEntryClicked.
 */
package nl.melsano.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.models.DayHours;
import nl.melsano.princetime.R;
import nl.melsano.ui.fragment.BaseFragment;
import nl.melsano.ui.fragment.PopupDialogFragment;
import nl.melsano.ui.fragment.TimeRegistrationFragment;
import nl.melsano.util.UiHelper;

public final class TimeDataAdapter extends RecyclerView.Adapter<TimeDataAdapter.TimeDataViewHolder> {

	private static final String TAG = TimeRegistrationFragment.class.getSimpleName();
	public final List<DayHours> items = new ArrayList<>();
	/**
	 * Compared in onBindViewHolder to mark the selected row, and reset to NO_POSITION by setItems
	 * and clear.
	 */
	public int selectedPosition = RecyclerView.NO_POSITION;
	public nl.melsano.ui.adapter.TimeDataAdapter.TimeDataListener listener;
	FragmentActivity activity;
	private String projectRecordGuid = null;
	private String projectRmtDbName = null;

	public TimeDataAdapter(@NonNull BaseFragment fragment, String projectRecordGuid, String projectRmtDbName) {
		// The activity is taken when the adapter is built, so the fragment must already be
		// attached. The activity's fragment manager later shows the delete dialog.
		this.activity = fragment.getActivity();
		this.projectRecordGuid = projectRecordGuid;
		this.projectRmtDbName = projectRmtDbName;
		this.listener = (nl.melsano.ui.adapter.TimeDataAdapter.TimeDataListener) fragment;
	}

	@Override
	public final nl.melsano.ui.adapter.TimeDataAdapter.TimeDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_timedata, parent, false);
		final nl.melsano.ui.adapter.TimeDataAdapter.TimeDataViewHolder _holder = new nl.melsano.ui.adapter.TimeDataAdapter.TimeDataViewHolder(_view);
		// The click listener is set once per holder and reads holder.entry at tap time, so it
		// follows whichever entry was bound to that holder last.
		_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {

					listener.onEntryClicked(_holder.entry);

			}
		});

		return _holder;
	}

	@Override
	public final void onBindViewHolder(@NonNull TimeDataViewHolder holder, int position) {
		holder.itemView.setSelected(selectedPosition == position);
		holder.entry = items.get(position);

		holder.nameText.setText(holder.entry.label);
		// Each entry's hours array needs at least seven values, indices 0 to 6, one for each day
		// column.
		holder.day0Text.setText(String.valueOf(holder.entry.hours[0]));
		holder.day1Text.setText(String.valueOf(holder.entry.hours[1]));
		holder.day2Text.setText(String.valueOf(holder.entry.hours[2]));
		holder.day3Text.setText(String.valueOf(holder.entry.hours[3]));
		holder.day4Text.setText(String.valueOf(holder.entry.hours[4]));
		holder.day5Text.setText(String.valueOf(holder.entry.hours[5]));
		holder.day6Text.setText(String.valueOf(holder.entry.hours[6]));
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				PopupDialogFragment dialog = PopupDialogFragment.newInstance();
				dialog.setMessage("Do you want to delete entered job hours?");
				dialog.listener = (new PopupDialogFragment.OnPopupActionListener() {

					public final void onYes() {
						{

							final double[] days = new double[7];
							days[0] = 0.0;
							days[1] = 0.0;
							days[2] = 0.0;
							days[3] = 0.0;
							days[4] = 0.0;
							days[5] = 0.0;
							days[6] = 0.0;
							double total = 0.0;
							listener.onEntryRemoved(holder.entry);

							// The entry is removed by object equality, not by position, so a
							// position that has gone stale after earlier deletions does not
							// matter.
							items.remove(holder.entry);

							// Recalculate the per-weekday and overall totals from the remaining entries.
							for (int i = 0; i < items.size(); i++){
									for(int j = 0; j < 7; j++) {
										days[j] += items.get(i).hours[j];
										total += items.get(i).hours[j];
									}
							}
							// The whole list is refreshed first, then the totals are reported, so
							// the listener gets figures that match the rows now shown.
							notifyDataSetChanged();
							listener.onTotalsChanged(days, total);
						}
					}

					public final void onNo() {
					}
				});
				dialog.show(activity.getSupportFragmentManager().beginTransaction(), "PopupDialogFragment");
			}
		});

	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	public final void setItems(List<DayHours> items) {
		// An empty list changes nothing: the old rows and totals stay and no callback fires,
		// although the timer is still stopped.
		if(items.size()>0) {
			selectedPosition = RecyclerView.NO_POSITION;
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();

			final double[] days = new double[7];
			days[0] = 0.0;
			days[1] = 0.0;
			days[2] = 0.0;
			days[3] = 0.0;
			days[4] = 0.0;
			days[5] = 0.0;
			days[6] = 0.0;
			double total = 0.0;

			// Sum the hours of every entry per weekday and overall.
			for (int i = 0; i < items.size(); i++){
				for (int j = 0; j < 7; j++){
					// For two entries holding 2.5 and 3.0 at index 0 and zeros elsewhere, days[0]
					// ends at 5.5 and total at 5.5.
					days[j] += items.get(i).hours[j];
					total += items.get(i).hours[j];
				}
			}
			listener.onTotalsChanged(days, total);
		}
		// Runs on every call, ending the UiHelper timer whether or not the rows were replaced.
		UiHelper.stopTimer();
	}

	public final void clear() {
		selectedPosition = RecyclerView.NO_POSITION;
		items.clear();
		notifyDataSetChanged();
		// Zero totals are pushed so the listener's figures reset together with the list.
		listener.onTotalsChanged(new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}, 0.0);
	}

	/**
	 * Implemented by the owning fragment. onEntryRemoved fires before an entry leaves the list,
	 * onTotalsChanged receives the seven per-day sums and their total, and onEntryClicked receives
	 * the tapped row's entry.
	 */
	public interface TimeDataListener {
		void onEntryRemoved(DayHours entry);
		void onTotalsChanged(double[] days, double total);
		void onEntryClicked(DayHours entry);
	}

	public final class TimeDataViewHolder extends RecyclerView.ViewHolder {
		private final View rowView;
		private final TextView nameText;
		private final TextView day0Text;
		private final TextView day1Text;
		private final TextView day2Text;
		private final TextView day3Text;
		private final TextView day4Text;
		private final TextView day5Text;
		private final TextView day6Text;
		private final ImageButton deleteButton;
		DayHours entry;

		public TimeDataViewHolder(View itemView) {
			super(itemView);
			this.rowView = itemView;
			this.nameText = itemView.findViewById(R.id.txtName);
			this.day0Text = itemView.findViewById(R.id.txtDay0);
			this.day1Text = itemView.findViewById(R.id.txtDay1);
			this.day2Text = itemView.findViewById(R.id.txtDay2);
			this.day3Text = itemView.findViewById(R.id.txtDay3);
			this.day4Text = itemView.findViewById(R.id.txtDay4);
			this.day5Text = itemView.findViewById(R.id.txtDay5);
			this.day6Text = itemView.findViewById(R.id.txtDay6);
			this.deleteButton = itemView.findViewById(R.id.delete_button);
			this.entry = null;
		}
	}
}
