/*
 * Drives MainService under Robolectric against a local HTTP server that serves a fixed byte array
 * as the download. Each test posts work to the service's static handler and then pumps the main
 * looper by hand, because Robolectric runs queued messages only when told to. The download reports
 * back through that looper, so step() keeps running tasks until the notifications show the
 * outcome. setUp starts a fresh server and service before every test, and tearDown stops the
 * server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	/**
	 * Holds 3000 bytes set to i cast to byte, so the values cycle every 256. A dropped, repeated
	 * or reordered chunk makes the saved file differ.
	 */
	private static final byte[] APK = new byte[3000];
	static {
		for (int i = 0; i < APK.length; i++) APK[i] = (byte) i;
	}

	private HttpServer server;
	private String base;
	private MainService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The status is 404 only for /missing. A response length of 0 makes HttpServer use
			// chunked encoding, so /chunked sends the same body with no Content-Length. Every
			// other path declares all 3000 bytes.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : APK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// setupService runs the service's creation lifecycle, after which getHandler() is expected
		// to be non-null.
		service = Robolectric.setupService(MainService.class);
		notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void startsFromManifestWithHandlerAndNoBinding() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertNotNull(context.getPackageManager().getServiceInfo(new ComponentName(context, MainService.class), 0));
		assertNotNull(MainService.getHandler());
		assertNull(service.onBind(new Intent()));
	}

	@Test
	public void versionUpDownloadsShowsProgressAndStartsInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		versionUp(base + "/apk.apk");
		assertEquals("安装包在后台下载，请稍后....", ShadowToast.getTextOfLatestToast());

		String[] progress = new String[1];
		// Each pass records the progress notification's text while it is still posted. The wait
		// ends once that notification is removed and another one is active, so progress[0] keeps
		// the last progress shown.
		step(() -> {
			Notification downing = shadowOf(notifications).getNotification(MainService.NOTIFICATION_NUM);
			if (downing != null) progress[0] = text(downing, Notification.EXTRA_TEXT);
			return notifications.getActiveNotifications().length > 0 && downing == null;
		});
		// The final progress reads downloaded/total, here 3000 of 3000 bytes.
		assertEquals(MainService.NOTIFICATION_CONTENT + "3000/3000", progress[0]);

		File apk = new File(Environment.getExternalStorageDirectory(), "BYFISHGAME.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Notification done = shadowOf(notifications).getNotification(MainService.INSTALLED);
		assertEquals("下载完成", text(done, Notification.EXTRA_TITLE));
		Intent installer = shadowOf(service).getNextStartedActivity();
		// Tapping the completion notification must launch the same installer intent the service
		// started directly. toUri(0) compares action, type, data and flags at once.
		assertEquals(installer.toUri(0), shadowOf(done.contentIntent).getSavedIntent().toUri(0));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, installer.getFlags());
	}

	@Test
	public void failedDownloadsEndInInterruptedNotification() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The four failure cases are an HTTP 404, a chunked body with no length, an empty URL and
		// a non-HTTP scheme.
		for (String url : new String[] {base + "/missing", base + "/chunked", "", "ftp://127.0.0.1/apk.apk"}) {
			// Clearing first stops the previous case's id-3 notification from ending the wait at
			// once.
			notifications.cancelAll();
			versionUp(url);
			step(() -> shadowOf(notifications).getNotification(3) != null);
			assertEquals(url, "下载中断", text(shadowOf(notifications).getNotification(3), Notification.EXTRA_TITLE));
			assertNull(url, shadowOf(service).getNextStartedActivity());
		}
		// a device's Log throws on a null message, which would end the download thread before sendError()
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("网路出错")) assertNotNull(item.msg);
	}

	@Test
	public void versionInfoComesFromInstalledPackage() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(1, MainService.getVerCode(context));
		assertEquals("1.0", MainService.getVerName(context));
		// With the package gone, the lookups fall back to -1 and an empty name.
		shadowOf(context.getPackageManager()).removePackage("com.by.fishgame");
		assertEquals(-1, MainService.getVerCode(context));
		assertEquals("", MainService.getVerName(context));
	}

	private static void versionUp(String url) {
		Message msg = MainService.getHandler().obtainMessage(MainService.VERSION_UP);
		Bundle data = new Bundle();
		data.putString("dowurl", url);
		msg.setData(data);
		MainService.getHandler().sendMessage(msg);
		// Runs just the posted message, so its immediate effects, such as the toast, are visible
		// on return.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** Runs the main looper's messages one at a time until done, for 30 seconds at most. */
	private static void step(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			// Fails the test instead of hanging if the condition never comes true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.yield();
		}
	}

	private static String text(Notification notification, String key) {
		// String.valueOf turns a missing extra into "null" instead of throwing, so a wrong
		// notification fails on the assertion.
		return String.valueOf(notification.extras.getCharSequence(key));
	}
}
