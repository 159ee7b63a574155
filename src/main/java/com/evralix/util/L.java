/*
 * Forwards log calls to android.util.Log only while VApplication.DEBUG is true and the text is not
 * null. Each level has a plain form and a Throwable form. toSD appends timestamped lines to a log
 * file on external storage under the same debug switch.
 */
package com.evralix.util;

import android.os.Environment;
import android.util.Log;

import com.evralix.videoshare.VApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class L {
	private final static String TAG = "[LM-L]";
	/**
	 * Shared by all toSD calls; SimpleDateFormat is not thread-safe, and the synchronized toSD
	 * keeps it to one thread at a time.
	 */
	private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static void v(String tag, String text) {
		if (VApplication.DEBUG && text != null) {
			Log.v(tag, text);
		}
	}

	public static void v(String tag, String text, Throwable t) {
		if (VApplication.DEBUG && text != null) {
			Log.v(tag, text, t);
		}
	}

	public static void d(String tag, String text) {
		if (VApplication.DEBUG && text != null) {
			Log.d(tag, text);
		}
	}

	public static void d(String tag, String text, Throwable t) {
		if (VApplication.DEBUG  && text != null) {
			Log.d(tag, text, t);
		}
	}

	public static void i(String tag, String text) {
		if (VApplication.DEBUG && text != null) {
			Log.i(tag, text);
		}
	}

	public static void i(String tag, String text, Throwable t) {
		if (VApplication.DEBUG && text != null) {
			Log.i(tag, text, t);
		}
	}

	public static void w(String tag, String text) {
		if (VApplication.DEBUG && text != null) {
			Log.w(tag, text);
		}
	}

	public static void w(String tag, String text, Throwable t) {
		if (VApplication.DEBUG && text != null) {
			Log.w(tag, text, t);
		}
	}

	public static void e(String tag, String text) {
		if (VApplication.DEBUG && text != null) {
			Log.e(tag, text);
		}
	}

	public static void e(String tag, String text, Throwable t) {
		if (VApplication.DEBUG && text != null) {
			Log.e(tag, text, t);
		}
	}
	
	/**
	 * Synchronized so that lines from different threads are not interleaved and the shared
	 * formatter is used by one thread at a time.
	 */
	public static synchronized void toSD(String tag,String txt){
		if(VApplication.DEBUG && txt != null){
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() ;
			path += "/videoshare/";
			StringBuilder path1 = new StringBuilder(path);
			try {
				File f = new File(path1.toString());
				if(!f.exists()){
					w(TAG, "create log folder "+path1.toString());
					// mkdir creates only the last folder level.
					f.mkdir();
				}
				path1.append("log.txt");
				f = new File(path1.toString());
				if(!f.exists()){
					w(TAG,"create log file "+path1.append("log.txt").toString());
					f.createNewFile();
				}
				RandomAccessFile r = new RandomAccessFile(f, "rw");
				// Seeking to the current length appends, so earlier lines are kept.
				r.seek(f.length());
				long now = System.currentTimeMillis();
				Date d = new Date(now);
				// Each line holds the formatted time, then "## ", the tag, "#" and the text,
				// ending in a newline; bytes use the platform default charset.
				r.write((sdf.format(d)+"## "+tag+"#"+txt+"\n").getBytes());
				r.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			i(tag, txt);
		}
	}
}
