/*
 * Reads the choices from the fragment's arguments in onCreate, fills in default selections, and
 * builds two pickers once in onCreateView. Picker changes write the chosen strings into
 * selectedWps and selectedCraftsman. OK hands itemId and both selections to the hosting activity,
 * which acts as the listener, and then closes the dialog. contentWidth, when given, sets the
 * dialog's width in onResume.
 */
package nl.melsano.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import nl.melsano.princetime.R;
import nl.melsano.ui.components.wheelwidget.WheelChangeListener;
import nl.melsano.ui.components.wheelwidget.WheelScrollListener;
import nl.melsano.ui.components.wheelwidget.WheelView;
import nl.melsano.ui.components.wheelwidget.adapters.ArrayWheelAdapter;
import nl.melsano.ui.components.wheelwidget.adapters.WheelAdapter;

/**
 * Two pickers choose a WPS and a craftsman for itemId, and OK sends the choice to the listener.
 * Both lists arrive as ';'-joined strings in the fragment's arguments.
 */
public class ConnectionWheelPickerDialogFragment extends DialogFragment {

    private static final String TAG = ConnectionWheelPickerDialogFragment.class.getSimpleName();
    private View rootView;
    /**
     * Zero means no item was given, and then onCreate skips choosing default selections.
     */
    private long itemId = 0;
    private String[] availableWps = new String[0];
    private String[] availableCraftsmen = new String[0];
    private String selectedWps = "";
    private String selectedCraftsman = "";
    /**
     * Dialog width in pixels; 0 keeps the window's own width.
     */
    public int contentWidth = 0;
    /**
     * Shared by both wheel listener pairs, so a scroll on either wheel holds back change callbacks
     * on both.
     */
    private boolean scrolling = false;
    private ConnectionWheelPickerDialogFragment.OnConnectionSelectedListener listener;

    public static ConnectionWheelPickerDialogFragment newInstance() {
        return new ConnectionWheelPickerDialogFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // A missing or zero width leaves contentWidth at 0.
        if (arguments != null && arguments.getInt("contentWidth") != 0) {
            contentWidth = arguments.getInt("contentWidth");
        }

        if (arguments != null && arguments.getString("availableWps") != null) {
            // TextUtils.split breaks on ';', so "A;B" becomes {"A", "B"} and an empty string gives
            // an empty array.
            availableWps = TextUtils.split(arguments.getString("availableWps"), ";");
        }

        if (arguments != null && arguments.getString("availableCraftsman") != null) {
            availableCraftsmen = TextUtils.split(arguments.getString("availableCraftsman"), ";");
        }

        selectedWps = arguments.getString("selectedWps", "");
        selectedCraftsman = arguments.getString("selectedCraftsman", "");
        itemId = arguments.getLong("itemId", 0);

        // The activity must implement OnConnectionSelectedListener, or this cast
        // throws ClassCastException.
        listener = (ConnectionWheelPickerDialogFragment.OnConnectionSelectedListener) getActivity();

        // If either list is empty or itemId is 0, the method stops here. The selections keep the
        // values just read, "" where none was given.
        if(availableWps.length == 0 || availableCraftsmen.length == 0 || itemId == 0 ) {
            return;
        }

        // With no preselected value, the first entry of each list becomes the default.
        if (selectedWps == null || selectedWps.equalsIgnoreCase("")) {
            selectedWps = availableWps[0];
        }

        if (selectedCraftsman == null || selectedCraftsman.equalsIgnoreCase("")) {
            selectedCraftsman = availableCraftsmen[0];
        }
    }

