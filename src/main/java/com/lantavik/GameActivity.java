/*
 * Hosts an emulator inside the Cocos2d-x activity and offers the script side commands to open,
 * close, pause, save, load and resize games and to show ads. onCreate builds the emulator view and
 * ad views in order, and every later command is posted to the UI thread so it touches those views
 * there. isUserPaused is shared by the pause, close, load and focus handlers and decides whether
 * regaining focus may resume emulation. Results go back to script code through callJS on the GL
 * thread.
 */
package com.lantavik;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.androidemu.Emulator;
import com.androidemu.EmulatorView;
import com.billing.GameBilling;
import com.valranex.download.NESDownloadMgr;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.snesgame.supermariworld.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

@SuppressLint("SdCardPath")
public class GameActivity extends Cocos2dxActivity implements SurfaceHolder.Callback{

	public static GameActivity instance;
	private AdView mAdView;
	private InterstitialAd mInterstitial;
	private boolean isBanerShow;
	private int countAd = 0;
	private static final String deviceTest1 = "";
	// scaling modes cycled through by resizeScreen()
	private static final int[] SCREEN_SCALE_SIZE = {2, 3};
	private int emulatorSize = 0;
	private Emulator emulator = null;
	// set while the user has paused or closed the game, so that regaining focus does not resume it
	private boolean isUserPaused = false;
	private Rect surfaceRegion = new Rect();
	private EmulatorView emulatorView = null;
	static {
		System.loadLibrary("cocos2djs");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The emulator view is added before the banner, and initAdMob also brings the banner to
		// the front, so the ad draws above the game.
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initEmulatorView();
		initAdMob(getResources().getString(R.string.ad_baner_unit_id),
				getResources().getString(R.string.ad_pager_unit_id));
		// Starts with the banner hidden; later visibleAds(1, true) calls load and show it.
		visibleAds(1, false);
		NESDownloadMgr.instance().init();
	}

