/*
 * Plain record of one video: absolute path, yyyy-MM-dd day of last modification, size in bytes and
 * scan type; toString builds the text for log messages.
 */
package com.evralix.videoshare.db;

public class WechatFile {
	public String path;
	public String date;
	public long size;
	public int type;
	
	public WechatFile() {
		
	}
	
	public WechatFile(String path, String date, long size, int type) {
		this.path = path;
		this.date = date;
		this.size = size;
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "path:" + this.path + ";date:" + this.date + ";size:" + this.size + ";type:" + this.type;
	}
}
