/*
 * Manages game files in a private download folder as a lazily created singleton. openGame opens a
 * game that is already stored, downloads it through DownloadManagerPro when the url contains
 * "http", and otherwise copies it out of the app assets. Each download is tracked in a map from
 * task token to NESDownloadState, which the DownloadManagerListener callbacks use to turn task ids
 * back into game ids. Progress and outcomes reach script through GameActivity.callJS, using the
 * function names given to setCallback. init must run first, since it sets folderStorage and
 * creates the download manager.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;
import com.lantavik.GameActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NESDownloadMgr implements DownloadManagerListener {
	private static NESDownloadMgr _inst = null;
	private static final int MAX_FILE_DOWNLOAD = 10;

	private DownloadManagerPro dm = null;
	private String folderStorage = "";
	/**
	 * Keyed by the task token widened to long, so the listener's long taskId finds it. Entries are
	 * removed on completion or when startDownload throws.
	 */
	private Map<Long, NESDownloadState> downloads;

	/**
	 * Script function names used by the *DownloadCB methods; each stays empty until setCallback.
	 */
	private String startCB = "", progressCB = "", successCB = "", failCB = "";
	public static NESDownloadMgr instance() {
		if (_inst == null)
			_inst = new NESDownloadMgr();
		return _inst;
	}

	public NESDownloadMgr() {
		downloads = new HashMap<Long, NESDownloadState>();
	}

	@SuppressLint("SdCardPath")
	public void init() {
		// Ends with a slash so file names can be appended directly.
		folderStorage = "/data/data/" + GameActivity.instance.getPackageName() + "/download/";
		dm = new DownloadManagerPro(GameActivity.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);

		//copy config
		try {
			// The config and BIOS files go to a separate private directory from getDir, not to
			// folderStorage.
			File datadir = GameActivity.instance.getDir("data", Context.MODE_PRIVATE);	
			File config = new File(datadir, "game_config.txt");
			File biosFile =  new File(datadir, "gba_bios.bin");
			// copyAssetDirect skips files that already exist, so these copies happen once. Any
			// failure is swallowed.
			copyAssetDirect(config);
			copyAssetDirect(biosFile);
	    } catch (Throwable th) {}
	}

	public void setCallback(String sCB, String pCB, String cCB, String fCB){
		startCB = sCB; progressCB = pCB; successCB = cCB; failCB = fCB;
	}

	public void openGame(String id, String url){
		Log.i("GBE","Open Game " + id + " | " + url);
		try {
			// Called only to validate the id: pathInStorage throws IllegalArgumentException when
			// the id would resolve outside folderStorage, and the fail callback fires instead.
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		if(isGameExists(id)){
			GameActivity.instance.openGame(getGamePath(id));
		}else if(isGameDownload(url)){
			downloadFile(id, url);
		}else {
			moveFile(id, url);
		}
	}
	
	public void downloadFile(String id, String url) {
		Log.i("NES", "DownloadFile "+id+" : "+url);
		try {
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		// The state is stored before the download starts so that OnDownloadStarted can look it up.
		int token = dm.addTask(id, url, true, true);
		NESDownloadState nState = new NESDownloadState(id, url);
		downloads.put((long) token, nState);
		try {
			dm.startDownload(token);
			Log.i("NES", "StartDownload " + token + " | " + nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// Long.valueOf matches the boxed key type; removing with a plain int would box to
			// Integer and match nothing.
			downloads.remove(Long.valueOf(token));
			failDownloadCB(id);
		}
	}

	public void moveFile(String id, String url){
		Log.i("NES","MoveFile "+id+" : "+url);
	    try {
	        AssetManager aMgr = GameActivity.instance.getAssets();
	        // Here url is an asset path copied to the game path. Success opens the game at once
	        // without the success callback; any exception, including an invalid id, reports
	        // failure.
	        boolean res = copyAsset(aMgr, url, getGamePath(id));
	 
	        if (res) {
	        	GameActivity.instance.openGame(getGamePath(id));
	        }else {
	        	failDownloadCB(id);
			}
	    } catch(Exception e) {
	    	failDownloadCB(id);
	    }
	}

	public String getFolderStorage(){
		return folderStorage;
	}
	
	public String getGamePath(String id){
		// e.g. id "m1" maps to folderStorage + "m1.gba".
		return pathInStorage(id+".gba");
	}
	public String getGameSlotPath(String id, String slot){
		// e.g. id "m1" with slot "2" gives "m1_2.bin", and the image path gives "m1_2.png".
		return pathInStorage(id+"_"+slot+".bin");
	}
	public String getGameImageSlotPath(String id, String slot){
		return pathInStorage(id+"_"+slot+".png");
	}

	private String pathInStorage(String fileName){
		String fPath = folderStorage+fileName;
		try {
			// Canonical paths resolve ".." segments and symlinks. An empty folderStorage, as
			// before init, is treated as the current directory.
			File base = new File(folderStorage.isEmpty() ? "." : folderStorage).getCanonicalFile();
			File target = new File(fPath).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as ".../download2/x" from matching the
			// prefix ".../download".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// e.g. id "../x" gives ".../download/../x.gba", whose canonical form lies outside the
			// base, so it is rejected.
			if (!target.getPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid file name " + fileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file name " + fileName, e);
		}
		return fPath;
	}
	private boolean isGameExists(String id){
		File file = new File(getGamePath(id));
		return file.exists();
	}
	private boolean isGameDownload(String url){
		// A url containing "http" anywhere counts as remote; anything else is taken as an asset
		// path.
		return url.indexOf("http")>-1;
		
	}
	
	public void startDownloadCB(String id){
		GameActivity.instance.callJS(startCB, id);
	}
	public void progressDownloadCB(String id, double percent){
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per", percent);
			GameActivity.instance.callJS(progressCB, obj.toString());
		} catch (Exception e) {
			
		}
	}
	public void successDownloadCB(String id, String url){
		GameActivity.instance.callJS(successCB, id);
	}
	public void failDownloadCB(String id){
		GameActivity.instance.callJS(failCB, id);
	}
	
	/**
	 * On any failure the partial output is deleted and false is returned. The finally block closes
	 * any stream still open after an earlier error.
	 */
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		Log.i("NES", "Copy assest "+fromAssetPath+" -> "+toPath);
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = assetManager.open(fromAssetPath);
	        File outFile = new File(toPath);
	        outFile.createNewFile();
	        out = new FileOutputStream(toPath);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	    } catch(Exception e) {
	        e.printStackTrace();
	        new File(toPath).delete();
	        return false;
	    } finally {
	        try { if (out != null) out.close(); } catch (IOException e) {}
	        try { if (in != null) in.close(); } catch (IOException e) {}
	    }
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Copies the asset with the same file name into file unless the file already exists. Returns
	 * true if it existed or the copy completed; an error while closing the input propagates.
	 */
	private boolean copyAssetDirect(File file) throws Throwable {
	    boolean success = false;
	    if (file.exists()) {
	        success = true;
	    } else {
	        InputStream in = null;
	        OutputStream out = null;
	        try {
	            AssetManager assetManager = GameActivity.instance.getAssets();
	            in = assetManager.open(file.getName());
	            out = new FileOutputStream(file);
	            byte[] buf = new byte[8192];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	            success = true;
	        } catch (Exception e) {
	            e.printStackTrace();
	            file.delete();
	        } finally {
	            if (out != null) {
	                try {
	                    out.close();
	                } catch (IOException e) {
	                }
	            }
	            if (in != null) {
	                in.close();
	            }
	        }
	    }
	    return success;
	}

	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i("NES", "OnDownloadStarted "+taskId+" vs "+downloads.toString());
		// The long taskId is autoboxed to Long and matches the map keys.
		NESDownloadState nState = downloads.get(taskId);
		startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i("NES","OnDownloadPaused "+taskId);
	}
	@Override
	public void onDownloadProcess(long taskId, double percent,
			long downloadedLength) {
		Log.i("NES","onDownloadProcess "+taskId+ " : " +percent + " : "+ downloadedLength);
		NESDownloadState nState = downloads.get(taskId);
		// Stores the latest percent and forwards it as {"id":...,"per":...}.
		nState.per = percent;
		progressDownloadCB(nState.id, percent);
	}
	@Override
	public void OnDownloadFinished(long taskId) {
		// Only logs; the success callback and map cleanup happen in OnDownloadCompleted.
		Log.i("NES","OnDownloadFinished " + taskId);
		
	}
	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i("NES","OnDownloadRebuildStart " + taskId);
	}
	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i("NES","OnDownloadRebuildFinished " + taskId);
	}
	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i("NES","OnDownloadCompleted " + taskId);
		NESDownloadState nState = downloads.get(taskId);
		successDownloadCB(nState.id, nState.url);
		// Removed after reporting, so later callbacks for this task find no entry.
		downloads.remove(taskId);
	}
	@Override
	public void connectionLost(long taskId) {
		Log.i("NES","connectionLost " + taskId);
	}
}
