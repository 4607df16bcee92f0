/*
 * Drives the About screen with Robolectric against a local HTTP server that serves the update file
 * with a Last-Modified header built from a version number; the update link then says whether that
 * version is newer, the same, or unreachable. A newer file is downloaded, an install intent is
 * started and the install is reported to the licence server, while a background check shows a
 * toast on the main screen instead.
 */
package com.telranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.protocol.SignStore;
import app.protocol.SocketClient;
import standin.LicenceServer;

// The About screen and the update check against an HTTP server at app_link
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * serve reads this as a yyyyMMddHH hour, so adding 100 moves the header one day later and
	 * adding 1 one hour later.
	 */
	static final int VERSION = 2026080100; // the manifest's versionCode
	HttpServer http;
	LicenceServer licence;
	String lastModified;
	MainActivity main;
	about screen;
	TextView update;

	@Before
	public void start() throws Exception {
		licence = new LicenceServer(SocketClient.DEFAULT_PORT);
		SignStore.store = null;
		// waitForTask lets any update task that MainActivity starts finish before About is built.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForTask();
		screen = Robolectric.buildActivity(about.class).setup().get();
		update = screen.findViewById(R.id.appUpdate);
	}

	@After
	public void stop() throws Exception {
		if (http != null)
			http.stop(0);
		licence.close();
	}

	// serves app_link with a Last-Modified header at the given version's hour
	void serve(int version) throws Exception {
		// The version's ten digits are read as year, month, day and hour and formatted as an HTTP
		// date in GMT; the check is expected to turn that header back into the same version
		// number.
		Date hour = new SimpleDateFormat("yyyyMMddHH", Locale.US).parse(String.valueOf(version));
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		lastModified = http.format(hour);
		// Bound to the loopback address at a fixed port, which must match the app_link address.
		this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		this.http.createContext("/TelraNix.apk", exchange -> {
			byte[] body = "apk".getBytes();
			exchange.getResponseHeaders().add("Last-Modified", lastModified);
			exchange.getResponseHeaders().add("Connection", "close"); // no kept connection outlives the server
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.http.start();
	}

	static void waitForTask() throws InterruptedException {
		// Waits up to five seconds for about.updateTask to clear, then runs the main looper for
		// 300 ms so that posted UI updates are applied.
		for (int i = 0; i < 100 && about.updateTask != null; i++)
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	String check() throws Exception {
		// A click on the update text starts the check, and its result replaces the text.
		update.performClick();
		waitForTask();
		return update.getText().toString();
	}

	@Test
	public void showsAboutAndClosesOnOk() {
		assertEquals(screen.getString(R.string.aboutContent), ((TextView) screen.findViewById(R.id.appAbout)).getText().toString());
		// The update text is drawn underlined, like a link.
		assertTrue((update.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0);
		screen.findViewById(R.id.btnOk).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		serve(VERSION + 100);
		// The label ends with the version taken from Last-Modified, as V5.0. followed by the ten
		// digits.
		assertEquals(screen.getString(R.string.app_update) + "(V5.0." + (VERSION + 100) + ")", check());
		File apk = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		assertTrue(apk.isFile());
		Intent install = shadowOf(screen.getApplication()).getNextStartedActivity();
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install is expected to be the last report the licence server got.
		assertTrue(licence.reports.get(licence.reports.size() - 1).endsWith("Apk.install"));
	}

	@Test
	public void theSameVersionAndAnUnreachableServerAreSaid() throws Exception {
		serve(VERSION);
		assertEquals(screen.getString(R.string.app_version_the_same) + "(V5.0." + VERSION + ")", check());
		// With the server stopped, the next check fails and its text begins with the link error
		// string.
		http.stop(0);
		http = null;
		assertTrue(check().startsWith(screen.getString(R.string.app_version_link_error)));
	}

	@Test
	public void aBackgroundCheckTellsTheMainScreen() throws Exception {
		serve(VERSION + 1);
		// The flag is cleared so that the static check runs; checkForUpdate(false) is the
		// background form, whose result comes as a toast on the main screen.
		about.updateInProgress = false;
		about.checkForUpdate(false);
		waitForTask();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.app_update_found)));
	}
}
