/*
 * Lists employees from one static list shared by every instance of the adapter. Stable ids come
 * from numeric employee codes. Each holder is its own row's click listener. A tap stores the
 * employee in the application session and asks MainActivity to switch to the time registration
 * screen for the adapter's project. setEmployees replaces the shared list only when given a
 * non-empty list. Otherwise it shows a "No employee found!" banner and keeps the old rows.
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
import nl.melsano.models.records2.EmployeeRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.TimeRegistrationFragment;

public class EmployeeAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "d";
    /**
     * Static, so every instance of this adapter shares one list. Changing it
     * through one instance changes what all of them show.
     */
    private static final List<EmployeeRecord> employees = new ArrayList<>();
    private final Activity activity;
    private String projectRecordGuid = null;
    private String projectRmtDbName = null;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public EmployeeAdapter(Activity activity, String projectRecordGuid, String projectRmtDbName)
    {
        // Stable ids make RecyclerView use getItemId to match rows across data changes.
        setHasStableIds(true);
        this.activity = activity;
        this.projectRecordGuid = projectRecordGuid;
        this.projectRmtDbName = projectRmtDbName;
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_employee, parent, false);
        return new EmployeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        final EmployeeViewHolder viewHolder = (EmployeeViewHolder) holder;
        // Rows read the shared static list, so a change made through another instance shows here
        // at the next bind.
        final EmployeeRecord employee = employees.get(position);
        viewHolder.numberText.setText(String.valueOf(employee.employeeCode));
        viewHolder.nameText.setText(employee.surname);
        viewHolder.item = employee;
    }

    @Override
    public int getItemCount()
    {
        return employees.size();
    }

    /**
     * Parses the employee code as the row id; for example, "0042" gives 42. A non-numeric or null
     * code logs a stack trace and returns 0, so several such employees share id 0.
     */
    @Override
    public long getItemId(final int position)
    {
        try
        {
            return Integer.parseInt(employees.get(position).employeeCode);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        return 0;
    }

    public void setEmployees(List<EmployeeRecord> _employees)
    {
        // A null or empty list leaves the current rows and selection untouched and only shows the
        // banner.
        if (_employees == null || _employees.size() == 0)
        {
            com.notice.banner.Banner.with(activity);
            com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
            com.notice.banner.Banner.setMessage("No employee found!");
            com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
            com.notice.banner.Banner.show();
            return;
        }

        selectedPosition = RecyclerView.NO_POSITION;
        // Only this adapter is notified. Other instances see the change only when they next
        // rebind.
        employees.clear();
        employees.addAll(_employees);
        notifyDataSetChanged();
    }

    public void clearEmployees()
    {
        selectedPosition = RecyclerView.NO_POSITION;
        employees.clear();
        notifyDataSetChanged();
    }

    protected final class EmployeeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView nameText;
        final TextView numberText;
        EmployeeRecord item;

        /**
         * The listener is set once per holder and reads item at tap time, so a reused holder opens
         * the employee it currently shows.
         */
        private EmployeeViewHolder(View cell)
        {
            super(cell);
            numberText = cell.findViewById(R.id.txtNum);
            nameText = cell.findViewById(R.id.txtName);
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            Intent switchFragmentIntent = new Intent("container-switch-fragment");
            switchFragmentIntent.putExtra("targetFragmentName", TimeRegistrationFragment.class.getSimpleName());
            switchFragmentIntent.putExtra("projectRmtdbname", projectRmtDbName);
            switchFragmentIntent.putExtra("projectRecordguid", projectRecordGuid);
            switchFragmentIntent.putExtra("employeeCode", item.employeeCode);
            switchFragmentIntent.putExtra("employeeSurname", item.surname);

            // The session is updated before the switch, so the new screen can read the selected
            // employee.
            PrinceApplication.getInstance().getSession().selectedEmployee = item;
            ((MainActivity) activity).switchFragment(switchFragmentIntent);
        }
    }
}
