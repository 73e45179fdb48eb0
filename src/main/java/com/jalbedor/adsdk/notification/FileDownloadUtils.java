/*
 * A process-wide static registry, keyed by DownloadManager id, of each download's file and whether
 * it came from a banner view or a push. FileDownloadReceiver reads it when a download finishes.
 * Each map is locked on itself for every access.
 */
package com.jalbedor.adsdk.notification;

import android.text.TextUtils;

import java.util.HashMap;

public class FileDownloadUtils {
	
	public static class DownloadFileParams {
		public String filePath;
		public String locationID;
		public String ADPParm;
	}
	
	public static HashMap<Long,DownloadFileParams> downloadFileMap = new HashMap<Long, DownloadFileParams>();
	// download id -> "pvid_..." or "pushid_..." marking the download's origin
	public static HashMap<Long,String> downloadPVPUSHMap = new HashMap<Long,String>();
	/**
	 * A null file records nothing, not even the origin. If both pvid and pushid are non-empty, the
	 * push entry overwrites the pvid one.
	 */
	public static void addFileRecord(long downloadId, DownloadFileParams file,String pvid,String pushid) {
		if(file == null)
			return;
		synchronized (downloadFileMap) {
			downloadFileMap.put(downloadId, file);
		}
		
		synchronized (downloadPVPUSHMap) {
			if(!TextUtils.isEmpty(pvid))
				downloadPVPUSHMap.put(downloadId, "pvid_"+pvid);
			if(!TextUtils.isEmpty(pushid))
				downloadPVPUSHMap.put(downloadId, "pushid_"+pushid);
		}
	}
	
	/**
	 * Removes only the file entry; the origin entry needs removePVPushId.
	 */
	public static void removeFileRecord(long downloadId) {
		synchronized (downloadFileMap) {
			downloadFileMap.remove(downloadId);
		}
	}
	
	
	public static String getPVPushId(long downloadId){
		synchronized (downloadPVPUSHMap) {
			return downloadPVPUSHMap.get(downloadId);
		}
	}
	
	public static void removePVPushId(long downloadId){
		synchronized (downloadPVPUSHMap) {
			downloadPVPUSHMap.remove(downloadId);
		}
	}
	
	public static DownloadFileParams getFileRecord(long downloadId) {
		synchronized (downloadFileMap) {
			return downloadFileMap.get(downloadId);
		}
	}
}
