/*
 * Shows a dialog where the user picks a job code and sets whole hours from 0 to 15 for each of
 * seven days, with per-day and week totals shown beside the pickers. Before the view is built, the
 * caller must fill jobCodes with at least one entry and call setHoursAndTotal with a seven-entry
 * array. onCreateView reorders jobCodes, seeds the day pickers from the first code and wires the
 * listeners. Each picker change adjusts hours and totalHours by the difference and refreshes the
 * labels. Both OK and cancel call submit, which passes a DayHours to the listener only if some day
 * differs from the stored value.
 */
package nl.melsano.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.melsano.models.DayHours;
import nl.melsano.models.WeekCalendar;
import nl.melsano.princetime.R;

public class AddTimeRegisterDialogFragment extends DialogFragment {

    private static final String TAG = AddTimeRegisterDialogFragment.class.getSimpleName();
    WeekCalendar timeRegister;
    String projectRmtdbName;
    /**
     * Filled by the caller and reordered in place by onCreateView; the job-code picker's index
     * points straight into this list.
     */
    List<DayHours> jobCodes;
    private OnTimeRegisteredListener listener;
    private NumberPicker jobCodePicker;
    /**
     * Day totals from Monday at 0 to Sunday at 6, as updateTotals lays them out. This is the
     * caller's own array, so picker edits also change what the caller holds.
     */
    private double[] hours;
    private String[] jobCodeNames;
    NumberPicker[] dayPickers;
    /**
     * Week total; each picker change adds newVal minus oldVal to it, in step with hours.
     */
    private double totalHours;
    TextView totalMonLabel;
    TextView totalTueLabel;
    TextView totalWedLabel;
    TextView totalThuLabel;
    TextView totalFriLabel;
    TextView totalSatLabel;
    TextView totalSunLabel;
    TextView totalWeekLabel;

