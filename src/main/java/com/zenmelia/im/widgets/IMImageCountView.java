/*
 * Draws a centered horizontal row of indicator images, one per item, where one position shows the
 * selected image and the rest the default. Callers set the count first, through initWidget or
 * setCountNum, and then call setSelectOrder. An id of -1 means the built-in drawable.
 */
package com.zenmelia.im.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmelia.im.R;

public class IMImageCountView extends LinearLayout {
    private ImageView[] images;
    private int selectid = -1;
    private int defaultid = -1;

    public IMImageCountView(Context context) {
        this(context, null);
    }

    public IMImageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Only affects images created or updated later; images already shown keep their drawable.
     */
    public void setdefalueid(int defaultID) {
        defaultid = defaultID;
    }

    public void setSelectId(int selectID) {
        selectid = selectID;
    }

    /**
     * 初始化
     *
     * @param selectID  选中后显示的 修饰图   想 指定一个 resid
     * @param defaultID 默认的   修饰图   想 指定一个 resid
     * @param count     项目data 数量
     */
    public void initWidget(int selectID, int defaultID, int count) {
        selectid = selectID;
        defaultid = defaultID;
        setCountNum(count);
    }

    public void setCountNum(int count) {
        // Removes the previous row so repeated calls replace it rather than append.
        if (images != null)
            for (int i = 0; i < images.length; i++) {
                removeView(images[i]);
            }
        images = new ImageView[count];
        for (int i = 0; i < images.length; i++) {
            images[i] = new ImageView(getContext());
            images[i].setImageResource(
                    defaultid == -1 ? R.drawable.im_imapp_imagecount_default : defaultid);
            // The 5 px right padding spaces the images apart.
            images[i].setPadding(0, 0, 5, 0);
            addView(images[i]);
        }
    }

    public void setSelectOrder(int order) {
        // Needs setCountNum to have run, since images is null before. An order at or past the
        // count changes nothing; a negative order resets every image to the default.
        if (order < images.length) {
            int i = 0;
            for (ImageView imageView : images) {
                if (i == order) {
                    imageView.setImageResource(
                            selectid == -1 ? R.drawable.im_imapp_imagecount_select : selectid);
                } else {
                    imageView.setImageResource(
                            defaultid == -1 ? R.drawable.im_imapp_imagecount_default
                                    : defaultid);
                }
                i++;
            }
        }
    }
}
