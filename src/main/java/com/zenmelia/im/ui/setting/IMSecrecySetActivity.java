/*
 * Shows the privacy settings screen: four switch-style images whose selected state flips on each
 * tap, plus a blacklist row and a contacts label. findIds binds every field from the
 * im_activity_secrecy_set layout. initViews attaches this activity as the click listener, and
 * languageChange fills every label from getStringFromName, so both of these expect findIds to have
 * run first. The switch state lives only in each ImageView's selected flag; nothing here reads it
 * back or stores it anywhere else.
 */
package com.zenmelia.im.ui.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

/**
 * <p/>
 * 类型说明：隐私设置
 */
public class IMSecrecySetActivity extends IMBaseActivity implements View.OnClickListener {

    private TextView tv_secrecy_add;
    private ImageView im_secrecy_add;
    private TextView tv_secrecy_callback;
    private ImageView im_secrecy_callback;
    private TextView tv_secrecy_serch;
    private ImageView im_secrecy_serch;
    private TextView tv_secrecy_send;
    private ImageView im_secrecy_send;
    private LinearLayout ll_secrecy_black;

    private TextView tv_secrecy_black;

    private TextView tv_secrecy_contacts;

    /**
     * Passes the layout resource to the base class, and the view lookups in findIds rely on that
     * layout holding every id used there.
     */
    public IMSecrecySetActivity() {
        super(R.layout.im_activity_secrecy_set);

    }


    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_system_self"));
        tv_secrecy_add = (TextView) findViewById(R.id.tv_secrecy_add);
        im_secrecy_add = (ImageView) findViewById(R.id.im_secrecy_add);
        tv_secrecy_callback = (TextView) findViewById(R.id.tv_secrecy_callback);
        im_secrecy_callback = (ImageView) findViewById(R.id.im_secrecy_callback);
        tv_secrecy_serch = (TextView) findViewById(R.id.tv_secrecy_serch);
        im_secrecy_serch = (ImageView) findViewById(R.id.im_secrecy_serch);
        tv_secrecy_send = (TextView) findViewById(R.id.tv_secrecy_send);
        im_secrecy_send = (ImageView) findViewById(R.id.im_secrecy_send);
        ll_secrecy_black = (LinearLayout) findViewById(R.id.ll_secrecy_black);
        tv_secrecy_black = (TextView) findViewById(R.id.tv_secrecy_black);
        tv_secrecy_contacts = (TextView) findViewById(R.id.tv_secrecy_contacts);

    }

    @Override
    public void initViews() {
        // Only the four images and the blacklist row take clicks; the text labels stay passive.
        im_secrecy_add.setOnClickListener(this);
        im_secrecy_callback.setOnClickListener(this);
        im_secrecy_serch.setOnClickListener(this);
        im_secrecy_send.setOnClickListener(this);
        ll_secrecy_black.setOnClickListener(this);

    }

    @Override
    public void languageChange() {
        // Resets the title and its left text to the system-settings string, then relabels each
        // row, so a language switch updates every visible text on the screen.
        initTitleBar(getStringFromName("im_system_self"));
        titlebar.getLeftText().setText(getStringFromName("im_system_set"));
        tv_secrecy_contacts.setText(getStringFromName("im_contacts_list"));
        tv_secrecy_add.setText(getStringFromName("im_secrecy_add"));
        tv_secrecy_callback.setText(getStringFromName("im_secrecy_callback"));
        tv_secrecy_serch.setText(getStringFromName("im_secrecy_serch"));
        tv_secrecy_send.setText(getStringFromName("im_secrecy_send"));
        tv_secrecy_black.setText(getStringFromName("im_secrecy_black"));

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, and each branch inverts one image's selected flag. A tap on an
        // unselected switch selects it, and a second tap clears it again; the four switches never
        // affect each other.
        int id = v.getId();
        if (id == R.id.im_secrecy_add) {
            if (im_secrecy_add.isSelected()) {
                im_secrecy_add.setSelected(false);
            } else {
                im_secrecy_add.setSelected(true);
            }
        } else if (id == R.id.im_secrecy_callback) {
            if (im_secrecy_callback.isSelected()) {
                im_secrecy_callback.setSelected(false);
            } else {
                im_secrecy_callback.setSelected(true);
            }
        } else if (id == R.id.im_secrecy_serch) {
            if (im_secrecy_serch.isSelected()) {
                im_secrecy_serch.setSelected(false);
            } else {
                im_secrecy_serch.setSelected(true);
            }
        } else if (id == R.id.im_secrecy_send) {
            if (im_secrecy_send.isSelected()) {
                im_secrecy_send.setSelected(false);
            } else {
                im_secrecy_send.setSelected(true);
            }
        }
    }

}
