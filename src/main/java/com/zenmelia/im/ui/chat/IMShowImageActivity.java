/*
 * Shows one local image full screen from the file path passed in the "data" extra, with a close
 * button that finishes the activity. findIds reads the path and builds the loader options, and
 * initViews uses both to display the image, so findIds has to run first.
 */
package com.zenmelia.im.ui.chat;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

public class IMShowImageActivity extends IMBaseActivity {

    private ImageView iv_pic, im_close;
    private String filepath;
    protected ImageLoader imageLoader;
    private DisplayImageOptions options;
    public IMShowImageActivity() {
        super(R.layout.im_activity_show_image);
    }

    @Override
    public void findIds() {
        iv_pic = (ImageView) findViewById(R.id.iv_pic);
        im_close = (ImageView) findViewById(R.id.im_close);
        filepath = getIntent().getExtras().getString("data");
        // The same default image is shown while loading, for an empty URI and on failure. RGB_565
        // stores two bytes per pixel instead of four, with no alpha.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.im_imapp_chat_default_image)
                .showImageForEmptyUri(R.drawable.im_imapp_chat_default_image)
                .showImageOnFail(R.drawable.im_imapp_chat_default_image)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader= ImageLoader.getInstance();
    }

    @Override
    public void initViews() {
        im_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageLoader.displayImage("file://" + filepath, iv_pic,options);
    }

    @Override
    public void languageChange() {

    }
}
