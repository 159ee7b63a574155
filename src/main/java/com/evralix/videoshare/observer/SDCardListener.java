/*
 * Watches one directory path and forwards file-creation events to an optional callback. It passes
 * on the directory path joined with the event's relative name.
 */
package com.evralix.videoshare.observer;

import android.os.FileObserver;
import android.util.Log;

public class SDCardListener extends FileObserver {

    private String rootPath;

    private SDCardCallback listener;

    public SDCardListener(String path) {
        super(path);
        rootPath = path;
    }

    public String getPath() {
        return rootPath;
    }

    public void setCallback(SDCardCallback listener){
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {

        Log.e("ALL_EVENTS", "event=" + event + "path:" + path);
        //event(256)是新建文件,收到后回调给主界面
        if(event == FileObserver.CREATE){
            if(listener != null)
                listener.FileStateChange(event, rootPath + "/" + path);
        }
    }
}
