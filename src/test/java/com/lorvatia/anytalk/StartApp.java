package com.lorvatia.anytalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (not part of the test run): starts Splash under Robolectric against the
 * backend replacement, follows the app to the screen it opens and prints that screen's texts.
 * -Ddevice=<id> picks the device id (the default is the data file's user Mia).
 */
public class StartApp extends AppTest {
	@Test
	public void run() throws Exception {
		Splash splash = startSplash(System.getProperty("device", MIA_DEVICE));
		print(splash);
		Intent intent = shadowOf(splash).getNextStartedActivity();
		if (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
			idle(500);
			print(screen);
			if (screen instanceof TabActivity) {
				print(((TabActivity) screen).getCurrentActivity());
			}
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String strIndent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(strIndent + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), strIndent + "| ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), strIndent);
			}
		}
	}
}
