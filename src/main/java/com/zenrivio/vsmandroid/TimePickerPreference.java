/*
 * Lets the user pick a time of day with a TimePickerDialog and stores it as seconds past midnight
 * under the preference's key in SharedPreferences. A click opens the dialog preset from
 * triggerSeconds; confirming a time writes the new seconds, updates the summary text and notifies
 * the change listener. An open dialog survives recreation: onSaveInstanceState wraps the dialog's
 * own state in SavedState, and onRestoreInstanceState reopens the dialog from it. A back-key press
 * sets a flag that makes the time-set callback ignore its result.
 */
package com.zenrivio.vsmandroid;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TimePicker;

import com.zenrivio.preference.ListPreference;
import com.zenrivio.vsm.resources.R;

import java.util.Calendar;

public class TimePickerPreference extends ListPreference {
    Context context = null;    
    
    public TimePickerPreference(Context context) {
        super(context);
        this.context = context;
    }
    public TimePickerPreference(Context context, AttributeSet atts) {
        super(context, atts);
        this.context = context;
    }
    
    /**
     * Holds whether the dialog was open and the dialog's saved Bundle; writeToParcel and the
     * Parcel constructor must handle the int and the Bundle in the same order.
     */
    private static class SavedState extends Preference.BaseSavedState {
        boolean dialogShowing;
        Bundle dialogState;
        public SavedState(Parcel source) {
            super(source);
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Creator that Parcelable requires so the framework can rebuild a SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = 
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
        };
    }

    /**
     * Time in seconds past midnight; only whole hours and minutes are used, e.g. 30600 shows as
     * 8:30. Set from outside through setTriggerSeconds and overwritten when the user confirms a
     * time.
     */
    private int triggerSeconds;
    public void setTriggerSeconds(int sec) {
        triggerSeconds = sec;
    }

    @Override
    public void onClick() {
        showTimePicker(null);
    }

    TimePickerDialog timePickerDialog = null;
    @Override
    public void onActivityDestroy() {
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
        timePickerDialog = null;
    }

    private boolean dismissedByKey = false;

    private void showTimePicker(Bundle savedInstanceState) {
        // Reset for each new dialog so a back press on an earlier dialog does not suppress this
        // one's result.
        dismissedByKey = false;
        // Splits the seconds into hour and minute: 30600/3600 = 8 and 30600%3600/60 = 1800/60 =
        // 30; any leftover seconds are dropped.
        int h = triggerSeconds/3600;
        int m = triggerSeconds%3600/60;
        timePickerDialog = new TimePickerDialog(getContext(), new TimeSetListener(), h, m, DateFormat.is24HourFormat(getContext()));
        timePickerDialog.setTitle(R.string.vsm_str_settings_schedule_trigger_time);
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only records the back key; returning false leaves the normal key handling, such
                // as cancelling, to the dialog.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    dismissedByKey = true;
                }
                return false;
            }
        });
        // Restoring before show() reopens the picker at the time the user had moved to, not at
        // triggerSeconds.
        if (savedInstanceState != null) {
            timePickerDialog.onRestoreInstanceState(savedInstanceState);
        }
        timePickerDialog.show();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Only an open dialog is saved; otherwise the parent state is returned unchanged and
        // restore takes the superclass path.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            final SavedState setLocationsState = new SavedState(superState); 
            setLocationsState.dialogShowing = true;
            setLocationsState.dialogState = timePickerDialog.onSaveInstanceState();
            return setLocationsState;
        } else {
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class check, so any other state, including null, goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.dialogShowing) {           
            showTimePicker(myState.dialogState);
        }
    }

    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // A back-key dismissal leaves the stored time and the summary unchanged.
            if(dismissedByKey){
                return;
            }
            
            // Clearing focus first lets a value still being edited in a picker field be applied
            // before the current hour and minute are read.
            view.clearFocus();
            
            int h = view.getCurrentHour();
            int m = view.getCurrentMinute();
            triggerSeconds = h*3600 + m*60;

            // A Calendar with today's date and the chosen hour and minute is formatted with the
            // device's time format for the summary, e.g. 8:30 AM or 08:30.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, h);
            cal.set(Calendar.MINUTE, m);
            setSummary(DateFormat.getTimeFormat(getContext()).format(cal.getTime()));
            // commit() writes synchronously before the change listener runs, and the listener is
            // handed the new seconds value.
            getSharedPreferences().edit().putInt(getKey(), triggerSeconds).commit();
            getOnPreferenceChangeListener().onPreferenceChange(TimePickerPreference.this, triggerSeconds);
        }        
    }
}
