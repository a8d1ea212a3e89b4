/*
 * Lets the user pick a picture from the camera, the album, or the last used temp.jpg, then shows
 * it, edits it, uploads it through a background service, and finally shares the returned link or
 * saves the shown picture. The "NUM" extra picks the data source: 1 reads MainActivity's lists at
 * MainActivity.num, and 4 reads the favorites at FavoActivity.num. Picking a picture stores it in
 * the static image and path fields and posts message 4 to handler. The upload button broadcasts a
 * task, and uploadFinishReceiver takes the service's reply, sets uploaded and relabels the
 * buttons. UI changes from the receiver and from the addFavo thread go through sendAnMessage and
 * handler.
 */
package com.talnebex.photoframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The lint warning is silenced for the anonymous Handler field below, which keeps a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class PicActivity extends Activity {

	// camera
	public static Bitmap image;
	/**
	 * Absolute path of the picked picture. It is sent as ADDFILEPATH with the upload task, and
	 * being static it outlives this instance.
	 */
	public static String path;
	public static final String IMAGE_CAPTURE_NAME = "cameraTmp"; // 照相的bitmap名稱
	/**
	 * App-private folder holding favorite images named <md5 of the image URL>.png. onCreate checks
	 * this folder to decide whether the favorite button shows.
	 */
	private static final String PATH = "/data/data/com.talnebex.photoframe/files/";
	public static final String SAVE_PATH_IN_SDCARD = "/Pictrue/";
	// 存放SDCard的路徑
	public static final String SDCARD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	// init
	private static File sdcardTempFile;
	TextView title;
	/**
	 * Set to true only by uploadFinishReceiver on a YES result, and set back to false by message 4
	 * or by a failed upload.
	 */
	boolean uploaded = false;
	/**
	 * Launch mode read from the "NUM" extra. Only 1 and 4 have branches in the favorite, save,
	 * share and upload code, so any other value, including the default 0, makes those branches do
	 * nothing.
	 */
	int num;
	/**
	 * Folder that save() writes JPEG files into. saveImageFile creates it with mkdir if it is
	 * missing.
	 */
	final String pic_path = "/sdcard/Pictrue/";
	/**
	 * Both links are copied from UploadFileService when an upload succeeds. pic_save_http is the
	 * text that shareLink sends.
	 */
	public static String pic_save_http; // 上傳到伺服器得圖片網址
	public static String pic_more_http; // 上傳到伺服器得結果網址
	ImageView upload_image;
	Button add, edit;
	Button btnOKorShare, btnCancelorSave;

	// alternates between the interstitial and StartApp on back
	private static boolean ADS_FLAG = true;
	// StartAppAd
	private StartAppAd startAppAd = new StartAppAd(this);

	// GoogleAdMob
	private InterstitialAd interstitial;

	// animation
	private ImageView imageView;
	/**
	 * Built in onCreate from eight frames and shown in imageView as the upload spinner.
	 */
	private AnimationDrawable animationDrawable;

	/**
	 * Action that uploadFinishReceiver is registered for in onCreate. Its RESULT and NUMBER extras
	 * are read in onReceive.
	 */
	private static final String ACTION_FINISH = "com.talnebex.photoframe.action.UPLOAD_FINISH";

	// ACTION FOR ADDFILE
	private static final String ACTION_NEW_WHO = "1";
	private static final String ACTION_POPULAR_WHO = "2";
	private static final String ACTION_ALL_WHO = "3";
	private static final String ACTION_FAVO_WHO = "4";
	/**
	 * Upload tasks are broadcast with this action, and setPackage keeps the broadcast inside this
	 * app.
	 */
	private static final String ACTION = "com.talnebex.photoframe.action.NEW_FILE";

	// GooglePlayVersion
	private static final String APP_MARKET = "market://details?id=com.talnebex.photoframe";
	// DialogAndListAdapter
	private final int ICON_LIST_DIALOG = 1;
	/**
	 * The third entry is 0 because getView draws position 2 with lastPicDra and reads imgIds only
	 * for positions 0 and 1.
	 */
	private int[] imgIds = { R.drawable.menu_camera, R.drawable.menu_gallery, 0 };
	/**
	 * The order must match the `which` values handled in the dialog listener: 0 camera, 1 album, 2
	 * last used.
	 */
	private String[] menuTitles = { "Camera", "Albums", "Last used picture" };
	/**
	 * A 280 by 280 copy of temp.jpg, used as the icon for the third menu row.
	 */
	Drawable lastPicDra; // last used image
	boolean last_flag = false;

	/**
	 * MESSAGE
	 */
	Handler handler = new Handler() {
		// Runs on the main thread, because the Handler is created with the activity on that
		// thread's looper. The addFavo thread and the receiver rely on this when they reach views
		// through sendAnMessage.
		@Override
		public void handleMessage(android.os.Message msg) {
			// Message codes: -3 tells that adding the favorite failed; -2 hides the favorite
			// button; -1 (upload failed) and 1 (upload succeeded) bring the buttons back and stop
			// the spinner; 0 shows the spinner while uploading; 2 shares; 3 saves; 4 shows a newly
			// picked picture.
			switch (msg.what) {
			case -3:
				Toast.makeText(getApplicationContext(), "Add Fail",
						Toast.LENGTH_SHORT).show();
				break;
			case -2:
				add.setVisibility(View.INVISIBLE);
				break;
			case -1:
				edit.setVisibility(View.VISIBLE);
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
			case 0:
				edit.setVisibility(View.INVISIBLE);
				btnOKorShare.setVisibility(View.INVISIBLE);
				btnCancelorSave.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.VISIBLE);
				animationDrawable.start();
				break;
			case 1: // 上傳成功
				edit.setVisibility(View.VISIBLE);
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				animationDrawable.stop();
				break;
			case 2:
				share();
				break;
			case 3:
				save();
				break;
			case 4:
				// While uploaded is false the two buttons mean upload and cancel, and while it is
				// true they mean share and save. A new picture sets it back to false, so that
				// picture has to be uploaded before it can be shared.
				uploaded = false;
				edit.setVisibility(View.VISIBLE);
				btnOKorShare.setVisibility(View.VISIBLE);
				btnCancelorSave.setVisibility(View.VISIBLE);
				upload_image.setImageBitmap(image);
			}
		}

	};

	/**
	 * Reached through message 2, which is sent only when uploaded is true.
	 */
	private void share() {
		shareLink();
	}

	private void save() {
		// The file name is the current time in milliseconds, so each save gets a new name as the
		// clock moves.
		long dateTaken = System.currentTimeMillis();
		String fileName = Long.toString(dateTaken);

		if (num == 1) {
			try {
				// The drawing cache captures the picture as the view draws it, at the view's size
				// rather than the bitmap's. The copy is needed because turning caching off on the
				// next line frees the cache.
				upload_image.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(upload_image
						.getDrawingCache());
				upload_image.setDrawingCacheEnabled(false);
				saveImageFile(bitmap, fileName);
				Toast.makeText(getApplicationContext(),
						"Save Success: /sdcard/Pictrue/", Toast.LENGTH_SHORT)
						.show();
			} catch (IOException e) {
				// Only an IOException from writing the file is caught here, and it turns into a
				// "Save Fail" toast.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		} else if (num == 4) {
			try {
				upload_image.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(upload_image
						.getDrawingCache());
				upload_image.setDrawingCacheEnabled(false);
				saveImageFile(bitmap, fileName);
				Toast.makeText(getApplicationContext(),
						"Save Success: /sdcard/Pictrue/", Toast.LENGTH_SHORT)
						.show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Save Fail",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 分享圖片網址
	private void shareLink() {
		// 隐式Intent调用发送信息
		if (num == 1) {
			try {
				// The shared text is the picture link, three newlines, then APP_MARKET. If the
				// link is "u", the text is "u\n\n\n" followed by the store link.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, pic_save_http + "\n\n\n"
						+ APP_MARKET);
				// 多应用调用弹出的分享面板
				startActivity(Intent.createChooser(intent, "Share"));
			} catch (Exception e) {
				// A failure to start the chooser is only logged, and the user sees nothing.
				e.printStackTrace();
			}
		} else if (num == 4) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, pic_save_http + "\n\n\n"
						+ APP_MARKET);
				// 多应用调用弹出的分享面板
				startActivity(Intent.createChooser(intent, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes JPEG at quality 80. mkdir creates only the last folder level, and write errors are
	 * passed up to save(), which shows the toast.
	 */
	private void saveImageFile(Bitmap bm, String fileName) throws IOException {
		// 開啟檔案
		File dirFile = new File(pic_path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myFile = new File(pic_path + fileName + ".jpg");// 儲存到
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));
		// 寫入
		bm.compress(CompressFormat.JPEG, 80, bos);// 80 是質量壓縮比
		// 清除緩衝區
		bos.flush();
		// 關閉檔案
		bos.close();
	}

	private void saveUrlImageFile(Bitmap bm, String fileName) throws Exception {
		// Writes lossless PNG. The caller passes the MD5 of the image URL as the name, so the file
		// matches the name onCreate checks.
		File myFile = new File(PATH + fileName + ".png");// 儲存到
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myFile));
		// 寫入
		bm.compress(CompressFormat.PNG, 100, bos);
		// 清除緩衝區
		bos.flush();
		// 關閉檔案
		bos.close();
	}

	/**
	 * Any failure, including a missing file, is silently ignored, and the favorite lists are still
	 * trimmed afterward.
	 */
	private void deleteFilePath(String path) {
		try {
			// 文件存在则删除
			File file = new File(path);
			if (file.exists() || file.isFile()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Posts to handler instead of touching views directly, so callers on other threads can request
	 * UI changes.
	 */
	private void sendAnMessage(int now) {
		android.os.Message msg = new android.os.Message();
		msg.what = now;
		handler.sendMessage(msg);

	}

	/**
	 * MD5 hex of a string
	 * 
	 * @param originString
	 * @return
	 */
	private String getStringMD5(String originString) {
		// If hashing throws, the method returns what resultString holds at that point: the input
		// copy, or null when the input was null.
		String resultString = null;
		try {
			resultString = new String(originString);
			java.security.MessageDigest md = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset. The 16-byte MD5 digest becomes 32
			// lowercase hex characters.
			resultString = bytesToString(md.digest(resultString.getBytes()));
		} catch (Exception ex) {
		}
		return resultString;
	}

	/**
	 * bytes to lowercase hex
	 * 
	 * @param data
	 * @return
	 */
	private String bytesToString(byte[] data) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		char temp[] = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// The byte is promoted to int with its sign, so the mask is needed. For byte 0xA7,
			// b>>>4 gives 0x0FFFFFFA, and & 0x0f gives 0xA ('a'). The low nibble gives '7', so the
			// result is "a7".
			temp[i * 2] = hexDigits[(b >>> 4) & 0x0f];
			temp[i * 2 + 1] = hexDigits[b & 0x0f];
		}
		return new String(temp);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
		upload_image = findViewById(R.id.upload_image);
		uploaded = false;

		// favorite
		add = findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 offers to add the current template to the favorites. Mode 4 offers to
				// delete the current favorite.
				if (num == 1) {
					new AlertDialog.Builder(PicActivity.this)
							.setMessage("Add this template to favorite ?")
							.setNegativeButton("NO",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("YES",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The download and file write run on a separate
											// thread. Its result comes back as message -2 or -3.
											new addFavo().start();
										}
									}).show();
				} else if (num == 4) {
					new AlertDialog.Builder(PicActivity.this)
							.setMessage(" Delete this template ?")
							.setNegativeButton("NO",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton("YES",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The file at favo_list[FavoActivity.num] is deleted.
											// Then the same index is removed from all three
											// parallel lists, which keeps them aligned.
											deleteFilePath(MainActivity.favo_list
													.get(FavoActivity.num));
											MainActivity.favo_list
													.remove(FavoActivity.num);
											MainActivity.favo_listName
													.remove(FavoActivity.num);
											MainActivity.favo_listHttp
													.remove(FavoActivity.num);

										}
									}).show();

				}
			}
		});
		// 其他啟動模式
		try {
			// Without extras, num stays 0 and the title is not set.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				num = extras.getInt("NUM");
				if (num == 1) {
					// An existing PNG named from the MD5 of this template's URL means it is
					// already a favorite, so the add button is hidden.
					File file = new File(PATH
							+ getStringMD5(MainActivity.list
									.get(MainActivity.num)) + ".png");
					if (file.exists()) {
						add.setVisibility(View.INVISIBLE);
					} else {
						add.setVisibility(View.VISIBLE);
					}
					title = findViewById(R.id.name3);
					title.setText(MainActivity.listName.get(MainActivity.num));
				} else if (num == 4) {
					add.setVisibility(View.VISIBLE);
					title = findViewById(R.id.name3);
					title.setText("Favorite>"
							+ MainActivity.favo_listName
									.get(FavoActivity.num));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 分享、上傳、取消動作button
		btnOKorShare = findViewById(R.id.upload_OK);
		btnOKorShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploaded) {
					sendAnMessage(2);
				} else {
					// The spinner is shown before the task is broadcast. uploadFinishReceiver gets
					// the result and hides the spinner again.
					sendAnMessage(0);
					addFileToUploadService();

				}
			}
		});
		// Before an upload, this button closes the activity. After a successful upload, it saves
		// the picture.
		btnCancelorSave = findViewById(R.id.upload_Cancel);
		btnCancelorSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uploaded) {
					sendAnMessage(3);
				} else {
					finish();
				}
			}
		});
		// 編輯上傳圖片
		edit = findViewById(R.id.edit);
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current image is inserted into MediaStore to get a content Uri for the
				// editor. Each tap adds a new gallery entry, and the edited result comes back to
				// onActivityResult as request 4.
				Intent newIntent = new Intent(PicActivity.this,
						FeatherActivity.class);
				newIntent.setType("image/*");

				Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(
						getContentResolver(), image, null, null));
				newIntent.setData(uri);
				newIntent.putExtra("extra-api-key-secret",
						"YOUR_AVIARY_API_SECRET");

				startActivityForResult(newIntent, 4);

			}
		});
		// All three buttons stay hidden until a picture is chosen and message 4 shows them.
		edit.setVisibility(View.INVISIBLE);
		btnOKorShare.setVisibility(View.INVISIBLE);
		btnCancelorSave.setVisibility(View.INVISIBLE);

		// finishService
		IntentFilter filter = new IntentFilter(ACTION_FINISH);
		// The receiver is registered here and unregistered in onDestroy. The service is started
		// before any task can be broadcast to it.
		registerReceiver(uploadFinishReceiver, filter);
		startService(new Intent(this, UploadFileService.class));
		// Animation
		imageView = findViewById(R.id.imageview1);
		imageView.setVisibility(View.INVISIBLE);
		animationDrawable = new AnimationDrawable();
		// Frames progress_1 to progress_8 are looked up by name at 100 ms each, so one loop lasts
		// 800 ms. setOneShot(false) repeats it.
		for (int i = 1; i <= 8; i++) {
			int id_res = getResources().getIdentifier("progress_" + i,
					"drawable", getPackageName());
			animationDrawable.addFrame(getResources().getDrawable(id_res), 100);
		}
		animationDrawable.setOneShot(false);
		imageView.setImageDrawable(animationDrawable);

		// last used image
		try {
			// The last used picture is temp.jpg, the same file the camera and album choices write
			// to. If the file is missing or cannot be decoded, last_flag stays false and the menu
			// shows only two items.
			Bitmap lastPic = BitmapFactory.decodeFile(
					Environment.getExternalStorageDirectory().getPath()
							+ "/temp.jpg");
			// decodeFile returns null for a missing or unreadable file, and createScaledBitmap
			// then throws, which leads to the catch below.
			lastPicDra = new BitmapDrawable(createBitmapBySize(lastPic, 280, 280));
			last_flag = true;
		} catch (Exception e) {
			last_flag = false;
		}
		// Shows the picker right away. showDialog builds it once through onCreateDialog and then
		// reuses it.
		showDialog(ICON_LIST_DIALOG);

		// Starts loading an interstitial so that one may be ready when the user presses back.
		ads();
	}

	/**
	 * GoogleAdMob
	 */
	private void ads() {
		// Each call makes a new interstitial and starts loading it. The listener callbacks do
		// nothing.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

		// Set the adListener
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
			}

		});
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}

	public void displayInterstitial() {
		// If no ad has finished loading, nothing is shown.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/**
	 * Bitmap scale by weight and height
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public Bitmap createBitmapBySize(Bitmap bitmap, int width, int height) {
		// Scales to exactly width by height with filtering, so the aspect ratio is not kept.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause and resume lifecycle to startAppAd.
		startAppAd.onPause();

	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	/**
	 * jump the ads
	 */
	private void startAds() {
		// ADS_FLAG is static, so the alternation carries over to later instances. One back press
		// shows the interstitial, the next shows StartApp, and then they repeat.
		if (ADS_FLAG) {
			ADS_FLAG = false;
			displayInterstitial();
			ads();
		} else {
			startAppAd.onBackPressed();
			ADS_FLAG = true;
		}
	}

	/**
	 * Unregister receiver
	 */
	@Override
	protected void onDestroy() {
		// Matches registerReceiver in onCreate.
		unregisterReceiver(uploadFinishReceiver);
		super.onDestroy();
	}

	// save pic_temp
	private void savepic(Bitmap bm) {
		// 開啟檔案
		File tempFile = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/temp.jpg");// 儲存到
		// Overwrites temp.jpg with the bitmap as PNG data. That is the file path points to and the
		// file the last-used choice reads.
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(tempFile));
			// 寫入
			bm.compress(CompressFormat.PNG, 100, bos);
			// 清除緩衝區
			bos.flush();
			// 關閉檔案
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * add a task
	 */
	private void addFileToUploadService() {
		// Mode 1 sends MainActivity's title, URL and tag with WHO "1". Mode 4 sends FavoActivity's
		// values with WHO "4". Both send the current path as the file to upload.
		if (num == 1) {
			Intent intentAddFile = new Intent(ACTION);
			intentAddFile.putExtra("TITLE", MainActivity.pic_title);
			intentAddFile.putExtra("URL", MainActivity.pic_http);
			intentAddFile.putExtra("ADDFILEPATH", path);
			intentAddFile.putExtra("TAG", MainActivity.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_NEW_WHO);
			intentAddFile.setPackage(getPackageName());
			this.sendBroadcast(intentAddFile);
		} else if (num == 4) {
			Intent intentAddFile = new Intent(ACTION);
			intentAddFile.putExtra("TITLE", FavoActivity.pic_title);
			intentAddFile.putExtra("URL", FavoActivity.pic_http);
			intentAddFile.putExtra("ADDFILEPATH", path);
			intentAddFile.putExtra("TAG", FavoActivity.pic_tag);
			intentAddFile.putExtra("WHO", ACTION_FAVO_WHO);
			intentAddFile.setPackage(getPackageName());
			this.sendBroadcast(intentAddFile);
		}
	}

	/**
	 * ads(back)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity only while the spinner is hidden. During an upload, the method
		// returns false without calling super, so it does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (imageView.getVisibility() != View.VISIBLE) {
				startAds();
				finish();
				return true;
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * @return 判斷SDCARD是否存在
	 */
	public static boolean isHasSdcard() {
		// True only for MEDIA_MOUNTED, so a read-only mount counts as no card.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Dialog with ListView
	 */
	protected Dialog onCreateDialog(int id) {
		// The adapter reads last_flag when it counts rows, and onCreate sets that flag before
		// showDialog is called.
		Dialog dialog = null;
		switch (id) {
		case ICON_LIST_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select a picture from");
			BaseAdapter adapter = new ListItemAdapter();
			Dialog.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// which follows the order of menuTitles. 0 is the camera (request 2, then crop
					// as request 3), 1 is the album (request 1), and 2 is the last used picture,
					// which is listed only when last_flag is true.
					if (which == 0) {
						if (isHasSdcard()) {
							try {
								// The camera writes its full-size output straight to temp.jpg
								// through EXTRA_OUTPUT.
								sdcardTempFile = new File(Environment
										.getExternalStorageDirectory()
										.getPath() + "/temp.jpg");
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE, null);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(sdcardTempFile));
								startActivityForResult(intent, 2);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"There is no SDcard, please check !",
									Toast.LENGTH_SHORT).show();
						}
					} else if (which == 1) {
						if (isHasSdcard()) {
							try {
								sdcardTempFile = new File(Environment
										.getExternalStorageDirectory()
										.getPath() + "/temp.jpg");
								// The album picker gets the same crop extras as the camera path,
								// asking for a 1:1 crop at 350 by 350 written to temp.jpg.
								Intent intent = new Intent(Intent.ACTION_PICK);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(sdcardTempFile));
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1); // 裁剪比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 350); // 圖像大小
								intent.putExtra("outputY", 350);
								startActivityForResult(intent, 1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"There is no SDcard, please check !",
									Toast.LENGTH_SHORT).show();
						}
					} else if (which == 2) {
						try {
							// No other activity is started here. The existing temp.jpg is decoded
							// and shown directly.
							path = Environment.getExternalStorageDirectory()
									.getPath() + "/temp.jpg";
							image = BitmapFactory.decodeFile(path);
							sendAnMessage(4);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			};
			builder.setAdapter(adapter, listener);
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// Cancelling the picker closes this activity.
							finish();
						}
					});
			dialog = builder.create();
			break;
		}
		default:
			break;
		}
		return dialog;

	}

	/**
	 * Only getCount and getView matter to the dialog. getItem returns null and getItemId returns
	 * 0.
	 */
	class ListItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return last_flag ? 3 : 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// A new TextView is built on each call, and contentView is not reused.
			TextView tv = new TextView(PicActivity.this);
			tv.setText(menuTitles[position]);
			tv.setTextSize(20);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setMinHeight(80);
			tv.setTextColor(Color.argb(255, 0, 134, 139));
			if (position == 2) {
				try {
					tv.setCompoundDrawablesWithIntrinsicBounds(lastPicDra,
							null, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(imgIds[position], 0,
						0, 0);
			}

			tv.setPadding(15, 0, 15, 0);
			tv.setCompoundDrawablePadding(15);
			return tv;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, and super is still called below.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					// The album result is read from temp.jpg, where EXTRA_OUTPUT asked the picker
					// to write, not from data.
					path = sdcardTempFile.getAbsolutePath();
					image = BitmapFactory.decodeFile(path);
					sendAnMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// The camera photo is sent on to a crop with the same 1:1 350 by 350 settings. The
				// output overwrites temp.jpg and comes back as request 3.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(sdcardTempFile), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1); // 裁剪比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 350); // 圖像大小
				intent.putExtra("outputY", 350);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				startActivityForResult(intent, 3);
				break;
			case 3:
				try {
					path = sdcardTempFile.getAbsolutePath();
					image = BitmapFactory.decodeFile(path);
					sendAnMessage(4);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				// NEW PIC
				Uri mImageUri = data.getData();
				if (null != mImageUri) {

					try {
						// The edited picture replaces temp.jpg, the file that path names, so it is
						// what gets uploaded.
						image = MediaStore.Images.Media.getBitmap(
								getContentResolver(), mImageUri);
						savepic(image);
						upload_image.setImageBitmap(image);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * addFavo
	 * 
	 */
	private class addFavo extends Thread {
		public void run() {
			String icon_name = PATH
					+ getStringMD5(MainActivity.list.get(MainActivity.num))
					+ ".png";
			Bitmap bitmap;
			try {
				// Downloads the template image from the URL at MainActivity.num. This must stay
				// off the main thread because it does network I/O.
				InputStream in = new URL(
						MainActivity.list.get(MainActivity.num)).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// 儲存圖片
				saveUrlImageFile(bitmap, getStringMD5(MainActivity.list
						.get(MainActivity.num)));
				// add listName
				MainActivity.favo_list.add(icon_name);
				MainActivity.favo_listName
						.add(MainActivity.listName.get(MainActivity.num));
				MainActivity.favo_listHttp
						.add(MainActivity.listHttp.get(MainActivity.num));
				// The favorite button is hidden only on success. A failure is told, and the button
				// stays visible.
				sendAnMessage(-2);
			} catch (MalformedURLException e) {
				// Both kinds of failure give the same "Add Fail" toast.
				sendAnMessage(-3);
			} catch (Exception e) {
				sendAnMessage(-3);
			}
		}
	}

	/**
	 * ACTION_FINISH
	 */
	private final BroadcastReceiver uploadFinishReceiver = new BroadcastReceiver() {
		// Runs on the main thread, because the receiver was registered without a Handler.
		@Override
		public void onReceive(Context context, Intent intent) {
			String result = intent.getStringExtra("RESULT");
			// NUMBER defaults to 0. A YES result with any value other than 1 or 4 changes nothing,
			// and the spinner keeps running.
			int who = intent.getIntExtra("NUMBER", 0);
			if (result.equals("YES")) {
				if (who == 1) {
					uploaded = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);
					// The shown picture is replaced by the service's bitmap, so a later edit or
					// save uses the uploaded version.
					image = UploadFileService.image;

					upload_image.setImageBitmap(UploadFileService.image);

					pic_save_http = UploadFileService.pic_save_http;
					pic_more_http = UploadFileService.pic_more_http;

				} else if (who == 4) {
					uploaded = true;
					btnOKorShare.setText("Share");
					btnCancelorSave.setText("Save");
					sendAnMessage(1);
					image = UploadFileService.image;

					upload_image.setImageBitmap(UploadFileService.image);

					pic_save_http = UploadFileService.pic_save_http;
					pic_more_http = UploadFileService.pic_more_http;

				}
			} else {
				// Any result other than YES resets the buttons to upload and cancel. Message -1
				// then stops the spinner.
				uploaded = false;
				Toast.makeText(PicActivity.this,
						"The photo can not recognized, please select another one!",
						Toast.LENGTH_LONG).show();
				sendAnMessage(-1);
			}
		}
	};
}
