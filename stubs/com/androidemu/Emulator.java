/*
 * Stand-in for the native emulator core: native emulation is not rebuilt here. It keeps the loaded
 * ROM, its options, key states and pause state, shows the console's 256x224 frame while a ROM is
 * loaded, and saves the loaded ROM and held keys as its state.
 */
package com.androidemu;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Emulator {
	public final Map<String, Boolean> options = new HashMap<String, Boolean>();
	public String rom;
	public int keyStates;
	public boolean paused = true;
	public SurfaceHolder surface;
	public int[] surfaceRegion;

	public static Emulator createInstance(Context context, String engine) {
		return new Emulator();
	}

	public void setOption(String name, boolean value) {
		options.put(name, value);
	}

	public void setKeyStates(int states) {
		keyStates = states;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean loadROM(String path) {
		File file = new File(path);
		if (!file.canRead() || file.length() == 0) {
			return false;
		}
		rom = path;
		return true;
	}

	public void unloadROM() {
		rom = null;
	}

	public int getVideoWidth() {
		return rom == null ? 0 : 256;
	}

	public int getVideoHeight() {
		return rom == null ? 0 : 224;
	}

	public void saveState(String path) {
		try {
			Files.write(new File(path).toPath(), (rom + "\n" + keyStates).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadState(String path) {
		try {
			String[] state = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split("\n");
			rom = state[0];
			keyStates = Integer.parseInt(state[1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setSurface(SurfaceHolder holder) {
		surface = holder;
	}

	public void setSurfaceRegion(int x, int y, int width, int height) {
		surfaceRegion = new int[] {x, y, width, height};
	}
}
