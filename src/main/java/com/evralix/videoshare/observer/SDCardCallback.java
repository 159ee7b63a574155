/*
 * Receives a file event code together with the full path it concerns.
 */
package com.evralix.videoshare.observer;

public interface SDCardCallback {

    /**
     * 监听到文件变化时回调
     */
    public void FileStateChange(int eventId, String path);
}
