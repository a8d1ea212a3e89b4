/*
 * Runs as a started service that, while it exists, hears the app's NEW_FILE broadcasts and handles
 * each one on its own thread. It POSTs the file named by ADDFILEPATH to the URL extra, with TITLE
 * and TAG in the query, then reads the server's two-line answer and fetches and decodes the result
 * picture. Only then does it fill the three static fields. Every request ends with an
 * UPLOAD_FINISH broadcast carrying RESULT, plus the WHO extra parsed into NUMBER so the sender can
 * match the answer to its request.
 */
package com.talnebex.photoframe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a picture to the frame server. PicActivity broadcasts NEW_FILE with the
 * picture's path and the template's upload address; the service answers with
 * UPLOAD_FINISH, RESULT "YES" with its statics filled, or "NO".
 */
public class UploadFileService extends Service {

	/**
	 * Written from the upload thread, and only after the result picture decodes, so a failed
	 * upload leaves the previous values in place.
	 */
	public static Bitmap image; // 伺服器做好的圖片
	public static String pic_save_http; // 結果圖片網址
	public static String pic_more_http; // 結果網頁網址

	private static final String ACTION = "com.talnebex.photoframe.action.NEW_FILE";
	private static final String ACTION_FINISH = "com.talnebex.photoframe.action.UPLOAD_FINISH";

	private final BroadcastReceiver newFileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// Android refuses network access on the main thread, where onReceive runs, so each
			// broadcast gets a fresh thread; two uploads at once can both write the statics.
			new Thread() {
				public void run() {
					upload(intent);
				}
			}.start();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered only here, so a NEW_FILE broadcast sent before the service is created is not
		// received.
		registerReceiver(newFileReceiver, new IntentFilter(ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(newFileReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void upload(Intent task) {
		String result = "NO";
		try {
			// Only TITLE and TAG are encoded; the URL extra is used as it stands and gets
			// "?title=" appended directly.
			URL url = new URL(task.getStringExtra("URL") + "?title="
					+ URLEncoder.encode(task.getStringExtra("TITLE"), "UTF-8")
					+ "&tag=" + URLEncoder.encode(task.getStringExtra("TAG"), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			FileInputStream in = new FileInputStream(task.getStringExtra("ADDFILEPATH"));
			byte[] buffer = new byte[8192];
			int n;
			// The raw file bytes are the whole request body, with no multipart wrapping, copied 8
			// KB at a time until read reports end of file.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// The answer is two lines, the result picture's address and the result page's,
			// or NO when the server can't read the photo.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			String picHttp = reader.readLine();
			String moreHttp = reader.readLine();
			reader.close();
			// A one-line "NO" answer, or an empty one, leaves moreHttp null, so result stays "NO".
			if (moreHttp != null) {
				InputStream picture = new URL(picHttp).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(picture);
				picture.close();
				// A fetched body that is not an image decodes to null and also reports "NO".
				if (bitmap != null) {
					image = bitmap;
					pic_save_http = picHttp;
					pic_more_http = moreHttp;
					result = "YES";
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing file, a refused connection or an HTTP error thrown by
			// getInputStream, still falls through to the finish broadcast with "NO".
			e.printStackTrace();
		}
		Intent intentFinish = new Intent(ACTION_FINISH);
		intentFinish.putExtra("RESULT", result);
		intentFinish.putExtra("NUMBER", Integer.parseInt(task.getStringExtra("WHO")));
		// Limits delivery to receivers in this app's own package.
		intentFinish.setPackage(getPackageName());
		sendBroadcast(intentFinish);
	}
}
