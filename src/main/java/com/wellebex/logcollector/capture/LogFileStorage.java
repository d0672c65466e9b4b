/*
 * Writes and reads the crash files the collector uploads. A single instance bound to the
 * application context writes under the logs directory, naming each file from the crash time and an
 * extension, so the record and the text of one crash share a stem. fileRead, FileList, getLogFile
 * and deleteUploadLogFile work on any path they are given. Failures are logged and turn into
 * false, null or an empty string rather than exceptions.
 */
package com.wellebex.logcollector.capture;

import android.content.Context;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Crash files under <filesDir>/logs/: last_crash_<time>.log holds the record (JSON), and
 * last_crash_<time>.txt beside it the error text.
 */
public class LogFileStorage {

	private static final String TAG = LogFileStorage.class.getName();
	private static LogFileStorage sInstance;
	private Context mContext;

	private LogFileStorage(Context c) {
		mContext = c.getApplicationContext();
	}

	public static synchronized LogFileStorage getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new LogFileStorage(c);
		}
		return sInstance;
	}

	public boolean saveLogFile2Internal(String time, JSONObject json) {
		return write(time, ".log", json.toString());
	}

	public boolean saveLogFile(String time, String error) {
		return write(time, ".txt", error);
	}

	private boolean write(String time, String ext, String content) {
		File dir = new File(mContext.getFilesDir(), "logs");
		// The result is ignored; if the directory cannot be made, the open below throws and write
		// returns false.
		dir.mkdirs();
		OutputStream out = null;
		try {
			// The same time and extension overwrite the earlier file: time "123" with ".log" gives
			// last_crash_123.log.
			out = new FileOutputStream(new File(dir, "last_crash_" + time + ext));
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			LogUtils.e(TAG, "save " + time + ext + ": " + e.getMessage());
			return false;
		} finally {
			close(out);
		}
	}

	public String fileRead(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			// The buffer is sized from the file length at call time, so bytes added after this
			// point are not read.
			byte[] data = new byte[(int) new File(path).length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				// read may return fewer bytes than asked, hence the loop; -1 means the file got
				// shorter, and only the n bytes read are decoded.
				if (r < 0) {
					break;
				}
				n += r;
			}
			return new String(data, 0, n, "UTF-8");
		} catch (IOException e) {
			LogUtils.e(TAG, "read " + path + ": " + e.getMessage());
			// An empty string, not null, for a missing or unreadable file.
			return "";
		} finally {
			close(in);
		}
	}

	public boolean deleteUploadLogFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Full paths of the files in dir whose name ends with "." + ext; null when dir is not there.
	 */
	public ArrayList<String> FileList(String dir, String ext) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when dir is missing, is not a directory or cannot be read.
		if (files == null) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		for (File f : files) {
			// ext is given without the dot: "log" matches a.log but not a.txt or a directory named
			// x.log.
			if (f.isFile() && f.getName().endsWith("." + ext)) {
				result.add(f.getAbsolutePath());
			}
		}
		return result;
	}

	public File getLogFile(String path) {
		File f = new File(path);
		return f.exists() ? f : null;
	}

	/**
	 * Null is allowed for a stream that never opened; close errors are logged and swallowed so the
	 * finally blocks do not throw.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogUtils.e(TAG, e.getMessage());
			}
		}
	}
}
