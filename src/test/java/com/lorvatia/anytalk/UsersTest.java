/*
 * Covers user lists, another user's profile with following, the own profile's save, and the
 * comment lists. Screens are reached through Mia's tabs or built directly with a flag, and the
 * tests compare whole list orderings by name. The follow tests read and change the backend's fan
 * entries, which have the form "<followed id> <follower id>", and use strUnreachable to check that
 * a failed request leaves the screen's state unchanged.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Users and fans, another user's profile, the own profile and comments. */
public class UsersTest extends AppTest {
	private static ListView users(Activity activity) {
		return (ListView) activity.findViewById(R.id.userlist);
	}

	/**
	 * Joins the names of all list items in order, separated by commas, so that one assertion
	 * compares a whole ordering.
	 */
	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(((UserInfo) list.getItemAtPosition(i)).getName());
		}
		return sb.toString();
	}

	/**
	 * The resource id that the follow icon was created from, which tells the followed state from
	 * the not-followed one.
	 */
	private static int favoriteResId(Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.ivFavorite)).getDrawable()).getCreatedFromResId();
	}

	/** Lena's profile, opened from the best users tab. */
	private static ProfileViewActivity openLena() {
		// Row 1 is Lena, given the score ordering that the first test asserts.
		UserRankActivity best = (UserRankActivity) showTab(startAsMia(), R.id.radio_button1);
		clickRow(users(best), 1);
		return follow(best, ProfileViewActivity.class);
	}

	@Test
	public void bestUsersRankByScoreAndOpenAProfile() {
		UserRankActivity best = (UserRankActivity) showTab(startAsMia(), R.id.radio_button1);
		// The expected order is by score from high to low, taken from the backend data.
		assertEquals("Sofia, Lena, Tom, Ravi, Mia, Ken", names(users(best)));
		// Row 3 is Ravi, with a score of 95, which falls in rate_3 (51 to 100 on the ladder in
		// ReadViewTest). A user without a signature shows the placeholder text.
		assertEquals("Class: " + best.getString(R.string.rate_3) + ", Score: 95", text(row(users(best), 3), R.id.tvClass));
		assertEquals("No signature", text(row(users(best), 3), R.id.tvMsg));
		// Raising Ken's score in the backend and pressing refresh must move him from last place to
		// first, with no other change.
		Backend.users.get("user-ken").put("score", "2000");
		best.findViewById(R.id.ivRefresh).performClick();
		idle(500);
		assertEquals("Ken, Sofia, Lena, Tom, Ravi, Mia", names(users(best)));

		// After the refresh Lena is at row 2. The intent must carry her id, profile fields and
		// picture URL, with the score as an int.
		clickRow(users(best), 2);
		Intent intent = shadowOf(best).getNextStartedActivity();
		assertEquals("user-lena", intent.getStringExtra("UID"));
		assertEquals("Lena", intent.getStringExtra("name"));
		assertEquals("Voice actor in training", intent.getStringExtra("signature"));
		assertEquals("http://app-server.example/locimg/lena.png", intent.getStringExtra("imgpath"));
		assertEquals(620, intent.getIntExtra("score", -1));
	}

	@Test
	public void profileShowsTheUserAndFollowToggles() {
		ProfileViewActivity lena = openLena();
		assertEquals("Lena", text(lena, R.id.tvTopTitle));
		assertEquals("Voice actor in training", text(lena, R.id.tvMsg));
		// The profile's class line joins its parts with "、", not the commas used in the best
		// list's rows.
		assertEquals("Class: " + lena.getString(R.string.rate_6) + "、Score: 620、Rank: 1", text(lena, R.id.tvClass));
		assertEquals("Listened: 0, Right: 41, Right ratio: 0%", text(lena, R.id.tvClass1));
		assertEquals("Unfollow", text(lena, R.id.tvFavorite));
		assertEquals(R.drawable.favorite_y, favoriteResId(lena));

		// Lena starts out followed by Mia. Each click flips the label, the icon and the backend's
		// fan entry.
		lena.findViewById(R.id.tvFavorite).performClick();
		idle(0);
		assertEquals(lena.getString(R.string.fanfai), ShadowToast.getTextOfLatestToast());
		assertEquals("Follow", text(lena, R.id.tvFavorite));
		assertEquals(R.drawable.favorite_n, favoriteResId(lena));
		assertTrue(!Backend.fans.contains("user-lena " + MIA));
		lena.findViewById(R.id.tvFavorite).performClick();
		idle(0);
		assertEquals(lena.getString(R.string.fansuc), ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.fans.contains("user-lena " + MIA));
		// When addfan fails, the label must stay at Unfollow and the network-error toast must
		// show; the next click with the network back unfollows again.
		strUnreachable = "addfan";
		lena.findViewById(R.id.tvFavorite).performClick();
		idle(0);
		assertEquals(lena.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
		assertEquals("Unfollow", text(lena, R.id.tvFavorite));
		strUnreachable = null;
		lena.findViewById(R.id.tvFavorite).performClick();
		idle(0);
		assertEquals("Follow", text(lena, R.id.tvFavorite));
		assertTrue(!Backend.fans.contains("user-lena " + MIA));

		// When logged out, the click must not toggle anything; it should open the profile screen
		// with flag SET.
		GlobalConfig.boolLogin = false;
		lena.findViewById(R.id.tvFavorite).performClick();
		assertEquals("SET", shadowOf(lena).getNextStartedActivity().getStringExtra("flag"));
	}

	@Test
	public void fanListsFollowTheirFlags() {
		ProfileViewActivity lena = openLena();
		lena.findViewById(R.id.tvMyFan).performClick();
		UserRankActivity fansOfLena = follow(lena, UserRankActivity.class);
		assertEquals("Fans", text(fansOfLena, R.id.tvTopTitle));
		// The two links on Lena's profile list her fans and the users she follows.
		assertEquals("Tom, Sofia, Mia", names(users(fansOfLena)));
		lena.findViewById(R.id.tvYourFan).performClick();
		assertEquals("Sofia", names(users(follow(lena, UserRankActivity.class))));

		// Built directly with flag SET, outside the tabs, so its fan links list Mia's own fans and
		// follows.
		ProfileActivity settings = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("flag", "SET")).setup().get();
		settings.findViewById(R.id.tvMyFan).performClick();
		UserRankActivity myFans = follow(settings, UserRankActivity.class);
		// "M" is the flag expected on the list of one's own fans.
		assertEquals("M", myFans.strFlag);
		assertEquals("Ken", names(users(myFans)));
		settings.findViewById(R.id.tvYourFan).performClick();
		UserRankActivity myFollows = follow(settings, UserRankActivity.class);
		assertEquals("Follows", text(myFollows, R.id.tvTopTitle));
		assertEquals("Lena", names(users(myFollows)));
	}

	@Test
	public void ownProfileShowsStandingAndSavesAFreeName() {
		ProfileActivity settings = (ProfileActivity) showTab(startAsMia(), R.id.radio_button4);
		// Mia's score of 35 falls in rate_2 (21 to 50).
		assertEquals("Class: " + settings.getString(R.string.rate_2) + "、Score: 35、Rank: 4", text(settings, R.id.tvClass));
		assertEquals("Listened: 0、Right: 3、Right ratio: 0%", text(settings, R.id.tvClass1));

		EditText etName = (EditText) settings.findViewById(R.id.etName);
		// An empty name is refused without a request. "Lena" is then refused after the name check,
		// and the backend name stays "Mia".
		etName.setText("");
		settings.findViewById(R.id.btnOK).performClick();
		assertEquals("Please input user name", ShadowToast.getTextOfLatestToast());
		etName.setText("Lena");
		settings.findViewById(R.id.btnOK).performClick();
		idle(0);
		assertEquals(settings.getString(R.string.nameused), ShadowToast.getTextOfLatestToast());
		assertEquals("Mia", Backend.users.get(MIA).get("name"));

		etName.setText("Mia Rose");
		((EditText) settings.findViewById(R.id.etMsg)).setText("New line");
		// With the name check failing, nothing is saved. The same click after the network returns
		// saves the name and signature, keeps the picture URL and updates GlobalConfig.
		strUnreachable = "checkname";
		settings.findViewById(R.id.btnOK).performClick();
		idle(0);
		assertEquals(settings.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
		assertEquals("Mia", Backend.users.get(MIA).get("name"));
		strUnreachable = null;
		settings.findViewById(R.id.btnOK).performClick();
		idle(0);
		assertEquals(settings.getString(R.string.userok), ShadowToast.getTextOfLatestToast());
		assertEquals("Mia Rose", Backend.users.get(MIA).get("name"));
		assertEquals("New line", Backend.users.get(MIA).get("signature"));
		assertEquals("http://app-server.example/locimg/mia.png", Backend.users.get(MIA).get("img"));
		assertEquals("Mia Rose", GlobalConfig.MAPP_NAME);
	}

	@Test
	public void commentListsShowDatesAndOpenTheirReads() {
		ProfileActivity settings = (ProfileActivity) showTab(startAsMia(), R.id.radio_button4);
		settings.findViewById(R.id.tvYourComment).performClick();
		CommentActivity toMe = follow(settings, CommentActivity.class);
		ListView comments = (ListView) toMe.findViewById(R.id.listComment);
		assertEquals("Comments to me", text(toMe, R.id.tvTopTitle));
		// Two comments are addressed to Mia; the first is from Lena and carries a short date.
		assertEquals(2, comments.getCount());
		assertEquals("Lena", text(row(comments, 0), R.id.tvName));
		assertEquals("11-04 21:12", text(row(comments, 0), R.id.tvDate));
		assertEquals("#2", text(row(comments, 1), R.id.tvNum));

		settings.findViewById(R.id.tvMyComment).performClick();
		CommentActivity mine = follow(settings, CommentActivity.class);
		comments = (ListView) mine.findViewById(R.id.listComment);
		assertEquals("Lovely pace, very clear.", text(row(comments, 0), R.id.tvComment));
		// Clicking one of Mia's own comments opens its read, passing 2 as rid.
		clickRow(comments, 0);
		assertEquals(2, shadowOf(mine).getNextStartedActivity().getIntExtra("rid", -1));
	}
}
