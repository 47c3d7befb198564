/*
 * Tests the reports screen, opened from the home screen. It first shows today's date with no jobs,
 * then fetches the jobs of a date chosen in the date picker, filling the list and the completed,
 * negative and cancelled counts.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritaria.eataxidriverapp.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class ReportTest extends HostTest {

	private String text(ReportActivity report, int id) {
		return ((TextView) report.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTodayThenThePickedDateWithCounts() throws Exception {
		HomeActivity home = home();
		nextStarted();
		home.findViewById(R.id.btnReports).performClick();
		ReportActivity report = launchNext();
		// The date button shows today in the Utils.sdf format before any pick.
		assertEquals(Utils.sdf.format(new Date()), text(report, R.id.btnSelectDate));
		// Today has no jobs, so the empty view is shown and the completed count is 0.
		assertEquals(View.VISIBLE, report.findViewById(R.id.tvEmpty).getVisibility());
		assertEquals("Completed: 0", text(report, R.id.tvCompletedJobs));

		report.findViewById(R.id.btnSelectDate).performClick();
		settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 11 is December, giving 2026-12-01 below.
		picker.updateDate(2026, 11, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2026-12-01", text(report, R.id.btnSelectDate));
		assertEquals(View.GONE, report.findViewById(R.id.tvEmpty).getVisibility());
		// That date has three jobs, one with each outcome, as the three counts below show.
		assertEquals(3, ((ListView) report.findViewById(R.id.lvReportList)).getAdapter().getCount());
		assertEquals("Completed: 1", text(report, R.id.tvCompletedJobs));
		assertEquals("Negative: 1", text(report, R.id.tvNegativeJobs));
		assertEquals("Cancelled: 1", text(report, R.id.tvCancelledJobs));
	}
}
