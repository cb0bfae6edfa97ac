/*
 * Drives the read list and the read screen through AppTest's helpers against the backend
 * replacement, and checks the score-to-class mapping directly. The first test goes from Mia's main
 * screen to the first tab, opens row 1, and asserts what the screen shows, what the backend
 * recorded, playback and the links; the second walks the score ladder at its bounds.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

/** Viewing a read. */
public class ReadViewTest extends AppTest {
	@Test
	public void aListRowOpensTheReadWhichPlaysAndCountsTheListen() {
		ReadActivity latest = (ReadActivity) showTab(startAsMia(), R.id.radio_button0);
		clickRow((ListView) latest.findViewById(R.id.filmslist), 1);
		ReadViewActivity view = follow(latest, ReadViewActivity.class);
		assertEquals("Night Train", text(view, R.id.tvTopTitle));
		assertEquals("Lena", text(view, R.id.tvName));
		assertEquals("(" + view.getString(R.string.rate_6) + ")", text(view, R.id.tvClass));
		assertTrue(text(view, R.id.tvContent).startsWith("A: Is this seat taken?"));
		// By the time the screen has loaded, the backend is expected to hold the effects of
		// opening the read: the listen count, Lena's score and a first listen record whose first
		// field is Mia's id.
		assertEquals("26", Backend.reads.get(11).get("listen"));
		assertEquals("621", Backend.users.get("user-lena").get("score"));
		assertEquals(MIA, Backend.listens.get(0)[0]);

		view.findViewById(R.id.btnPlay).performClick();
		assertEquals("Stop", text(view, R.id.btnPlay));
		// setUpHost gives every media source a length of 1000 ms, so idling 1500 ms runs past the
		// end, and the label should be back at Play.
		idle(1500);
		assertEquals("Play", text(view, R.id.btnPlay));
		view.findViewById(R.id.btnPlay).performClick();
		// Two clicks in a row start and then stop playback, so the label ends at Play again.
		view.findViewById(R.id.btnPlay).performClick();
		assertEquals("Play", text(view, R.id.btnPlay));

		view.findViewById(R.id.tvSimilar).performClick();
		Intent similar = shadowOf(view).getNextStartedActivity();
		assertEquals("S", similar.getStringExtra("flag"));
		assertEquals("3", similar.getStringExtra("did"));
		view.findViewById(R.id.ivBack).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void classByScoreClimbsTheLadderAtItsEdges() {
		Context context = RuntimeEnvironment.getApplication();
		// Each pair is a score and its expected class string, taken on both sides of every bound:
		// 20 gives rate_1 and 21 gives rate_2, and a negative score such as -5 still gives rate_0.
		int[][] ladder = {{-5, R.string.rate_0}, {0, R.string.rate_0}, {1, R.string.rate_1}, {20, R.string.rate_1},
				{21, R.string.rate_2}, {50, R.string.rate_2}, {51, R.string.rate_3}, {100, R.string.rate_3},
				{101, R.string.rate_4}, {200, R.string.rate_4}, {201, R.string.rate_5}, {500, R.string.rate_5},
				{501, R.string.rate_6}, {1000, R.string.rate_6}, {1001, R.string.rate_7}};
		for (int[] step : ladder) {
			assertEquals("score " + step[0], context.getString(step[1]), ReadViewActivity.getClassByScore(context, step[0]));
		}
	}
}