    @Override
    public final void onResume() {

        super.onResume();

        // Only the width changes; the window keeps its current height.
        if(contentWidth != 0){
            getDialog().getWindow().setLayout(contentWidth, getDialog().getWindow().getAttributes().height);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                      ViewGroup container, Bundle savedInstanceState) {

        WheelAdapter wpsAdapter = new ArrayWheelAdapter<String>(getActivity(), availableWps);
        wpsAdapter.textColor = Color.parseColor("#40a7d9");
        wpsAdapter.textSize = 13;

        WheelAdapter craftsmanAdapter = new ArrayWheelAdapter<String>(getActivity(), availableCraftsmen);
        craftsmanAdapter.textColor = Color.parseColor("#40a7d9");
        craftsmanAdapter.textSize = 13;

        // Inflated once per fragment instance; later calls return the same view with its pickers
        // and listeners already set.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connection_wheel_picker, container, false);

            NumberPicker wpsPicker = rootView.findViewById(R.id.Picker1);
            NumberPicker craftsmanPicker = rootView.findViewById(R.id.Picker2);

            //wpsPicker
            // An empty list shows one blank entry.
            wpsPicker.setMaxValue(Math.max(availableWps.length - 1, 0));
            wpsPicker.setMinValue(0);
            wpsPicker.setDisplayedValues(availableWps.length > 0 ? availableWps : new String[]{""});
            wpsPicker.setWrapSelectorWheel(false);

            // Matches names after trimming, so " B " selects "B". If several entries match, the
            // last one wins; with no match the picker stays at 0.
            for(int i = 0; i < availableWps.length; i++){
                if(availableWps[i].trim().equals(selectedWps.trim())) {

                    Log.d(TAG, "selected WPS: "  + i + " | " +availableWps[i]);
                    wpsPicker.setValue(i);

                }
            }

            wpsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The picker index points straight into availableWps.
                    selectedWps = availableWps[picker.getValue()];
                }
            });

            //craftsmanPicker
            craftsmanPicker.setMaxValue(Math.max(availableCraftsmen.length - 1, 0));
            craftsmanPicker.setMinValue(0);
            craftsmanPicker.setDisplayedValues(availableCraftsmen.length > 0 ? availableCraftsmen : new String[]{""});
            craftsmanPicker.setWrapSelectorWheel(false);
            // Same matching as for WPS: trimmed names, last match wins, index 0 if none.
            for(int i = 0; i < availableCraftsmen.length; i++){
                if(availableCraftsmen[i].trim().equals(selectedCraftsman.trim())) {

                    Log.d(TAG, "selected Craftsman: "  + i + " | " +availableCraftsmen[i]);
                    craftsmanPicker.setValue(i);

                }
            }

            craftsmanPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The picker index points straight into availableCraftsmen.
                    selectedCraftsman = availableCraftsmen[picker.getValue()];
                }
            });

            Button okButton = rootView.findViewById(R.id.btnOk);
            okButton.setOnClickListener(ConnectionWheelPickerDialogFragment.this::onOkClicked);
        }
        return rootView;
    }

    /**
     * For a wheel, the selection is taken once scrolling finishes, and the change listener below
     * ignores changes while a scroll is running.
     */
    private WheelScrollListener wpsScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted() {
            scrolling = true;
        }
        @Override
        public void onScrollingFinished(WheelView wheel) {
            scrolling = false;
            selectedWps = availableWps[wheel.getCurrentItem()];
        }
    };

    private WheelChangeListener wpsChangeListener = (wheel, oldValue, newValue) -> onWpsChanged(wheel, oldValue, newValue);

    private WheelScrollListener craftsmanScrollListener = new WheelScrollListener() {
        @Override
        public void onScrollingStarted() {
            scrolling = true;
        }
        @Override
        public void onScrollingFinished(WheelView wheel) {
            scrolling = false;
            selectedCraftsman = availableCraftsmen[wheel.getCurrentItem()];
        }
    };

    private WheelChangeListener craftsmanChangeListener = (wheel, oldValue, newValue) -> onCraftsmanChanged(wheel, oldValue, newValue);

    /**
     * Sends the current selections, which are "" if onCreate returned before filling in defaults
     * and no picker was moved.
     */
    private void onOkClicked(View v) {
        listener.onConnectionSelected(itemId, selectedWps, selectedCraftsman);
        dismiss();
    }

    private void onWpsChanged(WheelView wheel, int oldValue, int newValue) {
        if (!scrolling) {
            selectedWps = availableWps[wheel.getCurrentItem()];
        }
    }

    private void onCraftsmanChanged(WheelView wheel, int oldValue, int newValue) {
        if (!scrolling) {
            selectedCraftsman = availableCraftsmen[wheel.getCurrentItem()];
        }
    }

    /**
     * The hosting activity implements this; positionInLinking receives itemId.
     */
    public interface OnConnectionSelectedListener {
        void onConnectionSelected(long positionInLinking, String wps, String craftsman);
    }

}
