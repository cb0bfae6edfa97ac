/*
 * Checks the read lists against the stub backend as Mia. The latest tab pages in 10 at a time
 * behind a footer, refreshes and re-sorts, and ignores taps on the footer while a page loads. The
 * ranking re-sorts by the order picked, and adding a read needs a login. Lists of my reads,
 * listened reads, similar reads and another user's reads open with the matching extras. Every list
 * screen uses the filmslist view, read through the helpers here.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Latest reads, the read ranking and adding a read, and the lists of my reads, listened reads, a user's reads and similar reads. */
public class ReadListsTest extends AppTest {
	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.filmslist);
	}

	private static int rid(Activity activity, int position) {
		// Each list item is a ReadInfo, so its rid identifies the row independently of its text.
		return ((ReadInfo) list(activity).getItemAtPosition(position)).getRid();
	}

	private static void pick(int which) {
		// This picks the dialog entry by index, then lets the reload finish.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
		idle(500);
	}

	@Test
	public void latestReadsPageOnAndOpenARow() {
		ReadActivity latest = (ReadActivity) showTab(startAsMia(), R.id.radio_button0);
		ListView readList = list(latest);
		assertEquals(10, ReadActivity.liList.size());
		// The footer row offers more pages, and the newest read, rid 13, comes first.
		assertEquals(1, readList.getFooterViewsCount());
		assertEquals(13, rid(latest, 0));

		View row = row(readList, 0);
		assertEquals("Sofia", text(row, R.id.tvName));
		assertEquals(Color.rgb(255, 150, 150), ((TextView) row.findViewById(R.id.tvName)).getCurrentTextColor());
		// The rank label is getClassByScore's text in parentheses.
		assertEquals("(" + latest.getString(R.string.rate_7) + ")", text(row, R.id.tvClass));
		assertTrue(text(row, R.id.tvMsg).startsWith("A: You came back."));
		assertEquals("70 listens", text(row, R.id.tvListen));
		assertEquals("11 ups", text(row, R.id.tvUp));
		assertEquals(R.drawable.onestar, shadowOf(((ImageView) row.findViewById(R.id.ivDifficult)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.rgb(0, 0, 0), ((TextView) row(readList, 2).findViewById(R.id.tvName)).getCurrentTextColor());

		// Position 10 is the footer after reads 0–9; its button loads the rest, leaving 13 reads,
		// no footer and the selection on the last row of the old page.
		row(readList, 10).findViewById(R.id.button).performClick();
		idle(2000);
		assertEquals(13, ReadActivity.liList.size());
		assertEquals(0, readList.getFooterViewsCount());
		assertEquals(9, readList.getSelectedItemPosition());

		// Refresh returns to a first page of 10 with the footer back.
		latest.findViewById(R.id.ivRefresh).performClick();
		idle(500);
		assertEquals(10, ReadActivity.liList.size());
		assertEquals(1, readList.getFooterViewsCount());

		// Newest first, row 2 is rid 11 (13, 12, 11).
		clickRow(readList, 2);
		Intent intent = shadowOf(latest).getNextStartedActivity();
		assertEquals(ReadViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(11, intent.getIntExtra("rid", -1));
	}

	@Test
	public void aTapOnTheFooterWhileThePageLoadsOpensNothing() {
		ReadActivity latest = (ReadActivity) showTab(startAsMia(), R.id.radio_button0);
		ListView readList = list(latest);
		// Selecting position 10 scrolls the footer into view; getChildAt counts from the first
		// visible row.
		readList.setSelection(10);
		idle(0);
		View footer = readList.getChildAt(10 - readList.getFirstVisiblePosition());
		footer.findViewById(R.id.button).performClick();
		idle(0);
		// A down and up at the footer's centre go through the list's own touch handling, which can
		// fire an item click that performClick on the button does not.
		float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
		readList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		readList.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(2000);
		assertNull(shadowOf(latest).getNextStartedActivity());
		assertEquals(13, ReadActivity.liList.size());
	}

	@Test
	public void sortMenuSwitchesBetweenAllFansAndNotHeardReads() {
		ReadActivity latest = (ReadActivity) showTab(startAsMia(), R.id.radio_button0);
		// Opening read 13 makes the backend count a listen by Mia, which the not-heard sort below
		// then leaves out.
		clickRow(list(latest), 0);
		follow(latest, ReadViewActivity.class);

		latest.findViewById(R.id.tvSort).performClick();
		pick(1);
		assertEquals("Fans' reads", text(latest, R.id.tvSort));
		// Only three fans' reads exist, so there is no further page and no footer.
		assertEquals("[12, 7, 2]", rids(ReadActivity.liList));
		assertEquals(0, list(latest).getFooterViewsCount());

		latest.findViewById(R.id.ivSort).performClick();
		pick(2);
		// Not heard drops rid 13, so the first page runs from 12 to 3 with a footer.
		assertEquals("[12, 11, 10, 9, 8, 7, 6, 5, 4, 3]", rids(ReadActivity.liList));
		assertEquals(1, list(latest).getFooterViewsCount());

		latest.findViewById(R.id.tvSort).performClick();
		pick(0);
		assertEquals("[13, 12, 11, 10, 9, 8, 7, 6, 5, 4]", rids(ReadActivity.liList));
	}

	@Test
	public void rankingSortsByThePickedOrderAndAddNeedsALogin() {
		TabTest tabs = startAsMia();
		MyRecordActivity rank = (MyRecordActivity) tabs.getCurrentActivity();
		assertEquals(13, rid(rank, 0));
		assertEquals("Newest", text(rank, R.id.tvSort));

		rank.findViewById(R.id.tvSort).performClick();
		pick(2);
		// Most praised puts rid 3 first, and most listened puts rid 8 first.
		assertEquals(3, rid(rank, 0));
		assertEquals("Most praised", text(rank, R.id.tvSort));
		rank.findViewById(R.id.ivSort).performClick();
		pick(1);
		assertEquals(8, rid(rank, 0));
		assertEquals("Most listened", text(rank, R.id.tvSort));

		rank.findViewById(R.id.btnAdd).performClick();
		assertEquals(AddReadActivity.class.getName(),
				shadowOf(rank).getNextStartedActivity().getComponent().getClassName());
		// When logged out, add opens AddUserActivity with flag "SET" instead of AddReadActivity.
		GlobalConfig.boolLogin = false;
		rank.findViewById(R.id.btnAdd).performClick();
		Intent intent = shadowOf(rank).getNextStartedActivity();
		assertEquals(AddUserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("SET", intent.getStringExtra("flag"));
	}

	@Test
	public void myListenedUsersAndSimilarReadsListAndOpen() {
		TabTest tabs = startAsMia();
		ProfileActivity settings = (ProfileActivity) showTab(tabs, R.id.radio_button4);
		settings.findViewById(R.id.tvRecord).performClick();
		MyRecordActivity mine = follow(settings, MyRecordActivity.class);
		assertEquals("My reads", text(mine, R.id.tvTopTitle));
		assertEquals("Orchard Road", text(row(list(mine), 0), R.id.tvName));
		assertEquals(4, rid(mine, 1));
		clickRow(list(mine), 1);
		Intent intent = shadowOf(mine).getNextStartedActivity();
		assertEquals(4, intent.getIntExtra("rid", -1));
		// Rows of "My reads" pass my=1; the similar list below passes 0.
		assertEquals(1, intent.getIntExtra("my", -1));
		// The intent was already taken from the shadow, so the activity is built from it directly
		// instead of through follow.
		ReadViewActivity view = Robolectric.buildActivity(ReadViewActivity.class, intent).setup().get();
		idle(500);

		settings.findViewById(R.id.tvListen).performClick();
		MyRecordActivity listened = follow(settings, MyRecordActivity.class);
		// After Mia opened read 4, it is the only read she has listened to.
		assertEquals(1, list(listened).getCount());
		assertEquals(4, rid(listened, 0));

		view.findViewById(R.id.tvSimilar).performClick();
		MyRecordActivity similar = follow(view, MyRecordActivity.class);
		// Similar reads are those with read 4's did, taken from view's iDid, giving rids 13, 10,
		// 7, 4 and 1.
		assertEquals("[13, 10, 7, 4, 1]", rids(similar.liList));
		clickRow(list(similar), 0);
		assertEquals(0, shadowOf(similar).getNextStartedActivity().getIntExtra("my", -1));

		UserRankActivity best = (UserRankActivity) showTab(tabs, R.id.radio_button1);
		// Row 1 of the best-users list is Lena.
		clickRow((ListView) best.findViewById(R.id.userlist), 1);
		ProfileViewActivity lena = follow(best, ProfileViewActivity.class);
		lena.findViewById(R.id.tvRecord).performClick();
		MyRecordActivity hers = follow(lena, MyRecordActivity.class);
		assertEquals("Lena", text(hers, R.id.tvTopTitle));
		assertEquals("[12, 7, 2]", rids(hers.liList));
	}

	/**
	 * Formats rids like List.toString, for example "[12, 7, 2]", so whole lists compare as one
	 * string.
	 */
	private static String rids(List<ReadInfo> reads) {
		StringBuilder sb = new StringBuilder();
		for (ReadInfo info : reads) {
			sb.append(sb.length() == 0 ? "" : ", ").append(info.getRid());
		}
		return "[" + sb + "]";
	}
}
