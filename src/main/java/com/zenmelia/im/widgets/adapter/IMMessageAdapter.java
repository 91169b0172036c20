/*
 * Binds a chat conversation's messages to list rows that each hold both an incoming and an
 * outgoing bubble, showing one side depending on whether the message came from the friend. getView
 * picks text, voice or image content for each message and tags every bubble view with its message
 * so the shared listeners can read it back on tap. Images come from local files through the shared
 * ImageLoader, whose completion callback resizes the bubble to fit the picture. Voice taps play
 * through one MediaPlayer held by the adapter, while long presses and retry taps are handed to the
 * MessageLongClick passed in at construction.
 */
package com.zenmelia.im.widgets.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.chat.IMShowImageActivity;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMExpressionUtil;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IMMessageAdapter extends IMBaseListAdapter<IMChatMessageModel> {

	/**
	 * Single player shared by every voice bubble, so at most one clip plays at a time; null when
	 * nothing is loaded.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * Screen density from the display metrics, used in onLoadingComplete to turn dp sizes into
	 * pixels.
	 */
	private float mDensity = 0;
	private String friend;
	private String friendName;
	private String selfName;
	
	/**
	 * Avatar bitmaps filled in asynchronously by the constructor's callbacks; they stay null until
	 * a load returns a non-null bitmap.
	 */
	private Bitmap friendBit;
	private Bitmap userbit;
	
	private MessageLongClick longClick;
	private IMAsyncImageLoader imageload;
	
	/**
	 * Configures image loading, resolves both display names and starts the avatar loads; any
	 * message whose sender is not friend is drawn as the user's own.
	 */
	public IMMessageAdapter(Context context, List<IMChatMessageModel> list,
			String selfuser, String friend, MessageLongClick longClick) {
		super(context, list);

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();  
		mDensity = dm.density;  
		
		// LIFO processing means the most recently requested images load first, which favours rows
		// just scrolled into view; cached files are named by MD5 under IMConfig.APPPATH.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
		        .denyCacheImageMultipleSizesInMemory()
		        .discCacheFileNameGenerator(new Md5FileNameGenerator())
		        .tasksProcessingOrder(QueueProcessingType.LIFO)
		        .discCache(new UnlimitedDiscCache(new File(IMConfig.APPPATH)))
				.build();
	    ImageLoader.getInstance().init(config);
	    // The same default picture covers loading, an empty URI and failure, so an image bubble
	    // never shows blank or stale content.
	    options = new DisplayImageOptions.Builder()
		    .showStubImage(R.drawable.im_imapp_chat_default_image)
		    .showImageForEmptyUri(R.drawable.im_imapp_chat_default_image)
		    .showImageOnFail(R.drawable.im_imapp_chat_default_image)
		    .cacheInMemory(true)
		    .cacheOnDisc(true)
		    .bitmapConfig(Bitmap.Config.ARGB_8888)
		    .build();
	    imageLoader = ImageLoader.getInstance();
	    
		this.longClick = longClick;
		this.friend = friend;
		
		// The nickname is used when present and non-empty, otherwise IMStringUtil.getName derives
		// a name from the id.
		IMUserModel selfInfo = IMUserOperate.getInstance().getUserInfo(selfuser);
		if(selfInfo != null && !TextUtils.isEmpty(selfInfo.getNickName())){
			this.selfName = selfInfo.getNickName();
		}else{
			this.selfName = IMStringUtil.getName(selfuser);
		}
		
		IMUserModel friednInfo = IMUserOperate.getInstance().getUserInfo(friend);
		if(friednInfo != null && !TextUtils.isEmpty(friednInfo.getNickName())){
			this.friendName = friednInfo.getNickName();
		}else{
			this.friendName = IMStringUtil.getName(friend);
		}
		
		imageload = new IMAsyncImageLoader();
		// The callbacks only store the bitmap and do not refresh the list, so a row shows the
		// avatar only once it is bound again after the load finishes.
		imageload.loadBitMap(friend, new IMAsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if(imageBitmap != null){
					friendBit = imageBitmap;
				}
			}
		});
		
		imageload.loadBitMap(selfuser, new IMAsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if(imageBitmap != null){
					userbit = imageBitmap;
				}
			}
		});
	}

	/**
	 * Rows are recycled, so every visibility, drawable, layout size and tag that any message type
	 * changes is set again on each bind; skipping one would leave the previous message's state in
	 * the row.
	 */
	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;

		// The holder is created once per inflated row and kept as the view's tag, and listeners
		// are attached only at that point because they read the message from tags set later.
		if (rowView == null) {
			holder = new ViewHolder();

			rowView = mInflater.inflate(R.layout.im_item_message_list, null);

			holder.im_friend_icon = (ImageView)rowView.findViewById(R.id.im_friend_icon);
			holder.tv_friend_name = (TextView)rowView.findViewById(R.id.tv_friend_name);
			holder.ll_from_msg = (LinearLayout)rowView.findViewById(R.id.ll_from_msg);
			holder.tv_message_from = (TextView)rowView.findViewById(R.id.tv_message_from);
			holder.tv_message_from.setOnClickListener(onclickListener);
			holder.im_message_from = (ImageView)rowView.findViewById(R.id.im_message_from);
			holder.im_message_from.setOnClickListener(imageOnclickListener);
			holder.tv_from_time = (TextView)rowView.findViewById(R.id.tv_from_time);
			holder.im_user_icon = (ImageView)rowView.findViewById(R.id.im_user_icon);
			holder.tv_user_name = (TextView)rowView.findViewById(R.id.tv_user_name);
			holder.ll_to_msg = (LinearLayout)rowView.findViewById(R.id.ll_to_msg);
			holder.tv_message_to = (TextView)rowView.findViewById(R.id.tv_message_to);
			holder.tv_message_to.setOnClickListener(onclickListener);
			// Only outgoing bubbles take long presses; incoming ones respond to taps only.
			holder.tv_message_to.setOnLongClickListener(longclickListener);
			holder.im_message_to = (ImageView)rowView.findViewById(R.id.im_message_to);
			holder.im_message_to.setOnClickListener(imageOnclickListener);
			holder.im_message_to.setOnLongClickListener(longclickListener);
			holder.tv_to_time = (TextView)rowView.findViewById(R.id.tv_to_time);
			holder.tv_to_state = (TextView)rowView.findViewById(R.id.tv_to_state);
			holder.im_file_send_fail = (ImageView)rowView.findViewById(R.id.im_file_send_fail);
			holder.im_file_send_fail.setOnClickListener(failOnClockListener);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		IMChatMessageModel data = mList.get(position);
		// getFromjid must not be null; any sender other than friend falls to the outgoing branch.
		if (data.getFromjid().equals(friend)) {
			holder.im_friend_icon.setVisibility(View.VISIBLE);
			holder.im_user_icon.setVisibility(View.GONE);
			holder.ll_from_msg.setVisibility(View.VISIBLE);
			holder.ll_to_msg.setVisibility(View.GONE);
			holder.tv_friend_name.setVisibility(View.VISIBLE);
			holder.tv_user_name.setVisibility(View.GONE);
			holder.tv_friend_name.setText(friendName);

			if(data.getType() != null && data.getType().equals("voice")){
				holder.tv_message_from.setVisibility(View.VISIBLE);
				holder.im_message_from.setVisibility(View.GONE);
				// The duration is followed by a space and two commas, and the span covers just the
				// commas: for a longtime of 12 the text "12 ,," has length 5 and the span runs
				// from index 3 to 5.
				SpannableString msp = new SpannableString(data.getLongtime() + " ,,");
				msp.setSpan(new SuperscriptSpan(), (String.valueOf(data.getLongtime()).length()+1), (String.valueOf(data.getLongtime()).length()+3), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_message_from.setText(msp);
				Drawable voiceIcon = activity.getResources().getDrawable(R.drawable.im_imapp_receive_voice);
				// setCompoundDrawables uses the drawable's own bounds, so they are set first; the
				// incoming icon sits to the left of the text.
				voiceIcon.setBounds(0, 0, 16, 18);
				holder.tv_message_from.setCompoundDrawablePadding(10);
				holder.tv_message_from.setCompoundDrawables(voiceIcon, null, null, null);  
			}else{
				// Clears a voice icon a recycled row may still carry from an earlier voice
				// message.
				holder.tv_message_from.setCompoundDrawables(null, null, null, null);
				if(data.getType() != null && data.getType().equals("image")){
					holder.tv_message_from.setVisibility(View.GONE);
					holder.im_message_from.setVisibility(View.VISIBLE);
					holder.im_message_from.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					holder.im_message_from.setImageResource(R.drawable.im_imapp_chat_default_image);
					// data.getFile() is a local path, turned into a file URI for the loader.
					imageLoader.displayImage("file://" + data.getFile(),  
							holder.im_message_from, options, imageLoadingListener);
				}else{
					holder.tv_message_from.setVisibility(View.VISIBLE);
					holder.im_message_from.setVisibility(View.GONE);
					
					// If the expression conversion throws, the raw body is shown instead.
					try{
						SpannableString spannableString = IMExpressionUtil.getExpressionString(activity, data.getBody());
						holder.tv_message_from.setText(spannableString);
					}catch(Exception e){
						e.printStackTrace();
						holder.tv_message_from.setText(data.getBody());
					}
				}
			}
			
			// The click listeners read the message back from these tags, so they must be set on
			// every bind.
			holder.tv_message_from.setTag(data);
			holder.im_message_from.setTag(data);
			
			Date nowdate = new Date(System.currentTimeMillis());
			Date date = new Date(mList.get(position).getTime());
			
			// Messages from today's calendar day show the im_today string before HH:mm:ss; older
			// ones show month and day as well, for example "03-07 14:05:09".
			if((nowdate.getYear() == date.getYear()) && (nowdate.getMonth() == date.getMonth()) && (nowdate.getDate() == date.getDate())){
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				String str_date = sdf.format(date);
				
				holder.tv_from_time.setText(activity.getStringFromName("im_today")+str_date);
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
				String str_date = sdf.format(date);
				holder.tv_from_time.setText(str_date);
			}
			if (friendBit != null) {
				holder.im_friend_icon.setImageBitmap(friendBit);
			}
		} else {
			holder.im_friend_icon.setVisibility(View.GONE);
			holder.im_user_icon.setVisibility(View.VISIBLE);
			holder.ll_from_msg.setVisibility(View.GONE);
			holder.ll_to_msg.setVisibility(View.VISIBLE);
			holder.tv_friend_name.setVisibility(View.GONE);
			holder.tv_user_name.setVisibility(View.VISIBLE);
			holder.tv_user_name.setText(IMStringUtil.getName(selfName));
			// The retry icon is hidden first and shown below only when the state is "fail".
			holder.tv_to_state.setVisibility(View.GONE);
			holder.im_file_send_fail.setVisibility(View.GONE);
			// getState must not be null; "send" means in progress and any other value counts as
			// sent.
			if(data.getState().equals("fail")){
				holder.tv_to_state.setText("发送失败");
				holder.tv_to_state.setVisibility(View.GONE);
				holder.im_file_send_fail.setVisibility(View.VISIBLE);
			}else if(data.getState().equals("send")){
				holder.tv_to_state.setText("发送中");
			}else{
				holder.tv_to_state.setText("发送成功");
			}
			if(data.getType() != null && data.getType().equals("voice")){
				holder.tv_message_to.setVisibility(View.VISIBLE);
				holder.im_message_to.setVisibility(View.GONE);
				SpannableString msp = new SpannableString(data.getLongtime() + " ,,");
				msp.setSpan(new SuperscriptSpan(), (String.valueOf(data.getLongtime()).length()+1), (String.valueOf(data.getLongtime()).length()+3), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_message_to.setText(msp);
				
				Drawable voiceIcon = activity.getResources().getDrawable(R.drawable.im_imapp_send_voice);
				voiceIcon.setBounds(0, 0, 16, 18);
				holder.tv_message_to.setCompoundDrawablePadding(10);
				// The outgoing voice icon sits on the right of the text, mirroring the incoming
				// bubble.
				holder.tv_message_to.setCompoundDrawables(null, null, voiceIcon, null);  
			}else{
				holder.tv_message_to.setCompoundDrawables(null, null, null, null);
				if(data.getType() != null && data.getType().equals("image")){
					holder.tv_message_to.setVisibility(View.GONE);
					holder.im_message_to.setVisibility(View.VISIBLE);
					holder.im_message_to.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					holder.im_message_to.setImageResource(R.drawable.im_imapp_chat_default_image);
					imageLoader.displayImage("file://" + data.getFile(),  
							holder.im_message_to, options, imageLoadingListener);
				}else{
					holder.tv_message_to.setVisibility(View.VISIBLE);
					holder.im_message_to.setVisibility(View.GONE);
					
					try{
						SpannableString spannableString = IMExpressionUtil.getExpressionString(activity, data.getBody());
						holder.tv_message_to.setText(spannableString);
					}catch(Exception e){
						e.printStackTrace();
						holder.tv_message_to.setText(data.getBody());
					}
				}
			}
			
			holder.tv_message_to.setTag(data);
			holder.im_message_to.setTag(data);
			// The retry icon carries the message too, for failOnClockListener.
			holder.im_file_send_fail.setTag(data);
			
			Date nowdate = new Date(System.currentTimeMillis());
			Date date = new Date(mList.get(position).getTime());
			if((nowdate.getYear() == date.getYear()) && (nowdate.getMonth() == date.getMonth()) && (nowdate.getDate() == date.getDate())){
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				String str_date = sdf.format(date);
				
				holder.tv_to_time.setText(activity.getStringFromName("im_today")+str_date);
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
				String str_date = sdf.format(date);
				holder.tv_to_time.setText(str_date);
			}
			
			if (userbit != null) {
				holder.im_user_icon.setImageBitmap(userbit);
			}
		}

		return rowView;
	}

	private View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IMChatMessageModel msg = (IMChatMessageModel) v.getTag();
			// Taps on non-voice text bubbles do nothing here.
			if(msg.getType() != null && msg.getType().equals("voice")){
				// Any clip already loaded is stopped and released before a new player is made, so
				// tapping another voice bubble, or the same one, restarts playback from the tapped
				// clip.
				if (mPlayer != null) {
					if (mPlayer.isPlaying())
						mPlayer.stop();

					mPlayer.reset();
					mPlayer.release();
					mPlayer = null;
				}

				mPlayer = new MediaPlayer();
				// A clip that has played to its end gives its player back.
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						mPlayer = null;
					}
				});
				// A missing or unreadable file shows a toast; mPlayer then remains a prepared-less
				// player until the next tap replaces it.
				try {
					mPlayer.setDataSource(msg.getFile());
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
					activity.showToast("文件不存在");
				}
			}
		}
	};
	
	private View.OnClickListener failOnClockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Image failures go to imageFailClickTouch; voice and every other type go to
			// textFailClickTouch. Nothing happens without a callback.
			IMChatMessageModel msg = (IMChatMessageModel) v.getTag();
			if(longClick != null){
				if(msg.getType() != null && msg.getType().equals("image")){
					longClick.imageFailClickTouch(msg);
				}else if(msg.getType() != null && msg.getType().equals("voice")){
					longClick.textFailClickTouch(msg);
				}else{
					longClick.textFailClickTouch(msg);
				}
			}
		}
	};
	
	private View.OnClickListener imageOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			IMChatMessageModel msg = (IMChatMessageModel) v.getTag();
			// The viewer opens only when the file exists and is non-empty; otherwise a toast is
			// shown.
			if(msg.getType() != null && msg.getType().equals("image")){
				File file = new File(msg.getFile());
				if(file.exists() && file.length() > 0){
					activity.JumpToActivity(IMShowImageActivity.class, msg.getFile());
				}else{
					activity.showToast("文件不存在");
				}
			}
		}
	};
	
	private View.OnLongClickListener longclickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Without a callback the press is still consumed but has no effect.
			if(longClick != null){
				IMChatMessageModel msg = (IMChatMessageModel) v.getTag();
				if(msg.getType() != null && msg.getType().equals("image")){
					longClick.imagelongClickTouch(msg);
				}else{
					longClick.textlongClickTouch(msg);
				}
			}
			// The long press is consumed, so the view's click listener does not also run when the
			// finger lifts.
			return true;
		}
	};
	
	/**
	 * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView im_friend_icon;
		TextView tv_friend_name;
		LinearLayout ll_from_msg;
		TextView tv_message_from;
		TextView tv_from_time;
		ImageView im_message_from;
		ImageView im_user_icon;
		TextView tv_user_name;
		LinearLayout ll_to_msg;
		TextView tv_message_to;
		TextView tv_to_time;
		TextView tv_to_state;
		ImageView im_message_to;
		ImageView im_file_send_fail;
	}
	
	/**
	 * Both set in the constructor; imageLoader is the shared singleton instance.
	 */
	protected DisplayImageOptions options;
    protected ImageLoader imageLoader;
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
		// Nothing is resized on failure, so the bubble keeps the wrap-content size set in getView
		// and the options' default picture.
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			
			// Resize the bubble to fit the loaded image; sent and received bubbles differ only in padding
			if (loadedImage != null && view != null) {   
			    // Only im_message_to is checked, so every other view, in practice the incoming
			    // im_message_from, takes the second branch.
			    if(view.getId() == R.id.im_message_to){
			    	// An image under 133x100 in either orientation keeps its own size in dp, plus
			    	// 25dp of width and 20dp of height for the padding.
			    	if((loadedImage.getWidth() < 133 && loadedImage.getHeight() < 100) || (loadedImage.getWidth() < 100 && loadedImage.getHeight() < 133)){
			    		view.setLayoutParams(new LinearLayout.LayoutParams((int)(loadedImage.getWidth()*mDensity+mDensity*25), 
							    (int)(loadedImage.getHeight()*mDensity+mDensity*20)));
			    	}else{
			    		// Larger images are scaled to a fixed side, keeping aspect ratio: with
			    		// density 2 a 400x300 picture gets width 316px and h = 158*2*300/400 =
			    		// 237, so height 237+40 = 277px. Square images fall to the else branch.
			    		if(loadedImage.getWidth() > loadedImage.getHeight()){
			    			int h = (int)(158*mDensity*loadedImage.getHeight()/loadedImage.getWidth());
			    			view.setLayoutParams(new LinearLayout.LayoutParams((int)(158*mDensity), 
								    (int)(h+mDensity*20)));
			    		}else{
			    			// A 300x400 picture at density 2 gives w = 153*2*300/400 = 229 after
			    			// truncation, so the bubble is 229+50 = 279px wide and 306px high.
			    			int w = (int)(153*mDensity*loadedImage.getWidth()/loadedImage.getHeight());
			    			view.setLayoutParams(new LinearLayout.LayoutParams((int)(w+mDensity*25), 
								    (int)(153*mDensity)));
			    		}
			    	}
			    	// Outgoing padding is 9dp left and 16dp right, leaving room on the side toward
			    	// the bubble's tail.
			    	view.setPadding((int)(9*mDensity), (int)(10*mDensity), (int)(16*mDensity), (int)(10*mDensity));
			    }else{
			    	if((loadedImage.getWidth() < 133 && loadedImage.getHeight() < 100) || (loadedImage.getWidth() < 100 && loadedImage.getHeight() < 133)){
			    		view.setLayoutParams(new LinearLayout.LayoutParams((int)(loadedImage.getWidth()*mDensity+mDensity*25), 
							    (int)(loadedImage.getHeight()*mDensity+mDensity*20)));
			    	}else{
			    		// Same scaling as the outgoing branch; only the padding set below differs.
			    		if(loadedImage.getWidth() > loadedImage.getHeight()){
			    			int h = (int)(158*mDensity*loadedImage.getHeight()/loadedImage.getWidth());
			    			view.setLayoutParams(new LinearLayout.LayoutParams((int)(158*mDensity), 
								    (int)(h+mDensity*20)));
			    		}else{
			    			int w = (int)(153*mDensity*loadedImage.getWidth()/loadedImage.getHeight());
			    			view.setLayoutParams(new LinearLayout.LayoutParams((int)(w+mDensity*25), 
								    (int)(153*mDensity)));
			    		}
			    	}
			    	// Incoming padding is 16dp left and 20dp right, with 10dp top and bottom as in
			    	// the outgoing case.
			    	view.setPadding((int)(16*mDensity), (int)(10*mDensity), (int)(20*mDensity), (int)(10*mDensity));
			    }
			    ((ImageView)view).setImageBitmap(loadedImage);   
			}
			
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	
	/**
	 * Implemented by the screen that owns the list: the long-press methods come from outgoing
	 * bubbles and the fail methods from the retry icon, each given the tapped message.
	 */
	public interface MessageLongClick{
		void textlongClickTouch(IMChatMessageModel msg);

		void imagelongClickTouch(IMChatMessageModel msg);
		
		void textFailClickTouch(IMChatMessageModel msg);

		void imageFailClickTouch(IMChatMessageModel msg);
	}

}
