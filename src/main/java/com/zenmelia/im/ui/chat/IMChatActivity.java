/*
 * Runs a one-to-one chat screen with the contact whose id arrives as the intent's "data" extra.
 * findIds loads that contact's profile, sets the title and binds the views. initViews relies on
 * those fields, so it must run after findIds; it wires the listeners, loads the newest page of
 * messages and registers a receiver for new messages and presence changes. Text goes out through
 * IMSendChatMessageOperateAsync, while voice clips and photos are written under IMConfig.APPPATH
 * and sent through IMSendChatFileOperate. The shared field mFileName carries the current file path
 * between recording, camera, gallery, compression and resend steps, and most send and transfer
 * callbacks reload the list from storage and scroll down.
 */
package com.zenmelia.im.ui.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMBoradcastContent;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.widgets.IMImageCountView;
import com.zenmelia.im.widgets.IMPullToRefreshView;
import com.zenmelia.im.widgets.adapter.IMFaceGroupPageAdapter;
import com.zenmelia.im.widgets.adapter.IMMenuGroupPageAdapter;
import com.zenmelia.im.widgets.adapter.IMMessageAdapter;
import com.zenmelia.imsdk.db.IMSDKDBHelper;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.protocol.IMMessageOperate;
import com.zenmelia.imsdk.protocol.IMSendChatFileOperate;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMSendChatMessageOperateAsync;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.filetransfer.FileTransferState;

/**
 * Serves as its own listener for clicks, protocol progress, menu and face picks, file transfer
 * state and message long-press or failure taps, so each of those events routes back into the
 * reload and resend methods of this class.
 */
