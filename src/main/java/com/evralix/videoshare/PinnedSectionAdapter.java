/*
 * Feeds a pinned-section list with two kinds of rows: section title rows, which the list pins, and
 * rows of up to three video thumbnail tiles. getView binds each Content item through a recycled
 * ViewHolder. It stores each video's path on its ImageView and its WechatFile on its tile so that
 * later callbacks can find them. Tile clicks reach onClick, which toggles the file in the
 * path-keyed map shared with the ChatFragment while MainActivity.SETTING is on, and otherwise
 * opens PlayActivity. Thumbnails come from a cached file beside the video, or are extracted one at
 * a time on a background thread and posted back through the handler.
 */
package com.evralix.videoshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralix.util.ImgUtil;
import com.evralix.videoshare.db.Content;
import com.evralix.videoshare.db.WechatFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PinnedSectionAdapter extends BaseAdapter implements  PinnedSectionListView.PinnedSectionListAdapter, View.OnClickListener{
    private List<Content> list;
    private Context context;
    private Handler handler;
    /**
     * Passed unchanged to PlayActivity as its "type" extra when a tile is opened.
     */
    private int type;
    /**
     * The adapter keeps the caller's map object itself, so selections toggled here are the same
     * entries the fragment reads in updateSelectedView.
     */
    public PinnedSectionAdapter (ChatFragment fragment, Context context, List<Content> list,  Map<String, WechatFile> map, Handler handler, int type){
        this.fragment = fragment;
        setList(list);
        this.context = context;
        this.map = map;
        this.handler = handler;
        this.type = type;
    }

    public List<Content> getList() {
        return list;
    }

    /**
     * A null list becomes an empty one, so getCount and getItem never see null; a non-null list is
     * kept by reference, not copied.
     */
    public void setList(List<Content> list) {
        if(list!=null){
            this.list = list;
        }else{
            this.list = new ArrayList<>();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // ListView requires this value to lie in 0..getViewTypeCount()-1, so Content.type must be
        // 0 or 1 for both row kinds.
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Content getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // The pinned list asks this to decide which rows stick to the top; only section rows do.
        return viewType == Content.SECTION;
    }
    private ChatFragment fragment;
    private Map<String, WechatFile> map;
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Builds or recycles a row, sets its spacers from its neighbours, then shows either the
        // title or the three tiles.
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            // Inflating with a null parent means the layout root's own layout params are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item, null);
            holder.top_placeholder = convertView.findViewById(R.id.top_placeholder);
            holder.bottom_placeholder = convertView.findViewById(R.id.bottom_placeholder);
            holder.bottom_line = convertView.findViewById(R.id.bottom_line);

            holder.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layout_title);
            holder.title = (TextView)convertView.findViewById(R.id.title);

            holder.layoutImage = convertView.findViewById(R.id.layout_image);
            holder.layoutImage1 = convertView.findViewById(R.id.layout_image1);
            // Each tile has its own view with id R.id.check, so the checkbox is looked up inside
            // its tile, not in the whole row.
            holder.check1 = (CheckBox)holder.layoutImage1.findViewById(R.id.check);

            holder.layoutImage2 = convertView.findViewById(R.id.layout_image2);
            holder.check2 = (CheckBox)holder.layoutImage2.findViewById(R.id.check);

            holder.layoutImage3 = convertView.findViewById(R.id.layout_image3);
            holder.check3 = (CheckBox)holder.layoutImage3.findViewById(R.id.check);

            // The adapter is the listener for every tile; the tile's tag, set on each bind, tells
            // onClick which file was tapped.
            holder.layoutImage1.setOnClickListener(this);
            holder.layoutImage2.setOnClickListener(this);
            holder.layoutImage3.setOnClickListener(this);

            holder.imageView1 = (ImageView)convertView.findViewById(R.id.imageView1);
            holder.imageView2 = (ImageView)convertView.findViewById(R.id.imageView2);
            holder.imageView3 = (ImageView)convertView.findViewById(R.id.imageView3);

            convertView.setTag(holder);
        }else{
            holder =  (ViewHolder) convertView.getTag();
        }
        // A recycled view may still show spacers from its earlier position, so all three are
        // hidden before the checks below.
        holder.top_placeholder.setVisibility(View.GONE);
        holder.bottom_placeholder.setVisibility(View.GONE);
        holder.bottom_line.setVisibility(View.GONE);
        final Content d = getItem(i);
        // type 1 marks a section title row
        if(i > 0){
            // Example for [section, row, row, section, row]: position 1 follows a section and gets
            // a top spacer, position 2 precedes a section and gets a bottom spacer, and position 4
            // is last and gets the bottom spacer and line. Position 0 gets none.
            if(getItem(i -1).type == Content.SECTION){
                holder.top_placeholder.setVisibility(View.VISIBLE);
            }
            if(i + 1 < getCount()){
                if(getItem(i + 1).type == Content.SECTION){
                    holder.bottom_placeholder.setVisibility(View.VISIBLE);
                }
            }
            if(i + 1  == getCount()){
                holder.bottom_placeholder.setVisibility(View.VISIBLE);
                holder.bottom_line.setVisibility(View.VISIBLE);

            }
        }
        if(d.type == Content.SECTION){
            holder.layoutImage.setVisibility(View.GONE);
            holder.layoutTitle.setVisibility(View.VISIBLE);
            holder.title.setText(d.title == null ? "" : d.title);

        } else {
            holder.layoutTitle.setVisibility(View.GONE);
            holder.layoutImage.setVisibility(View.VISIBLE);
            // The path tag must be set before loadImg, because the background result is only
            // applied if the view's tag still equals that path.
            if(d.video1 != null){
                holder.imageView1.setTag(d.video1.path);
                loadImg(holder.imageView1, d.video1.path);
                holder.layoutImage1.setTag(d.video1);
                if(MainActivity.SETTING){
                    holder.check1.setVisibility(View.VISIBLE);
                    // The checkbox state is read from the shared selection map on every bind,
                    // because a recycled checkbox may hold another file's state.
                    holder.check1.setChecked(map.containsKey(d.video1.path));
                }else {
                    holder.check1.setVisibility(View.GONE);
                }
            }
            if(d.video2 != null){
                holder.imageView2.setTag(d.video2.path);
                loadImg(holder.imageView2, d.video2.path);
                holder.layoutImage2.setTag(d.video2);
                holder.layoutImage2.setVisibility(View.VISIBLE);
                if(MainActivity.SETTING){
                    holder.check2.setVisibility(View.VISIBLE);
                    holder.check2.setChecked(map.containsKey(d.video2.path));
                }else {
                    holder.check2.setVisibility(View.GONE);
                }
            }else {
                // INVISIBLE keeps the empty slot's space in the layout rather than collapsing it.
                holder.layoutImage2.setVisibility(View.INVISIBLE);
            }

            if(d.video3 != null){
                holder.imageView3.setTag(d.video3.path);
                loadImg(holder.imageView3, d.video3.path);
                holder.layoutImage3.setTag(d.video3);
                holder.layoutImage3.setVisibility(View.VISIBLE);
                if(MainActivity.SETTING){
                    holder.check3.setVisibility(View.VISIBLE);
                    holder.check3.setChecked(map.containsKey(d.video3.path));
                }else {
                    holder.check3.setVisibility(View.GONE);
                }
            }else {
                holder.layoutImage3.setVisibility(View.INVISIBLE);
            }

        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The tag is the WechatFile set on this tile in getView.
        WechatFile wf = (WechatFile)view.getTag();
        if(MainActivity.SETTING){
            // Selection is keyed by path: a selected file is removed and unchecked, and any other
            // file is added and checked.
            if(map.containsKey(wf.path)){
                map.remove(wf.path);
                ((CheckBox)view.findViewById(R.id.check)).setChecked(false);
            }else {
                map.put(wf.path, wf);
                ((CheckBox)view.findViewById(R.id.check)).setChecked(true);
            }
            // Lets the fragment refresh its view of the shared selection after every toggle.
            fragment.updateSelectedView();
        }else {
            Intent intent = new Intent();
            intent.setClass(view.getContext(), PlayActivity.class);
            intent.putExtra("video", wf.path);
            intent.putExtra("type", type);
            context.startActivity(intent);
        }

    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder{
        public  View top_placeholder;
        public  View bottom_placeholder;
        public  View bottom_line;

        public LinearLayout layoutTitle;
        public TextView title;

        public View layoutImage;
        public View layoutImage1;
        public CheckBox check1;
        public ImageView imageView1;

        public View layoutImage2;
        public CheckBox check2;
        public ImageView imageView2;

        public View layoutImage3;
        public CheckBox check3;
        public ImageView imageView3;

    }
    /**
     * One thread per adapter, so thumbnail extractions run one at a time in submission order; fast
     * scrolling queues a job for each bound tile without a cached file.
     */
    private  ExecutorService singleThreadExecutor =  Executors.newSingleThreadExecutor();
    /**
     * Shows the thumbnail for a video path. It uses the file path + ".thumb" if that file exists,
     * or else extracts a frame in the background and saves it there for the next bind.
     */
    public void loadImg(final ImageView view, final String video){
        // Clears any bitmap left from the view's earlier row, so the old thumbnail is not shown
        // while the new one loads.
        view.setImageBitmap(null);
        // 通过filepath 找到文件名
        final String fileName = video + ".thumb";
        final File file = new File(fileName);
        // 文件存在
        if (file.exists()) {
            // The cached file is decoded synchronously on the calling thread.
            @SuppressWarnings("deprecation")
            Drawable bd = new BitmapDrawable(context.getResources(), fileName);
            view.setImageDrawable(bd);
        }else {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // If extraction returns null, nothing is posted or saved, so the next bind of
                    // this path tries again.
                    final Bitmap ch = ImgUtil.extractThumbFromMp4(video);
                    if(ch != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The view may have been recycled for another video while the job
                                // waited, so the bitmap is applied only if the tag still names
                                // this path.
                                if(video != null){
                                    Object obj = view.getTag();
                                    if(video.equals(obj.toString())){
                                        view.setImageBitmap(ch);
                                    }
                                }
                            }
                        });
                        // Runs on the worker thread after the post, so the view can show the
                        // bitmap before the file is written.
                        ImgUtil.saveCroppedImage(ch, file);
                    }
                }
            });
        }
    }
}
