/*
 * Binds a three-tab bottom menu laid out in the host activity. The constructor finds the views
 * before wiring clicks and setting labels, since both use them. Tapping a tab whose screen is not
 * the current activity opens that screen and finishes the current one; tapping the current tab
 * does nothing. showMenu(int) marks which tab is highlighted.
 */
package com.zenmelia.im.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.ui.contacts.IMContactsListActivity;
import com.zenmelia.im.ui.setting.IMSettingActivity;

public class IMMenuBar implements View.OnClickListener {

	public static final int MENU_1 = 1;
	public static final int MENU_2 = 2;
	public static final int MENU_3 = 3;

	private LinearLayout ll_menu_bar;
	private LinearLayout ll_menu1;
	private LinearLayout ll_menu2;
	private LinearLayout ll_menu3;
	private ImageView im_menu1;
	private ImageView im_menu2;
	private ImageView im_menu3;
	private TextView tv_menu1;
	private TextView tv_menu2;
	private TextView tv_menu3;

	private IMBaseActivity activity;

	public IMMenuBar(Activity activity) {
		super();
		// Throws ClassCastException for any activity that is not an IMBaseActivity.
		this.activity = (IMBaseActivity) activity;
		initViews();
		initEvents();
        initText();
	}

	private void initViews() {
		ll_menu_bar = (LinearLayout) activity.findViewById(R.id.ll_menu_bar);
		ll_menu1 = (LinearLayout) activity.findViewById(R.id.ll_menu1);
		ll_menu2 = (LinearLayout) activity.findViewById(R.id.ll_menu2);
		ll_menu3 = (LinearLayout) activity.findViewById(R.id.ll_menu3);
        im_menu1 = (ImageView) activity.findViewById(R.id.im_menu1);
        im_menu2 = (ImageView) activity.findViewById(R.id.im_menu2);
        im_menu3 = (ImageView) activity.findViewById(R.id.im_menu3);
        tv_menu1 = (TextView) activity.findViewById(R.id.tv_menu1);
        tv_menu2 = (TextView) activity.findViewById(R.id.tv_menu2);
        tv_menu3 = (TextView) activity.findViewById(R.id.tv_menu3);

	}

	private void initEvents() {
		ll_menu1.setOnClickListener(this);
		ll_menu2.setOnClickListener(this);
		ll_menu3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ll_menu1) {
			// The instanceof check stops the current screen from reopening itself.
			if (!(activity instanceof IMChatListActivity)) {
				activity.JumpToActivity(IMChatListActivity.class);
				activity.finish();
				// Updates this bar, which belongs to the activity being finished.
				showMenu(MENU_1);
			}
		} else if (id == R.id.ll_menu2) {
			if (!(activity instanceof IMContactsListActivity)) {
				activity.JumpToActivity(IMContactsListActivity.class);
				activity.finish();
                showMenu(MENU_2);
            }
		} else if (id == R.id.ll_menu3) {
				if (!(activity instanceof IMSettingActivity)) {
					activity.JumpToActivity(IMSettingActivity.class);
					activity.finish();
					showMenu(MENU_3);
				}
		}
	}

    /**
     * Also makes the bar visible. Every tab is first reset to unselected with white text, then
     * only the matching one is selected and recolored; an unknown id leaves all three unselected.
     */
    public void showMenu(int menu_id) {
        showMenu();
        ll_menu1.setSelected(false);
        ll_menu2.setSelected(false);
        ll_menu3.setSelected(false);
        im_menu1.setSelected(false);
        im_menu2.setSelected(false);
        im_menu3.setSelected(false);
        tv_menu1.setTextColor(Color.WHITE);
        tv_menu2.setTextColor(Color.WHITE);
        tv_menu3.setTextColor(Color.WHITE);
        switch (menu_id) {
            case MENU_1:
                ll_menu1.setSelected(true);
                im_menu1.setSelected(true);
                tv_menu1.setTextColor(
                        activity.getResources().getColor(R.color.im_menu_select_color));
                break;
            case MENU_2:
                ll_menu2.setSelected(true);
                im_menu2.setSelected(true);
                tv_menu2.setTextColor(
                        activity.getResources().getColor(R.color.im_menu_select_color));
                break;
            case MENU_3:
                ll_menu3.setSelected(true);
                im_menu3.setSelected(true);
                tv_menu3.setTextColor(
                        activity.getResources().getColor(R.color.im_menu_select_color));
                break;
        }
    }

    /**
     * Labels are looked up by resource name through the host activity.
     */
    public void initText() {
        tv_menu1.setText(
                activity.getStringFromName("im_menu_name1"));
        tv_menu2.setText(
                activity.getStringFromName("im_menu_name2"));
        tv_menu3.setText(
                activity.getStringFromName("im_menu_name3"));
    }

	/**
	 * GONE also frees the bar's space in the layout.
	 */
	public void hideMenu() {
		ll_menu_bar.setVisibility(View.GONE);
	}

	public void showMenu() {
		ll_menu_bar.setVisibility(View.VISIBLE);
	}
}
