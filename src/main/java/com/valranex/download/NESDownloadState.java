/*
 * Holds one download's game id, source url, latest progress percent and state code, and prints
 * them pipe-separated for logging.
 */
package com.valranex.download;

public class NESDownloadState {
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_FAIL = 1;
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_PAUSE = 3;
	public double per;
	public int state;
	public String url;
	public String id;
	
	public NESDownloadState(String _id, String _url){
		id = _id;
		url = _url;
		per = 0;
		state = STATE_DOWNLOADING;
	}
	
	@Override
	public String toString(){
		return id+"|"+per+"|" + state;
	}
}
