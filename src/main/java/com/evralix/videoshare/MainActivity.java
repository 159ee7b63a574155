/*
 * Shows a ViewPager of ChatFragment lists under a sliding tab underline, with a selection mode for
 * deleting files and buttons that open help pages in LoginActivity. The adapter holds
 * mFragmentList, and the underline's width and left margin are derived from the screen width
 * divided by that list's size. The back button or back key toggles the static SETTING flag, which
 * shows the delete bar and hides the tab strip; delete sums the chosen files' sizes and shows a
 * NoticeDialog animation. While the market check has not passed, a broadcast receiver re-runs
 * updateUI when the config-loaded action arrives, and onDestroy unregisters it.
 */
package com.evralix.videoshare;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.animation.ExplosionField;
import com.evralix.util.StringUtil;
import com.evralix.videoshare.db.WechatFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Only mTimeLineFg is placed in mFragmentList by init, so the pager and the underline math
     * work with one page.
     */
    private ChatFragment mTimeLineFg, mNewFg, mFavoriteFg;// 界面内容区域	

    private ImageView mTabLineIv;// 头部横线
    private ViewPager mPageVp;// 可以切换的界面
    private FragmentAdapter mFragmentAdapter;// viewpager适配器

    /**
     * Pages given to the adapter; its size divides the screen width for the underline, so it must
     * be filled before initTabLineWidthHeight runs.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    private int screenWidth;// 屏幕的宽度
    private int screenHeight;// 屏幕的高度
    private View layoutClear,layoutDelete;
    private TextView tvSelected;

    /**
     * Set in onPageSelected and read by onPageScrolled to pick which drag formula applies.
     */
    private int currentIndex;// 当前界面的index
    private ExplosionField mExplosionField;

    /**
     * Selection-mode flag; being static, it is shared by every instance of this activity and is
     * not reset by onCreate.
     */
    public static boolean SETTING = false;
    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_NEW = 1;
    public static final int TYPE_TIMELINE = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mExplosionField = ExplosionField.attach2Window(this);
        handler = new Handler();
        // Registers only while the market check is pending, so the VIP layout can appear once the
        // config broadcast arrives; otherwise rec stays null, which onDestroy checks before
        // unregistering.
        if(!VApplication.MARKET_CHECKED){
            rec = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && StringUtil.isSame(intent.getAction(), "video.config.loaded")) {
                        updateUI();
                    }

                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("video.config.loaded");
            registerReceiver(rec, filter);
        }
        // Order matters: views are looked up before init uses mPageVp and tvSelected, and init
        // fills the list before the underline width divides by its size.
        findById();

        init();
        updateUI();

        initTabLineWidthHeight();
    }
    Handler handler;
    private BroadcastReceiver rec;

    @Override
    protected void onDestroy() {
        if (rec != null) {
            unregisterReceiver(rec);
        }
        super.onDestroy();
    }

    private void updateUI() {
        // Only ever shows the VIP layout; nothing here hides it again.
        if(VApplication.MARKET_CHECKED)
            findViewById(R.id.layout_vip).setVisibility(View.VISIBLE);
    }

    /**
     * 初始化头部的动画图片
     */
    private void initTabLineWidthHeight() {
        // 获取屏幕分辨率
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;// 获取屏幕分辨率宽度
        // 注意比例如果不完全匹配就会造成锯齿现象，因此，需要用代码的方式来设置
        LinearLayout.LayoutParams cursor_Params = (LinearLayout.LayoutParams) mTabLineIv
                .getLayoutParams();
        // Each tab gets an equal slice; e.g. 1080 px over one page gives a 1080 px underline, over
        // three pages 360 px. Integer division drops any remainder.
        cursor_Params.width = screenWidth / mFragmentList.size();
        mTabLineIv.setLayoutParams(cursor_Params);// 初始化滑动条的宽
    }

    /**
     * 初始化 各项控件
     */
    private void findById() {
        findViewById(R.id.setting).setOnClickListener(this);
        mTabLineIv = (ImageView) findViewById(R.id.id_tab_line_iv);
        mPageVp = (ViewPager) findViewById(R.id.id_page_vp);

        layoutClear= findViewById(R.id.layout_clear);

        layoutDelete = findViewById(R.id.layout_delete);
        layoutDelete.setOnClickListener(this);
        tvSelected = (TextView) findViewById(R.id.text_selected);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_check_all).setOnClickListener(this);
        findViewById(R.id.btn_help_yjzf).setOnClickListener(this);
        findViewById(R.id.btn_help_zdgf).setOnClickListener(this);
        findViewById(R.id.btn_help_dasp).setOnClickListener(this);

    }

    /**
     * ViewPager的加载初始化内容
     */
    private void init() {

        mNewFg = new ChatFragment(TYPE_NEW, tvSelected);
        // After a rotation or a process restore, the pager shows the fragment that the system
        // recreated under the pager's tag, so the list holds that one.
        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_page_vp + ":0");
        mTimeLineFg = restored != null ? (ChatFragment) restored : new ChatFragment(TYPE_TIMELINE, tvSelected);
        // 将要分页显示的View装入数组中
        mFragmentList.add(mTimeLineFg);

        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentList);
        mPageVp.setAdapter(mFragmentAdapter);
        mPageVp.setCurrentItem(0);// viewpager初始默认选中第一页
        // 设置当前页面的状态改变监听事件
        mPageVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float perOffset, int offsetPx) {

                // The margin is the slot of the page being left plus the dragged fraction of one
                // slot. Only page indices 0 to 2 are covered; any other currentIndex and position
                // pair leaves the margin unchanged.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv.getLayoutParams();
                // position页面索引
                // perOffset移动的偏移比例（0-1）
                // offsetPx移动的偏移像素数
                // 判断是否是从珊格一到珊格二
                if (currentIndex == 0 && position == 0) {
                    // Dragging forward, perOffset grows from 0 toward 1; e.g. screenWidth 1080
                    // over three pages gives a 360 px slot, and currentIndex 0 at perOffset 0.5
                    // puts the line at 180.
                    lp.leftMargin = (int) (perOffset * (screenWidth * 1.0 / mFragmentList.size()) + currentIndex
                            * (screenWidth / mFragmentList.size()));
                } else if (currentIndex == 1 && position == 0) {// 判断是否是从珊格二到珊格一
                    // Dragging back, position is one below currentIndex and perOffset falls from 1
                    // toward 0, so the remaining fraction is subtracted; e.g. slot 360,
                    // currentIndex 1, perOffset 0.75 gives -90 + 360 = 270.
                    lp.leftMargin = (int) (-(1 - perOffset) * (screenWidth * 1.0 / mFragmentList.size()) + currentIndex
                            * (screenWidth / mFragmentList.size()));
                } else if (currentIndex == 1 && position == 1) {// 判断是否是从珊格二到珊格三
                    lp.leftMargin = (int) (perOffset * (screenWidth * 1.0 / mFragmentList.size()) + currentIndex
                            * (screenWidth / mFragmentList.size()));
                } else if (currentIndex == 2 && position == 1) {// 判断是否是从珊格三到珊格二
                    lp.leftMargin = (int) (-(1 - perOffset) * (screenWidth * 1.0 / mFragmentList.size()) + currentIndex
                            * (screenWidth / mFragmentList.size()));
                }
                mTabLineIv.setLayoutParams(lp);

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
            }
        });
    }

    /**
     * Looks up the adapter entry at the pager's current position and casts it, so every entry must
     * be a ChatFragment.
     */
    private ChatFragment getCurrentFragment() {
        return (ChatFragment) mFragmentAdapter.getItem(mPageVp.getCurrentItem());
    }

    @Override
    public void onClick(final View v) {
        if(v.getId() == R.id.btn_help_yjzf){
            Intent intent = new Intent(MainActivity.this,LoginActivity.class);
            intent.putExtra("url","http://api.videoshare.example/open/url/redirect/dzg_help_yjzf");
            intent.putExtra("title","朋友圈一键转发");
            startActivity(intent);
        }
        else if(v.getId() == R.id.btn_help_zdgf){
            Intent intent = new Intent(MainActivity.this,LoginActivity.class);
            intent.putExtra("url","http://api.videoshare.example/open/url/redirect/dzg_help_zdzf");
            intent.putExtra("title","朋友圈自动实时转发");
            startActivity(intent);
        }
        else if(v.getId() == R.id.btn_help_dasp){
            Intent intent = new Intent(MainActivity.this,LoginActivity.class);
            intent.putExtra("url","http://api.videoshare.example/open/url/redirect/dzg_help_dasp");
            intent.putExtra("title","朋友圈5分钟超长视频");
            intent.putExtra("DSP",true);
            startActivity(intent);
        }
        else if (v.getId() == R.id.layout_delete) {
            // An empty selection stops here with a toast, so no dialog is shown for zero files.
            if(getCurrentFragment().getMap().isEmpty()){
                Toast.makeText(MainActivity.this,"没有选择任何文件",Toast.LENGTH_SHORT).show();
                return;
            }

            Collection<WechatFile> files = getCurrentFragment().getMap().values();
            // The total is summed before delete() is called, so the dialog reports what was
            // selected; e.g. files of 1000 and 2500 bytes give 3500 for Util.getFormatSize.
            long size = 0L;
            for(WechatFile file:files){
                size+=file.size;
            }
            NoticeDialog noticeDialog = new NoticeDialog(MainActivity.this, R.style.NoticeDialog,handler,mExplosionField, Util.getFormatSize(size));
            // The content view is set before show so NoticeDialog can find its progress and text
            // views when its onStart animation runs.
            noticeDialog.setContentView(R.layout.dialog_clearing);
            noticeDialog.show();
            getCurrentFragment().delete();
        }

        else if(v.getId()==R.id.btn_check_all){
            // The flag and the button label move together; leaving selection mode below resets
            // both to the unselected state.
            checkAll=!checkAll;
            if(checkAll){
                getCurrentFragment().checkAll(true);
                ((TextView)findViewById(R.id.btn_check_all)).setText("全不选");
            }
            else {
                getCurrentFragment().checkAll(false);
                ((TextView) findViewById(R.id.btn_check_all)).setText("全选");
            }
        }

        else if (v.getId() == R.id.setting||v.getId() == R.id.btn_back) {
            // The settings button only opens SettingActivity; only btn_back toggles selection
            // mode.
            if(v.getId() == R.id.setting){
                Intent intent = new Intent(MainActivity.this,SettingActivity.class);
                startActivity(intent);
                return;
            }
            // Entering or leaving the mode clears every check, then the fragment's onResume is
            // invoked directly so it runs with the new SETTING value.
            SETTING = !SETTING;
            if (SETTING) {
                layoutClear.setVisibility(View.VISIBLE);
                getCurrentFragment().checkAll(false);
            } else {
                layoutClear.setVisibility(View.GONE);
                getCurrentFragment().checkAll(false);
                checkAll = false;
                ((TextView)findViewById(R.id.btn_check_all)).setText("全选");
            }
            getCurrentFragment().onResume();
            findViewById(R.id.id_switch_tab_ll).setVisibility(SETTING ? View.GONE
                    : View.VISIBLE);
            findViewById(R.id.layout_clear).setVisibility(SETTING ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_delete).setVisibility(SETTING ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In selection mode, back leaves the mode through the same path as btn_back and consumes
        // the key instead of closing the activity.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(SETTING){
                onClick(findViewById(R.id.btn_back));
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Whether select-all is on; reset to false whenever selection mode is left.
     */
    boolean checkAll = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @SuppressLint("NewApi")
    private void openSetting () {
        // Opens the system usage-access settings screen; the NewApi suppression covers the API
        // level of that action constant.
        Intent locationIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(locationIntent);
    }
}
