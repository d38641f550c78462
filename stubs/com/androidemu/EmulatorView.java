/*
 * Stand-in for the native emulator core's view: a plain surface that keeps its scaling mode and the
 * video's actual size.
 */
package com.androidemu;

import android.content.Context;
import android.view.SurfaceView;

public class EmulatorView extends SurfaceView {
	public int scalingMode;
	public int actualWidth, actualHeight;

	public EmulatorView(Context context) {
		super(context);
	}

	public void setScalingMode(int mode) {
		scalingMode = mode;
	}

	public void setActualSize(int width, int height) {
		actualWidth = width;
		actualHeight = height;
	}
}
