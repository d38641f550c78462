/*
 * Static methods forward ad, billing, download and emulator commands to GameActivity.instance,
 * GameBilling and NESDownloadMgr, so the activity must have run onCreate before they are called.
 * The getters report device and app details and fall back to fixed defaults when a lookup throws.
 * Two callbacks URL-encode their payload and run a fixed PlatformUtil JavaScript function on the
 * GL thread.
 */
package com.lantavik;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.billing.GameBilling;
import com.billing.IabHelper;
import com.billing.Purchase;
import com.valranex.download.NESDownloadMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PlatformUtil {
	//ads
	public static void visibleAds(String type, boolean visible) {
		// type is parsed as an int, "1" for the banner and "2" for the interstitial, and a
		// non-numeric string throws NumberFormatException.
		GameActivity.instance.visibleAds(Integer.parseInt(type), visible);
	}
	//purchase
	public static void openIAP(String items) {
		GameBilling.instance().initBilling(items);
	}
	public static void purchaseItem(String item){
		GameBilling.instance().onPurchaseItem(item);
	}
	public static void consumeItem(String data, String signature){

		try {
			Log.i("PlatformUtil", "consume \n - data : "+data + "\n - signature : "+signature);
			// Any exception while building or consuming the purchase is logged and swallowed, so
			// the caller gets no failure signal.
			Purchase buyItem = new Purchase(IabHelper.ITEM_TYPE_INAPP, data, signature);
			GameBilling.instance().onConsumeItem(buyItem);	
		} catch (Exception e) {
			Log.i("PlatformUtils", "ConsumeJS error " + e.getMessage());		
		}
	}

	public static void openInStore() {
		GameActivity.instance.openInStore();

	}

	//app info
	public static String getSourceDownload() {
		return "GooglePlay";
	}

	public static String getDeviceId() {
		String ret = "Android_Unknow";
		try{
			// Returns the fallback only if the lookup throws.
			ret = Settings.Secure.getString(GameActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e)
		{

		}
		return ret;
	}
	public static String getOSVersion() {
		String osVersion = "1.0";
		try{
			osVersion = Build.VERSION.RELEASE;
		}catch(Exception e){

		}
		return osVersion;
	}
	public static String getAppKey() {
		String appKey = "gba";
		try{
			appKey = GameActivity.instance.getPackageName();
		}catch(Exception e){

		}
		return appKey;
	}
	public static String getModel() {
		String model = "ANDROID";
		try{
			String manufacturer = android.os.Build.MANUFACTURER;
			String model2 = android.os.Build.MODEL;
			// The prefix test is case-sensitive; for example maker "abc" with model "abc x1" gives
			// "Abc X1", while model "Z5" gives "Abc" + "Z5" = "AbcZ5" with no space.
			if (model2.startsWith(manufacturer)) {
				model = capitalize(model2);
			} else {
				model = capitalize(manufacturer) + model2;
			}
		}catch(Exception e)
		{

		}
		return model;
	}
	private static String capitalize(String s) {
		// Null and empty strings are returned unchanged.
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		String phrase = "";
		for (char c : arr) {
			// Only the first letter after the start or after whitespace is upper-cased, and digits
			// before it do not use up the flag; for example "x1 pro" becomes "X1 Pro".
			if (capitalizeNext && Character.isLetter(c)) {
				phrase += Character.toUpperCase(c);
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase += c;
		}
		return phrase;
	}
	public static String getVersionShort() {
		String ret = "0";
		try
		{
			PackageInfo pInfo = GameActivity.instance
			.getPackageManager()
			.getPackageInfo(GameActivity.instance.getPackageName(),
					0);
			// Returns versionCode as a string, or "0" if the package lookup throws.
			ret = pInfo.versionCode + "";
		}catch(Exception e)
		{

		}
		return ret;
	}
	public static String getBuildVersion() {
		String ret = "0.0";
		try
		{
			PackageInfo pInfo = GameActivity.instance
			.getPackageManager()
			.getPackageInfo(GameActivity.instance.getPackageName(),
					0);
			// Concatenation turns a null versionName into the text "null" rather than the "0.0"
			// default.
			ret = pInfo.versionName + "";
		}catch(Exception e)
		{

		}
		return ret;
	}
	public static void onResponseProductDetails(final String obj) {
		GameActivity.instance.runOnGLThread(new Runnable() {		
			@Override
			public void run() {
				String str;
				try {
					// Encodes the payload in the same way as GameActivity.callJS, but always calls
					// PlatformUtil.onResponseProductDetails.
					str = URLEncoder.encode(obj, "UTF-8");
					str = "PlatformUtil.onResponseProductDetails(\"" + str + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			
			}
		});

	}
	public static void onPurchaseSuccess(final String obj) {
		GameActivity.instance.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				String str;
				try {
					str = URLEncoder.encode(obj, "UTF-8");
					// Same encoding as the product details callback, sent to
					// PlatformUtil.onPurchaseSuccess.
					str = "PlatformUtil.onPurchaseSuccess(\"" + str + "\");";
					Cocos2dxJavascriptJavaBridge.evalString(str);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public static void setEmulatorConfig(String bannerUnitId, String interstitialUnitId) {
		GameActivity.instance.setEmulatorConfig(bannerUnitId, interstitialUnitId);
	}
	public static void setDownloaderCallback(final String startCB, final String progressCB, final String successCB, final String failCB){
		NESDownloadMgr.instance().setCallback(startCB, progressCB, successCB, failCB);
	}
	public static void pauseEmulator(final int pause){
		// 1 pauses and any other value resumes; the user pause flag is set or cleared as well.
		GameActivity.instance.doPauseEmulator(pause);
	}

	public static void openGameNES(final String id, final String url) {
		NESDownloadMgr.instance().openGame(id, url);
	}
	public static void closeGameNES() {
		GameActivity.instance.closeGame();

	}
	public static void resetGame(final String id, final String url){
		GameActivity.instance.resetGame(id, url);
	}
	public static void saveGame(final String id, final String slot) {
		GameActivity.instance.saveGame(id, slot);
	}
	public static void loadGame(final String id, final String slot) {
		GameActivity.instance.loadGame(id, slot);
	}
	public static void deleteSlot(final String id, final String slot) {
		GameActivity.instance.deleteSlot(id, slot);		
	}
	public static void enableSound(final int enable){
		GameActivity.instance.enableSound(enable);
	}

	public static void gamePadPress(final int id){
		GameActivity.instance.emulatorAction(id);
	}
	public static void resizeGame(){
		GameActivity.instance.resizeScreen();
	}

	public static int isSlotAvailable(final String id, final String slot){
		// Returns 1 or 0 rather than a boolean.
		return GameActivity.instance.checkGameSlotAvailable(id, slot) ? 1 : 0;		
	}
	public static String getSlotImage(String id, String slot){
		return NESDownloadMgr.instance().getGameImageSlotPath(id, slot);
	}
	public static void openGame(String id, String url) {
		NESDownloadMgr.instance().openGame(id, url);
	}
}