public class IMChatActivity extends IMBaseActivity implements
		View.OnClickListener, IMProtocolCallBack,IMMenuGroupPageAdapter.MenuSelectBack,IMFaceGroupPageAdapter.FaceSelectBack,FileTransferState,IMMessageAdapter.MessageLongClick {

	private ListView listview_chat;
	private EditText et_content;
	private IMPullToRefreshView pull_chat_refresh_view;
	private IMMessageAdapter adapter;
	/**
	 * Backing list shared with the adapter, oldest shown message first. It is only changed in
	 * place (clear, addAll), so the adapter keeps the same reference.
	 */
	private List<IMChatMessageModel> list;
	private String ownerjid, friendjid;
	private ImageView im_send, im_add, im_voice, im_tv,im_recording_anim;
	private TextView tv_voice_switch;
	private RelativeLayout rl_chat_menu_groups_back;
	private ViewPager vp_chat_menu_group_viewpage;
	private IMImageCountView im_count;
	/**
	 * Opened writable in findIds and closed in onDestroy.
	 */
	private SQLiteDatabase mDataBase;
	private LinearLayout ll_chat_view;
	/**
	 * Path of the file being produced or resent: a timestamped .amr for voice or .jpg for photos
	 * under IMConfig.APPPATH, or an existing message file on resend. sendVoice and CompressTask
	 * read it when they run, so a later assignment changes which file they send.
	 */
	private String mFileName;
	private MediaRecorder mRecorder = null;
	private Timer timer;
	private TimerTask timeTask;
	/**
	 * Seconds counted by hander while recording; after sendVoice runs it holds the clip's
	 * rounded-up length in seconds instead.
	 */
	private int timecount =0;
	private IMUserModel userinfo;
	/**
	 * Bound to friendjid in initViews and reused for every text send and text resend.
	 */
	private IMSendChatMessageOperateAsync sendChatOpera;

	public IMChatActivity() {
		super(R.layout.im_activity_chat);
	}

	@Override
	public void findIds() {
		IMSDKDBHelper dbhelper = new IMSDKDBHelper(getApplicationContext());
		mDataBase = dbhelper.getWritableDatabase();
		// The contact id; everything loaded, sent or reset on this screen is keyed on it together
		// with ownerjid.
		friendjid = getIntent().getStringExtra("data");
		ownerjid = IMUserOperate.getInstance().getNowUser();
		userinfo = IMUserOperate.getInstance().getUserInfo(friendjid);
		// Falls back to the name IMStringUtil derives from the id when there is no profile or its
		// nickname is empty; updataUserState later rebuilds the title with a status suffix.
		if (userinfo != null
				&& !TextUtils.isEmpty(userinfo.getNickName())) {
			initTitleBar(userinfo.getNickName());
		} else {
			initTitleBar(IMStringUtil.getName(friendjid));
		}
		pull_chat_refresh_view = (IMPullToRefreshView) findViewById(R.id.pull_chat_refresh_view);
		pull_chat_refresh_view.disableScroolUp();
		listview_chat = (ListView) findViewById(R.id.listview_chat);
		et_content = (EditText) findViewById(R.id.et_content);
		im_send = (ImageView) findViewById(R.id.im_send);
		im_add = (ImageView) findViewById(R.id.im_add);
		tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
		im_voice = (ImageView) findViewById(R.id.im_voice);
		im_tv = (ImageView) findViewById(R.id.im_tv);
		rl_chat_menu_groups_back = (RelativeLayout) findViewById(R.id.rl_chat_menu_groups_back);
		vp_chat_menu_group_viewpage = (ViewPager) findViewById(R.id.vp_chat_menu_group_viewpage);
		im_count = (IMImageCountView) findViewById(R.id.im_count);
		ll_chat_view = (LinearLayout) findViewById(R.id.ll_chat_view);
		im_recording_anim = (ImageView) findViewById(R.id.im_recording_anim);
	}

	@Override
	public void initViews() {
		// initChat ties the send helper to this contact before any text is sent.
		sendChatOpera= new IMSendChatMessageOperateAsync();
		sendChatOpera.initChat(friendjid);
		list = new ArrayList<IMChatMessageModel>();
		adapter = new IMMessageAdapter(this, list, ownerjid, friendjid,this);
		listview_chat.setAdapter(adapter);
		// Tapping a message hides the soft keyboard and the attachment panel without otherwise
		// handling the row.
		listview_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager) view.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							view.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				rl_chat_menu_groups_back.setVisibility(View.GONE);
			}
		});
		ll_chat_view.setOnClickListener(this);
		im_send.setOnClickListener(this);
		pull_chat_refresh_view.setOnHeaderRefreshListener(headRefresh);
		im_add.setOnClickListener(this);
		im_voice.setOnClickListener(this);
		im_tv.setOnClickListener(this);
		// Touching the input closes the attachment panel and scrolls to the end a second later;
		// returning false leaves the EditText to handle the touch itself, so it still gains focus.
		et_content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rl_chat_menu_groups_back.setVisibility(View.GONE);
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						listview_chat.setSelection(listview_chat.getBottom());
					}
				}, 1000);
				return false;
			}
		});
		// Hold-to-talk: press starts recording to a fresh timestamped .amr file, and release stops
		// it. A clip is sent only when the finger is released at y>0 inside the button's vertical
		// extent and fewer than 60 ticks were counted, so sliding above the top edge (for example
		// y=-30) cancels the send.
		tv_voice_switch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_voice_switch.setBackgroundResource(R.drawable.im_imapp_voice_switch_bt_on);
					File file=new File(IMConfig.APPPATH);
					if(!file.exists()){
						// mkdir creates only the last directory level, so the parent of
						// IMConfig.APPPATH has to exist already.
						file.mkdir();
					}
					mFileName =IMConfig.APPPATH +File.separator+ System.currentTimeMillis()+".amr";
					startRecording();
					break;
				case MotionEvent.ACTION_UP:
					tv_voice_switch.setBackgroundResource(R.drawable.im_imapp_voice_switch_bt);
					stopRecording();
					if(y>0&&timecount<=59){//大于0时且时间小于60时发送，否则不发送
						sendVoice();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// Loads the first page and then scrolls to the end 10 ms later, after the list has been
		// given the new rows.
		initData();
		listview_chat.postDelayed(new Runnable() {

			@Override
			public void run() {
				listview_chat.setSelection(listview_chat.getBottom());
			}
		}, 10);
		updataUserState();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMBoradcastContent.ACTION_CHAT_MESSAGE);
		intentFilter.addAction(IMBoradcastContent.ACTION_USER_STATE);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(messagereceive, intentFilter);
	}

	@Override
	public void languageChange() {
		titlebar.getLeftText().setText(getStringFromName("im_back"));
		tv_voice_switch.setText(getStringFromName("im_touch_voice"));
	}

	/**
	 * Replaces the whole list with what IMChatOperate returns for this pair with 20 as the page
	 * argument, so older pages added by addbeforeData are dropped on every reload.
	 */
	private void initData() {
		list.clear();
		list.addAll(IMChatOperate.getInstance().getMessagesForOwner(friendjid,ownerjid,"",20));
		adapter.notifyDataSetChanged();
	}

	/**
	 * A presence broadcast only rebuilds the title; a chat-message broadcast reloads the newest
	 * page and scrolls to the end.
	 */
	BroadcastReceiver messagereceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(IMBoradcastContent.ACTION_USER_STATE)) {
				updataUserState();
			} else if (intent.getAction().equals(IMBoradcastContent.ACTION_CHAT_MESSAGE)) {
				initData();
				listview_chat.setSelection(listview_chat.getBottom());
			}
		}
	};

	/**
	 * Rebuilds the title from the roster entry. When online, a non-empty roster state goes in
	 * parentheses, so a nickname "Lee" with state "busy" gives "Lee(busy)"; an empty state gives
	 * the fixed online suffix, and offline gives the offline suffix. With no roster entry the
	 * title keeps whatever it had.
	 */
	private void updataUserState() {
		IMRosterModel roster = IMUserOperate.getInstance().getRosterForUser(friendjid);
		if (roster != null) {
			if (roster.isOnline()) {
				if (!TextUtils.isEmpty(roster.getState())) {
					if (userinfo != null&& !TextUtils.isEmpty(userinfo.getNickName())) {
						initTitleBar(userinfo.getNickName()+ "(" + roster.getState() + ")");
					} else {
						initTitleBar(IMStringUtil.getName(friendjid)+ "(" + roster.getState()+ ")");
					}

				} else {
					if (userinfo != null&& !TextUtils.isEmpty(userinfo.getNickName())) {
						initTitleBar(userinfo.getNickName()+ "(在线)");
					} else {
						initTitleBar(IMStringUtil.getName(friendjid)+ "(在线)");
					}
				}
			} else {
				if (userinfo != null
						&& !TextUtils.isEmpty(userinfo.getNickName())) {
					initTitleBar(userinfo.getNickName()+"(离线)");
				} else {
					initTitleBar(IMStringUtil.getName(friendjid)+ "(离线)");
				}
			}
		}

	}

	/**
	 * Pages backward using the time of the current first row as the cursor, prepending older
	 * messages. After the insert, count becomes the number of rows added: with 20 rows and 15
	 * prepended, count is 15, so row 15 (the former first row) stays at the top instead of the
	 * view jumping. An empty list loads nothing.
	 */
	private void addbeforeData() {
		int count = list.size();
		if (count > 0) {
			list.addAll(0,IMChatOperate.getInstance().getMessagesForOwner(friendjid, ownerjid, list.get(0).getTime()+"",20));
			adapter.notifyDataSetChanged();
			count=list.size()-count;
			listview_chat.setSelectionFromTop(count, 0);
		}
	}

	/**
	 * Ends the header refresh animation at once, then loads the older page synchronously.
	 */
	IMPullToRefreshView.OnHeaderRefreshListener headRefresh = new IMPullToRefreshView.OnHeaderRefreshListener() {

		@Override
		public void onHeaderRefresh(IMPullToRefreshView view) {
			view.onHeaderRefreshComplete();
			addbeforeData();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Each time the screen leaves the foreground, the contact's unread counter is reset.
		IMChatOperate.getInstance().resetUnReadMessageCount(friendjid);
	}

	// The camera's file name outlives this activity when Android recreates it during the capture.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mFileName", mFileName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera path so onActivityResult compresses the file the camera actually
		// wrote.
		mFileName = savedInstanceState.getString("mFileName");
	}

	// Counts recording seconds; stops and sends automatically after 60 seconds
	Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Called once per timer tick. The first tick fires immediately, so timecount reaches 1
			// at 0 s and 60 at about 59 s, when recording is stopped and sent without waiting for
			// the finger to lift.
			timecount++;
			if (timecount > 59) {
				stopRecording();
				sendVoice();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initViews.
		unregisterReceiver(messagereceive);
		mDataBase.close();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Empty input is ignored; the field is cleared right after the text is handed to the send
		// helper, which reports progress back through protocolStart and protocolFinish.
		if (id == R.id.im_send) {
			if (!TextUtils.isEmpty(et_content.getText().toString())) {
				sendChatOpera.sendmessgae(et_content.getText().toString(), "", this);
				et_content.setText("");
			}
		} else if (id == R.id.im_add) {
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			et_content.setVisibility(View.VISIBLE);
			tv_voice_switch.setVisibility(View.GONE);
			im_tv.setVisibility(View.GONE);
			im_voice.setVisibility(View.VISIBLE);
			rl_chat_menu_groups_back.setVisibility(View.VISIBLE);
			IMMenuGroupPageAdapter pageadapter = new IMMenuGroupPageAdapter(
					this, this);
			vp_chat_menu_group_viewpage.setAdapter(pageadapter);
			im_count.setVisibility(View.GONE);
		} else if (id == R.id.im_voice) {
			et_content.setVisibility(View.GONE);
			tv_voice_switch.setVisibility(View.VISIBLE);
			im_tv.setVisibility(View.VISIBLE);
			im_voice.setVisibility(View.GONE);
			rl_chat_menu_groups_back.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} else if (id == R.id.im_tv) {
			et_content.setVisibility(View.VISIBLE);
			tv_voice_switch.setVisibility(View.GONE);
			im_tv.setVisibility(View.GONE);
			im_voice.setVisibility(View.VISIBLE);
		} else if (id == R.id.ll_chat_view) {
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			rl_chat_menu_groups_back.setVisibility(View.GONE);
		}
	}



	@Override
	public void protocolFail(String callbackid, IMResult result) {
	}

	/**
	 * Start and finish both reload from storage and scroll down so the sent row and its later
	 * state appear; protocolFail and protocolSuccess do nothing here.
	 */
	@Override
	public void protocolStart(String callbackid) {
		initData();
		listview_chat.setSelection(listview_chat.getBottom());
	}

	@Override
	public void protocolFinish(String callbackid) {
		initData();
		listview_chat.setSelection(listview_chat.getBottom());
	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
	}

	/**
	 * Only page 0 of the menu acts: index 0 swaps the panel to the face pages with a four-dot
	 * indicator tracking the current page, 1 opens the camera and 2 the gallery; all other picks
	 * do nothing.
	 */
	@Override
	public void selectMenu(int page, int index) {
		switch (page) {
		case 0:
			switch (index) {
			case 0:
				IMFaceGroupPageAdapter pageadapter = new IMFaceGroupPageAdapter(
						this, this);
				vp_chat_menu_group_viewpage.setAdapter(pageadapter);
				im_count.setVisibility(View.VISIBLE);
				im_count.setCountNum(4);
				im_count.setSelectOrder(0);
				vp_chat_menu_group_viewpage
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int position) {
								im_count.setSelectOrder(position);
							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {
							}

							@Override
							public void onPageScrollStateChanged(int arg0) {
							}
						});
				break;
			case 1:
				System.gc();
				doTakePhoto();
				break;
			case 2:
				System.gc();
				selectPhoto();
				break;
			case 3:
				break;
			default:
				break;
			}
			break;
		case 1:
			break;
		default:
			break;
		}
	}


	/**
	 * Gives the camera a new timestamped .jpg path through EXTRA_OUTPUT under request code 1; the
	 * same path is later overwritten with the compressed image.
	 */
	private void doTakePhoto() {
		try {
			File file=new File(IMConfig.APPPATH);
			if(!file.exists()){
				file.mkdir();
			}
				mFileName =IMConfig.APPPATH +File.separator+ System.currentTimeMillis()+".jpg";
				Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mFileName)));
				startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			showToast("拍照功能不可用");
		}
	}

	/**
	 * The new mFileName here is the destination for the compressed copy of the picked image under
	 * request code 2; the picked file itself is only read.
	 */
	private void selectPhoto() {
		try {
			File file=new File(IMConfig.APPPATH);
			if(!file.exists()){
				file.mkdir();
			}
				mFileName =IMConfig.APPPATH +File.separator+ System.currentTimeMillis()+".jpg";
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			showToast("相册功能不可用");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the camera, which wrote to the mFileName given in EXTRA_OUTPUT. Request 2
		// is the gallery, whose file from the DATA column is compressed into the new mFileName.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			new CompressTask().execute();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			Uri originalUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// Only the first row's DATA column is read, giving a file path on the device.
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			String picked = null;
			if (cursor != null && cursor.moveToFirst()) {
				picked = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			// With no cursor or a null DATA column, nothing is compressed or sent.
			if (picked != null) {
				new CompressTask(picked).execute();
			} else {
				showToast("发送失败");
			}
		}
	}
	
	@SuppressWarnings("null")
	private void compressAndSaveImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);	
		int options = 100;
		while ( baos.toByteArray().length / 1024>100) {	//循环判断如果压缩后图片是否大于100kb,大于继续压缩		
			baos.reset();//重置baos即让下一次的写入覆盖之前的内容
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中		
			options -= 10;//每次都减少10		
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中		
		// The compressed bytes replace whatever file is at mFileName, including the camera output.
		File f = new File(mFileName);
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		byte[] b = new byte[1024];
		int count = 0;
		int amountWritten = 0;
		// The first pass writes zero bytes because count starts at 0; reading stops when the
		// stream returns -1.
		do {
			try {
				fOut.write(b,0,count);
			} catch (Exception e) {
				e.printStackTrace();
			}
			amountWritten += count;
			try{
				count = isBm.read(b);
			}catch(Exception e){
				e.printStackTrace();
			}
		} while(count!=-1);
		try{
			fOut.flush();
			fOut.close();
			isBm.close();
		}catch(IOException e2){
			e2.printStackTrace();
		}
		image.recycle();
		System.gc();
	}

	/**
	 * Writes the bitmap as PNG (quality is ignored for PNG) to filePath, then recycles it, so the
	 * caller's bitmap is unusable after the call.
	 */
	public static void saveMyBitmap(String filePath,Bitmap mBitmap)   throws IOException  {  
		  File f = new File(filePath);  
		  f.createNewFile();  
		  FileOutputStream fOut = null;  
		  try {  
		   fOut = new FileOutputStream(f);  
		  } catch (FileNotFoundException e) {  
		   e.printStackTrace();  
		  }  
		  mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
		  try {  
		   fOut.flush();  
		   fOut.close();  
		  } catch (IOException e) {  
		   e.printStackTrace();  
		  }
		  if(!mBitmap.isRecycled()){
			  mBitmap.recycle();
			  System.gc();
		  }
		 }  


	@SuppressLint("InlinedApi")
	private void startRecording() {
		timecount=0;
		timer = new Timer();
		timeTask = new TimerTask() {

			@Override
			public void run() {
				hander.sendEmptyMessage(0);
			}
		};
		timer.schedule(timeTask, 0, 1000);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
			mRecorder.start();
			im_recording_anim.setVisibility(View.VISIBLE);
		} catch (IOException e) {
			e.printStackTrace();
			showToast("录音失败");
		}
	}

	/**
	 * hander and the button release can both call this; a second call only hides the animation
	 * again, because mRecorder and timer are nulled the first time.
	 */
	private void stopRecording() {
		im_recording_anim.setVisibility(View.GONE);
		if (mRecorder != null) {
			// stop throws when nothing was recorded (a very short press, or a failed prepare).
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		if(timer!=null){
			timer.cancel();
			timeTask.cancel();
			timer=null;
		}
	}

	/**
	 * Measures the clip with MediaPlayer and rounds up: 2500 ms gives 2+1=3 and is sent, while
	 * 1999 ms gives 1+1=2 and is rejected, so clips need at least 2000 ms. If the player cannot be
	 * created or read, the exception leaves timecount at 0 and the clip is rejected. The current
	 * time in milliseconds serves as the message id.
	 */
	private void sendVoice(){
		timecount=0;
		try {
			MediaPlayer mp = MediaPlayer.create(this,
					Uri.parse(mFileName));
			timecount =mp.getDuration()/1000;
			timecount++;
			mp.reset();
			mp.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (timecount>2) {
			IMSendChatFileOperate sendFileOpera=new IMSendChatFileOperate();
			sendFileOpera.sendFile(friendjid, System.currentTimeMillis()+"",new File(mFileName), "voice",timecount, this);
		}else {
			showToast("语音必须大于2秒");
		}
	}
	
	@Override
	public void selectFace(int page,int index) {
		String content=et_content.getText().toString();
		if (page<3) {
			if (index<17) {
				content=content+IMConfig.faceContent[page][index];
			}else {
				if (content.length()>0) {
					content=content.substring(0, content.length()-1);
				}
			}
		}else {
			if (index==1) {
				if (content.length()>0) {
					content=content.substring(0, content.length()-1);
				}
			}else {
				content=content+IMConfig.faceContent[page][index];
			}
		}
		
		et_content.setText(content);
		et_content.setSelection(et_content.length());
	}
	
	/**
	 * With no bitmap, the image is decoded from source (mFileName unless given) in the background;
	 * either way the file at mFileName is sent as "image" with duration 0 when done.
	 */
	class CompressTask extends AsyncTask<Void, Void, Void> {
		private Dialog dialog;
		private Bitmap bitmap;
		/**
		 * Initialised when the task is constructed, so it captures mFileName at that moment;
		 * CompressTask(String) runs this() first and then overrides it.
		 */
		private String source = mFileName;

		/**
		 * 初始化
		 */
		public CompressTask() {
			dialog = IMDialogUtil.getProgressDialog(IMChatActivity.this,
					"正在操作...");
			bitmap = null;
		}

		/**
		 * 初始化
		 * 
		 * @param bitmap
		 */
		public CompressTask(Bitmap bitmap) {
			dialog = IMDialogUtil.getProgressDialog(IMChatActivity.this,
					"正在操作...");
			this.bitmap = bitmap;
		}

		/**
		 * Decodes from the picked gallery file while the result is still written to and sent from
		 * mFileName.
		 */
		public CompressTask(String source) {
			this();
			this.source = source;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null) {
				dialog.show();
			}
		}

		/**
		 * Samples large files down by the square root of their size in 100 KB units: 1,638,400
		 * bytes gives 16, and sqrt gives 4, so width and height are quartered. Files under 200 KB
		 * give a quotient of 1 and decode at full size. Any exception is only printed, and
		 * onPostExecute still sends whatever file is at mFileName.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (bitmap == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					File file=new File(source);
					if (file.length()>100*1024) {
						options.inSampleSize = (int) (file.length()/100/1024);
						options.inSampleSize = (int) Math.sqrt(options.inSampleSize);
					} else {
						options.inSampleSize = 1;
					}
					bitmap = BitmapFactory.decodeFile(source,options);
				}
				System.gc();
				Thread.sleep(1000);
				compressAndSaveImage(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			IMSendChatFileOperate sendFileOpera=new IMSendChatFileOperate();
			sendFileOpera.sendFile(friendjid, System.currentTimeMillis()+"",new File(mFileName), "image",0, IMChatActivity.this);
		}
	}
	
	@Override
	public void inPress(String id,float progress) {
		
	}
	
	/**
	 * Failure, success and start of a file transfer all reload the newest page and scroll to the
	 * end; progress updates are ignored.
	 */
	@Override
	public void failTransfer(String id) {
		initData();
		listview_chat.setSelection(listview_chat.getBottom());
	}
	
	@Override
	public void successTransfter(String id) {
		initData();
		listview_chat.setSelection(listview_chat.getBottom());
	}
	
	@Override
	public void startTransfer(String id) {
		initData();
		listview_chat.setSelection(listview_chat.getBottom());
	}

	/**
	 * Resend for an image: mFileName is pointed at the message's own file, which
	 * compressAndSaveImage overwrites in place before it is sent as a new message. The old row is
	 * kept, whereas imageFailClickTouch deletes it first.
	 */
	@Override
	public void imagelongClickTouch(final IMChatMessageModel message) {
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
			builder.setTitle("是否重新发送？");
			builder.setItems(new String[]{"重新发送"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File file=new File(message.getFile());
					if (file.exists()&&file.length()>0) {
						mFileName=message.getFile();
						new CompressTask().execute();
					}else {
						showToast("图片不存在");
					}
				}
			});
			builder.create().show();
	}

	/**
	 * A voice message offers a resend that keeps the old row; any other type, including a null
	 * type, offers copying the trimmed body to the clipboard.
	 */
	@Override
	public void textlongClickTouch(final IMChatMessageModel message) {
		if (message.getType()!=null&&message.getType().equals("voice")) {
			AlertDialog.Builder	builder = new AlertDialog.Builder(this);
				builder.setTitle("是否重新发送？");
				builder.setItems(new String[]{"重新发送"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file=new File(message.getFile());
						if (file.exists()&&file.length()>0) {
							mFileName=message.getFile();
							sendVoice();
						}else {
							showToast("录音文件不存在");
						}
					}
				});
				builder.create().show();
		}else {
			AlertDialog.Builder	builder = new AlertDialog.Builder(this);
			builder.setTitle("是否复制到剪贴板？");
			builder.setItems(new String[]{"复制到剪贴板"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					copy(message.getBody(), IMChatActivity.this);
					showToast("已复制到剪切板");
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Uses the android.text ClipboardManager and stores trimmed text.
	 */
	private void copy(String content,Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());
	}
	
	private String paste(Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		return cmb.getText().toString().trim();
	}
	
	/**
	 * Failed messages are deleted before being resent. Text is routed through et_content and
	 * cleared afterwards, so any draft the user had typed is replaced and lost.
	 */
	@Override
	public void textFailClickTouch(final IMChatMessageModel message) {
		if (message.getType()!=null&&message.getType().equals("voice")) {
			AlertDialog.Builder	builder = new AlertDialog.Builder(this);
				builder.setTitle("是否重新发送？");
				builder.setItems(new String[]{"重新发送"}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file=new File(message.getFile());
						if (file.exists()&&file.length()>0) {
							mFileName=message.getFile();
							IMMessageOperate.getInstance().deleteMessage(message.getId()+"");
							sendVoice();
						}else {
							showToast("录音文件不存在");
						}
					}
				});
				builder.create().show();
		}else {
			AlertDialog.Builder	builder = new AlertDialog.Builder(this);
			builder.setTitle("是否重新发送？");
			builder.setItems(new String[]{"重新发送"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IMMessageOperate.getInstance().deleteMessage(message.getId()+"");
					et_content.setText(message.getBody());
					et_content.setSelection(et_content.length());
					sendChatOpera.sendmessgae(et_content.getText().toString(), "", IMChatActivity.this);
					et_content.setText("");
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Same path as the image resend in imagelongClickTouch, except the failed row is deleted
	 * first, so only the new message remains.
	 */
	@Override
	public void imageFailClickTouch(final IMChatMessageModel message) {
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
		builder.setTitle("是否重新发送？");
		builder.setItems(new String[]{"重新发送"}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				File file=new File(message.getFile());
				if (file.exists()&&file.length()>0) {
					mFileName=message.getFile();
					IMMessageOperate.getInstance().deleteMessage(message.getId()+"");
					new CompressTask().execute();
				}else {
					showToast("图片不存在");
				}
			}
		});
		builder.create().show();
	}
	
}
