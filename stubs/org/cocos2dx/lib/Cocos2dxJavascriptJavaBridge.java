/*
 * Stand-in for the Cocos2d-x JS bridge: no JS engine is here, so the script is logged under the
 * tag "JS" for a run or a test to read.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static int evalString(String script) {
		Log.i("JS", script);
		return 0;
	}
}
