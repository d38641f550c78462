/*
 * Robolectric tests of GameActivity, mostly through PlatformUtil's static calls. They cover the
 * content frame's layers, focus and pause handling, ads, store links, app and device info, game
 * downloads from a local HTTP server, failed opens, play controls and save slots. Each test builds
 * a fresh activity, reads its private emulator and view with Host.field, and names the downloader
 * callbacks whose values lastCall returns. After each test the files in the download folder are
 * deleted, so an earlier download cannot satisfy a later test's file checks.
 */
package com.lantavik;

import static com.lantavik.Host.await;
import static com.lantavik.Host.field;
import static com.lantavik.Host.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.valranex.download.NESDownloadMgr;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private Emulator emulator;
	private EmulatorView view;

	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		emulator = field(activity, "emulator");
		view = field(activity, "emulatorView");
		PlatformUtil.setDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");
	}

	@After
	public void removeDownloads() {
		// listFiles returns null when the folder is missing, so an empty array stands in; only
		// direct children are deleted.
		File[] written = new File(NESDownloadMgr.instance().getFolderStorage()).listFiles();
		for (File f : written == null ? new File[0] : written) {
			f.delete();
		}
	}

	/**
	 * Runs the tasks posted to the paused main looper; the asserts that follow rely on them having
	 * run.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startAndLifecycle() {
		FrameLayout frame = activity.findViewById(android.R.id.content);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View child = frame.getChildAt(i);
			System.out.println("content frame: " + child.getClass().getName() + (child.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
		}
		// The expected order of layers is the GL surface, then the hidden emulator view, then the
		// hidden banner.
		assertTrue(frame.getChildAt(0) instanceof GLSurfaceView);
		assertEquals(View.INVISIBLE, frame.getChildAt(1).getVisibility());
		assertTrue(frame.getChildAt(1) instanceof EmulatorView);
		assertEquals(View.INVISIBLE, frame.getChildAt(2).getVisibility());
		assertTrue(frame.getChildAt(2) instanceof AdView);
		assertTrue(new File(NESDownloadMgr.instance().getFolderStorage()).isDirectory());

		// A button pressed before focus is expected to leave no key state once focus arrives and
		// the emulator runs.
		PlatformUtil.gamePadPress(6);
		controller.windowFocusChanged(true);
		assertFalse(emulator.paused);
		assertEquals(0, emulator.keyStates);
		// Losing focus pauses; pause() after focus returns is expected to pause as well.
		controller.windowFocusChanged(false);
		assertTrue(emulator.paused);
		controller.windowFocusChanged(true);
		controller.pause();
		assertTrue(emulator.paused);
	}

	@Test
	public void ads() throws Exception {
		AdView banner = field(activity, "mAdView");
		InterstitialAd interstitial = field(activity, "mInterstitial");
		// Showing the banner takes effect only after idle, while hiding it is immediate.
		PlatformUtil.visibleAds("1", true);
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		PlatformUtil.visibleAds("1", false);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// A show that is still queued when a hide arrives must not win: the banner stays invisible
		// after idle.
		PlatformUtil.visibleAds("1", true);
		PlatformUtil.visibleAds("1", false);
		idle();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// The interstitial is shown only once the posted task runs.
		PlatformUtil.visibleAds("2", true);
		assertFalse(interstitial.shown);
		idle();
		assertTrue(interstitial.shown);

		// New ad unit ids are expected to replace the banner in place (three children still) and
		// the interstitial, with the banner hidden.
		PlatformUtil.setEmulatorConfig("banner-2", "interstitial-2");
		idle();
		FrameLayout frame = activity.findViewById(android.R.id.content);
		assertEquals(3, frame.getChildCount());
		assertEquals("banner-2", ((AdView) frame.getChildAt(2)).getAdUnitId());
		assertEquals(View.INVISIBLE, frame.getChildAt(2).getVisibility());
		assertEquals("interstitial-2", ((InterstitialAd) field(activity, "mInterstitial")).getAdUnitId());
	}

	@Test
	public void openInStoreFallsBackToTheWebPage() {
		// Without activity checks the market URI is started as is.
		PlatformUtil.openInStore();
		assertEquals("market://details?id=com.snesgame.supermariworld",
				shadowOf(activity).getNextStartedActivity().getDataString());

		String web = "https://play.google.com/store/apps/details?id=com.snesgame.supermariworld";
		// With checkActivities on, only intents that resolve can start, and only the web page is
		// registered, so the fallback is expected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		PlatformUtil.openInStore();
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void appAndDeviceInfo() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("GooglePlay", PlatformUtil.getSourceDownload());
		assertEquals("a1b2", PlatformUtil.getDeviceId());
		assertEquals(Build.VERSION.RELEASE, PlatformUtil.getOSVersion());
		assertEquals("com.snesgame.supermariworld", PlatformUtil.getAppKey());
		assertEquals("1", PlatformUtil.getVersionShort());
		assertEquals("1.0", PlatformUtil.getBuildVersion());

		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("samsung sm-g900 x");
		// When the model starts with the manufacturer, each word of the model is capitalised;
		// otherwise the capitalised manufacturer is joined to the model without a space, as in
		// "LgeNexus 5".
		assertEquals("Samsung Sm-g900 X", PlatformUtil.getModel());
		ShadowBuild.setManufacturer("lge");
		ShadowBuild.setModel("Nexus 5");
		assertEquals("LgeNexus 5", PlatformUtil.getModel());
	}

	@Test
	public void openGameDownloadsOnceThenLoads() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final byte[] rom = "SNES ROM over HTTP".getBytes();
		server.createContext("/roms/game.gba", exchange -> {
			// rom.length is sent as the content length, so progress can be measured against the
			// whole body and reach 100.0.
			exchange.sendResponseHeaders(200, rom.length);
			exchange.getResponseBody().write(rom);
			exchange.close();
		});
		server.start();
		String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		String path = NESDownloadMgr.instance().getGamePath("dl");
		try {
			// This path matches no server context, so the server answers 404; the test expects a
			// connectionLost log under tag NES and no file left.
			PlatformUtil.openGameNES("dl", base + "/roms/missing.gba");
			await(() -> ShadowLog.getLogsForTag("NES").stream().anyMatch(l -> l.msg.startsWith("connectionLost")));
			assertFalse("a failed transfer leaves no file", new File(path).exists());
			PlatformUtil.openGameNES("dl", base + "/roms/game.gba");
			await(() -> lastCall("onSuccess") != null);
		} finally {
			server.stop(0);
		}
		assertEquals("dl", lastCall("onStart"));
		// The last progress value must be 100.0, the whole body, and the file must hold exactly
		// the served bytes.
		assertEquals(100.0, new org.json.JSONObject(lastCall("onProgress")).getDouble("per"), 0);
		assertEquals("dl", lastCall("onSuccess"));
		assertTrue(Arrays.equals(rom, java.nio.file.Files.readAllBytes(new File(path).toPath())));
		assertEquals(View.INVISIBLE, view.getVisibility());

		// With the file already present, the second open is expected to load it straight away and
		// show the emulator view.
		PlatformUtil.openGameNES("dl", base + "/roms/game.gba");
		assertEquals(path, emulator.rom);
		assertEquals(View.VISIBLE, view.getVisibility());

		// An asset-backed game is expected to be written to its game path and be non-empty.
		PlatformUtil.openGame("asset", "roms/demo.smc");
		assertEquals(NESDownloadMgr.instance().getGamePath("asset"), emulator.rom);
		assertTrue(new File(emulator.rom).length() > 0);
	}

	@Test
	public void openGameFailsForMissingAssetAndEscapingId() throws Exception {
		// A missing asset is expected to report onFail with the id and leave no file.
		PlatformUtil.openGameNES("none", "roms/none.smc");
		idle();
		assertEquals("none", lastCall("onFail"));
		assertFalse(new File(NESDownloadMgr.instance().getGamePath("none")).exists());
		// An id containing "../" is expected to fail without loading anything or showing the view.
		PlatformUtil.openGame("../x", "roms/demo.smc");
		idle();
		assertEquals("../x", lastCall("onFail"));
		assertNull(emulator.rom);
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void playControls() throws Exception {
		PlatformUtil.openGameNES("ctl", "roms/demo.smc");
		PlatformUtil.gamePadPress(9);
		assertEquals(9, emulator.keyStates);

		// pauseEmulator(0) does not resume without window focus.
		PlatformUtil.pauseEmulator(1);
		assertTrue(emulator.paused);
		PlatformUtil.pauseEmulator(0);
		assertTrue("no resume without window focus", emulator.paused);
		controller.windowFocusChanged(true);
		// A game paused by pauseEmulator stays paused across a focus loss and regain, and when
		// sound is toggled.
		PlatformUtil.pauseEmulator(1);
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		PlatformUtil.enableSound(0);
		assertEquals(false, emulator.options.get("soundEnabled"));
		assertTrue("a paused game stays paused", emulator.paused);
		PlatformUtil.pauseEmulator(0);
		assertFalse(emulator.paused);
		PlatformUtil.enableSound(1);
		assertFalse(emulator.paused);

		// resizeGame switches the scaling mode between 2 and 3; the width stays at 256.
		assertEquals(2, view.scalingMode);
		PlatformUtil.resizeGame();
		assertEquals(3, view.scalingMode);
		PlatformUtil.resizeGame();
		assertEquals(2, view.scalingMode);
		assertEquals(256, view.actualWidth);

		// The expected 256x224 region is centred on a 1080x1920 surface: (1080-256)/2 = 412 and
		// (1920-224)/2 = 848.
		activity.surfaceChanged(view.getHolder(), 0, 1080, 1920);
		assertTrue(Arrays.equals(new int[] {412, 848, 256, 224}, emulator.surfaceRegion));

		// After closing, focus no longer resumes the game and the view stays hidden until
		// resetGame reopens it.
		PlatformUtil.closeGameNES();
		controller.windowFocusChanged(true);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(emulator.paused);
		PlatformUtil.resetGame("ctl", "roms/demo.smc");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(NESDownloadMgr.instance().getGamePath("ctl"), emulator.rom);
	}

	@Test
	public void saveSlots() throws Exception {
		PlatformUtil.openGameNES("slot", "roms/demo.smc");
		PlatformUtil.gamePadPress(3);
		// Saving in slot 1 marks only that slot as available.
		PlatformUtil.saveGame("slot", "1");
		assertEquals(1, PlatformUtil.isSlotAvailable("slot", "1"));
		assertEquals(0, PlatformUtil.isSlotAvailable("slot", "2"));
		PlatformUtil.gamePadPress(0);
		// Loading restores the key state of 3 held at save time, replacing the 0 set just before.
		PlatformUtil.loadGame("slot", "1");
		assertEquals(3, emulator.keyStates);
		// The slot image sits in the storage folder as id_slot.png; the folder path is expected to
		// end in a separator.
		assertEquals(NESDownloadMgr.instance().getFolderStorage() + "slot_1.png", PlatformUtil.getSlotImage("slot", "1"));
		PlatformUtil.deleteSlot("slot", "1");
		assertEquals(0, PlatformUtil.isSlotAvailable("slot", "1"));
	}
}