    public static AddTimeRegisterDialogFragment newInstance() {
        return new AddTimeRegisterDialogFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before onCreateView, because updateTotals and the picker listeners read both
     * values.
     */
    public final void setHoursAndTotal(double[] hours, double totalHours) {
        this.hours = hours;
        this.totalHours = totalHours;
    }

    /**
     * Sets a 0 to 15 range with no wrapping and shows the stored hours truncated, so 7.5 shows as
     * 7. Each call installs a fresh listener, replacing the previous one on that picker.
     */
    private void setupDayPicker(NumberPicker np, double day) {

        np.setMaxValue(15);
        np.setMinValue(0);
        np.setValue((int) day);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Example: moving a picker from 3 to 5 adds 2 to the week total.
                totalHours = totalHours - oldVal + newVal;

                // Finds which day this picker is by its position in dayPickers. If it is not
                // found, day stays 0 and Monday takes the change.
                int day = 0;
                for (int i = 0; i < dayPickers.length; i++) {
                    if (dayPickers[i].equals(picker)) {
                        day = i;
                        break;
                    }
                }

                hours[day] = hours[day] - oldVal + newVal;

                updateTotals();
            }
        });
    }

    /**
     * The fragment passed must implement OnTimeRegisteredListener, or the cast throws
     * ClassCastException.
     */
    public final void setListener(BaseFragment listener) {
        this.listener = (OnTimeRegisteredListener) listener;
    }

    /**
     * Sorts the given list in place, ignoring case by comparing upper-cased labels, and returns
     * that same list.
     */
    private List<DayHours> sortByJobCode(List<DayHours> jobCodes) {

        Collections.sort(jobCodes, new Comparator<DayHours>() {
            @Override
            public int compare(DayHours p1, DayHours p2) {
                return p1.label.toUpperCase().compareTo(p2.label.toUpperCase());
            }
        });

        return jobCodes;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater,
                                      ViewGroup container, Bundle savedInstanceState) {

        // Job codes that already have hours are placed before the all-zero ones, and each group is
        // sorted by label.
        List<DayHours> listZeroHours = new ArrayList<>();
        List<DayHours> listNormalHours  = new ArrayList<>();

        for (DayHours dayHour : jobCodes) {
            if (dayHour.isZero()) {
                listZeroHours.add(dayHour);
            } else {
                listNormalHours.add(dayHour);
            }
        }

        listZeroHours = sortByJobCode(listZeroHours);
        listNormalHours = sortByJobCode(listNormalHours);

        // Rewrites the caller's list rather than replacing it, so indexes into jobCodes match the
        // order of jobCodeNames.
        jobCodes.clear();
        jobCodes.addAll(listNormalHours);
        jobCodes.addAll(listZeroHours);

        jobCodeNames = new String[jobCodes.size()];
        for (int i = 0; i < jobCodes.size(); i++) {
            jobCodeNames[i] = jobCodes.get(i).label;
        }

        dayPickers = new NumberPicker[7];

        // The layout is not attached to the container; the fragment manager adds it.
        View v = inflater.inflate(R.layout.dialog_add_new_time, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        Dialog dialog = getDialog();

        //get the dialog window
        Window window = dialog.getWindow();
        //get the dialog window attributes
        WindowManager.LayoutParams lp = window.getAttributes();
        //set the window gravity
        window.setGravity(Gravity.CENTER);
        dialog.getWindow().getAttributes().verticalMargin = 0.07F;


        // Clears the dim flag so the screen behind the dialog stays undimmed; setAttributes
        // applies it to the window.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);

        jobCodePicker = v.findViewById(R.id.Picker1);
        dayPickers[0] = v.findViewById(R.id.Picker2);
        dayPickers[1] = v.findViewById(R.id.Picker3);
        dayPickers[2] = v.findViewById(R.id.Picker4);
        dayPickers[3] = v.findViewById(R.id.Picker5);
        dayPickers[4] = v.findViewById(R.id.Picker6);
        dayPickers[5] = v.findViewById(R.id.Picker7);
        dayPickers[6] = v.findViewById(R.id.Picker8);

        totalMonLabel = v.findViewById(R.id.txtTotalMonTitle);
        totalTueLabel = v.findViewById(R.id.txtTotalTueTitle);
        totalWedLabel = v.findViewById(R.id.txtTotalWedTitle);
        totalThuLabel = v.findViewById(R.id.txtTotalThuTitle);
        totalFriLabel = v.findViewById(R.id.txtTotalFriTitle);
        totalSatLabel = v.findViewById(R.id.txtTotalSatTitle);
        totalSunLabel = v.findViewById(R.id.txtTotalSunTitle);
        totalWeekLabel = v.findViewById(R.id.txtTotalWeekTitle);

        // Shows the totals as passed in, before any picker has been touched.
        updateTotals();

        for (int i = 0; i < dayPickers.length; i++) {
            // The job-code picker starts at index 0, so the days are seeded from the first code;
            // an empty jobCodes throws here.
            setupDayPicker(dayPickers[i], jobCodes.get(0).hours[i]);
        }

        jobCodePicker.setMaxValue(jobCodeNames.length - 1);
        jobCodePicker.setMinValue(0);
        jobCodePicker.setDisplayedValues(jobCodeNames);
        jobCodePicker.setWrapSelectorWheel(false);
        jobCodePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("JobCode is", String.valueOf(newVal));
                for (int i = 0; i < dayPickers.length; i++) {
                    // Switching job code reseeds every day picker and drops the edits of the code
                    // left, so the totals drop them too. NumberPicker.setValue does not fire the
                    // change listener.
                    double dropped = dayPickers[i].getValue() - (int) jobCodes.get(oldVal).hours[i];
                    // Example: the stored value is 4 and the picker shows 6, so dropped is 2 and
                    // both hours[i] and the week total fall back by 2.
                    hours[i] -= dropped;
                    totalHours -= dropped;
                    setupDayPicker(dayPickers[i], jobCodes.get(newVal).hours[i]);
                }
                updateTotals();
            }
        });

        Button btnAddNewTime = v.findViewById(R.id.btnAddCompleted);

        btnAddNewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits before dismissing, so the listener gets the entry while the pickers
                // still hold their values.
                submit();
                dismiss();
            }
        });

        return v;
    }

    private void updateTotals() {
        totalMonLabel.setText(String.valueOf(hours[0]));
        totalTueLabel.setText(String.valueOf(hours[1]));
        totalWedLabel.setText(String.valueOf(hours[2]));
        totalThuLabel.setText(String.valueOf(hours[3]));
        totalFriLabel.setText(String.valueOf(hours[4]));
        totalSatLabel.setText(String.valueOf(hours[5]));
        totalSunLabel.setText(String.valueOf(hours[6]));
        totalWeekLabel.setText(String.valueOf(totalHours));
    }

    private void submit() {
        // Compares against the code currently selected in the job-code picker, not the one the
        // days were first seeded from.
        boolean changed = false;
        for (int i = 0; i < dayPickers.length; i++) {
            // A change counts where a day differs from the selected code's stored hours as the
            // picker shows them, whole, so an untouched entry is never sent and a day lowered to
            // zero is.
            if (dayPickers[i].getValue() != (int) jobCodes.get(jobCodePicker.getValue()).hours[i]) {
                changed = true;
                break;
            }
        }
        if (changed) {
            // Sends all seven days, not only the days that changed.
            DayHours addedTimeRegister = new DayHours(jobCodeNames[jobCodePicker.getValue()]);
            addedTimeRegister.hours = new double[]{dayPickers[0].getValue(),
                    dayPickers[1].getValue(),
                    dayPickers[2].getValue(),
                    dayPickers[3].getValue(),
                    dayPickers[4].getValue(),
                    dayPickers[5].getValue(),
                    dayPickers[6].getValue()};
            for (int i = 0; i < dayPickers.length; i++) {
                // A day left as shown keeps its stored hours, fraction included.
                if (dayPickers[i].getValue() == (int) jobCodes.get(jobCodePicker.getValue()).hours[i]) {
                    addedTimeRegister.hours[i] = jobCodes.get(jobCodePicker.getValue()).hours[i];
                }
            }
            // The listener must already be set through setListener by this point.
            listener.onTimeRegistered(addedTimeRegister);
        }
    }

    /**
     * Cancelling, for example with back or a touch outside, since the dialog is cancelable, still
     * submits, so edits are not lost.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        submit();
        super.onCancel(dialog);
    }

    public interface OnTimeRegisteredListener {
        void onTimeRegistered(DayHours dayHours);
    }
}
