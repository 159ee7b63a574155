package com.evralix.videoshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.util.FileUtil;
import com.evralix.videoshare.db.Content;
import com.evralix.videoshare.db.FileManager;
import com.evralix.videoshare.db.WechatFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the stored files of one type with multi-selection. The selection map is shared with the
 * adapter.
 */
public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	Handler handler;
	private View layoutLoading;
	private PinnedSectionListView listView;
	private View text_null;
	private SwipeRefreshLayout mSwipeLayout;
	private PinnedSectionAdapter mAdapter;
	/**
	 * Keyed by file path, so selecting the same file twice keeps a single entry.
	 */
	private Map<String, WechatFile> map = new HashMap<String, WechatFile>();//选中的文件列表
	private TextView tvSelected;
	private List<Content> list = new ArrayList<Content>();
	Context ctx = null;
	public Map<String, WechatFile> getMap() {
		return map;
	}

	int type;

	public ChatFragment() {
	}

	public ChatFragment(int type,TextView tvSelected) {
		this.type = type;
		this.tvSelected = tvSelected;
		// The system recreates the fragment through the empty constructor, with these arguments.
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Requires a non-null container.
	    ctx = container.getContext();
	    type = getArguments().getInt("type");
	    tvSelected = (TextView) getActivity().findViewById(R.id.text_selected);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_tab_chat, container, false);
		handler = new Handler();
		listView = (PinnedSectionListView) view.findViewById(R.id.listview);
		layoutLoading = view.findViewById(R.id.layout_loading);
		text_null = view.findViewById(R.id.text_null);
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
		// The adapter gets these same list and map objects, so selection changes show after
		// notifyDataSetChanged.
		mAdapter = new PinnedSectionAdapter(this,view.getContext(), list,map,new Handler(),type);
		listView.setAdapter(mAdapter);
		SharedPreferences sp = ctx.getSharedPreferences("videoshare", Context.MODE_PRIVATE);
	    // The flag is stored per type, e.g. "first_open_2". The first open only scans, while later
	    // opens show stored data first and then rescan.
	    boolean first = sp.getBoolean("first_open_"+type, true);
	    if(first){
	    	sp.edit().putBoolean("first_open_"+type, false).commit();
	    	searchFile();
	    }else{
	    	loadData();
	    	searchFile();
	    }
		return view;
	}

	private void loadData() {
		new Thread(){
			public void run() {
				// list is replaced on the worker thread, and the posted runnable reads the new
				// reference.
				list = FileManager.getData(type);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (list.size() > 0) {
							mAdapter.setList(list);
							mAdapter.notifyDataSetChanged();
							layoutLoading.setVisibility(View.GONE);
							text_null.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
						}else{
							layoutLoading.setVisibility(View.GONE);
							text_null.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
					}
				});

			};
		}.start();
	}

	private void searchFile() {
		new Thread() {
			public void run() {
				// Collecting first means the reload sees newly found files.
				FileManager.collectFiles(type);
				loadData();
				handler.post(new Runnable() {
					@Override
					public void run() {
						mSwipeLayout.setRefreshing(false);
					}
				});

			};
		}.start();
	}

	/**
	 * Each selected file is removed from disk and from FileManager, then the selection is cleared
	 * and the list reloaded. Does nothing when nothing is selected.
	 */
	public void delete() {
		if(!map.isEmpty()) {
			Set<String> keys = map.keySet();
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String key = it.next();
				WechatFile file = map.get(key);
				FileUtil.delete(file.path);
				FileManager.delete(file.path);
			}
			map.clear();
			updateSelectedView();
			loadData();
		}
	}

	public void checkAll(boolean checkAll) {
		if(checkAll){
			if(list==null) return ;
			for(Content content:list){
				// Only type 0 entries carry videos. For them video1 must be non-null, while video2
				// and video3 may be null.
				if(content.type==Content.ITEM){
					map.put(content.video1.path,content.video1);
					if(content.video2!=null){
						map.put(content.video2.path,content.video2);
					}
					if(content.video3!=null){
						map.put(content.video3.path,content.video3);
					}
				}
			}
		}else{
			map.clear();
		}
		mAdapter.notifyDataSetChanged();
		updateSelectedView();
	}

	public void updateSelectedView() {
		// For example, 3 selected files show "已中3个".
		tvSelected.setText("已中"+map.size()+"个");
	}

	public List<Content> getList() {
		return list;
	}

	@Override
	public void onRefresh() {
		searchFile();
	}

}
