package com.lantavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** Plays the JS layer in tests: reads what reached Cocos2dxJavascriptJavaBridge.evalString. */
public final class Host {
	/** The decoded argument of the last JS call to func, or null when none came. */
	public static String lastCall(String func) throws Exception {
		String arg = null;
		// Later matches overwrite earlier ones, so the newest call wins.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JS")) {
			if (item.msg.startsWith(func + "(\"")) {
				// Cuts func(" and the closing "); so buy("a%20b"); gives a b.
				arg = URLDecoder.decode(item.msg.substring(func.length() + 2, item.msg.length() - 3), "UTF-8");
			}
		}
		return arg;
	}

	/** Runs the main looper until done answers true, for work that other threads hand back. */
	public static void await(Callable<Boolean> done) throws Exception {
		// 1000 rounds of 10 ms allow about ten seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// Fields inherited from a superclass are not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}
}
