/*
 * Covers Splash and registration: a known device reaching the tabs with its profile loaded into
 * GlobalConfig, the no-connection dialog, a made-up device id, and AddUserActivity's picture pick,
 * name checks and failure paths. Each test starts from setUpHost's fresh backend. It sets
 * strUnreachable so that one named request fails, then asserts on toasts, the backend's user map
 * and GlobalConfig, to show that a failed step leaves no user behind and keeps the screen open.
 */
package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

/** Start and registration. */
public class StartTest extends AppTest {
	/**
	 * A device id that the tests expect Splash to send to AddUserActivity, because the backend
	 * data has no user for it.
	 */
	private static final String NEW_DEVICE = "351756051523999";

	@Test
	public void knownUserOpensTabsWithProfileLoaded() {
		TabTest tabs = startAsMia();
		assertTrue(GlobalConfig.boolLogin);
		assertEquals("Mia", GlobalConfig.MAPP_NAME);
		assertEquals(35, GlobalConfig.MAPP_SCORE);
		assertEquals(4, GlobalConfig.MAPP_BETTER_CNT);
		assertEquals(3, GlobalConfig.MAPP_RIGHT_CNT);
		assertTrue(tabs.getCurrentActivity() instanceof MyRecordActivity);
	}

	@Test
	public void quoteShownAndNoConnectionDialogFinishes() {
		// With no active network, Splash should still show a quote from strDayEN, then show the
		// no-connection dialog instead of starting an activity; only the dialog's positive button
		// finishes it.
		setNetwork(null);
		Splash splash = startSplash(MIA_DEVICE);
		assertTrue(Arrays.asList(Splash.strDayEN).contains(text(splash, R.id.tvDay)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.noconnection), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aMadeDeviceIdIsKeptAndAFailedStartCloses() {
		// A null device id makes the app produce one. A second start with null must reuse the id
		// already kept in GlobalConfig instead of making a new one.
		follow(startSplash(null), AddUserActivity.class);
		String strMadeId = GlobalConfig.MAPP_DEVICEID;
		follow(startSplash(null), AddUserActivity.class);
		assertEquals(strMadeId, GlobalConfig.MAPP_DEVICEID);

		// Only the checkuser request fails, so the start gets past the network check and then
		// closes with the network-error toast.
		strUnreachable = "checkuser";
		Splash splash = startSplash(MIA_DEVICE);
		assertEquals(splash.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void newUserRegistersWithPictureAndIsKnownNextStart() throws Exception {
		Splash splash = startSplash(NEW_DEVICE);
		AddUserActivity addUser = follow(splash, AddUserActivity.class);
		assertEquals("LOGIN", addUser.getIntent().getStringExtra("flag"));

		addUser.findViewById(R.id.btnProfile).performClick();
		Intent pick = shadowOf(addUser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The pick result points through a file URI at a temporary copy of the stub picture.
		File picture = File.createTempFile("picked", ".png");
		Files.copy(Paths.get("stubs/files/tom.png"), picture.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(addUser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) addUser.findViewById(R.id.ivProfile)).getDrawable()).getBitmap();
		// The picked picture is expected in the ImageView scaled to 120 by 120.
		assertEquals(120, thumbnail.getWidth());
		assertEquals(120, thumbnail.getHeight());

		((EditText) addUser.findViewById(R.id.etName)).setText("Nora");
		((EditText) addUser.findViewById(R.id.etMsg)).setText("Hello\nthere");
		// Failing only the upload shows that registration stops before the user is added. The
		// retry, with the network back, must then succeed from the same screen.
		strUnreachable = "uploadpic";
		addUser.findViewById(R.id.btnOK).performClick();
		idle(0);
		assertEquals(addUser.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
		assertFalse(Backend.users.containsKey(GlobalConfig.MAPP_DEVICEID));
		strUnreachable = null;
		addUser.findViewById(R.id.btnOK).performClick();
		idle(0);

		Map<String, String> user = Backend.users.get(GlobalConfig.MAPP_DEVICEID);
		assertEquals("Nora", user.get("name"));
		// The line break typed in the signature is expected to reach the backend as a space.
		assertEquals("Hello there", user.get("signature"));
		assertTrue(user.get("img").startsWith("http://app-server.example/upload/"));
		assertEquals(1, Backend.uploads.size());
		assertTrue(Backend.uploads.values().iterator().next().length > 0);
		assertEquals(GlobalConfig.MAPP_IMG, user.get("img"));
		assertTrue(GlobalConfig.boolLogin);
		assertEquals(addUser.getString(R.string.welcome), ShadowToast.getTextOfLatestToast());
		assertNotNull(follow(addUser, TabTest.class));

		// Starting again on the same device must now find the new user and go straight to the
		// tabs.
		follow(startSplash(NEW_DEVICE), TabTest.class);
		assertEquals("Nora", GlobalConfig.MAPP_NAME);
	}

	@Test
	public void registerRefusesEmptyAndTakenNamesAndStaysWhenTheBackendFails() {
		AddUserActivity addUser = follow(startSplash(NEW_DEVICE), AddUserActivity.class);
		((EditText) addUser.findViewById(R.id.etName)).setText("  ");
		// A name of only spaces is refused before any request is made, so the toast can be checked
		// without idling.
		addUser.findViewById(R.id.btnOK).performClick();
		assertEquals("Please input user name", ShadowToast.getTextOfLatestToast());

		((EditText) addUser.findViewById(R.id.etName)).setText("Tom");
		addUser.findViewById(R.id.btnOK).performClick();
		idle(0);
		assertEquals(addUser.getString(R.string.nameused), ShadowToast.getTextOfLatestToast());
		assertFalse(Backend.users.containsKey(GlobalConfig.MAPP_DEVICEID));
		assertFalse(addUser.isFinishing());

		((EditText) addUser.findViewById(R.id.etName)).setText("Nora");
		// Each request is failed in turn. Either failure must leave no user, keep the screen open
		// and start nothing.
		for (String strFailing : new String[] {"checkname", "adduser"}) {
			strUnreachable = strFailing;
			addUser.findViewById(R.id.btnOK).performClick();
			idle(0);
			assertEquals(strFailing, addUser.getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
			assertFalse(strFailing, Backend.users.containsKey(GlobalConfig.MAPP_DEVICEID));
			assertFalse(strFailing, addUser.isFinishing());
			assertNull(strFailing, shadowOf(addUser).getNextStartedActivity());
		}
	}
}
