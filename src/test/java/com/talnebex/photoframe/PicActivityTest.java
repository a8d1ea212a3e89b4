/*
 * Robolectric tests that drive PicActivity through its picture chooser, picker and crop results,
 * editor round trip, upload, share, save and favorites. Each test starts a local FrameServer and
 * points MainActivity's static template and favorite state at it, since PicActivity reads that
 * state. open builds the activity and then creates UploadFileService from the start request the
 * activity made, so upload broadcasts have a receiver. Uploads and favorite saves run on real
 * threads that post back to the main looper, so waitUntilHidden polls and idles until the view the
 * test watches goes invisible.
 */
package com.talnebex.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;

import frameserver.FrameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmaps hold real pixels and make JPEG compression and decoding work, which
 * every colour check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicActivityTest {

	/**
	 * The app's internal files folder under Robolectric. setUp creates it so favorites can be
	 * saved there.
	 */
	private static final String FILES = "/data/data/com.talnebex.photoframe/files/";

	private FrameServer server;
	private File temp;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, so addresses are built from address() after start. Each test
		// gets a new server whose result ids start at 1.
		server = new FrameServer(0);
		MainActivity.num = 0;
		MainActivity.list = Arrays.asList(server.address() + "/template/classic.png");
		MainActivity.listName = Arrays.asList("Classic");
		MainActivity.listHttp = Arrays.asList(server.address() + "/upload/classic");
		MainActivity.pic_title = "Classic";
		MainActivity.pic_http = server.address() + "/upload/classic";
		MainActivity.pic_tag = "frame";
		// The statics outlive a test, so they are reset each time; the favorite lists are
		// ArrayLists because saving and deleting change their size, which Arrays.asList lists
		// cannot.
		MainActivity.favo_list = new ArrayList<String>();
		MainActivity.favo_listName = new ArrayList<String>();
		MainActivity.favo_listHttp = new ArrayList<String>();
		new File(FILES).mkdirs();
		// Without a mounted state, picking from the album only shows the "no SDcard" toast, as
		// withoutSdcardNothingIsPicked checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// temp.jpg is removed so the chooser's "last used picture" entry appears only in tests
		// that write it first: 2 entries instead of 3.
		temp.delete();
	}

	@After
	public void tearDown() {
		server.stop();
		// Removes favorite files a test saved; missing paths, like star.png, are simply not
		// deleted.
		for (String path : MainActivity.favo_list) {
			new File(path).delete();
		}
	}

	/**
	 * setup() runs create, start and resume. The service must be created before any upload click,
	 * or NEW_FILE is sent with no receiver registered.
	 */
	private PicActivity open(int num) {
		PicActivity activity = Robolectric.buildActivity(PicActivity.class,
				new Intent().putExtra("NUM", num)).setup().get();
		// as Android does for startService
		Robolectric.buildService(UploadFileService.class,
				shadowOf(activity.getApplication()).getNextStartedService()).create();
		return activity;
	}

	/**
	 * A 120×120 solid-colour JPEG at quality 95; tests read its centre at (60, 60).
	 */
	private static byte[] photo(int color) {
		Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private void writePhoto(int color) throws Exception {
		FileOutputStream out = new FileOutputStream(temp);
		out.write(photo(color));
		out.close();
	}

	private AlertDialog chooser() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void choose(int which) {
		// The chooser's positions, as the tests use them: 0 camera, 1 album, 2 the last used
		// picture. Position and id are both passed as which.
		chooser().getListView().performItemClick(null, which, which);
		idle();
	}

	/** The picker hands back its picture, written to temp.jpg, for the request just started. */
	private IntentForResult answer(PicActivity activity, int requestCode) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		// The result intent is empty, so whatever is then shown can only come from the file the
		// test wrote beforehand.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		idle();
		return request;
	}

	private PicActivity openWithAlbumPhoto() throws Exception {
		PicActivity activity = open(1);
		choose(1);
		writePhoto(Color.BLUE);
		// The album pick is request code 1 and browses the external media store.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, answer(activity, 1).intent.getData());
		return activity;
	}

	private void upload(PicActivity activity) throws Exception {
		button(activity, R.id.upload_OK).performClick();
		idle();
		waitUntilHidden(activity.findViewById(R.id.imageview1));
	}

	/** For work that a thread of the app's hands back to the main looper. */
	private static void waitUntilHidden(View view) throws Exception {
		// At most 400 rounds of 50 ms, about 20 seconds, idling the main looper each round so work
		// posted by another thread runs; then the assertion fails.
		for (int i = 0; i < 400 && view.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	private static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static Bitmap shown(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.upload_image))
				.getDrawable()).getBitmap();
	}

	/** JPEG shifts colours a little. */
	private static void assertColor(int expected, int actual) {
		// Allows up to 23 per channel. For example, expected blue (0, 0, 255) accepts (10, 5,
		// 240); the hex colour is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	@Test
	public void opensTemplateOrFavoriteWithChooser() {
		PicActivity activity = open(1);
		assertEquals("Classic", ((TextView) activity.findViewById(R.id.name3)).getText().toString());
		assertTrue(chooser().isShowing());
		// Camera and album only, since setUp removed temp.jpg.
		assertEquals(2, chooser().getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, button(activity, R.id.add).getVisibility());
		assertEquals(View.INVISIBLE, button(activity, R.id.upload_OK).getVisibility());

		MainActivity.favo_listName = Arrays.asList("Heart");
		FavoActivity.num = 0;
		// With NUM 4 the title comes from favo_listName at FavoActivity.num, prefixed "Favorite>".
		activity = open(4);
		assertEquals("Favorite>Heart", ((TextView) activity.findViewById(R.id.name3)).getText().toString());
	}

	@Test
	public void albumPictureIsShown() throws Exception {
		PicActivity activity = openWithAlbumPhoto();
		assertColor(Color.BLUE, shown(activity).getPixel(60, 60));
		assertEquals(View.VISIBLE, button(activity, R.id.edit).getVisibility());
		assertEquals("Upload", button(activity, R.id.upload_OK).getText().toString());
		assertEquals(View.VISIBLE, button(activity, R.id.upload_Cancel).getVisibility());
	}

	@Test
	public void cameraPictureIsCroppedThenShown() throws Exception {
		PicActivity activity = open(1);
		choose(0);
		writePhoto(Color.RED);
		answer(activity, 2);
		IntentForResult crop = answer(activity, 3);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertColor(Color.RED, shown(activity).getPixel(60, 60));
	}

	@Test
	public void lastUsedPictureIsListedOnlyWhenItExists() throws Exception {
		// Writing temp.jpg before opening adds the third chooser entry, which shows that file
		// directly with no picker.
		writePhoto(Color.GREEN);
		PicActivity activity = open(1);
		assertEquals(3, chooser().getListView().getAdapter().getCount());
		choose(2);
		assertColor(Color.GREEN, shown(activity).getPixel(60, 60));
		assertEquals(View.VISIBLE, button(activity, R.id.upload_OK).getVisibility());
	}

	@Test
	public void withoutSdcardNothingIsPicked() {
		// Removed storage turns the album choice into a toast, and no activity is started for a
		// result.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PicActivity activity = open(1);
		choose(1);
		assertEquals("There is no SDcard, please check !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelInChooserCloses() {
		PicActivity activity = open(1);
		chooser().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	/** Reads the media store as Android does; Robolectric's own answers a blank picture. */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaStoreReadingPictures {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
			// Decodes whatever stream the test registered for the URI, so the activity sees the
			// bytes the test chose.
			return BitmapFactory.decodeStream(resolver.openInputStream(uri));
		}
	}

	@Test
	@Config(shadows = MediaStoreReadingPictures.class)
	public void editorGetsPictureAndItsResultIsUploaded() throws Exception {
		PicActivity activity = openWithAlbumPhoto();
		// Android's media store keeps what insertImage writes, as its first entry
		Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// Captures the bytes the activity writes to that entry, so the test can check it handed
		// the album photo (blue) to the editor.
		shadowOf(activity.getContentResolver()).registerOutputStream(entry, stored);
		button(activity, R.id.edit).performClick();
		IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(4, edit.requestCode);
		assertEquals(FeatherActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(entry, edit.intent.getData());
		assertColor(Color.BLUE, BitmapFactory.decodeByteArray(stored.toByteArray(), 0,
				stored.size()).getPixel(60, 60));

		// The editor stub finishes in onCreate with RESULT_OK and the same data URI.
		Activity editor = Robolectric.buildActivity(FeatherActivity.class, edit.intent).setup().get();
		// the editor's result, as the media store hands it back
		shadowOf(activity.getContentResolver()).registerInputStream(entry,
				new ByteArrayInputStream(photo(Color.RED)));
		// The entry now reads back red, so a red picture afterwards shows the activity reloaded
		// the edited picture from the media store instead of keeping its own blue copy.
		shadowOf(activity).receiveResult(edit.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		idle();
		assertColor(Color.RED, shown(activity).getPixel(60, 60));
		upload(activity);
		// (100, 100) lies inside the template's border, where the server draws the uploaded photo.
		assertColor(Color.RED, shown(activity).getPixel(100, 100)); // the edited photo in the frame
	}

	@Test
	public void uploadShowsTemplateWithPhoto() throws Exception {
		PicActivity activity = openWithAlbumPhoto();
		upload(activity);
		assertEquals("Share", button(activity, R.id.upload_OK).getText().toString());
		assertEquals("Save", button(activity, R.id.upload_Cancel).getText().toString());
		Bitmap result = shown(activity);
		// The classic template's border colour at (5, 5); the JPEG result only needs to be close.
		assertColor(Color.rgb(120, 72, 30), result.getPixel(5, 5)); // the template's border
		assertColor(Color.BLUE, result.getPixel(100, 100)); // the photo inside it
		assertTrue(PicActivity.pic_save_http.startsWith(server.address()));
	}

	@Test
	public void unreadablePhotoIsRefused() throws Exception {
		PicActivity activity = open(1);
		choose(1);
		// Text bytes are uploaded as they are. The server's ImageIO finds no image and answers
		// "NO", the service reports "NO", and the activity stays ready to upload.
		FileOutputStream out = new FileOutputStream(temp);
		out.write("no picture".getBytes());
		out.close();
		answer(activity, 1);
		upload(activity);
		assertEquals("The photo can not recognized, please select another one!",
				ShadowToast.getTextOfLatestToast());
		assertEquals("Upload", button(activity, R.id.upload_OK).getText().toString());
		assertEquals(View.VISIBLE, button(activity, R.id.upload_OK).getVisibility());
	}

	@Test
	public void shareSendsResultAddressAndStoreLink() throws Exception {
		PicActivity activity = openWithAlbumPhoto();
		upload(activity);
		button(activity, R.id.upload_OK).performClick();
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The result picture's address, three newlines, then the app's store link.
		assertEquals(PicActivity.pic_save_http + "\n\n\nmarket://details?id=com.talnebex.photoframe",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveWritesShownPicture() throws Exception {
		// The saved picture goes under /sdcard/Pictrue/, which needs its parent folder to exist
		// here.
		new File("/sdcard").mkdirs();
		PicActivity activity = openWithAlbumPhoto();
		upload(activity);
		long before = System.currentTimeMillis();
		button(activity, R.id.upload_Cancel).performClick();
		idle();
		assertEquals("Save Success: /sdcard/Pictrue/", ShadowToast.getTextOfLatestToast());
		File saved = null;
		for (File file : new File("/sdcard/Pictrue/").listFiles()) {
			// Files are named by a millisecond time, so a file not older than the click is the one
			// just saved; if several qualify, the last one listed is taken.
			if (Long.parseLong(file.getName().replace(".jpg", "")) >= before) {
				saved = file;
			}
		}
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		assertColor(Color.BLUE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
	}

	@Test
	public void cancelBeforeUploadCloses() throws Exception {
		PicActivity activity = openWithAlbumPhoto();
		button(activity, R.id.upload_Cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesExceptWhileUploading() throws Exception {
		// A listening socket that never accepts. The connection waits in its backlog of 1, so the
		// upload's request gets no answer and the progress view stays up.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		MainActivity.pic_http = "http://127.0.0.1:" + silent.getLocalPort() + "/upload/classic";
		PicActivity activity = openWithAlbumPhoto();
		button(activity, R.id.upload_OK).performClick();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview1).getVisibility());
		// While the upload runs, back is consumed (false) and the activity keeps running.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		for (int press = 0; press < 2; press++) { // AdMob's turn, then StartApp's
			activity = open(1);
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK)));
			assertTrue(activity.isFinishing());
		}
		// Releases the port; the blocked upload thread gets no answer either way.
		silent.close();
	}

	@Test
	public void favoriteIsSavedAndItsButtonHidden() throws Exception {
		PicActivity activity = open(1);
		Button add = button(activity, R.id.add);
		add.performClick();
		answerYes();
		waitUntilHidden(add);
		assertEquals(Arrays.asList("Classic"), MainActivity.favo_listName);
		assertEquals(MainActivity.listHttp, MainActivity.favo_listHttp);
		Bitmap saved = BitmapFactory.decodeFile(MainActivity.favo_list.get(0));
		// PNG is lossless, so the saved favorite matches the template's border exactly rather than
		// within assertColor's tolerance.
		assertEquals(Color.rgb(120, 72, 30), saved.getPixel(5, 5)); // the template's border

		// A new activity for the same template hides the add button once it is a favorite.
		assertEquals(View.INVISIBLE, button(open(1), R.id.add).getVisibility());
	}

	@Test
	public void favoriteIsDeleted() throws Exception {
		File heart = new File(FILES + "heart.png");
		new FileOutputStream(heart).close();
		// Only heart.png exists on disk. FavoActivity.num 1 selects "Heart", the second entry in
		// each of the three lists.
		MainActivity.favo_list.addAll(Arrays.asList(FILES + "star.png", heart.getPath()));
		MainActivity.favo_listName.addAll(Arrays.asList("Star", "Heart"));
		MainActivity.favo_listHttp.addAll(Arrays.asList("star", "heart"));
		FavoActivity.num = 1;
		PicActivity activity = open(4);
		assertEquals(View.VISIBLE, button(activity, R.id.add).getVisibility());
		button(activity, R.id.add).performClick();
		answerYes();
		// Confirming deletes the file and removes index 1 from all three lists, leaving "Star"
		// alone.
		assertFalse(heart.exists());
		assertEquals(Arrays.asList(FILES + "star.png"), MainActivity.favo_list);
		assertEquals(Arrays.asList("Star"), MainActivity.favo_listName);
		assertEquals(Arrays.asList("star"), MainActivity.favo_listHttp);
	}
}
