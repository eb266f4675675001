/*
 * Shows punch records as rows with their number, description and in and out dates, and opens the
 * tapped record for editing. setItems replaces the list and clears the selection. onBindViewHolder
 * fills each row and wires its click to openPunch. openPunch moves the highlight, stores the
 * record in the shared application session next to the selected work folder, and starts
 * AddPunchActivity through the owning fragment, so the result comes back to that fragment.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.models.records2.PunchRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddPunchActivity;
import nl.melsano.util.UiHelper;

public class PunchAdapter extends RecyclerView.Adapter<PunchAdapter.PunchViewHolder> {

	private final String TAG = PunchAdapter.class.getSimpleName();
	/**
	 * Public backing list that callers may read directly; setItems changes its contents in place
	 * and never swaps the reference.
	 */
	public List<PunchRecord> items = new ArrayList<>();
	/**
	 * Adapter position of the highlighted row, or NO_POSITION when no row is highlighted; it is
	 * reset whenever the list is replaced.
	 */
	public int selectedPosition = RecyclerView.NO_POSITION;
	private Activity activity;
	private final Fragment fragment;
	public PunchAdapter(Activity activity, Fragment fragment) {
		this.fragment = fragment;
		this.activity = activity;
	}

	/**
	 * Copies the given records into items, so later changes to the caller's list do not show until
	 * setItems runs again.
	 */
	public final void setItems(List<PunchRecord> findings) {
		selectedPosition = RecyclerView.NO_POSITION;
		items.clear();
		items.addAll(findings);
		notifyDataSetChanged();
	}

	@Override
	public final int getItemViewType(int position) {
		return position;
	}

	@Override
	public final PunchAdapter.PunchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View _view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_attachment_workfolder, parent, false);
		return new PunchAdapter.PunchViewHolder(_view);
	}

	@Override
	public final void onViewRecycled(PunchAdapter.PunchViewHolder holder) {
		super.onViewRecycled(holder);
	}

	@Override
	public final void onBindViewHolder(@NonNull PunchAdapter.PunchViewHolder holder, final int position) {
		holder.itemView.setSelected(selectedPosition == position);
		holder.punch = items.get(position);

		holder.descriptionText.setText(items.get(position).punchDes);
		holder.numberText.setText(String.valueOf(items.get(position).punchNum));
		String dateIn = items.get(position).dateIn;
		String dateOut = items.get(position).dateOut;
		dateIn = dateIn == null ? "" : dateIn;
		dateOut = dateOut == null ? "" : dateOut;


		holder.dateInText.setText(dateIn);
		holder.dateOutText.setText(dateOut);
		// The listener captures the holder rather than the position, so openPunch uses whatever
		// record the holder carries at tap time.
		holder.rowView.setOnClickListener(_view -> PunchAdapter.this.openPunch(holder, _view));
	}

	private void openPunch(PunchViewHolder holder, View view) {

		// Redraws the old highlighted row and then the new one, so after rebinding only the tapped
		// row is marked selected.
		notifyItemChanged(selectedPosition);
		selectedPosition = holder.getAdapterPosition();
		notifyItemChanged(selectedPosition);

		WorkfolderRecord wf = PrinceApplication.getInstance().getSession().selectedWorkfolder;
		// With no selected work folder there is nothing to attach the punch to, so the tap only
		// moves the highlight and posts an error.
		if(wf==null) {
			UiHelper.postMessage("Couldn't find a selected work folder.", DialogMessage.DialogMessageType.ERROR);
			return;
		}

		PrinceApplication.getInstance().getSession().selectedWorkfolder = wf;
		// The tapped record is handed over through the session as well as through the extras
		// below.
		PrinceApplication.getInstance().getSession().selectedWorkfolderFinding = holder.punch;

		Intent intent = new Intent(activity, AddPunchActivity.class);
		intent.putExtra("attachmentType", "workfolder");
		// projectRecordGuid is added only when it is set, while the other fields are added as they
		// are, including nulls.
		if(wf.projectRecordGuid!=null) {
			intent.putExtra("projectRecordGuid", wf.projectRecordGuid);
		}
		intent.putExtra("projectRmtDbName", wf.projectRmtDbName);
		intent.putExtra("workfolderRecordGuid", wf.recordGuid);
		intent.putExtra("workfolderIsoIdt", wf.isoIdt);
		intent.putExtra("recordGuid",  holder.punch.recordGuid);
		intent.putExtra("description", holder.punch.punchDes);
		intent.putExtra("recordGuidListAttachments", holder.punch.recordGuidListAttachments);
		intent.putExtra("solution",  holder.punch.solution);
		intent.putExtra("remarks",  holder.punch.remarks);
		intent.putExtra("mIsModify",  true);
		intent.putExtra("dateIn",  holder.punch.dateIn);
		intent.putExtra("dateOut",  holder.punch.dateOut);
		// Starting the activity from the fragment means the fragment's onActivityResult receives
		// the outcome under request code 1268.
		fragment.startActivityForResult(intent, 1268);
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	public final class PunchViewHolder extends RecyclerView.ViewHolder {
		private final View rowView;
		private final TextView numberText;
		private final TextView descriptionText;
		private final TextView dateInText;
		private final TextView dateOutText;
		public PunchRecord punch;

		public PunchViewHolder(View itemView) {
			super(itemView);
			this.rowView = itemView;
			this.numberText = itemView.findViewById(R.id.txtNum);
			this.descriptionText = itemView.findViewById(R.id.txtName);
			this.dateInText = itemView.findViewById(R.id.tvDateIn_cell_attachment_aka_row_findings);
			this.dateOutText = itemView.findViewById(R.id.tvDateOut_cell_attachment_aka_row_findings);
			this.punch = null;
		}
	}
}
