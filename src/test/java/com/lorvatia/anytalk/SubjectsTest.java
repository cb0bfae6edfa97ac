/*
 * Covers the subject screens, the picture loading and the upgrade download. The tests reach
 * screens through the tabs or build them directly from intents. They then check texts, the
 * text-to-speech output, the bounds of the detail's text size, the pictures that arrive in the
 * rows, and the file that DownloadService writes. waitFor is used wherever a background thread
 * must finish, because idle does not wait for AsyncImageLoader's threads.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Subjects, pictures and the upgrade. */
public class SubjectsTest extends AppTest {
	private static Drawable picture(View row) {
		return ((ImageView) row.findViewById(R.id.ivSubject)).getDrawable();
	}

	@Test
	public void subjectsLeadToTheirDetailWhichIsSpokenWithoutMarks() {
		SubjectActivity subjects = (SubjectActivity) showTab(startAsMia(), R.id.radio_button3);
		ListView list = (ListView) subjects.findViewById(R.id.subjectlist);
		assertEquals("Greetings", text(row(list, 0), R.id.tvTitle));
		clickRow(list, 0);
		SubSubjectActivity children = follow(subjects, SubSubjectActivity.class);
		assertEquals("Greetings", text(children, R.id.tvTopTitle));
		ListView childList = (ListView) children.findViewById(R.id.subsubjectlist);
		assertEquals(2, childList.getCount());
		assertEquals("Saying goodbye", text(row(childList, 1), R.id.tvTitle));

		clickRow(childList, 1);
		SubjectDetailActivity detail = follow(children, SubjectDetailActivity.class);
		assertEquals("Saying goodbye", text(detail, R.id.tvTopTitle));
		assertEquals("Saying goodbye\nA: I have to go now.\nB: See you tomorrow!", text(detail, R.id.tvDetail));
		detail.findViewById(R.id.ivSpeech).performClick();
		// The spoken text differs from the shown detail: the title line is not spoken, and the
		// "A:" and "B:" marks are gone from the two lines.
		assertEquals(" I have to go now....  See you tomorrow!", shadowOf(detail.tts).getLastSpokenText());
	}

	@Test
	public void textSizeStaysWithinBoundsAndNoUpgradeForTheSameVersion() {
		startAsMia();
		// The backend's version is left as it is, so the latest dialog should be the progress
		// dialog and not the upgrade prompt.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		Intent intent = new Intent().putExtra("id", 11).putExtra("title", "Meeting someone");
		SubjectDetailActivity detail = Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().get();
		TextView tvDetail = (TextView) detail.findViewById(R.id.tvDetail);
		// Eight enlargements reach past the top, so the size should rest at 30. Ten reductions
		// afterwards should rest it at 12, which shows both ends are clamped.
		for (int i = 0; i < 8; i++) {
			detail.findViewById(R.id.ivLarge).performClick();
		}
		assertEquals(30f, tvDetail.getTextSize(), 0.01f);
		for (int i = 0; i < 10; i++) {
			detail.findViewById(R.id.ivSmall).performClick();
		}
		assertEquals(12f, tvDetail.getTextSize(), 0.01f);
	}

	@Test
	public void picturesLoadInTheBackgroundAndComeFromTheCacheAfter() throws Exception {
		SubjectActivity subjects = (SubjectActivity) showTab(startAsMia(), R.id.radio_button3);
		ListView list = (ListView) subjects.findViewById(R.id.subjectlist);
		// A new adapter, as refreshView makes: the list's own one may already hold the picture
		SubjectAdapter adapter = new SubjectAdapter(subjects, 0, SubjectActivity.siList);
		View row = adapter.getView(1, null, list);
		// Until the background load has finished, the row shows the loading placeholder.
		assertEquals(R.drawable.loading, shadowOf(picture(row)).getCreatedFromResId());
		// Polls every 20 ms, up to 250 times, because idle alone skips the loader's threads and
		// would return before the picture is posted.
		waitFor(() -> shadowOf(picture(row)).getCreatedFromResId() != R.drawable.loading);
		assertEquals(64, picture(row).getIntrinsicWidth());
		// Asking again with the same row as the recycled view must return the identical drawable,
		// which shows it came from the loader's cache and was not loaded again.
		assertSame(picture(row), picture(adapter.getView(1, row, list)));

		// Points Mia's picture at a file that the backend does not have, so the profile tab's load
		// fails and the default picture should stay in place.
		Backend.users.get(MIA).put("img", "http://app-server.example/locimg/missing.png");
		ProfileActivity settings = (ProfileActivity) showTab(startAsMia(), R.id.radio_button4);
		ImageView ivProfile = (ImageView) settings.findViewById(R.id.ivProfile);
		// idle does not wait for picture threads, so a fixed sleep gives the failed load time to
		// end before the looper runs.
		Thread.sleep(200);
		idle(0);
		assertEquals(R.drawable.pic, shadowOf(ivProfile.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void newerVersionOffersTheUpgradeWhichDownloads() throws Exception {
		// A version of 16 is expected to count as newer, so the ranking tab offers the upgrade
		// dialog.
		Backend.config.put("version", "16");
		MyRecordActivity rank = (MyRecordActivity) startAsMia().getCurrentActivity();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rank.getString(R.string.upgrademsg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent intent = shadowOf(rank).getNextStartedService();
		assertEquals("http://app-server.example/locimg/anytalk-16.apk", intent.getStringExtra("link"));
		assertEquals("AnyTalk", intent.getStringExtra("name"));

		// The service is driven directly with start id 1. It should toast downloading at once,
		// then toast downloadok once it has written AnyTalk.apk, byte for byte the stub file,
		// under the download directory.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		assertEquals(rank.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
		waitFor(() -> rank.getString(R.string.downloadok).equals(ShadowToast.getTextOfLatestToast()));
		byte[] file = Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath(),
				GlobalConfig.downloadDir, "AnyTalk.apk"));
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/files/anytalk-16.apk"))), new String(file));

		// A link that the backend cannot serve should end with the failure toast instead.
		intent.putExtra("link", "http://app-server.example/locimg/missing.apk");
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 2);
		waitFor(() -> rank.getString(R.string.downloadng).equals(ShadowToast.getTextOfLatestToast()));
	}
}
