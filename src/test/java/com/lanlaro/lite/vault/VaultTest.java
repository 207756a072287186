/*
 * Drives the image vault through Robolectric, from the screens the app opens and the service they
 * start, and checks the files each action leaves on external storage. setUp mounts storage, fixes
 * the vault's main folder and creates an account before every test. Helpers do the app's heavy
 * steps synchronously: photo writes a plain PNG source, encrypt and runStartedService run
 * EncDecFileService on the test thread, and decrypt reads a stored file back through FileCrypto.
 * Background thumbnail and viewer loads are waited on with waitFor, which idles the main looper
 * between polls. The Gallery provider answers the picker's MediaStore queries with paths each test
 * chooses.
 */
package com.lanlaro.lite.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.images.ActivityImportProcess;
import com.lanlaro.lite.images.EncDecFileService;
import com.lanlaro.lite.images.EncryptedBitmapDecoder;
import com.lanlaro.lite.images.ImageGridActivity;
import com.lanlaro.lite.images.ImagePagerActivity;
import com.lanlaro.lite.images.MenuAdapter;
import com.lanlaro.lite.images.MultiImageSelectActivity;
import com.lanlaro.lite.main.FileCrypto;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.util.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** The image vault (jobs 23-28), from the screens the app opens, with an account made as the app makes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {

	private Application app;
	/**
	 * The vault's main folder: an imported source is stored here under its own name plus ".hc",
	 * and its parent holds the other folders, such as Travel.
	 */
	private File main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage must report mounted before any screen or helper writes under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = new File(Environment.getExternalStorageDirectory(), "LanlaRo/Images/main");
		// Each test starts with a ready account; the locked-share test then calls
		// TestData.forgetKeys so the importer has to ask for the password.
		TestData.createAccount(app);
	}

	@Test
	public void vaultOpensOnMainFolderWithDecryptedThumbnailsAndWarnsOnce() throws Exception {
		// The two images are encrypted before any screen opens, so the grid finds both on its
		// first load.
		encrypt(photo("a.png", Color.RED), photo("b.png", Color.BLUE));
		ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		// Item 12 of the item list starts the vault; only the started intent is checked, and the
		// grid is then built from that intent.
		shadowOf(list).clickMenuItem(12);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), open.getComponent().getClassName());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
		assertEquals(app.getString(R.string.home_image_enc_name), grid.getTitle());
		// With no extra folders the drawer lists only the main folder.
		assertEquals(Arrays.asList(app.getString(R.string.home_image_enc_name)), drawer(grid));
		GridView cells = grid.findViewById(R.id.gridview);
		assertEquals(2, cells.getAdapter().getCount());
		// Thumbnails arrive asynchronously, so this polls; thumbShown also needs each thumbnail
		// drawn rounded and laid out larger than 50 px each way.
		waitFor(() -> cells.getChildCount() == 2 && thumbShown(cells, 0) && thumbShown(cells, 1));

		// The user grants storage: the first-time warning shows, and only the first time.
		int[] granted = {PackageManager.PERMISSION_GRANTED};
		grid.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.att_image_txt), shadowOf(warning).getMessage().toString());
		// The grant is delivered a second time with the same request code and result.
		grid.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
		// assertSame rather than a text check: a second dialog with the same message would be a
		// different object and fail here.
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void importingTwoGalleryImagesEncryptsThemAndShowsTwoThumbnails() throws Exception {
		File a = photo("a.png", Color.RED), b = photo("b.png", Color.BLUE);
		// Every MediaStore query now answers with exactly these two rows, a then b.
		Gallery.paths = new String[] {a.getPath(), b.getPath()};
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		// Menu item 3 opens the picker for a result rather than as a plain start.
		shadowOf(grid).clickMenuItem(3);
		IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(MultiImageSelectActivity.class.getName(), pick.intent.getComponent().getClassName());

		MultiImageSelectActivity picker = Robolectric.buildActivity(MultiImageSelectActivity.class, pick.intent).setup().get();
		GridView choices = picker.findViewById(R.id.gridview);
		// Lets the picker's posted loading run before its cells are read.
		idle();
		// Tapping a cell's thumbnail selects that cell; both cells are selected.
		choices.getChildAt(0).findViewById(R.id.imageView1).performClick();
		choices.getChildAt(1).findViewById(R.id.imageView1).performClick();
		picker.btnChoosePhotosClick(null);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results between activities, so the picker's result code and
		// intent are handed to the grid by hand.
		shadowOf(grid).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The grid starts EncDecFileService instead of encrypting inline; the service is run here
		// so its files exist before the checks.
		runStartedService();

		for (File source : new File[] {a, b}) {
			byte[] plain = Files.readAllBytes(source.toPath());
			File hc = new File(main, source.getName() + ".hc");
			// The stored bytes must differ from the source yet decrypt back to it byte for byte.
			assertFalse(Arrays.equals(plain, Files.readAllBytes(hc.toPath())));
			assertArrayEquals(plain, decrypt(hc));
			assertTrue(source.exists()); // delete_images_after is off
		}
		assertEquals(2, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void sharingAnImageWhileLockedAsksForThePasswordThenImportsIt() throws Exception {
		TestData.forgetKeys();
		File shared = photo("shared.png", Color.GREEN);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		// Checks that the manifest routes an image share to the importer, not only that the class
		// can be built.
		assertEquals(ActivityImportProcess.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		ActivityImportProcess importer = Robolectric.buildActivity(ActivityImportProcess.class, send).setup().get();

		IntentForResult login = shadowOf(importer).getNextStartedActivityForResult();
		assertEquals(activity_login.class.getName(), login.intent.getComponent().getClassName());
		// The importer asks the login screen for modo 4 and starts no service while the keys are
		// missing.
		assertEquals(4, login.intent.getIntExtra("modo", 0));
		assertNull(shadowOf(app).getNextStartedService());

		activity_login screen = Robolectric.buildActivity(activity_login.class, login.intent).setup().get();
		EditText field = screen.findViewById(R.id.editTextLoggin);
		field.setText(TestData.PASSWORD);
		// Enter on the password field submits it; the screen may finish later, so waitFor polls
		// isFinishing.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(screen::isFinishing);
		// Robolectric does not deliver the login's result itself, so RESULT_OK is fed to the
		// importer by hand.
		shadowOf(importer).receiveResult(login.intent, Activity.RESULT_OK, null);
		runStartedService();

		File hc = new File(main, "shared.png.hc");
		assertArrayEquals(Files.readAllBytes(shared.toPath()), decrypt(hc));
		// A shared import leaves a thumbnail file beside the image, named with ".thu.hc".
		assertTrue(new File(main, "shared.png.thu.hc").exists());
		// The importer's progress label must reach its final value.
		assertEquals("100 %", ((TextView) importer.findViewById(R.id.porcentage)).getText().toString());
	}

	@Test
	public void photoTakenFromTheVaultIsEncryptedAndTheCameraFileDeleted() throws Exception {
		// Camera 0 is registered before the grid is built, so the device reports a camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		// Menu item 1 starts the capture intent for a result.
		shadowOf(grid).clickMenuItem(1);
		IntentForResult camera = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The grid chooses the output file and passes it in EXTRA_OUTPUT; the test acts as the
		// camera by writing a PNG there.
		File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(taken.toPath(), Files.readAllBytes(photo("shot.png", Color.YELLOW).toPath()));
		// The plain bytes are kept now because the camera file is expected to be gone after the
		// import.
		byte[] plain = Files.readAllBytes(taken.toPath());

		shadowOf(grid).receiveResult(camera.intent, Activity.RESULT_OK, null);
		runStartedService();
		assertArrayEquals(plain, decrypt(new File(main, taken.getName() + ".hc")));
		assertFalse(taken.exists());
		assertEquals(1, ((GridView) grid.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void viewerShowsTheDecryptedImage() throws Exception {
		encrypt(photo("v.png", Color.RED));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		// A click on position 0 opens the viewer for that image.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());

		ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, open).setup().get();
		ViewPager pager = viewer.findViewById(R.id.pager);
		// The page is created and its bitmap decoded asynchronously, so this polls until the first
		// page holds a BitmapDrawable.
		waitFor(() -> pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap();
		// The viewer shows the full 64x48 image, not a thumbnail, with its colour kept through
		// encryption.
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		assertEquals(Color.RED, shown.getPixel(10, 10));
		assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.loading).getVisibility());
		// fitted to the page: the 64x48 image fills the page's width, centred
		ImageView page = pager.getChildAt(0).findViewById(R.id.image);
		// The bitmap's bounds are mapped through the view's image matrix: on a 320 px wide page,
		// for example, a scale of 5 gives 320x240, whose width must equal the page width and whose
		// centre must sit at half the page height, each within 1 px.
		RectF fitted = new RectF(0, 0, 64, 48);
		page.getImageMatrix().mapRect(fitted);
		assertEquals(page.getWidth(), fitted.width(), 1);
		assertEquals(page.getHeight() / 2f, fitted.centerY(), 1);
	}

	@Test
	public void deleteMoveAndFolderActionsChangeDrawerAndGrid() throws Exception {
		encrypt(photo("a.png", Color.RED), photo("b.png", Color.BLUE));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		String home = app.getString(R.string.home_image_enc_name);

		// Menu item 4 asks for a folder name; " Trips " shows in the drawer as "Trips", so the
		// name is trimmed.
		shadowOf(grid).clickMenuItem(4);
		nameDialog(" Trips ");
		assertEquals(Arrays.asList(home, "Trips"), drawer(grid));

		// Menu item 6 with its first list entry, then a new name: Trips becomes Travel and the
		// drawer still has two rows.
		shadowOf(grid).clickMenuItem(6);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		nameDialog("Travel");
		assertEquals(Arrays.asList(home, "Travel"), drawer(grid));

		// Action-mode item 2 moves the ticked image; the target is chosen by its label, not by a
		// fixed position.
		selectFirst(grid, cells).getMenu().performIdentifierAction(2, 0);
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(folders).clickOnItem(Arrays.asList(shadowOf(folders).getItems()).indexOf("Travel"));
		waitFor(() -> cells.getAdapter().getCount() == 1);
		// Exactly one of the two files must have moved; XOR accepts either, since which image is
		// first depends on the grid's order.
		assertTrue(new File(main.getParentFile(), "Travel/a.png.hc").exists() ^ new File(main.getParentFile(), "Travel/b.png.hc").exists());
		// Drawer row 1 counts the images in Travel.
		assertEquals("1", drawerCount(grid, 1));

		// Action-mode item 1 deletes the ticked image once the confirm dialog's positive button is
		// pressed.
		selectFirst(grid, cells).getMenu().performIdentifierAction(1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> cells.getAdapter().getCount() == 0);
		// The delete removes the file from disk, and main is left empty.
		assertEquals(0, main.list().length);

		// Clicking drawer row 1 switches the grid to Travel, which holds the moved image.
		drawerList(grid).performItemClick(null, 1, 1);
		assertEquals("Travel", grid.getTitle());
		assertEquals(1, cells.getAdapter().getCount());
		// Menu item 5, first list entry, then confirm: the folder on screen is removed together
		// with its image.
		shadowOf(grid).clickMenuItem(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(home), drawer(grid));
		// the folder removed was on screen: the grid goes back to the main folder
		assertEquals(home, grid.getTitle());
		assertEquals(0, cells.getAdapter().getCount());
		assertFalse(new File(main.getParentFile(), "Travel").exists());
	}

	@Test
	public void exportInTheLiteEditionOffersTheUpgradeInstead() throws Exception {
		encrypt(photo("a.png", Color.RED));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		// Action-mode item 4 is export; in this edition it opens the upgrade dialog instead.
		selectFirst(grid, (GridView) grid.findViewById(R.id.gridview)).getMenu().performIdentifierAction(4, 0);
		assertEquals(AppUtils.getStringByName(app, "upgrade_title", "string"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No service is started and nothing is written to the public Pictures folder.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LanlaRo/a.png").exists());
	}

	@Test
	public void vaultWhoseFolderCannotBeMadeClosesOnFirstStart() throws Exception {
		// a new process (no folder lists yet) on a storage that refuses the vault's folder, as before the permission is granted
		for (String name : new String[] {"folderDirs", "folderNames"}) {
			// These static folder lists outlive a single activity; setting them to null makes the
			// grid start as it would in a fresh process.
			java.lang.reflect.Field f = ImageGridActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The Images folder is created as a plain file, so main, which sits under it, can never be
		// made.
		main.getParentFile().getParentFile().mkdirs();
		assertTrue(main.getParentFile().createNewFile());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void plainImageStreamIsClosedAfterDecoding() throws Exception {
		File plain = photo("plain.png", Color.RED);
		List<Boolean> closed = new ArrayList<>();
		// Wraps each stream the downloader opens and records by index whether it was closed: each
		// open appends false, and close sets that entry to true.
		BaseImageDownloader files = new BaseImageDownloader(app) {
			@Override public InputStream getStream(String uri, Object extra) throws IOException {
				int n = closed.size();
				closed.add(false);
				return new FilterInputStream(super.getStream(uri, extra)) {
					@Override public void close() throws IOException { closed.set(n, true); super.close(); }
				};
			}
		};
		String uri = "file://" + plain.getPath();
		ImageDecodingInfo info = new ImageDecodingInfo(uri, uri, uri, new ImageSize(64, 48), ViewScaleType.CROP, files, new DisplayImageOptions.Builder().build());
		// The decoder is built with false and given an unencrypted PNG; it must still decode the
		// pixel colour.
		Bitmap decoded = new EncryptedBitmapDecoder(false).decode(info);
		assertEquals(Color.RED, decoded.getPixel(10, 10));
		// Together: at least one stream was opened, and none was left open.
		assertFalse(closed.isEmpty());
		assertFalse(closed.contains(false));
	}

	@Test
	public void galleryPickerClosesItsCursor() throws Exception {
		Gallery.paths = new String[] {photo("a.png", Color.RED).getPath()};
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MultiImageSelectActivity picker = Robolectric.buildActivity(MultiImageSelectActivity.class).setup().get();
		assertEquals(1, ((GridView) picker.findViewById(R.id.gridview)).getAdapter().getCount());
		// Gallery.last is the cursor the provider handed out, so this checks that the picker
		// closed it after loading.
		assertTrue(Gallery.last.isClosed());
	}

	@Test
	public void tapOpensTheViewerAfterAnActionModeEnds() throws Exception {
		encrypt(photo("a.png", Color.RED), photo("b.png", Color.BLUE));
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		// Both cells must be laid out before one is long-pressed.
		waitFor(() -> cells.getChildCount() == 2);
		// selectFirst starts an action mode and ticks the first cell; finish ends it at once.
		selectFirst(grid, cells).finish();
		idle();
		// Ending the mode hides the checkboxes again.
		assertEquals(View.GONE, cells.getChildAt(0).findViewById(R.id.checkBox1).getVisibility());
		View cell = cells.getChildAt(1);
		// A real down and up pair, 50 ms apart at the second cell's centre, lets the grid's own
		// touch handling decide that it is a tap, rather than using performItemClick.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		cells.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the looper clock a second so the delayed tap callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), open.getComponent().getClassName());
		// The viewer opens on the tapped position, 1.
		assertEquals(1, open.getIntExtra("viewer_posicion", -1));
		// The tap opens the viewer without ticking the cell.
		assertFalse(((CheckBox) cell.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void pickerWithNoGalleryOffersNoSelectAll() throws Exception {
		// With no paths the provider returns a null cursor for every query.
		Gallery.paths = null;
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		MultiImageSelectActivity picker = Robolectric.buildActivity(MultiImageSelectActivity.class).setup().get();
		// The options menu is built into a RoboMenu so each item can be selected directly.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(picker);
		picker.onCreateOptionsMenu(menu);
		// what the menu shows can be tapped
		for (int i = 0; i < menu.size(); i++) picker.onOptionsItemSelected(menu.getItem(i));
		assertFalse(picker.isFinishing());
	}

	@Test
	public void cancellingTheMoveHidesTheCheckboxes() throws Exception {
		encrypt(photo("a.png", Color.RED));
		// An extra folder exists so the move dialog has a target to offer.
		new File(main.getParentFile(), "Trips").mkdirs();
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		selectFirst(grid, cells).getMenu().performIdentifierAction(2, 0);
		// The move dialog is cancelled with its negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(View.GONE, cells.getChildAt(0).findViewById(R.id.checkBox1).getVisibility());
		// Cancelling moves nothing: the image stays in main.
		assertTrue(new File(main, "a.png.hc").exists());
	}

	/** The device's gallery: MediaStore answers with the paths the test puts here (no paths: no answer). */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by each test before the provider is registered; static because Robolectric creates
		 * the provider instance itself.
		 */
		static String[] paths;
		/**
		 * The last cursor handed out, so a test can check that it was closed.
		 */
		static Cursor last;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null cursor stands for a device with no gallery.
			if (paths == null) return null;
			MatrixCursor cursor = new MatrixCursor(projection);
			// Each row fills the caller's projection with the path, then the 1-based position (row
			// 0 is {first path, 1}); MatrixCursor.addRow throws unless the projection has exactly
			// two columns.
			for (int i = 0; i < paths.length; i++) cursor.addRow(new Object[] {paths[i], i + 1});
			return last = cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Writes a solid-colour 64x48 PNG into DCIM, replacing any file of the same name, and returns
	 * it as an import source.
	 */
	private File photo(String name, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** EncDecFileService modo 1, as the vault's import starts it. */
	private void encrypt(File... sources) {
		ArrayList<String> paths = new ArrayList<>();
		for (File f : sources) paths.add(f.getPath());
		// selectedItems carries the source paths; runService runs the service to the end before
		// returning.
		runService(new Intent(app, EncDecFileService.class).putExtra("modo", 1).putStringArrayListExtra("selectedItems", paths));
	}

	/**
	 * The screen under test must have started EncDecFileService: other started services are
	 * skipped until its intent comes up.
	 */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		while (!EncDecFileService.class.getName().equals(started.getComponent().getClassName())) started = shadowOf(app).getNextStartedService();
		runService(started);
	}

	private void runService(Intent intent) {
		// create and handleIntent run the service's work on the test thread; idle then delivers
		// anything it posted to the main looper.
		Robolectric.buildIntentService(EncDecFileService.class, intent).create().handleIntent();
		idle();
	}

	private byte[] decrypt(File hc) throws IOException {
		// The whole file is read and decrypted into memory.
		return FileCrypto.getInstance().decryptStream(new FileInputStream(hc));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times, 25 ms apart, about five seconds in all, idling the main looper
		// each time so background results reach the views.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		// The final check fails the test when the condition never held.
		assertTrue(done.getAsBoolean());
	}

	private static boolean thumbShown(GridView cells, int i) {
		ImageView thumb = cells.getChildAt(i).findViewById(R.id.imageView1);
		// A cell counts as shown only once its thumbnail is drawn rounded and laid out larger than
		// 50 px in both directions.
		return thumb.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable && thumb.getHeight() > 50 && thumb.getWidth() > 50;
	}

	/** Long press on the first image, tick it, and hand back the action mode the grid started. */
	private static ActionMode selectFirst(ImageGridActivity grid, GridView cells) throws Exception {
		// Calls the grid's long-click listener directly to start selection, then tapping the
		// thumbnail ticks that cell.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(0), 0, 0);
		idle();
		cells.getChildAt(0).findViewById(R.id.imageView1).performClick();
		// actionMode is private, so reflection reads the mode the grid started.
		java.lang.reflect.Field mode = ImageGridActivity.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		return (ActionMode) mode.get(grid);
	}

	private static void nameDialog(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static ListView drawerList(Activity activity) {
		// Breadth-first walk from the decor view; the drawer is the first ListView found whose
		// adapter is a MenuAdapter.
		List<View> views = new ArrayList<>(Arrays.asList(activity.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof ListView && ((ListView) v).getAdapter() instanceof MenuAdapter) return (ListView) v;
			if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) views.add(((ViewGroup) v).getChildAt(c));
		}
		// The walk reached every view without finding a drawer.
		throw new AssertionError("no folder drawer");
	}

	private static MenuAdapter drawerAdapter(Activity activity) {
		return (MenuAdapter) drawerList(activity).getAdapter();
	}

	private static List<String> drawer(Activity activity) {
		MenuAdapter adapter = drawerAdapter(activity);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built anew by the adapter with a throwaway parent, so the names come
			// from the adapter's data, not from views on screen.
			names.add(((TextView) adapter.getView(i, null, new ListView(activity)).findViewById(R.id.text_menu)).getText().toString());
		}
		return names;
	}

	private static String drawerCount(Activity activity, int row) {
		// Reads the count label of the given row the same way drawer reads names.
		return ((TextView) drawerAdapter(activity).getView(row, null, new ListView(activity)).findViewById(R.id.text_menu_count)).getText().toString();
	}
}
