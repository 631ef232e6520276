package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the date-time picker library, which no registry serves: a dialog with a time
 * picker that hands on the picked time of day, on today's date.
 */
public class SwitchDateTimeDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private boolean m24Hours;
    private OnButtonClickListener mListener;
    private TimePicker mTimePicker;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positive, String negative) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        fragment.setArguments(args);
        return fragment;
    }

    public void set24HoursMode(boolean is24Hours) {
        m24Hours = is24Hours;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new TimePicker(getActivity());
        mTimePicker.setIs24HourView(m24Hours);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mListener.onPositiveButtonClick(getDate());
                } else {
                    mListener.onNegativeButtonClick(getDate());
                }
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setView(mTimePicker)
                .setPositiveButton(getArguments().getString(ARG_POSITIVE), onClick)
                .setNegativeButton(getArguments().getString(ARG_NEGATIVE), onClick)
                .create();
    }

    /**
     * The picked time of day on today's date.
     */
    private Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }
}
