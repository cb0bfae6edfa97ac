package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** J3 Main tabs and menu, J4 Send feedback. */
public class MainTabsTest extends AppTest {
	@Test
	public void radioButtonsShowTheFiveTabsWithTheirData() {
		TabTest tabs = startAsMia();
		MyRecordActivity rank = (MyRecordActivity) tabs.getCurrentActivity();
		assertEquals("R", rank.strFlag);
		assertEquals(13, rank.readList.getCount());

		ReadActivity latest = (ReadActivity) showTab(tabs, R.id.radio_button0);
		assertEquals(10, ReadActivity.liList.size());
		UserRankActivity best = (UserRankActivity) showTab(tabs, R.id.radio_button1);
		assertEquals("B", best.strFlag);
		assertEquals(6, ((ListView) best.findViewById(R.id.userlist)).getCount());
		SubjectActivity subjects = (SubjectActivity) showTab(tabs, R.id.radio_button3);
		assertEquals(2, ((ListView) subjects.findViewById(R.id.subjectlist)).getCount());
		ProfileActivity settings = (ProfileActivity) showTab(tabs, R.id.radio_button4);
		assertEquals("Mia", text(settings, R.id.etName));
		assertTrue(showTab(tabs, R.id.radio_button2) instanceof MyRecordActivity);
		assertTrue(showTab(tabs, R.id.radio_button0) == latest);
	}

	@Test
	public void menuShowsAboutOpensFeedbackAndExits() {
		TabTest tabs = startAsMia();
		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 1);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(tabs.getString(R.string.about_msg), shadowOf(about).getMessage().toString());

		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 2);
		assertEquals(AddFeedbackActivity.class.getName(),
				shadowOf((Activity) tabs).getNextStartedActivity().getComponent().getClassName());

		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 3);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void feedbackIsSentOrRefusedWhenEmpty() {
		TabTest tabs = startAsMia();
		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 2);
		AddFeedbackActivity feedback = follow(tabs, AddFeedbackActivity.class);
		feedback.findViewById(R.id.btnOK).performClick();
		assertEquals("Please input feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.feedback.isEmpty());

		((EditText) feedback.findViewById(R.id.etMessage)).setText("More films, please");
		feedback.findViewById(R.id.btnOK).performClick();
		assertEquals("[More films, please]", Backend.feedback.toString());
		assertEquals(feedback.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());

		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 2);
		AddFeedbackActivity cancelled = follow(tabs, AddFeedbackActivity.class);
		cancelled.findViewById(R.id.btnCancel).performClick();
		assertTrue(cancelled.isFinishing());
		shadowOf((Activity) tabs).clickMenuItem(Menu.FIRST + 2);
		AddFeedbackActivity back = follow(tabs, AddFeedbackActivity.class);
		back.findViewById(R.id.ivBack).performClick();
		assertTrue(back.isFinishing());
		assertEquals(1, Backend.feedback.size());
	}
}