	protected void initAdMob(String bannerUnitId, String interstitialUnitId) {
		FrameLayout parent = findViewById(android.R.id.content);

		mAdView = new AdView(GameActivity.this);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setAdUnitId(bannerUnitId);
		FrameLayout.LayoutParams admob_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mAdView.setLayoutParams(admob_params);
		parent.addView(mAdView);
		mAdView.bringToFront();
		// A banner that finishes loading after it was hidden stays hidden, because visibility is
		// read from isBanerShow at load time.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(isBanerShow ? View.VISIBLE : View.INVISIBLE);
				Log.i("Admob", "Load banner");
			}
		});
		isBanerShow = false;

		//Initial Interstitial
		mInterstitial = new InterstitialAd(GameActivity.this);
		mInterstitial.setAdUnitId(interstitialUnitId);
		// Shows the interstitial as soon as it loads, so visibleAds(2, true) on an unloaded ad
		// leads to a load and then a show.
		mInterstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mInterstitial.show();
				Log.i("Admob", "Load interstitial");
			}
		});
	}
	/**
	 * With countAd starting at 0, the interstitial is requested on the 5th call, after which the
	 * counter is reset and incremented to 1, so every 4th call after that requests another one.
	 */
	protected void showAds(){
		if(countAd > 3){
			visibleAds(2, true);
			countAd = 0;
		}
		countAd++;
	}
	protected void initEmulatorView(){
		Log.i("GBE", "Init Emulator View ");
		// The view is invisible until loadROM succeeds, and its SurfaceHolder callbacks pass the
		// drawing surface to the emulator.
		emulator = Emulator.createInstance(getApplicationContext(), "snes_comp");
		emulatorView = new EmulatorView(this);
		emulatorView.getHolder().addCallback(this);
		emulatorView.requestFocus();
		emulatorView.setVisibility(View.INVISIBLE);
		emulatorView.setScalingMode(3);
		FrameLayout parent = findViewById(android.R.id.content);
		ViewGroup.LayoutParams view_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		emulatorView.setLayoutParams(view_params);
		parent.addView(emulatorView); 
		emulator.setOption("soundEnabled", true);
		emulator.setOption("enableSRAM", true);
		emulator.setOption("apuEnabled", true);
	}
	/**
	 * Replaces the unit ids that onCreate read from resources; it must run after onCreate. An ad
	 * takes its unit id only once, so initAdMob makes new ads, and the banner keeps its visibility.
	 */
	public void setEmulatorConfig(final String bannerUnitId, final String interstitialUnitId) {
		Log.i("GBA", "Emulator Config " + bannerUnitId + "/" + interstitialUnitId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean show = isBanerShow;
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
				initAdMob(bannerUnitId, interstitialUnitId);
				visibleAds(1, show);
			}
		});
	}
	public void emulatorAction(int id) {
		if(emulator != null)
		{
			// Passes id straight to the emulator as the whole key state, so one call sets the full
			// state and 0 releases every key.
			emulator.setKeyStates(id);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GameBilling.instance().onDestroy();			
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	  super.onActivityResult(requestCode, resultCode, data);
	  GameBilling.instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(emulator != null){
			emulator.pause();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(emulator != null){
			if (hasFocus){
				// Clears any keys held when focus was lost, then resumes only if the user had not
				// paused or closed the game.
				emulator.setKeyStates(0);
				if (!isUserPaused) emulator.resume();
			}else{
				emulator.pause();
			}
		}
	}

	// type 1 = banner, type 2 = interstitial
	public void visibleAds(final int type, final boolean visible) {
		Log.i("GameActivity", "visibleAds " + type + "/" + visible);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case 1:
					isBanerShow = visible;
					// Each show request builds a new ad request, so the banner reloads each time
					// it is shown.
					if (visible) {
						AdRequest adRequest = new AdRequest.Builder()
								.addTestDevice(deviceTest1).build();
						mAdView.loadAd(adRequest);
					}
					mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					break;
				case 2:
					if (visible) {
						if (mInterstitial.isLoaded()) {
							mInterstitial.show();
						} else {
							AdRequest adIRequest = new AdRequest.Builder().addTestDevice(deviceTest1).build();
							mInterstitial.loadAd(adIRequest);
						}
					}
					break;
				default:
					break;
				}
			}
		});
	}

	public void openURL(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}

	public void openInStore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tries the store app first and falls back to the web store page if no activity
				// handles the market URI.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					String url = "https://play.google.com/store/apps/details?id="
							+ getPackageName();
					openURL(url);
				}
			}
		});
	}
	public void openGame(final String game){
		Log.i("GBE", "Activity Open Game " + game);
		// This runs on the calling thread, while the rest of the work is posted to the UI thread.
		mGLSurfaceView.setZOrderOnTop(true);
		if(emulator != null && emulatorView != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emulator.pause();
					emulatorView.setVisibility(View.INVISIBLE);
					// The view is hidden and emulation paused first, so a failed load leaves the
					// game hidden and stopped.
					loadROM(game);
				}
			});
		}
	}
	public void closeGame(){
		mGLSurfaceView.setZOrderOnTop(false);
		if(emulator != null && emulatorView != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Setting this flag keeps onWindowFocusChanged from resuming the closed game.
					isUserPaused = true;
					emulator.pause();
					emulatorView.setVisibility(View.INVISIBLE);					
				}
			});
		}
	}
	public void resetGame(final String id, final String url){
		if(emulator != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The current ROM is unloaded before the download manager is asked to open the
					// game again.
					emulator.unloadROM();
					NESDownloadMgr.instance().openGame(id, url);					
				}
			});
		}
	}
	public void saveGame(final String id, final String slot){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Save and load use the same slot path from the download manager, so one id and
				// slot pair names one state file.
				emulator.saveState(NESDownloadMgr.instance().getGameSlotPath(id, slot));					
			}
		});
	}
	public void loadGame(final String id, final String slot){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emulator.loadState(NESDownloadMgr.instance().getGameSlotPath(id, slot));					
			}
		});
	}
	public void deleteSlot(final String id, final String slot){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String fileName = NESDownloadMgr.instance().getGameSlotPath(id, slot);
				File file = new File(fileName);
				if(file.exists()){
					file.delete();
				}				
			}
		});

	}
	public boolean checkGameSlotAvailable(final String id, final String slot){
		// Runs on the caller's thread, while deleteSlot is posted to the UI thread, so a check
		// right after a delete may still see the file.
		File file = new File(NESDownloadMgr.instance().getGameSlotPath(id, slot));
		return file.exists();
	}
	public void enableSound(final int sound){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The emulator is paused after the change, then resumed only if the user had not
				// paused it, so a paused game stays paused.
				if(emulator != null){				    
					emulator.setOption("soundEnabled", sound == 1);
					emulator.pause();
					if (!isUserPaused) emulator.resume();
				}
			}
		});
	}
	public void resizeScreen(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emulatorSize++;
				// Cycles through the two modes: the first call moves index 0 to 1, giving mode 3,
				// and the next wraps to 0, giving mode 2.
				if(emulatorSize >= SCREEN_SCALE_SIZE.length){
					emulatorSize = 0;
				}
				emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
				emulatorView.setScalingMode(SCREEN_SCALE_SIZE[emulatorSize]);
			}
		});
	}
	public void doPauseEmulator(final int pause){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 1 pauses; any other value resumes.
				if(pause  == 1){
					pauseEmulator();
				}else{
					resumeEmulator();
				}					
			}
		});
	}

	private void loadROM(final String rom) {
		if (emulator != null) {
			Log.i("SNES", "Load Game " + rom);
			// Unloads any previous ROM first; on success the view is shown at scaling mode 2 and
			// the user pause is cleared.
			emulator.unloadROM();
			if (emulator.loadROM(rom)) 
			{
				Log.i("GBE", "Load room success ");
				emulatorView.setVisibility(View.VISIBLE);
				emulatorView.setActualSize(emulator.getVideoWidth(), emulator.getVideoHeight());
				emulatorView.setScalingMode(2);
				isUserPaused = false;
				emulator.resume();
			}
		}
	}

	private void pauseEmulator() {
		if (emulator != null) {
			isUserPaused = true;
			emulator.pause();
		}
	}
	private void resumeEmulator() {
		// The flag is cleared even without window focus, so emulation then resumes when
		// onWindowFocusChanged reports focus.
		isUserPaused = false;
		if (emulator != null && hasWindowFocus()) {
			emulator.resume();
		}
	}
	public void callJS(final String func, final String obj) {
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				String str;
				try {
					// URL-encoding keeps quotes in obj from breaking the string literal; for
					// example "a b" becomes "a+b", giving func("a+b");, and the script side must
					// decode it.
					str = URLEncoder.encode(obj, "UTF-8");
					str = func + "(\"" + str + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public void surfaceCreated(SurfaceHolder holder)
	{
		emulator.setSurface(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		emulator.setSurface(null);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		int videoWidth = emulator.getVideoWidth();
		int videoHeight = emulator.getVideoHeight();

		// Centres the video in the surface; for example a surface 1080 wide and video 256 wide
		// gives left (1080 - 256) / 2 = 412, and a video wider than the surface gives a negative
		// offset.
		surfaceRegion.left = (width - videoWidth) / 2;
		surfaceRegion.top = (height - videoHeight) / 2;
		surfaceRegion.right = surfaceRegion.left + videoWidth;
		surfaceRegion.bottom = surfaceRegion.top + videoHeight;

		emulator.setSurfaceRegion(surfaceRegion.left, surfaceRegion.top,
				videoWidth, videoHeight); 
	}
}
