package com.ElsaBex;

import android.app.Activity;
import android.os.storage.StorageManager;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class URLPlayerActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so it holds the start time from the most recent header read by any instance.
	 */
	private static int recStartTimeLine = 0;

	private String retrieveHeaderOfRecordFile(File file)
	{
		String strHeader = "";
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			byte []byHead = new byte[32];
			// Only a read of more than 24 bytes is parsed, so that index 23 exists. One read may
			// return fewer than 32 bytes.
			if(is.read(byHead) > 24)
			{
				strHeader = new String(byHead);
				strHeader = strHeader.substring(16, 24);
				// bytes 22 and 23 hold the start time in hundredths of a second
				recStartTimeLine = byteToUnsignedInt(byHead[22])*256 + byteToUnsignedInt(byHead[23]);
				logMsg("      (Retrieve Header of Record file: " + strHeader + " , Start Time: " + recStartTimeLine
						+ " " + recStartTimeLine/100/60 + ":" + recStartTimeLine/100 + ")");
				// The header is kept only when it starts with "$", and is returned without that
				// sign.
				if(strHeader.startsWith("$"))
					strHeader = strHeader.substring(1);
				else
					strHeader = "";
			}
			else
			{
				strHeader = "";
			}
		} catch (IOException e) {
			
			strHeader = "";
			logMsg("      (Exception during Retrieve Header of Record file!)");
			e.printStackTrace();
			return strHeader;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				
				logMsg("      (Exception during Retrieve Header of Record file!)");
				e.printStackTrace();
			}
		}
		return strHeader;
	}

	public static int byteToUnsignedInt(byte b) {
		// Masking maps a negative byte to 0..255, so (byte)0x01 and (byte)0x2C give 1*256+44 = 300
		// above.
		return 0x00 << 24 | b & 0xff;
	} 

	public class StorageList {
		private StorageManager mStorageManager;
		private Method mMethodGetPaths;
		private Method mMethodGetPathsState;

		public StorageList() {
			mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
			try {
				// If either lookup fails, its field stays null.
				mMethodGetPaths = mStorageManager.getClass().getMethod(
						"getVolumePaths");
				mMethodGetPathsState = mStorageManager.getClass().getMethod(
						"getVolumeState", String.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Get Volume paths
		 */
		public String[] getVolumePaths() {
			try {
				return (String[]) mMethodGetPaths.invoke(mStorageManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * Get Volume Path's state
		 */
		public String getVolumeState(String path) {
			try {
				return (String) mMethodGetPathsState.invoke(mStorageManager,
						path);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * Get last Mounted Volume Path
		 */
		public String getlastMountedVolumePath() {
			String[] volumePaths = null;
			String LastMountedVolumePath = null;
			try {
				volumePaths = (String[]) mMethodGetPaths.invoke(mStorageManager);
				int i = volumePaths.length;
				// Scans from the last path downward and stops at the first mounted one; index 0
				// ends the loop without its state being checked.
				while (--i > 0
						&& !getVolumeState(volumePaths[i]).equalsIgnoreCase(
								"mounted"));
				// Only a mounted path whose lowercase form contains "card" is returned, otherwise
				// null. An empty array or a null state throws, is caught below, and also yields
				// null.
				if (getVolumeState(volumePaths[i]).equalsIgnoreCase("mounted")
						&& (volumePaths[i].toLowerCase().contains("card")))
					LastMountedVolumePath = volumePaths[i];
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return LastMountedVolumePath;
		}
	}

	private void logMsg(String msg) {
	}

	public void updateProgress(String msg) {
	}

	private class ProgressUpdateInfo {
		public String mMsg;

		public ProgressUpdateInfo(String pMsg) {
			mMsg = pMsg;
		}
	}

}
