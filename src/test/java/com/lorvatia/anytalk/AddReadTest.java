/*
 * Drives AddReadActivity as Mia. The read is opened from the ranking tab, with its RecorderService
 * created by hand, and clicks are followed by idling so that worker threads and posted updates
 * finish. The tests cover a full record-and-post ending in the new read's view, failures of
 * storage and playback, and which controls are enabled or relabelled at each step. The film
 * details and posted fields are checked against the stub backend's data.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Recording and posting a read. */
public class AddReadTest extends AppTest {
	/** AddReadActivity from the ranking tab's add button, with the RecorderService it starts running. */
	private static AddReadActivity openAddRead() {
		// startAsMia opens on the ranking tab, so its current activity is MyRecordActivity.
		MyRecordActivity rank = (MyRecordActivity) startAsMia().getCurrentActivity();
		rank.findViewById(R.id.btnAdd).performClick();
		AddReadActivity addRead = follow(rank, AddReadActivity.class);
		// Robolectric only records started services, so the recorded intent is used to build and
		// create RecorderService itself.
		Robolectric.buildService(RecorderService.class, shadowOf(addRead).getNextStartedService()).create();
		return addRead;
	}

	private static void click(AddReadActivity addRead, int iId) {
		addRead.findViewById(iId).performClick();
		// The 500 ms advance covers delayed loads that a click triggers.
		idle(500);
	}

	@Test
	public void recordedReadIsPostedAndOpens() {
		AddReadActivity addRead = openAddRead();
		assertEquals("Night Train", text(addRead, R.id.tvName));
		assertEquals("夜车", text(addRead, R.id.tvNameCN));
		assertEquals("2017", text(addRead, R.id.tvYear));
		assertEquals("Omar Said, Julia Roth", text(addRead, R.id.tvActor));
		assertEquals("4 reads", text(addRead, R.id.tvRead));
		assertTrue(text(addRead, R.id.tvContent).startsWith("A: Is this seat taken?"));
		// getCreatedFromResId tells which drawable resource was set; the first film shown has the
		// threestar difficulty.
		assertEquals(R.drawable.threestar,
				shadowOf(((ImageView) addRead.findViewById(R.id.ivDifficult)).getDrawable()).getCreatedFromResId());

		click(addRead, R.id.btnChange);
		assertEquals("The Quiet Harbor", text(addRead, R.id.tvName));

		click(addRead, R.id.btnRecord);
		// Advancing the main looper's clock 3 s moves the recording timer past 00:00.
		idle(3000);
		assertFalse(text(addRead, R.id.tvTime).equals("00:00"));
		click(addRead, R.id.btnRecord);
		click(addRead, R.id.btnPost);
		assertEquals(addRead.getString(R.string.addreadsuc), ShadowToast.getTextOfLatestToast());
		assertTrue(addRead.isFinishing());

		// The last stored read is the one just posted; rid 14 follows the highest rid, 13, in the
		// backend data.
		Map<String, String> read = Backend.reads.get(Backend.reads.size() - 1);
		assertEquals("14", read.get("rid"));
		assertEquals("1", read.get("did"));
		assertEquals(MIA, read.get("uid"));
		// The message argument prints the actual path if the check fails.
		assertTrue(read.get("audiopath"), read.get("audiopath").contains("/upload/1_ataudio_1_" + MIA));
		ReadViewActivity view = follow(addRead, ReadViewActivity.class);
		assertEquals("The Quiet Harbor", text(view, R.id.tvTopTitle));
		assertEquals("Mia", text(view, R.id.tvName));
	}

	@Test
	public void missingStorageAndUnplayableAudioLeaveTheControlsUsable() {
		// With no media info, ShadowMediaPlayer fails any data source, so preview and sample
		// cannot play.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		AddReadActivity addRead = openAddRead();
		File storage = Environment.getExternalStorageDirectory();
		// Pointing external storage at a missing folder makes recording fail, and the button must
		// return to "Record".
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage.getPath(), "missing"));
		click(addRead, R.id.btnRecord);
		click(addRead, R.id.btnRecord);
		assertEquals("Record", text(addRead, R.id.btnRecord));

		// With the real storage back, recording succeeds but preview still fails, and the record
		// button must stay enabled.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		click(addRead, R.id.btnRecord);
		click(addRead, R.id.btnRecord);
		click(addRead, R.id.btnPreview);
		assertEquals("Preview", text(addRead, R.id.btnPreview));
		assertTrue(addRead.findViewById(R.id.btnRecord).isEnabled());

		click(addRead, R.id.btnSample);
		assertEquals("Sample", text(addRead, R.id.btnSample));
	}

	@Test
	public void controlsFollowRecordStopAndPreview() {
		AddReadActivity addRead = openAddRead();
		View btnRecord = addRead.findViewById(R.id.btnRecord);
		View btnPreview = addRead.findViewById(R.id.btnPreview);
		View btnPost = addRead.findViewById(R.id.btnPost);
		// With nothing recorded yet, neither preview nor post is enabled.
		assertFalse(btnPreview.isEnabled() || btnPost.isEnabled());

		click(addRead, R.id.btnRecord);
		assertEquals("Stop", text(addRead, R.id.btnRecord));
		assertFalse(addRead.findViewById(R.id.btnChange).isEnabled());
		click(addRead, R.id.btnRecord);
		assertEquals("Record", text(addRead, R.id.btnRecord));
		assertTrue(btnPreview.isEnabled() && btnPost.isEnabled());

		click(addRead, R.id.btnPreview);
		assertEquals("Stop", text(addRead, R.id.btnPreview));
		assertFalse(btnRecord.isEnabled() || btnPost.isEnabled());
		click(addRead, R.id.btnPreview);
		assertEquals("Preview", text(addRead, R.id.btnPreview));
		assertTrue(btnRecord.isEnabled() && btnPost.isEnabled());

		click(addRead, R.id.btnSample);
		assertEquals("Stop", text(addRead, R.id.btnSample));
		// The 1000 ms duration set in setUpHost lets the sample finish within this idle, returning
		// its label.
		idle(1000);
		assertEquals("Sample", text(addRead, R.id.btnSample));

		click(addRead, R.id.tvIntroduce);
		assertTrue(text(addRead, R.id.tvIntroduce).endsWith("train north.(tap to hide)"));
		click(addRead, R.id.tvIntroduce);
		// Collapsed, the introduction shows its first 40 characters, then "..." and the hint.
		assertEquals("Strangers share a compartment on the las...(tap to show more)", text(addRead, R.id.tvIntroduce));

		click(addRead, R.id.btnWord);
		// The word popup is found through the application shadow's latest PopupWindow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView tvWordExp = (TextView) popup.getContentView().findViewById(R.id.tvWordExp);
		assertEquals("compartment: a small closed room in a train", tvWordExp.getText().toString());
		assertNotNull(tvWordExp.getTypeface());
		click(addRead, R.id.btnChange);
		// After two changes, the film shown has its word button hidden.
		click(addRead, R.id.btnChange);
		assertEquals(View.INVISIBLE, addRead.findViewById(R.id.btnWord).getVisibility());
	}
}
