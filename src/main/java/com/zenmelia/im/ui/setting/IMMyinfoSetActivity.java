/*
 * Shows the signed-in user's profile, opens the nickname editor and replaces the avatar. Tapping
 * the head row offers the camera or the gallery; either launch records a target file in
 * mCurrentPhotoFile. onActivityResult then hands the image to CompressTask, which decodes it off
 * the main thread and writes a JPEG of shrinking quality into mCurrentPhotoFile. The task then
 * uploads that file through IMUseroperateAsync with this activity as the callback, where
 * protocolSuccess reloads the avatar and protocolFail shows a toast. mCurrentPhotoFile is kept in
 * the instance state so the result handler still has it after the activity is recreated.
 */
package com.zenmelia.im.ui.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 设置我的资料
 */
public class IMMyinfoSetActivity extends IMBaseActivity implements
		View.OnClickListener, IMProtocolCallBack {
	private LinearLayout ll_user_head, ll_user_nick, ll_user_phone,
			ll_user_code, ll_user_id, ll_user_des, ll_user_add;

	private ImageView im_user_head;

	private TextView tv_user_nick,tv_user_nick_lable;
	private TextView tv_user_phone,tv_user_phone_lable;
	private TextView tv_user_id, tv_user_id_lable;
	private TextView tv_user_des,tv_user_des_lable;
	private TextView tv_user_add,tv_user_add_lable;
	private TextView tv_user_head;
	private TextView tv_user_code;
    /**
     * Profile read in languageChange for the current user. When it is null, the nick, description
     * and location texts keep their previous values.
     */
    private IMUserModel userinfo;
	public IMMyinfoSetActivity() {
		super(R.layout.im_activity_myinfo_set);
	}

	@Override
	public void findIds() {
        initTitleBar(getStringFromName("im_user_info"));
		ll_user_head = (LinearLayout) findViewById(R.id.ll_user_head);
		ll_user_nick = (LinearLayout) findViewById(R.id.ll_user_nick);
		ll_user_phone = (LinearLayout) findViewById(R.id.ll_user_phone);
		ll_user_code = (LinearLayout) findViewById(R.id.ll_user_code);
		ll_user_id = (LinearLayout) findViewById(R.id.ll_user_id);
		ll_user_des = (LinearLayout) findViewById(R.id.ll_user_des);
		ll_user_add = (LinearLayout) findViewById(R.id.ll_user_add);

		im_user_head=(ImageView)findViewById(R.id.im_user_head);

		tv_user_nick = (TextView) findViewById(R.id.tv_user_nick);
		tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
		tv_user_id = (TextView) findViewById(R.id.tv_user_id);
		tv_user_des = (TextView) findViewById(R.id.tv_user_des);
		tv_user_add = (TextView) findViewById(R.id.tv_user_add);

		tv_user_head = (TextView) findViewById(R.id.tv_user_head);
		tv_user_nick_lable = (TextView) findViewById(R.id.tv_user_nick_lable);
		tv_user_phone_lable = (TextView) findViewById(R.id.tv_user_phone_lable);
		tv_user_id_lable = (TextView) findViewById(R.id.tv_user_id_lable);
		tv_user_code = (TextView) findViewById(R.id.tv_user_code);
		tv_user_des_lable = (TextView) findViewById(R.id.tv_user_des_lable);
		tv_user_add_lable = (TextView) findViewById(R.id.tv_user_add_lable);

        // The loader is created here, and both initViews and protocolSuccess call it, so findIds
        // must run before either of them.
        imageload=new IMAsyncImageLoader();
	}

	@Override
	public void initViews() {
		ll_user_head.setOnClickListener(this);
		ll_user_nick.setOnClickListener(this);
		ll_user_phone.setOnClickListener(this);
		ll_user_code.setOnClickListener(this);
		ll_user_id.setOnClickListener(this);
		ll_user_des.setOnClickListener(this);
		ll_user_add.setOnClickListener(this);



        // Both rows come from the same current-user value: the ID row shows IMStringUtil.fromtJid
        // of it and the phone row shows IMStringUtil.getName of it.
        tv_user_id.setText(IMStringUtil.fromtJid(IMUserOperate.getInstance().getNowUser()));
        tv_user_phone.setText(IMStringUtil.getName(IMUserOperate.getInstance().getNowUser()));

        // The avatar loads asynchronously, keyed by the same fromtJid value; a null bitmap leaves
        // the current image in place.
        imageload.loadBitMap(IMStringUtil.fromtJid(IMUserOperate.getInstance().getNowUser()), new IMAsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                if (im_user_head != null && imageBitmap != null) {
                    im_user_head.setImageBitmap(imageBitmap);
                }
            }
        });

        // The description and location rows are hidden, though languageChange still fills their
        // texts.
        ll_user_des.setVisibility(View.GONE);
        ll_user_add.setVisibility(View.GONE);
	}

	@Override
	public void languageChange() {
        initTitleBar(getStringFromName("im_user_info"));
        titlebar.getLeftText().setText(getStringFromName("im_setting"));

        tv_user_head.setText(getStringFromName("im_user_head"));
        tv_user_nick_lable.setText(getStringFromName("im_user_nick"));
		tv_user_phone_lable.setText(getStringFromName("im_user_phone"));
		tv_user_id_lable.setText(getStringFromName("im_user_id"));
        tv_user_code.setText(getStringFromName("im_user_code"));
		tv_user_des_lable.setText(getStringFromName("im_user_des"));
		tv_user_add_lable.setText(getStringFromName("im_user_add"));

        // The user info is fetched again on every language change, so this also refreshes the
        // nick, description and location.
        userinfo=IMUserOperate.getInstance().getUserInfo(IMUserOperate.getInstance().getNowUser());
        if(userinfo!=null){
            tv_user_nick.setText(userinfo.getNickName());
            tv_user_des.setText(userinfo.getDesc());
            tv_user_add.setText(userinfo.getLocal());
        }

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_user_head:
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setTitle("头像设置");
			// The item index decides the action: 0 takes a photo and 1 picks from the gallery,
			// each after System.gc. Any other index, such as 2 for cancel, only closes the dialog.
			builder.setItems(new String[] { "拍照", "从相册中选", "取消" }, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						dialog.dismiss();
						System.gc();
						doTakePhoto();
					} else if (which == 1) {
						dialog.dismiss();
						System.gc();
						selectPhoto();
					} else {
						dialog.dismiss();
					}
				}
			});

			builder.create().show();
			break;
		case R.id.ll_user_nick:
			// The nickname row opens the editor screen; the code, ID, description and location
			// rows have no action.
			JumpToActivity(IMNickNameSetActivity.class);
			break;
		case R.id.ll_user_code:
			break;
		case R.id.ll_user_id:
			break;
		case R.id.ll_user_des:
			break;
		case R.id.ll_user_add:

			break;
		default:
			break;
		}
	}

	/**
	 * 定义当前的头像路径
	 * */
	private File mCurrentPhotoFile;

	/**
	 * Names the target file from the current time, as APPPATH/<millis>.jpg, and asks the camera
	 * app to write the full photo there under request code 1. If no activity handles the capture
	 * intent, the launch throws ActivityNotFoundException and a toast is shown instead.
	 */
	private void doTakePhoto() {
		try {
			String Localpath = IMConfig.APPPATH + File.separator + System.currentTimeMillis() + ".jpg";
			mCurrentPhotoFile = new File(Localpath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			showToast("拍照功能不可用");
		}
	}

	/**
	 * 选取图库图片
	 */
	private void selectPhoto() {
		try {
			// A fresh timestamp file becomes the compression target, while the picked image itself
			// is located later from the returned URI.
			String Localpath = IMConfig.APPPATH + File.separator + System.currentTimeMillis() + ".jpg";
			mCurrentPhotoFile = new File(Localpath);
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			// These extras ask the handling app for a square crop at 50 by 50; request code 2
			// routes the result to the gallery branch of onActivityResult.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 50);// 输出图片大小
			intent.putExtra("outputY", 50);
			startActivityForResult(intent, 2);// 裁剪图片返回

		} catch (ActivityNotFoundException e) {
			showToast("相册功能不可用");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result: the photo was written to mCurrentPhotoFile, so the no-argument task
		// compresses that file and writes the result back into the same file.
		if (requestCode == 1 && resultCode == RESULT_OK) {
            new CompressTask().execute();
		} else if ((requestCode == 3 || requestCode == 2) && resultCode == RESULT_OK) {
			Uri originalUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };

			// 查询多媒体数据库
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);

			String path = null;
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			if (cursor != null && cursor.moveToFirst()) {
				// 获得用户选择的图片路径所在列的索引值，最后根据索引值获取图片路径
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			// A null path yields no file, so the existence check below also covers a failed or
			// empty query.
			File picked = path == null ? null : new File(path);
			// Only an existing file is compressed (into the new mCurrentPhotoFile) and uploaded;
			// otherwise (no cursor, no path, no file) the user sees a failure toast.
			if (picked != null && picked.exists()) {
                new CompressTask(picked).execute();
            }else {
				showToast("发送失败");
			}
		}
	}

	// The photo's file outlives this activity when Android recreates it during the capture.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// File is Serializable, so it goes into the bundle directly under the key that
		// onRestoreInstanceState reads back.
		outState.putSerializable("mCurrentPhotoFile", mCurrentPhotoFile);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the file saved under the same key; if the key is absent, the field becomes null.
		mCurrentPhotoFile = (File) savedInstanceState.getSerializable("mCurrentPhotoFile");
	}

	/**
	 * Shows a progress dialog, decodes the source image in the background unless a bitmap was
	 * given, and compresses it into mCurrentPhotoFile before starting the avatar upload. source
	 * defaults to the value mCurrentPhotoFile holds when the task is built.
	 */
	class CompressTask extends AsyncTask<Void, Void, Void> {
		private Dialog dialog = null;
		private Bitmap bitmap = null;
		private File source = mCurrentPhotoFile;

		public CompressTask() {
			dialog = IMDialogUtil.getProgressDialog(IMMyinfoSetActivity.this, "正在操作...");
		}

		public CompressTask(Bitmap bitmap) {
			dialog = IMDialogUtil.getProgressDialog(IMMyinfoSetActivity.this, "正在操作...");
			this.bitmap = bitmap;
		}

		public CompressTask(File source) {
			// this() creates the dialog and the initializer sets source to mCurrentPhotoFile; the
			// next line replaces source with the picked file, while the output stays
			// mCurrentPhotoFile.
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

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A bitmap passed to the constructor is used as it is; otherwise source is decoded
				// with a sample size scaled from its byte length.
				if (bitmap == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Above 5 KB, inSampleSize is the truncated square root of the length in 5 KB
					// units. A 512000-byte file gives 512000/5/1024 = 100, then sqrt(100) = 10,
					// and a 5121-byte file gives 1. Because the sample size divides both width and
					// height, the square root makes the pixel count shrink roughly in line with
					// the file size.
					if (source.length() > 1024 * 5) {
						options.inSampleSize = (int) (source.length() / 5 / 1024);
						options.inSampleSize = (int) Math.sqrt(options.inSampleSize);
					} else {
						options.inSampleSize = 1;
					}
					bitmap = BitmapFactory.decodeFile(source.getPath(), options);
				}

				// This waits one second before compressing. Any exception, including one from a
				// failed decode that left bitmap null, is only printed; onPostExecute still runs.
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
            // Uploads mCurrentPhotoFile whatever happened in the background. It uses a second
            // progress dialog, an empty callback id, and this activity as the IMProtocolCallBack
            // that receives the result.
            IMUseroperateAsync.getInstance().updataHead(mCurrentPhotoFile, IMDialogUtil.getProgressDialog(IMMyinfoSetActivity.this, "正在更新头像"), "", IMMyinfoSetActivity.this);
		}
	}

	/**
	 * Lowers JPEG quality by 10 until the data is at most 8 KB in whole KB, so up to 9215 bytes
	 * passes; the last quality tried is 10, and a larger result is written anyway.
	 */
	private void compressAndSaveImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The loop's first round compresses at 100 again before quality drops. A 40 KB result at
		// 100 is redone at 100, 90, 80 and so on until a round ends at 8 KB or less.
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// 质量不能小于0，否则compress会抛出异常
		while (baos.toByteArray().length / 1024 > 8 && options > 0) {
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;
		}
		// The final bytes are copied in 1 KB chunks from this in-memory stream into
		// mCurrentPhotoFile, overwriting it; amountWritten totals the bytes copied.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(mCurrentPhotoFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		byte[] b = new byte[1024];
		int nRead = 0;
		int amountWritten = 0;
		try {
			nRead = isBm.read(b);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		while (nRead != -1) {
			try {
				fOut.write(b, 0, nRead);
			} catch (Exception e) {
				e.printStackTrace();
			}
			amountWritten += nRead;
			try {
				nRead = isBm.read(b);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			fOut.flush();
			fOut.close();
			isBm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The bitmap is recycled after saving, so callers must not draw it afterwards.
		image.recycle();
		System.gc();
	}


    private IMAsyncImageLoader imageload;
	/**
	 * Creates the file at path if it does not exist, writes the bitmap as PNG at quality 100 and
	 * then recycles it, so the bitmap cannot be used after the call. An IOException from
	 * createNewFile propagates to the caller.
	 */
	public static void saveMyBitmap(String path, Bitmap mBitmap) throws IOException {
		File f = new File(path);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
	}

    @Override
    public void protocolStart(String callbackid) {

    }

    @Override
    public void protocolFinish(String callbackid) {

    }

    @Override
    public void protocolFail(String callbackid, IMResult result) {
        // An upload failure only shows a toast; the avatar view keeps its current image.
        showToast("头像上传失败");
    }

    @Override
    public void protocolSuccess(String callbackid, IMResult result) {
        showToast("头像上传成功");
        // After a successful upload the avatar is reloaded with the same key as in initViews, and
        // the image is replaced only when a bitmap arrives.
        imageload.loadBitMap(IMStringUtil.fromtJid(IMUserOperate.getInstance().getNowUser()), new IMAsyncImageLoader.ImageCallback() {
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                if (im_user_head != null && imageBitmap != null) {
                    im_user_head.setImageBitmap(imageBitmap);
                }
            }
        });
    }
}
