/*
 * Shows a date picker dialog seeded from a given Date or from today. On confirmation it writes the
 * computed age, not the date, into the supplied EditText and hands the picked Date to the host
 * activity. newInstance stores the date as day, one-based month and year, with day -1 meaning no
 * date. onCreateDialog converts this to the zero-based month the dialog expects. When mBorn is
 * set, it reaches the dialog's inner DatePicker by reflection and snaps any future date back to
 * today.
 */
package com.selralia.woootrip.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.selralia.woootrip.LoginCompletedActivity;
import com.selralia.woootrip.ProfileEditActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private DatePicker mDatePicker = null;
	private EditText mEditTextDateBirth;
	private boolean mBorn = false;
	private boolean mFromLogin = false;
	private Date mDate;
	private int day;
	private int month;
	private int year;

	public static DatePickerFragment newInstance(EditText editTextDateBirth,
			boolean bBorn, Date mDate, boolean fromLogin) {

		DatePickerFragment fragment = new DatePickerFragment();
		fragment.mEditTextDateBirth = editTextDateBirth;
		fragment.mBorn = bBorn;
		fragment.mFromLogin = fromLogin;
		fragment.mDate = mDate;
		if(mDate != null){
		Calendar c = Calendar.getInstance();
		c.setTime(fragment.mDate);
		fragment.day = c.get(Calendar.DAY_OF_MONTH);
		// Stored one-based: Calendar.MONTH 2 is kept as 3, and onCreateDialog subtracts 1 to get 2
		// again.
		fragment.month = c.get(Calendar.MONTH) + 1;
		fragment.year = c.get(Calendar.YEAR);
		}else {
			fragment.day = -1;
		}
		
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		Calendar c = Calendar.getInstance();
		// With no seed date, today's fields are used and the month is already zero-based, so no
		// subtraction is done.
		if(day == -1) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} else {
			month = month - 1;
		}
		

		// Create a new instance of DatePickerDialog and return it

		DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year,
				month, day);
		try {
			// Reads the dialog's private mDatePicker field. If the field is missing, the exception
			// is only printed and mDatePicker stays null, which skips the future-date guard.
			Field mDatePickerField = dp.getClass().getDeclaredField(
					"mDatePicker");
			mDatePickerField.setAccessible(true);
			mDatePicker = (DatePicker) mDatePickerField.get(dp);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		if (mDatePicker != null) {
			if (mBorn) {
				// Re-initialises the picker with the same date so the change listener can be
				// attached.
				mDatePicker
						.init(year, month, day,
								new DatePicker.OnDateChangedListener() {

									@Override
									public void onDateChanged(
											DatePicker view, int year,
											int monthOfYear, int dayOfMonth) {
										Calendar c = Calendar.getInstance();
										int maxYear = c
												.get(Calendar.YEAR);
										int maxMonth = c
												.get(Calendar.MONTH) + 1;
										int maxDay = c
												.get(Calendar.DAY_OF_MONTH);

										// A date counts as future if its year is later, or if the
										// year is the same and the month is later, or if year and
										// month are the same and the day is later. For example, if
										// today is day 10 of month 5 in year Y, picking day 12 of
										// month 5 in Y sets it through the third check.
										Boolean futuro = false;
										if (year > maxYear)
											futuro = true;
										if (monthOfYear + 1 > maxMonth
												&& year == maxYear)
											futuro = true;
										if (dayOfMonth > maxDay
												&& year == maxYear
												&& monthOfYear + 1 == maxMonth)
											futuro = true;

										if (futuro) {
											// updateDate takes a zero-based month, hence maxMonth
											// - 1. The text uses day/month/year with a one-based
											// month, so day 7 of month 3 shows as 07/03 followed
											// by the year.
											view.updateDate(maxYear, maxMonth - 1,
													maxDay);
											mEditTextDateBirth
													.setText(String
															.format("%02d/%02d/%04d",
																	maxDay,maxMonth,
																	maxYear));
											mDatePicker.updateDate(maxYear,
													maxMonth - 1, maxDay);
										}
									}
								});
			}

		}
		return dp;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		Calendar dob = Calendar.getInstance();
		Calendar today = Calendar.getInstance();

		// The dialog's month is zero-based, which matches Calendar, and dob keeps the current time
		// of day.
		dob.set(year, month, day);

		// Example: a year difference of 30, today at month 5 day 10, and a birthday at month 5 day
		// 12. The same month with an earlier day triggers the check below, giving 29.
		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		// One year less while this year's birthday (month and day) is still ahead.
		if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}

		mDate = dob.getTime();
		mEditTextDateBirth.setText(String.valueOf(age));

		// The host must be a LoginCompletedActivity when mFromLogin is true and a
		// ProfileEditActivity otherwise; any other host throws ClassCastException.
		if (mFromLogin) {
			LoginCompletedActivity callingLogedActivity = (LoginCompletedActivity) getActivity();
			callingLogedActivity.onSelectDate(mDate);
		} else {
			ProfileEditActivity callingActivity = (ProfileEditActivity) getActivity();
			callingActivity.onSelectDate(mDate);
		}
	}

}
