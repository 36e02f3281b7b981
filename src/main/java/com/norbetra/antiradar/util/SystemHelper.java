/*
 * Static helpers for the rest of the app: paths under the app's files and cache folders, time
 * conversion to and from UTC, copying of assets, streams and images, intents that open links,
 * apps, files and mail, device checks, and resets of the stored settings. Most path helpers build
 * on getFilesDirPath or getCacheDirPath and return strings ending in '/', so callers append names
 * directly. Failures are mostly turned into null, false or silence rather than thrown. Several
 * methods only forward to others under a second name. The mutable static state is the shared
 * Random and the last-touch time.
 */
package com.norbetra.antiradar.util;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.audio.LanguageState;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.rating.AppRatingPrompt;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.service.PurchaseReminderAlarm;
import com.norbetra.antiradar.util.share.TextShareBuilder;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public abstract class SystemHelper {
	/**
	 * Precondition: path is non-empty, since charAt(0) throws on an empty string.
	 */
	private static String withLeadingSlash(String path) {
		if (path.charAt(0) != '/') {
			return '/' + path;
		} else {
			return path;
		}
	}
	
	/**
	 * Precondition: path is non-empty, since charAt(length - 1) throws on an empty string. A path
	 * already ending in '/' is returned unchanged.
	 */
	public static String withTrailingSlash(String path) {
		if (path.charAt(path.length() - 1) != '/') {
			return path + '/';
		} else {
			return path;
		}
	}

	/**
	 * The match ignores case, so "RU" and "ru" both give Russian; any code other than the four
	 * listed falls back to English.
	 */
	public static LanguageState getLanguageState(String language) {
		if (language.equalsIgnoreCase("ru")) { //русский
			return new LanguageState("ru", "Русский");
		} else if (language.equalsIgnoreCase("en")) { //английский
			return new LanguageState("en", "English");
		} else if (language.equalsIgnoreCase("de")) { //немецкий
			return new LanguageState("de", "Deutsch");
		} else if (language.equalsIgnoreCase("uk")) { //украинский
			return new LanguageState("uk", "Українська мова");
		}

		return new LanguageState("en", "English"); //английский язык по-умолчанию
	}

	public static LanguageState getSystemLanguage() {
		return getLanguageState(Locale.getDefault().getLanguage());
	}

	/**
	 * The cast drops anything below a millisecond: 1.2345 s becomes 1234 ms.
	 */
	public static LocalDateTime localDateTimeFromSeconds(double seconds) {
		return localDateTimeFromMillis((long) (seconds * 1000));
	}

	/**
	 * The chain ends in UTC, so the result is the UTC wall-clock time of the instant, not the
	 * device's local time.
	 */
	public static LocalDateTime localDateTimeFromMillis(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), TimeZone.getDefault().toZoneId())
				.atZone(ZoneId.systemDefault())
				.withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
	}

	public static String formatTimestampFromSeconds(double seconds) {
		return formatTimestamp((long)(seconds * 1000));
	}

	/**
	 * A new SimpleDateFormat per call means no formatter is shared between threads. Output is UTC
	 * with no zone suffix, in the form yyyy-MM-dd'T'HH:mm:ss.
	 */
	public static String formatTimestamp(long millis) {
		Date date = new Date(millis);
		SimpleDateFormat field = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		field.setTimeZone(TimeZone.getTimeZone("UTC"));
		return field.format(date);
	}

	/**
	 * Reads a UTC time written as yyyy-MM-dd HH:mm:ss and returns whole seconds since the epoch;
	 * one minute past the epoch start gives 60.0. Both branches read the text as UTC.
	 */
	public static double parseTimestamp(String dateString) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and up a malformed string throws DateTimeParseException to the caller; the
			// older branch below returns 0.0 instead.
			LocalDateTime time = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			// Moving to the system zone keeps the same instant, so toEpochSecond still counts from
			// the UTC reading.
			ZonedDateTime zonedDateTime = time.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
			return (double)zonedDateTime.toEpochSecond();
		} else {
			try {
				SimpleDateFormat field = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				field.setTimeZone(TimeZone.getTimeZone("UTC"));
				long ms = field.parse(dateString).getTime();
				double time = (double)ms / 1000.0;
				return time;
			} catch (ParseException | NullPointerException e) {
				return 0.0;
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column for the URI and returns null when the query yields no row;
	 * the cursor is closed before returning.
	 */
	public static String getFilePathFromUri(Activity activity, Uri uri) {
		String[] projection = new String[] {MediaStore.Images.Media.DATA};
		Cursor cursor = activity.getContentResolver().query(uri,projection, "", null, "");
		String path = null;
		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(columnIndex);
		}

		cursor.close();
		return path;
	}
	
	public static float dpToPx(Resources resources, float dp)
	{
		// Scales by the display density: at density 2.0, 10 dp gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,resources.getDisplayMetrics());
	}
	
	/**
	 * App data lives in the internal files directory, not in external storage.
	 */
	public static String getAppDataPath() {
		return getFilesDirPath();
	}

	private static String getExternalStoragePath() {
		// The external storage root plus '/'; getExternalAppPath adds the app's folder to it.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static String getAppPhotoPath() {
		return getAppDataPath() + "ContraCam/";
	}

	public static String getExternalAppPath() {
		return getExternalStoragePath() + "ContraCam/";
	}

	/**
	 * Returns the text after the last dot, or the whole string when there is no dot: "a.tar.gz"
	 * gives "gz", and "jpg" stays "jpg".
	 */
	public static String getFileExtension(String path) {
		return path.substring(path.lastIndexOf(".") + 1);
	}

	/**
	 * Falls back to a cache/ folder under the files directory when the system cache dir is null;
	 * either way the path ends in '/'.
	 */
	public static String getCacheDirPath() {
		File cacheDir = NavApplication.get().getCacheDir();;
		String cachePath;

		if (cacheDir != null) {
			cachePath = cacheDir.getAbsolutePath() + '/';
		} else {
			cachePath = getFilesDirPath() + "cache/";
		}
		return cachePath;
	}
	
	public static long getTotalMemoryMb(Context context) {
	    ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

	    if (actManager != null) {
	    	actManager.getMemoryInfo(memInfo);
	    	// totalMem is in bytes; dividing by 1,048,576 gives whole MiB, rounded down.
	    	return memInfo.totalMem / 1048576L;
	    }

	    //значение по умолчанию, если сервис недоступен
	    return 500;
	}

	public static void hideKeyboard(Activity activity) {
		// The catch also covers a window with no focused view, where getCurrentFocus() returns
		// null and getWindowToken() would throw.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch(Exception ignored) { }
	}

	public static boolean isIntentResolvable(Context context, Intent intent) {
		// True when some activity can handle the intent, so callers can check before startActivity
		// instead of catching ActivityNotFoundException.
		return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

	public static boolean isPackageEnabled(String packageName){
		PackageManager pm = NavApplication.get().getPackageManager();
		try{
			// getApplicationInfo throws NameNotFoundException for a package that isn't installed;
			// that case, like any other exception, returns false.
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			return info.enabled;
		} catch (Exception x) { return false; }
	}

	public static boolean isFeatureAvailable() {
		return true;
	}

	public static boolean isInvalidPassword(String password) {
		// matches() needs the whole string to fit: the lookahead demands no whitespace to the end,
		// and .{6,} at least six characters. "abc123" is valid, while "abc12" and "abc 123" are
		// invalid.
		String regex = "(?=\\S+$).{6,}";
		return !password.matches(regex);
	}

	public static void setKeepScreenOn(boolean keepScreenOn, Window window) {
		if (keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static double currentTimeSeconds()
	{
		// Keeps the millisecond part as a fraction: 1500 ms gives 1.5.
		return (double)System.currentTimeMillis() / 1000.0;
	}

	public static void navigateUp(Activity activity) {
		// Goes to the parent activity declared for this one and finishes the current activity
		// within the same task.
		NavUtils.navigateUpFromSameTask(activity);
	}

	public static void openFacebook(Activity activity) {
		try {
			// getPackageInfo throws when the app isn't installed, which sends control to the web
			// page in the catch.
			activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "fb://profile/100000000000001"))); 
		} catch (Exception e) { 
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage")));
		}
	}

	public static void openUrl(Activity activity, String url) {
		try {
			// A missing viewer or bad URI ends in the catch; failures are never reported to the
			// caller.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
		} catch (Exception e) { 
			try { 
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
			} catch (Exception e2) { 
				
			}
		}
	}
	
	public static void openTwitter(Activity activity) {
    	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplepage")));
	}
	
	public static void openWhatsAppGroup(Activity activity) {
		// setPackage limits the link to that one app, so when it isn't installed startActivity
		// throws and the catch ignores it.
		try { activity.startActivity(new Intent().setAction(Intent.ACTION_VIEW)
						.setData(Uri.parse("https://chat.whatsapp.com/EXAMPLE_INVITE_CODE"))
						.setPackage("com.whatsapp"));
		} catch (Exception e) {}
	}

	public static void openYouTubeVideo(Activity activity, String id){
		String url = "http://www.youtube.com/watch?v=" + id;
		String uri = "vnd.youtube:" + id;
		Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			// The app's own scheme is tried first; when no app handles it, the same video opens
			// through the web URL.
			activity.startActivity(intentApp);
		} catch (ActivityNotFoundException ex) {
			activity.startActivity(intentBrowser);
		}
	}

	public static void openWebsite(Context context, String url) {
		if(TextUtils.isEmpty(url)) { return; }
		try {
			Intent localIntent = new Intent("android.intent.action.VIEW");
			if (!(url.startsWith("http://") || url.startsWith("https://")))
				url = "http://" + url;
			localIntent.setData(Uri.parse(url));
			context.startActivity(localIntent);
		} catch (ActivityNotFoundException localActivityNotFoundException) { }
	}

	/**
	 * allSettings picks the strength of the reset: 3 for the update period and asset mode when
	 * true, 1 when false. The native engine is reset first, then each Java-side setting is
	 * written.
	 */
	public static void resetSettings(boolean allSettings) {
		NavigationEngine.nativeResetSettings(allSettings);
		Setting.setAutoUpdatePeriod((allSettings) ? 3 : 1);
		WebAssetManager.INSTANCE.setMode((allSettings) ? 3 : 1);
		MainServiceTrigger.setServiceActive(false);
		AppPreferences.setWorkBackground(true);
		Setting.setShowZoomButtons(false);
		Setting.setGpsAutoTurnOff(true);
		// Values kept both in Setting and in a running singleton are written to both, so the
		// stored and live values agree.
		LocationAnalyzer.INSTANCE.setGpsAutoTurnOff(true);
		Setting.setGpsStatusCheck(false);
		LocationAnalyzer.INSTANCE.setGpsStatusCheck(false);
		Setting.setSoundDucking(true);
		AudioEngine.INSTANCE.setSoundDucking(true);
		Setting.setVoiceVolume(1.0);
		Setting.setSoundVolume(1.0);
		Setting.setVoiceDesiredOutput(0);
		AudioEngine.INSTANCE.setVoiceOutput(0, false);
		AppRatingPrompt.reset();

		// The voice language takes the system locale's language code, and the audio engine gets
		// the matching LanguageState, which falls back to English for unsupported codes.
		String	systemLng = Locale.getDefault().getLanguage();
		Setting.setVoiceLanguage(systemLng);
		Setting.setSilentDuringCall(false);

		AudioEngine.INSTANCE.setLanguage(getSystemLanguage(), null);

		Setting.setVoteMode(2);
		Setting.setVoteMobileOnBackgroundWidget(true);
		Setting.setAlertUnlockScreen(false);

		Setting.setBackgroundAlertPosition(0);
		Setting.setBackgroundWidgetSizeType(2);
		Setting.setBackgroundWidgetAllowHazards(1);
		Setting.setBackgroundWidgetTransparency(100);
		Setting.setBackgroundWidgetMainColor("");
		Setting.setBackgroundWidgetMainStartColor("");
		Setting.setBackgroundWidgetMainEndColor("");
		Setting.setBackgroundAlertSize(0);
		Setting.setUseGoogleLocationService(true);
		Setting.setPipWindowType(1);

		AppPreferences.setStartOnBootEnabled(false);
		AppPreferences.setStartOnCharging(false);
		AppPreferences.setStopOnCharging(false);
		AppPreferences.setStartOnBluetooth(false);
		AppPreferences.setStopOnBluetooth(false);
		AppPreferences.setBluetoothAllDevices(true);
		// The Bluetooth device list is emptied along with its flags, and all devices are allowed
		// again.
		AppPreferences.clearBluetoothDeviceList();
		AppPreferences.setStartOnDock(false);
		AppPreferences.setStopOnDock(false);
		AppPreferences.setStartOnGps(false);
		AppPreferences.setStopOnGps(false);

		Setting.setVoiceEnabled(true);

		// Comes after every value above is written.
		ThemeManager.recreateMainActivity();
	}

	public static void openUrlInNewTask(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NO_HISTORY keeps the viewer out of the back stack once left, and MULTIPLE_TASK with
		// NEW_DOCUMENT open it as a separate task in recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) { }
	}

	/**
	 * Returns the same file rewritten smaller, or null when decoding fails, the extension isn't
	 * png, jpg or jpeg, or any exception occurs.
	 */
	public static File compressImage(File imageFile, String destFileExt, int maxImagesize) {
		final int IMAGE_SAIZE = maxImagesize;
		// destFileExt may be a path or a bare extension; "photo.jpg" and "jpg" both become "jpg".
		destFileExt = getFileExtension(destFileExt);
		try {
			BitmapFactory.Options optionsFile = new BitmapFactory.Options();
			// The first pass reads only the width and height, without allocating pixels.
			optionsFile.inJustDecodeBounds = true;
			optionsFile.inSampleSize = 6;

			FileInputStream fis1 = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(fis1,null,optionsFile);
			fis1.close();

			// scale doubles while both halved sides stay at least the limit. For 4000×3000 and a
			// limit of 1000: 2000 and 1500 pass, so scale becomes 2; then 1000 passes but 750
			// fails, so the bitmap decodes at 2000×1500.
			int scale = 1;
			while(optionsFile.outWidth/scale/2 >= IMAGE_SAIZE &&
					optionsFile.outHeight/scale/2 >= IMAGE_SAIZE)
				scale *= 2;

			// Decode with inSampleSize
			BitmapFactory.Options optionsCompress = new BitmapFactory.Options();
			optionsCompress.inSampleSize = scale;
			// The stream is reopened because the bounds pass consumed the first one.
			FileInputStream fis2 = new FileInputStream(imageFile);
			Bitmap bitmapCompress = BitmapFactory.decodeStream(fis2,null,optionsCompress);
			fis2.close();

			// Checked before the file is touched, so an unsupported type or failed decode leaves
			// the original intact.
			if (bitmapCompress == null || !(destFileExt.equalsIgnoreCase("png")
					|| destFileExt.equalsIgnoreCase("jpg") || destFileExt.equalsIgnoreCase("jpeg")))
				return null;
			// createNewFile does nothing when the file exists; the FileOutputStream below
			// truncates it before writing.
			imageFile.createNewFile();
			// Writes back over the source file; other extensions returned null above.
			FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
			// PNG and JPEG both get quality 100; the finally closes the output even when compress
			// throws.
			try {
				// 100 означает что не нужно сжимать, и в случае с PNG игнорируется
				if (destFileExt.equalsIgnoreCase("png"))
					bitmapCompress.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				else
					bitmapCompress.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			} finally {
				fileOutputStream.close();
			}

			return imageFile;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the URL's body to exportFile in 1 KiB chunks; returns true after the copy, false on
	 * an IOException or SecurityException such as a malformed URL, no connection or an unwritable
	 * file.
	 */
	public static boolean downloadFile (String url, String exportFile) {
		try{
			final int BUF_SIZE = 1024; // 1 << 10 == 1024
			URL Url = new URL(url);
			InputStream is = Url.openStream();
			try {
				DataInputStream dis = new DataInputStream (is);

				byte[] buffer = new byte[BUF_SIZE];
				int length;

				FileOutputStream fos = new FileOutputStream(exportFile);
				try {
					// Stops at end of stream, where read returns -1.
					while ((length = dis.read(buffer))>0)
						fos.write(buffer, 0, length);
				} finally {
					fos.close();
				}
			} finally {
				// closeQuietly keeps a close failure from replacing the result or an earlier
				// exception.
				closeQuietly(is);
			}

			return true;
		} catch (IOException | SecurityException e) { return false; }
	}

	/**
	 * Throws IOException when a non-directory file already holds the name, or when mkdirs leaves
	 * no directory.
	 */
	public static void ensureDirectory(File directory) throws java.io.IOException
	{
		if (directory.exists())
		{
			if (!directory.isDirectory())
				throw new java.io.IOException("Can't create directory, a file is in the way");
		}
		else
		{
			directory.mkdirs();
			// The return value of mkdirs is not used; the isDirectory check after it also accepts
			// a directory made elsewhere in the meantime.
			if (!directory.isDirectory())
				throw new java.io.IOException("Unable to create directory");
		}
	}

	public static void detachFragment(Context context, Fragment fragment){
		// Detaches only while the native core is not yet initialized and only from an
		// AppCompatActivity; otherwise nothing happens.
		if (context instanceof AppCompatActivity && !NavApplication.get().isCoreInitialized()) {
			((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		}
	}

	public static String buildCameraFileName(String fileType){
		Date currentDate = Calendar.getInstance().getTime();
		// Locale.ENGLISH keeps the digits ASCII; the name has minute resolution, in the form
		// Camera.dd-MM-yy(HH-mm).<type>.
		SimpleDateFormat showDate = new SimpleDateFormat("dd-MM-yy(HH-mm)", Locale.ENGLISH);
		return "Camera."+showDate.format(currentDate)+"."+fileType;
	}

	public static String colorToHex(int color) {
		// Shifts and masks take each 8-bit channel; alpha is dropped, so 0xFF336699 gives
		// "#336699".
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = (color >> 0) & 0xFF;
		return String.format("#%02X%02X%02X", red, green, blue);
	}

	public static int hexToColor(String colorStr) {
		// Only the exact #RRGGBB length is accepted and anything else returns 0; the first
		// character is skipped, not checked. "#336699" gives the opaque 0xFF336699, and non-hex
		// digits throw NumberFormatException.
		if (colorStr == null || colorStr.length() != 7)
			return 0;
		Paint p = new Paint();
		p.setColor(Color.rgb((int) Long.parseLong(colorStr.substring(1, 3), 16),
				(int) Long.parseLong(colorStr.substring(3, 5), 16),
				(int) Long.parseLong(colorStr.substring(5, 7), 16)));
		return p.getColor();
	}

	public static long getFreeSpace(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are widened to long before multiplying: 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000, past the int range.
		return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
	}

	public static void copyAssetDirectory(boolean canOverwrite, String directoryFrom, String directoryTo) throws IOException {
		// Targets go under the files directory; list returns only the direct entries of
		// directoryFrom, and each is copied by copyAsset.
		String toPath = getFilesDirPath() + withLeadingSlash(directoryTo);
		ensureDirectory(new File(toPath));
		String assets[] = NavApplication.get().getApplicationContext().getAssets().list(directoryFrom);
		for (String asset : assets) {
			String fromAsset = withTrailingSlash(directoryFrom) + asset;
			String toAsset = withTrailingSlash(toPath) + asset;
			copyAsset(canOverwrite, fromAsset, toAsset);
		}
	}

	private static void copyAsset(boolean canOverwrite, String fromAsset, String toPath) throws IOException {
		// Without canOverwrite an existing target is kept, so repeated calls only fill in missing
		// files.
		if (!canOverwrite) {
			File outFile = new File(toPath);
			if (outFile.exists()) {
				return;
			}
		}

		copyStreamToFile(NavApplication.get().getApplicationContext().getAssets().open(fromAsset), toPath);
	}

	/**
	 * Takes ownership of in: it is closed in the outer finally even when the output file can't be
	 * opened, and out is closed in the inner finally.
	 */
	public static void copyStreamToFile (InputStream in, String fileName) throws IOException {
		try {
			OutputStream out = new FileOutputStream(fileName);
			try {
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KiB chunks until read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void shareText(Activity activity, int stringForShareId) {
		// The share string resource takes two format arguments, the app name and the store link.
		TextShareBuilder builder = new TextShareBuilder(activity, activity.getString(stringForShareId,
				activity.getString(R.string.app_name), "https://play.google.com/store/apps/details?id=com.norbetra.antiradar"));
		builder.setSubject(activity.getString(R.string.app_name));
		// The built intent is typed text/plain and wrapped in a chooser, so the user picks the
		// target app each time.
		Intent intent = builder.build(null);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.send_to)));
	}

	public static void sendSupportEmail(final Activity activity) {
		MainThreadHandler.execute(new Runnable() {
			@Override public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
				// The subject joins the app name, a build tag in parentheses and the problem text.
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " (" + "3.8.14-Google" +  ") " + activity.getString(R.string.problem));
				intent.putExtra(Intent.EXTRA_TEXT   , "");
				// message/rfc822 narrows the choice to mail apps; with none installed,
				// ActivityNotFoundException is ignored.
				intent.setType("message/rfc822");
				try { activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {}
			}
		});
	}

	public static void resetProfile() {
		// resetToDefaults comes before applyChanges, so the profile that gets applied is the
		// default one.
		WebAssetManager.INSTANCE.setMode(2);
		RadarDetectorEngine.nativeApplyRadarDetectorQuickSetting(0, false);
		AppProfile.INSTANCE.resetToDefaults();
		AppProfile.INSTANCE.applyChanges();
	}

	public static void setAppLocale(Activity activity, String language) {
		// "def" means the system locale; its string, such as "de_DE", is cut to the two-letter
		// code "de" below.
		if (language.equalsIgnoreCase("def")) {
			language = Resources.getSystem().getConfiguration().locale.toString();
		}

		if (language.length() > 2 && !language.equalsIgnoreCase("def")) {
			language = language.substring(0, 2).toLowerCase(Locale.ROOT);
		}

		Resources res = activity.getResources();
		Configuration conf = res.getConfiguration();
		// updateConfiguration changes this activity's Resources in place; strings loaded
		// afterwards use the new locale.
		conf.setLocale(new Locale(language));
		res.updateConfiguration(conf, null);
	}

	public static void clearAndConfirm(final Activity activity, final boolean withQuestion) {
		// The reminder is cancelled and the credentials cleared on every call; only with
		// withQuestion is a confirm dialog shown, and only its click listener resets the profile.
		MainThreadHandler.execute(new Runnable() {
			@Override public void run() {
				PurchaseReminderAlarm.cancelWeeklyReminder(activity);
				AppPreferences.clearAppCredentials();
				if (! withQuestion) { return; }
				UIHelper.showConfirmDialog(activity, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { SystemHelper.resetProfile(); }
				});
			}
		});
	}

	/**
	 * Accepts null, and swallows the IOException from close.
	 */
	public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

	public static void vibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null && v.hasVibrator()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// API 26 and up need a VibrationEffect; older devices use the millisecond
				// overload. Both vibrate for 500 ms.
				v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			}else{
				v.vibrate(500);
			}
		}
	}

	public static String getFileName(String path) {
        // No '/' gives lastIndexOf -1, so the whole string is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }

	public static Point getDisplaySize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * Same as getDisplaySize, for callers that have a WindowManager but no activity.
	 */
	public static Point getDisplaySizeFromManager(WindowManager windowManager) {
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static String getAppFilesPath() {
		return getFilesDirPath() + "ContraCam/";
	}

	public static String getFilesDirPath() {
		// Always ends in '/', which the other path helpers rely on when appending names.
		return NavApplication.get().getFilesDir().getAbsolutePath() + '/';
	}

	// ---- the same helpers under the names the callers use ----

	public static String appendSlash(String path) {
		return withTrailingSlash(path);
	}

	public static void prepareDirectory(File directory) throws IOException {
		ensureDirectory(directory);
	}

	public static void copyStream(InputStream in, String fileName) throws IOException {
		copyStreamToFile(in, fileName);
	}

	/**
	 * The file may be the one the stream reads (a photo read back through its content URI and kept
	 * under the same name), so the stream is read whole before the file is opened for writing.
	 */
	public static void copyToFile(InputStream in, String fileName) throws IOException {
		// The bytes are held in memory in full, and in is closed before the target is opened.
		byte[] data = ByteStreams.toByteArray(in);
		in.close();
		copyStreamToFile(new ByteArrayInputStream(data), fileName);
	}

	/**
	 * Compresses the image in place; the type comes from the extension of the given path or name.
	 */
	public static File scaleImage(File imageFile, String pathOrExtension, int maxImageSize) {
		return compressImage(imageFile, getFileExtension(pathOrExtension), maxImageSize);
	}

	public static File resizeImage(File imageFile, String pathOrExtension, int maxImageSize) {
		return scaleImage(imageFile, pathOrExtension, maxImageSize);
	}

	public static Point getScreenSize(Activity activity) {
		return getDisplaySize(activity);
	}

	public static float convertDpToPixel(Resources resources, float dp) {
		return dpToPx(resources, dp);
	}

	/**
	 * Inverse of dpToPx: at density 1.5, 30 px gives 20 dp.
	 */
	public static float pxToDp(Resources resources, float px) {
		return px / resources.getDisplayMetrics().density;
	}

	public static String getPathFromUri(Activity activity, Uri uri) {
		return getFilePathFromUri(activity, uri);
	}

	public static String extractFileName(String path) {
		return getFileName(path);
	}

	public static void openYoutubeVideo(Activity activity, String id) {
		openYouTubeVideo(activity, id);
	}

	public static void applyLocale(Activity activity, String language) {
		setAppLocale(activity, language);
	}

	/** The app's own files: photos, audio notes and map lists. */
	public static String getUserFilesPath() {
		return getAppDataPath();
	}

	public static String getPhotoDirectory() {
		return getAppDataPath();
	}

	public static String getUserDataPath() {
		return getAppDataPath();
	}

	public static String getDataFolder() {
		return getAppDataPath();
	}

	public static String getTempDir() {
		return getCacheDirPath();
	}

	public static String getCachePath() {
		return getCacheDirPath();
	}

	/** Copies of the pictures sent in chats; the folder is made when missing. */
	public static String getChatImagesDir() {
		// The result of mkdirs is not checked; the returned path always ends in '/'.
		File dir = new File(getCacheDirPath() + "chat/");
		dir.mkdirs();
		return dir.getAbsolutePath() + '/';
	}

	/** Where downloads land before they are unpacked; the folder is made when missing. */
	public static String getInternalDownloadDir() {
		// Same pattern as getChatImagesDir, but under the files directory, which the system does
		// not clear as it may clear the cache.
		File dir = new File(getFilesDirPath() + "download/");
		dir.mkdirs();
		return dir.getAbsolutePath() + '/';
	}

	/** A fresh path in the cache folder; the caller adds the extension. */
	public static String getTempFilePrefix() {
		// The name ends in '.', so appending "jpg" gives tmp_<millis>.jpg in the cache folder.
		return getCacheDirPath() + "tmp_" + System.currentTimeMillis() + ".";
	}

	public static String getUniqueFileName(String fileName) {
		// The millisecond prefix separates files saved under the same name at different times.
		return System.currentTimeMillis() + "_" + fileName;
	}

	public static double getCurrentTime() {
		return currentTimeSeconds();
	}

	public static double currentTimestamp() {
		return currentTimeSeconds();
	}

	// ---- files ----

	public static boolean isApi29() {
		// Q is API level 29.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/** A copy of the picked content in the cache folder, under the content's own name. */
	public static File getFileFromUri(Context context, Uri uri) {
		// The last path segment is the fallback name, replaced by DISPLAY_NAME when the provider
		// supplies one.
		String name = uri.getLastPathSegment();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// getFileName keeps only the part after the last '/', so the copy always lands directly in
		// the cache folder; "picked" is used when no name was found.
		File file = new File(getCacheDirPath() + getFileName(name == null ? "picked" : name));
		try {
			// A failure to open or copy, including a null stream from openInputStream, returns
			// null.
			copyStreamToFile(context.getContentResolver().openInputStream(uri), file.getAbsolutePath());
		} catch (Exception e) {
			return null;
		}
		return file;
	}

	public static String getFilePath(File file) {
		return file != null ? file.getAbsolutePath() : null;
	}

	public static String getFileProviderAuthority() {
		// Must match the authority of the FileProvider declared in the manifest, or getUriForFile
		// throws IllegalArgumentException.
		return "com.norbetra.antiradar.util.GenericShareFileProvider";
	}

	/** The file path of a file: URI or URI path, decoded. */
	public static String toLocalPath(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return decodePath(path);
	}

	public static String decodePath(String path) {
		return path == null ? null : Uri.decode(path);
	}

	/** Copies a file; false when it can't be read or written. */
	public static boolean copyFile(String fromPath, String toPath) {
		try {
			// A missing source throws FileNotFoundException, an IOException, so it also returns
			// false.
			copyStreamToFile(new FileInputStream(fromPath), toPath);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as is, not copied.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size, such as a plain color, report -1; clamping to 1
		// keeps createBitmap from rejecting the size.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** Opens the file in a viewer app of its type; nothing happens when none is installed. */
	public static void openFile(String path) {
		Context context = NavApplication.get();
		File file = new File(path);
		Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), file);
		String type = context.getContentResolver().getType(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type != null ? type : "*/*");
		// NEW_TASK is needed because the application context is not an activity; the read grant
		// lets the viewer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	public static void openImage(String path) {
		Context context = NavApplication.get();
		Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthority(), new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	// ---- apps and device ----

	/** Opens Viber when it is installed. */
	public static void openViber(Activity activity) {
		// getLaunchIntentForPackage returns null when the app isn't installed, and then nothing is
		// started.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.viber.voip");
		if (intent != null) {
			activity.startActivity(intent);
		}
	}

	/** Brings the app's own screen to the front, from a service or overlay. */
	public static void openApplication() {
		Context context = NavApplication.get();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			// REORDER_TO_FRONT brings an existing instance of the launch activity forward instead
			// of stacking a new one; NEW_TASK is required when starting from the application
			// context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		}
	}

	public static boolean isOffline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// No active network, or one that isn't connected, counts as offline; a missing service
		// does too.
		return info == null || !info.isConnected();
	}

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return keyguard != null && keyguard.isKeyguardLocked();
	}

	/** The screen is off or shows the lock screen. */
	public static boolean isScreenLocked(Context context) {
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive false means the screen is off; the keyguard check covers a lit lock
		// screen.
		return (power != null && !power.isInteractive()) || isKeyguardLocked(context);
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(NavApplication.get().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Plays the system sound effect (AudioManager.FX_*) of a tap. */
	public static void performClickEffect(Context context, int effectType) {
		// A missing audio service means no sound and no error.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			audio.playSoundEffect(effectType);
		}
	}

	/**
	 * One shared generator serves randomInt instead of a new one per call.
	 */
	private static final Random random = new Random();

	/** A random number from min to max, both included. */
	public static int randomInt(int min, int max) {
		// max - min + 1 is the count of values: min 3 and max 5 give nextInt(3), which is 0..2, so
		// 3..5. max below min makes the bound non-positive and nextInt throws
		// IllegalArgumentException.
		return min + random.nextInt(max - min + 1);
	}

	public static int randomInRange(int min, int max) {
		return randomInt(min, max);
	}

	/**
	 * Set from elapsedRealtime, milliseconds since boot, so it doesn't jump when the wall clock
	 * changes.
	 */
	private static long lastUserInteraction;

	/** Notes the time of the user's last touch. */
	public static void onUserInteraction() {
		lastUserInteraction = SystemClock.elapsedRealtime();
	}

	// ---- account input ----

	public static boolean isPasswordTooShort(String password) {
		// Null counts as too short; only the length is checked, unlike isInvalidPassword, which
		// also rejects whitespace.
		return password == null || password.length() < 6;
	}

	public static boolean isWeakPassword(String password) {
		// The null test comes first because isInvalidPassword calls matches on the string.
		return password == null || isInvalidPassword(password);
	}

	public static boolean isUserNameTooShort(String userName) {
		// Leading and trailing blanks don't count: "  ab  " is too short.
		return userName == null || userName.trim().length() < 3;
	}

	// ---- prompts and purchase ----

	/** The user saw the purchase notice. */
	public static void confirmInform() {
		// apply() writes to disk in the background; the in-memory value is set at once.
		NavApplication.prefs().edit().putBoolean("PurchaseInformConfirmed", true).apply();
	}

	/** Stops (or again shows) the window-overlap warning by setting its counter past or to zero. */
	public static void setWindowOverlapErrorAnnoying(boolean annoying) {
		NavApplication.prefs().edit().putInt("windowOverlapErrorAnnoying", annoying ? 3 : 0).apply();
	}

	/**
	 * Play Billing found the premium purchase: records it, so the premium checks pass, and tells the
	 * user when asked to.
	 */
	public static void onPremiumPurchaseFound(Activity activity, boolean inform) {
		AppPreferences.markRussianSpeedcamsPurchased();
		// Without an activity the purchase is still recorded, just with no dialog.
		if (inform && activity != null) {
			UIHelper.showInfoDialog(activity, null);
		}
	}
}
