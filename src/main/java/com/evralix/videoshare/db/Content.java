/*
 * One list row: a SECTION with a day title, or an ITEM holding up to three videos from that day.
 */
package com.evralix.videoshare.db;

public class Content {
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    public int type;

    public WechatFile video1;
    public WechatFile video2;
    public WechatFile video3;

    public String title;

    public Content(int type) {
	this.type = type;
    }

    public Content(int type, String title) {
	this.type = type;
	this.title = title;
    }
}
