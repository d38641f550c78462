/*
 * Stand-in for the Cocos2d-x engine's activity: the engine is a host these machines lack. It puts
 * a plain GL surface in the content frame and runs GL-thread tasks on the main looper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
	protected GLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new GLSurfaceView(this);
		setContentView(mGLSurfaceView);
	}

	public void runOnGLThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
