/*
 * Scans the directory from FileUtil.getWeichatDir for MP4 files and records each one through one
 * shared BDDatabaseHelper. collectTimelineFiles walks the whole sns/ tree under every subfolder
 * whose name is longer than 31 characters. collectNewFiles lists only the video/ folder of
 * subfolders named with exactly 32 characters. getData reads the records back newest day first and
 * turns them into a section row per day, each followed by item rows of up to three videos.
 */
package com.evralix.videoshare.db;

import com.evralix.util.FileUtil;
import com.evralix.util.StringUtil;
import com.evralix.videoshare.MainActivity;
import com.evralix.videoshare.VApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManager {

    /**
     * Created on first use of the class from the instance VApplication sets in its onCreate, so
     * that must have run before any method here.
     */
    static BDDatabaseHelper helper = new BDDatabaseHelper(VApplication.getInstance());
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public static void collectFiles(int type) {
        // Both scans run whatever the type; the unique path index makes rescanning known files
        // harmless.
        collectTimelineFiles();
        collectNewFiles();
    }

    /**
     * 收集朋友圈文件
     */
    private static void collectTimelineFiles() {
        String path = FileUtil.getWeichatDir();
        if (!StringUtil.isEmpty(path)) {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (StringUtil.isEmpty(files))
                    return;
                for (File file : files) {
                    if (file.isDirectory() && file.getName().length() > 31) {
                        File snsF = new File(file.getAbsolutePath() + "/sns/");
                        if (snsF.exists() && snsF.isDirectory()) {
                            findTimeline(snsF);
                        }
                    }
                }
            }
        }
    }

    private static void findTimeline(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (StringUtil.isEmpty(files))
                return;
            for (File f : files)
                findTimeline(f);
        } else {
            // Every file the MP4 check accepts anywhere in the tree is stored as a timeline video,
            // dated by its last-modified day.
            if (FileUtil.isMP4(dir)) {
                WechatFile file = new WechatFile();
                file.type = MainActivity.TYPE_TIMELINE;
                file.path = dir.getAbsolutePath();
                file.size = dir.length();
                file.date = sdf.format(new Date(dir.lastModified()));
                helper.add(file);
            }
        }
    }

    public static void collectNewFiles() {
        String path = FileUtil.getWeichatDir();
        if (path != null) {
            File toplevel_file = new File(path);
            if (toplevel_file.exists()) {
                File[] files = toplevel_file.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only the video/ folder itself is listed, without descending into its
                        // subfolders.
                        if (file.getName().length() == 32) {
                            File dir = new File(file.getAbsoluteFile()
                                    + File.separator + "video/");
                            File[] videos = dir.listFiles();
                            if (StringUtil.isEmpty(videos))
                                continue;
                            for (File video : videos) {
                                if (FileUtil.isMP4(video)) {
                                    WechatFile wfile = new WechatFile();
                                    wfile.type = MainActivity.TYPE_NEW;
                                    wfile.path = video.getAbsolutePath();
                                    wfile.size = video.length();
                                    wfile.date = sdf.format(new Date(video
                                            .lastModified()));
                                    helper.add(wfile);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static ArrayList<Content> getData(int type) {
        List<WechatFile> files = helper.query(type);
        ArrayList<Content> contents = new ArrayList<Content>();
        int index = 0;
        String lastDate = "";
        // index advances only inside fetchContent or when a missing file is skipped, so each new
        // day first yields a section and then items; days [A, A, A, A, B] give section A,
        // item(0,1,2), item(3), section B, item(4).
        while (index < files.size()) {
            WechatFile file = files.get(index);
            File f = new File(file.path);
            // A file deleted since query ran has its row removed and is left out of the result.
            if (!f.exists()) {
                helper.delete(file.path);
                index++;
                continue;
            }
            String date = file.date;
            if (lastDate.equals(date)) {
                Content c = new Content(Content.ITEM);
                index = fetchContent(c, index, files, lastDate);
                contents.add(c);
            } else {
                lastDate = date;
                Content c = new Content(Content.SECTION, lastDate);
                contents.add(c);
            }
        }
        return contents;
    }

    /**
     * Puts files[index] in the first empty slot and recurses while the day matches. Returns the
     * index of the first file not placed: the list end, a different day, or the one after the
     * third slot.
     */
    private static int fetchContent(Content content, int index,
            List<WechatFile> files, String lastDate) {
        if (index >= files.size())
            return index;

        WechatFile file = files.get(index);
        String date = file.date;
        if (!lastDate.equals(date)) {
            return index;
        } else {
            int ret = index + 1;
            if (content.video1 == null) {
                content.video1 = file;
                return fetchContent(content, ret, files, date);
            } else if (content.video2 == null) {
                content.video2 = file;
                return fetchContent(content, ret, files, date);
            } else if (content.video3 == null) {
                content.video3 = file;
                return ret;
            } else {
                return ret;
            }
        }

    }

    /**
     * Removes only the database row; the file on disk stays in place.
     */
    public static synchronized void delete(String filepath) {
        helper.delete(filepath);
    }

}
