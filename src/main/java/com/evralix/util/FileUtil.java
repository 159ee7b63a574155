/*
 * Collects file helpers for an Android app: copying an asset or a file to a path, recognizing JPEG
 * and MP4 content from their first bytes, deleting files, and returning folders under external
 * storage after creating them when missing. Leading bytes are turned into lowercase hex by
 * bytesToHexString and compared against known signatures. getFileType reads those signatures from
 * FILE_TYPE_MAP, which the static block fills when the class loads. Most failures are printed or
 * swallowed, so callers get null, false or no effect rather than an exception.
 */
package com.evralix.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileUtil {
	// 缓存文件头信息-文件类型
	public static final Map<String, String> FILE_TYPE_MAP = new HashMap<String, String>();

	// 缓存文件头前缀-文件类型
	public static final Map<String, String> FILE_TYPE_MAP_PREFIX = new HashMap<String, String>();
	/**
	 * Filled by getAllFileType together with FILE_TYPE_MAP, with an mp4 header keyed the same way.
	 */
	public static final Map<String, String> FILE_TYPE_MAP_SUFFIX = new HashMap<String, String>();
	static {
		getAllFileType(); // 初始化文件类型信息
	}

	/**
	 * Loads the whole asset into memory before writing, then overwrites desFile from its start.
	 * I/O errors and running out of memory are printed, not thrown, so a failed copy is silent to
	 * the caller.
	 */
	public static void assetToFile(Context context, String assetsName, File desFile) {
		AssetManager ass = context.getAssets();
		try (InputStream in = ass.open(assetsName)) {

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = -1;

			while ((read = in.read(buffer)) > -1) {
				output.write(buffer, 0, read);
			}
			byte[] allByte = output.toByteArray();
			output.close();
			if (!desFile.exists()) {
				desFile.createNewFile();
			}
			try (DataOutputStream d = new DataOutputStream(new FileOutputStream(desFile))) {
				d.write(allByte);
				d.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	private FileUtil() {
	}
	

	/**
	 * Keys are stored in lowercase, so the lowercased key that getFileType passes to get still
	 * finds its entry.
	 */
	private static void getAllFileType() {
		FILE_TYPE_MAP.put("ffd8ffe000104a464946", "jpg"); // JPEG (jpg)
		FILE_TYPE_MAP_SUFFIX.put("00000000667479706d70", "mp4");
	}

	
	 /**
	 * 将要读取文件头信息的文件的byte数组转换成string类型表示
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		// Each byte is masked to 0..255 and padded to two hex digits, so byte -1 gives "ff" and
		// byte 10 gives "0a". A null or empty array returns null.
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 根据文件头信息获取文件类型
	 */
	public static String getFileType(String filePath) {
		String value = null;
		try (FileInputStream is = new FileInputStream(filePath)) {
			// Ten bytes give a 20-character hex string; if the file is shorter, the unread
			// positions stay zero.
			byte[] b = new byte[10];
			int read = is.read(b, 0, b.length);

			value = bytesToHexString(b);
			System.out.println(value);

			Set<String> keySet = FILE_TYPE_MAP.keySet();
			for (String key : keySet) {
				key = key.toLowerCase();
				// The test works both ways, matching when either string is a prefix of the other.
				// The first match in the map's iteration order wins, and null is returned when
				// nothing matches or reading fails.
				if (key.toLowerCase().startsWith(value.toLowerCase())
						|| value.toLowerCase().startsWith(key.toLowerCase())) {
					return FILE_TYPE_MAP.get(key);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	public static boolean isJPG(String filePath){
		boolean is =false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			byte[] b = new byte[10];
			int read = fis.read(b, 0, b.length);
			fis.close();
			fis = null;
			// Applies the same two-way prefix test as getFileType, but against the jpg signature
			// written inline rather than taken from the map.
			String value = bytesToHexString(b).toLowerCase();
			System.out.println(value);
			is =  "ffd8ffe000104a464946".startsWith(value)||value.startsWith("ffd8ffe000104a464946");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is ;
	}
	public static boolean isMP4(String filePath){
		return isMP4(new File(filePath));
	}
	public static boolean isMP4(File file){
		boolean is =false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			byte[] b = new byte[8];
			int read = fis.read(b, 0, b.length);
			fis.close();
			fis = null;
			String value = bytesToHexString(b).toLowerCase();
			System.out.println(value);
			is =  value.endsWith("66747970");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is ;
	}
	/**
	 * Desktop check that prints the type getFileType finds, or null, for two sample paths.
	 */
	public static void main(String[] args) throws Exception {
		String path = "C:/test/eee.WMV"; // wmv文件
		String type = getFileType(path);
		System.out.println("eee.WMV : " + type);
		System.out.println();

		String path2 = "C:/test/350996.wav"; // wav文件
		String type2 = getFileType(path2);
		System.out.println("350996.wav : " + type2);
		System.out.println();

	}

	static String weichatPath = null;
	public static String getWeichatDir(){
		// Recomputes the path on each call, stores it in the static field and logs it under the
		// "videoshare" tag.
		weichatPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/tencent/MicroMsg/";
		Log.i("videoshare", weichatPath);
		return weichatPath ;
	}
	public static void delete(String file){
		delete(new File(file));
	}
	public static void delete(File file){
		try {
			// Whether the delete succeeded is not reported, and any exception is ignored.
			file.delete();
		} catch (Exception e) {
		}
		
	}
	
	public static String getFavoritePath(){
		// Returns the folder path with a trailing slash after creating any missing folders;
		// getCache below follows the same steps for a sibling folder.
		String p = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "MicroMsg/Favorite/";
		File f = new File(p);
		if(!f.exists()){
			f.mkdirs();
		}
		return p;
	}
	public static String getCache(){
		String p = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "MicroMsg/cache/";
		File f = new File(p);
		if(!f.exists()){
			f.mkdirs();
		}
		return p;
	}
	
	public static void Copy(String oldPath, String newPath) {   
	    // Copying a file onto itself is skipped, because opening the output stream first would
	    // truncate the source before it is read.
	    if(oldPath != null && oldPath.equals(newPath)) return; 
	    try {  
	        int bytesum = 0;  
	        int byteread = 0;  
	        File oldfile = new File(oldPath);  
	        // A missing source leaves newPath untouched. An existing target is overwritten from
	        // the start, and the running byte total is printed after each chunk.
	        if (oldfile.exists()) {
	            try (InputStream inStream = new FileInputStream(oldPath);
	                    FileOutputStream fs = new FileOutputStream(newPath)) {
	                byte[] buffer = new byte[1444];  
	                while ( (byteread = inStream.read(buffer)) != -1) {  
	                    bytesum += byteread;  
	                    System.out.println(bytesum);  
	                    fs.write(buffer, 0, byteread);  
	                }  
	            }
	        }  
	    }  
	    catch (Exception e) {  
	        System.out.println("error  ");  
	        e.printStackTrace();  
	    }  
	}  
}
