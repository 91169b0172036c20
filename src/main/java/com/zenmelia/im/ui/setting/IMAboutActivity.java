/*
 * Shows the about screen from its layout with a localized title bar; its click handler does
 * nothing.
 */
package com.zenmelia.im.ui.setting;

import android.view.View;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

/**
 * 关于界面
 *
 */
public class IMAboutActivity extends IMBaseActivity implements View.OnClickListener {

    public IMAboutActivity() {
        super(R.layout.im_activity_about);
    }

    public void findIds() {
        initTitleBar(getStringFromName("im_system_about"));
    }
    public void initViews() {
	}
    /**
     * Resets the title and sets the left title-bar text to the localized back label, so a language
     * switch relabels both.
     */
    public void languageChange() {
        initTitleBar(getStringFromName("im_system_about"));
        titlebar.getLeftText().setText(getStringFromName("im_back"));
    }


    public void onClick(View v) {
    }
}
