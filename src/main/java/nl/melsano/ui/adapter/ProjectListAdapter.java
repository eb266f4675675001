/*
 * Shows projects from a static shared list with number and name, using each project's number as
 * its row id. Tapping a row stores the project in the session, posts a sticky ProjectInfo event
 * built from the row's displayed name and number, and asks MainActivity to open the employees
 * screen with the project's database name, guid and number.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.models.session.ProjectInfo;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.EmployeesFragment;

public class ProjectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and static, so one list is shared by every instance; callers fill it and notify.
     */
    public static final List<ProjectRecord> projects = new ArrayList<>();
    private static final String TAG = "f";
    /**
     * Reset to NO_POSITION by clearProjects.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    private final Activity activity;

    public ProjectListAdapter(Activity activity) {
        super();
        this.setHasStableIds(true);
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the project number, so stable ids stay distinct only if numbers are unique
        // within the list.
        return projects.get(position).num;
    }

    public void clearProjects() {
        selectedPosition = RecyclerView.NO_POSITION;
        projects.clear();
        ProjectListAdapter.this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cell = inflater.inflate(R.layout.cell_project, parent, false);

        return new ProjectViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ProjectViewHolder projectViewHolder = (ProjectViewHolder) holder;

        ProjectRecord project = projects.get(position);
        projectViewHolder.numText.setText(String.valueOf(project.num));
        projectViewHolder.nameText.setText(project.name);
        // The holder keeps the record so onClick can read its guid, database name and number.
        projectViewHolder.project = project;
    }

    protected final class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView numText;
        final TextView nameText;
        ProjectRecord project;

        private ProjectViewHolder(View itemView) {
            super(itemView);
            numText = itemView.findViewById(R.id.txtNum);
            nameText = itemView.findViewById(R.id.txtName);
            itemView.setOnClickListener(this);
        }

        // Opens the employees screen for the selected project.
        @Override
        public void onClick(View view) {
            // begin a new fragment
            Intent intent = new Intent("container-switch-fragment");
            intent.putExtra("targetFragmentName", EmployeesFragment.class.getSimpleName());
            intent.putExtra("projectRmtdbname", this.project.rmtDbName);
            intent.putExtra("projectRecordguid", this.project.recordGuid);
            intent.putExtra("PROJECT_NUM", this.project.num);
            // The session's selected project is set before the switch, so the next screen can read
            // it.
            PrinceApplication.getInstance().getSession().selectedProject = project;

            // The displayed texts are read back; parseInt works because numText holds
            // String.valueOf(project.num), so 1234 becomes "1234" and parses back to 1234.
            String name = nameText.getText().toString();
            Integer number = Integer.parseInt(numText.getText().toString());
            // A sticky post keeps the last event, so a subscriber that registers later still
            // receives this project.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ProjectInfo(name, number));

            ((MainActivity) ProjectListAdapter.this.activity).switchFragment(intent);

        }
    }
}
