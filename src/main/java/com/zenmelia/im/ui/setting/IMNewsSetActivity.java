/*
 * Shows the new-message settings screen. findIds binds the rows, labels and three image switches,
 * initViews wires all six clickable views to onClick, and languageChange fills the localized
 * texts. In onClick the three rows do nothing and each image switch inverts its selected state.
 * initViews reads the views bound in findIds, so findIds must run first. The switch states stay in
 * the views and are neither read nor saved in this class.
 */
package com.zenmelia.im.ui.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

/**
 * 新消息设置
 */
public class IMNewsSetActivity extends IMBaseActivity implements View.OnClickListener {
    /**
     * The music, time and system rows are clickable but have no action in onClick.
     */
    private LinearLayout ll_news_music, ll_news_time, ll_news_system;
    /**
     * Image switches for receive, sound and shark, each paired with the tv_news label of the same
     * suffix.
     */
    private ImageView im_news_receive, im_news_sound, im_news_shark;
    private TextView tv_news_receive, tv_news_sound, tv_news_shark, tv_news_music, tv_news_time, tv_news_content, tv_news_system;

    public IMNewsSetActivity() {
        super(R.layout.im_activity_news_set);
    }

    public void findIds() {
        initTitleBar(getStringFromName("im_system_new"));
        ll_news_music = (LinearLayout) findViewById(R.id.ll_news_music);
        ll_news_time = (LinearLayout) findViewById(R.id.ll_news_time);
        ll_news_system = (LinearLayout) findViewById(R.id.ll_news_system);
        tv_news_receive = (TextView) findViewById(R.id.tv_news_receive);
        tv_news_sound = (TextView) findViewById(R.id.tv_news_sound);
        tv_news_shark = (TextView) findViewById(R.id.tv_news_shark);
        tv_news_music = (TextView) findViewById(R.id.tv_news_music);
        tv_news_time = (TextView) findViewById(R.id.tv_news_time);
        tv_news_system = (TextView) findViewById(R.id.tv_news_system);
        // tv_news_content has no matching switch; it only carries the im_news_content text.
        tv_news_content = (TextView) findViewById(R.id.tv_news_content);
        im_news_receive = (ImageView) findViewById(R.id.im_news_receive);
        im_news_shark = (ImageView) findViewById(R.id.im_news_shark);
        im_news_sound = (ImageView) findViewById(R.id.im_news_sound);
    }

    public void initViews() {
        ll_news_music.setOnClickListener(this);
        ll_news_time.setOnClickListener(this);
        ll_news_system.setOnClickListener(this);
        im_news_receive.setOnClickListener(this);
        im_news_shark.setOnClickListener(this);
        im_news_sound.setOnClickListener(this);
    }

    public void languageChange() {
            initTitleBar(getStringFromName("im_system_new"));
            // The left title-bar text is set to the settings label im_system_set rather than a
            // back label.
            titlebar.getLeftText().setText(getStringFromName("im_system_set"));
            tv_news_receive.setText(getStringFromName("im_news_receive"));
            tv_news_sound.setText(getStringFromName("im_news_sound"));
            tv_news_shark.setText(getStringFromName("im_news_shark"));
            tv_news_music.setText(getStringFromName("im_news_music"));
            tv_news_time.setText(getStringFromName("im_news_time"));
            tv_news_system.setText(getStringFromName("im_new_system"));
            tv_news_content.setText(getStringFromName("im_news_content"));
    }


    public void onClick(View v) {
        switch (v.getId()) {
            // The three row ids share one empty case, so their clicks change nothing.
            case R.id.ll_news_music:
            case R.id.ll_news_time:
            case R.id.ll_news_system:
                break;
            case R.id.im_news_receive:
                // Each switch case flips isSelected, so tapping twice returns to the starting
                // state.
                if (im_news_receive.isSelected()) {
                    im_news_receive.setSelected(false);
                } else {
                    im_news_receive.setSelected(true);
                }
                break;
            case R.id.im_news_sound:
                if (im_news_sound.isSelected()) {
                    im_news_sound.setSelected(false);
                } else {
                    im_news_sound.setSelected(true);
                }
                break;
            case R.id.im_news_shark:
                if (im_news_shark.isSelected()) {
                    im_news_shark.setSelected(false);
                } else {
                    im_news_shark.setSelected(true);
                }
                break;
        }
    }
}
