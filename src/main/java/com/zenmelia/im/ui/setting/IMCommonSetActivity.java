/*
 * Shows the common settings screen. findIds binds the views, initViews wires their clicks,
 * languageChange fills the localized labels, and onClick flips the selected state of three image
 * switches. initViews uses the views bound in findIds, so findIds has to run first. The switch
 * states live only in the views; nothing in this class reads or stores them. The language and
 * clean rows reach onClick without changing anything.
 */
package com.zenmelia.im.ui.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

/**
 * 通用设置
 *
 */
public class IMCommonSetActivity extends IMBaseActivity implements View.OnClickListener {
    private LinearLayout ll_common_clean,ll_common_language;
    private TextView tv_common_clean,tv_common_language;
    private TextView tv_common_language_lable;
    /**
     * Each text label pairs with the image switch of the same suffix: view, record and play.
     */
    private TextView tv_common_view,tv_common_record,tv_common_play;
    private ImageView im_common_view,im_common_record,im_common_play;

    public IMCommonSetActivity() {
        super(R.layout.im_activity_common_set);
    }

    public void findIds() {
        initTitleBar(getStringFromName("im_system_common"));
        tv_common_view = (TextView) findViewById(R.id.tv_common_view);
        im_common_view = (ImageView) findViewById(R.id.im_common_view);

        tv_common_record = (TextView) findViewById(R.id.tv_common_record);
        im_common_record = (ImageView) findViewById(R.id.im_common_record);

        tv_common_play = (TextView) findViewById(R.id.tv_common_play);
        im_common_play = (ImageView) findViewById(R.id.im_common_play);

        ll_common_language = (LinearLayout) findViewById(R.id.ll_common_language);
        tv_common_language_lable = (TextView) findViewById(R.id.tv_common_language_lable);
        tv_common_language = (TextView) findViewById(R.id.tv_common_language);

        ll_common_clean = (LinearLayout) findViewById(R.id.ll_common_clean);
        tv_common_clean  = (TextView)findViewById(R.id.tv_common_clean);
    }
    public void initViews() {
        im_common_view.setOnClickListener(this);
        im_common_record.setOnClickListener(this);
        im_common_play.setOnClickListener(this);
        ll_common_language.setOnClickListener(this);
        // ll_common_clean gets this listener but has no case in onClick, so its clicks fall
        // through the switch with no effect.
        ll_common_clean.setOnClickListener(this);
	}
    public void languageChange() {
        initTitleBar(getStringFromName("im_system_common"));
        // The left title-bar text is set to the settings label im_system_set rather than a back
        // label.
        titlebar.getLeftText().setText(getStringFromName("im_system_set"));

        tv_common_view.setText(getStringFromName("im_common_view"));
        tv_common_record.setText(getStringFromName("im_common_record"));
        tv_common_play.setText(getStringFromName("im_common_play"));
        tv_common_language_lable.setText(getStringFromName("im_common_language"));
        tv_common_clean.setText(getStringFromName("im_common_clean"));
    }


    public void onClick(View v) {
        switch (v.getId()){
            // The language row has its own case but does nothing when tapped.
            case R.id.ll_common_language:
                break;
            // Each image case inverts isSelected: a selected switch becomes unselected and an
            // unselected one becomes selected, so a second tap restores the first state.
            case R.id.im_common_view:
                if(im_common_view.isSelected()){
                    im_common_view.setSelected(false);
                }else {
                    im_common_view.setSelected(true);
                }
                break;
            case R.id.im_common_record:
                if(im_common_record.isSelected()){
                    im_common_record.setSelected(false);
                }else {
                    im_common_record.setSelected(true);
                }
                break;
            case R.id.im_common_play:
                if(im_common_play.isSelected()){
                    im_common_play.setSelected(false);
                }else {
                    im_common_play.setSelected(true);
                }
                break;
        }
    }
}
