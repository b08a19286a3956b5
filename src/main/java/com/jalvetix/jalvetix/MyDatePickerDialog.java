/*
 * setTitle stores the last title, and onDateChanged writes it back after the parent has made its
 * own update, so the super call has to stay first inside onDateChanged.
 */
package com.jalvetix.jalvetix;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * Date picker for the card expiry (month and year). The title the caller sets stays while the
 * date is changed, instead of being replaced by the full date.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	private CharSequence titulo;

	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titulo = title;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Until setTitle has been called, titulo is null and the parent's default date title is
		// left in place.
		if (titulo != null) {
			super.setTitle(titulo);
		}
	}
}
