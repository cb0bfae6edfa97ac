/*
 * Checks the tab screen reached as Mia. The radio buttons switch among five tabs, and each tab
 * loads its list or profile data from the stub backend. Tab labels fit a 320dp screen under native
 * text measuring, and the checked tab's background colour moves with the selection. The options
 * menu shows About, opens feedback and exits. Feedback is refused when empty, sent once, or
 * dropped by cancel or back.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Main tabs and menu, sending feedback. */
public class MainTabsTest extends AppTest {
	@Test
	public void radioButtonsShowTheFiveTabsWithTheirData() {
		TabTest tabs = startAsMia();
		MyRecordActivity rank = (MyRecordActivity) tabs.getCurrentActivity();
		// The ranking tab opens first, with flag "R" and all 13 reads of the backend data.
		assertEquals("R", rank.strFlag);
		assertEquals(13, rank.readList.getCount());

		ReadActivity latest = (ReadActivity) showTab(tabs, R.id.radio_button0);
		// The latest tab loads a first page of 10 into the static liList.
		assertEquals(10, ReadActivity.liList.size());
		UserRankActivity best = (UserRankActivity) showTab(tabs, R.id.radio_button1);
		assertEquals("B", best.strFlag);
		assertEquals(6, ((ListView) best.findViewById(R.id.userlist)).getCount());
		SubjectActivity subjects = (SubjectActivity) showTab(tabs, R.id.radio_button3);
		assertEquals(2, ((ListView) subjects.findViewById(R.id.subjectlist)).getCount());
		ProfileActivity settings = (ProfileActivity) showTab(tabs, R.id.radio_button4);
		assertEquals("Mia", text(settings, R.id.etName));
		assertTrue(showTab(tabs, R.id.radio_button2) instanceof MyRecordActivity);
		// Coming back to a tab gives the same activity instance, not a new one.
		assertTrue(showTab(tabs, R.id.radio_button0) == latest);
	}

	/** Measured as on a device (native graphics) at a 320dp-wide screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w320dp-h470dp")
	public void tabLabelsFitOnOneLineOnScreenAndTheCheckedTabStandsOut() {
		// Native graphics measures text as on a device, so line counts and heights are real at
		// w320dp-h470dp.
		TabTest tabs = startAsMia();
		RadioGroup group = (RadioGroup) tabs.findViewById(R.id.main_radio);
		int[] location = new int[2];
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton tab = (RadioButton) group.getChildAt(i);
			tab.getLocationOnScreen(location);
			assertEquals(tab.getText() + " lines", 1, tab.getLineCount());
			// The bottom edge must lie within the display height, so no label is pushed below the
			// screen.
			assertTrue(tab.getText() + " below the screen",
					location[1] + tab.getHeight() <= tabs.getResources().getDisplayMetrics().heightPixels);
		}
		// The ranking tab, radio_button2, is checked at start and must differ in colour from an
		// unchecked one.
		int iChecked = colour(tabs, R.id.radio_button2);
		assertTrue(iChecked != colour(tabs, R.id.radio_button0));
		showTab(tabs, R.id.radio_button3);
		// After switching, radio_button3 takes the checked colour and radio_button2 loses it.
		assertEquals(iChecked, colour(tabs, R.id.radio_button3));
		assertTrue(iChecked != colour(tabs, R.id.radio_button2));
	}

	private static int colour(TabTest tabs, int iId) {
		// getCurrent picks the drawable of the background's present state, which is expected to be
		// a ColorDrawable.
		return ((ColorDrawable) tabs.findViewById(iId).getBackground().getCurrent()).getColor();
	}

	@Test
	public void menuShowsAboutOpensFeedbackAndExits() {
		TabTest tabs = startAsMia();
		// The menu items are Menu.FIRST + 1 for About, + 2 for feedback and + 3 for exit.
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
		// An empty message is refused with a toast before anything reaches the backend.
		assertEquals("Please input feedback", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.feedback.isEmpty());

		((EditText) feedback.findViewById(R.id.etMessage)).setText("More films, please");
		feedback.findViewById(R.id.btnOK).performClick();
		// Idling lets the sending worker finish and run its posted toast and finish.
		idle(0);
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
		// Cancel and back close the screen without sending, so only the first message was
		// received.
		assertEquals(1, Backend.feedback.size());
	}
}
