package com.lorvatia.anytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.NetworkOnMainThreadException;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;

/**
 * Host set-up shared by the tests: the backend replacement with fresh data, the host's network,
 * device id, storage and media, and the call-through shadows that let TabTest embed its tabs.
 */
@RunWith(AppTest.Runner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class, AppTest.RealActivityGroup.class,
		AppTest.RealTabActivity.class, AppTest.NoSdkSandbox.class})
public abstract class AppTest {
	/** The device id whose user is Mia in stubs/backend-data.txt. */
	static final String MIA_DEVICE = "490154203237518";
	static final String MIA = "00000000-5658-df1d-8078-067600000000";

	/**
	 * Loads the backend replacement outside Robolectric's sandboxes, so that the one server on the proxy port
	 * also serves tests that run in another sandbox (native graphics).
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stubs").build();
		}
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** Requests whose URL holds this text fail to connect, as when the network is down ("" fails all). */
	static volatile String strUnreachable;

	/**
	 * The host's network as a device gives it to this app (target SDK 33): a request from the main thread
	 * is refused with NetworkOnMainThreadException, and one to strUnreachable does not connect.
	 */
	static class DeviceNetwork extends ProxySelector {
		private final ProxySelector base;

		DeviceNetwork(ProxySelector base) {
			this.base = base;
		}

		@Override
		public List<Proxy> select(URI uri) {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				throw new NetworkOnMainThreadException();
			}
			if (strUnreachable != null && uri.toString().contains(strUnreachable)) {
				throw new UncheckedIOException(new ConnectException("network down: " + uri));
			}
			return base.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			base.connectFailed(uri, sa, e);
		}
	}

	@Before
	public void setUpHost() throws Exception {
		Backend.start(Integer.getInteger("http.proxyPort"));
		if (!(ProxySelector.getDefault() instanceof DeviceNetwork)) {
			ProxySelector.setDefault(new DeviceNetwork(ProxySelector.getDefault()));
		}
		strUnreachable = null;
		MyRecordActivity.strSQLFlag = "U";
		MyRecordActivity.intSQLFlag = 0;
		setNetwork("WIFI");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The host's active network by type name; null for no connection. */
	static void setNetwork(String strType) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		if (strType != null) {
			ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(ni, "mTypeName", strType);
		}
		shadowOf(cm).setActiveNetworkInfo(ni);
	}

	/** Runs the main looper ms ahead, then lets the screens' worker threads finish and runs what they post. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		long lDeadline = System.currentTimeMillis() + 10000;
		while (true) {
			Thread worker = worker();
			if (worker != null) {
				assertTrue("worker thread still running: " + worker, System.currentTimeMillis() < lDeadline);
				try {
					worker.join(100);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (worker == null && worker() == null) {
				return;
			}
		}
	}

	/** A running thread that a screen started (the picture loader's threads are waited for with waitFor). */
	private static Thread worker() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String strClass = t.getClass().getName();
			if (t.isAlive() && strClass.startsWith("com.lorvatia.anytalk.")
					&& !strClass.startsWith(AsyncImageLoader.class.getName())) {
				return t;
			}
		}
		return null;
	}

	/** Idles the main looper until cond holds, while background threads work. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertTrue("condition not reached", cond.getAsBoolean());
	}

	/** Starts Splash on the given device and lets its 2 s pass. */
	static Splash startSplash(String strDeviceId) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(strDeviceId);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		idle(2000);
		return splash;
	}

	/** Starts the activity that from asked for last, as Android would, and lets its 500 ms load pass. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(500);
		return activity;
	}

	/** Mia's main screen, reached from Splash. */
	static TabTest startAsMia() {
		return follow(startSplash(MIA_DEVICE), TabTest.class);
	}

	/** The tab screen shown after its radio button is checked. */
	static Activity showTab(TabTest tabs, int iRadioId) {
		tabs.findViewById(iRadioId).performClick();
		idle(500);
		return tabs.getCurrentActivity();
	}

	static String text(Activity activity, int iId) {
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}

	static String text(View view, int iId) {
		return ((TextView) view.findViewById(iId)).getText().toString();
	}

	/** The row view at position, as the list shows it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}
}
