package com.evdedex.mobile.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.accessibility.AccessibilityManager;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.PlusMenuFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class ServiceHelper
{
	/**
	 * Below ICE_CREAM_SANDWICH this only logs and returns, so no state changes.
	 */
	public static void setCurrentActivity(Activity activity)
	{
		// Check the minimum SDK level is supported
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			LPMobileLog.e("<EvdeDex.setCurrentActivity> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}

		LPMobileLog.i("<EvdeDex.setCurrentActivity> Set current activity to: " + activity.getClass() + ", getAutoRestartChatActivity: " + StateHandler.getAutoRestartChatActivity());

		TabOverlayHandler tabHandler = (com.evdedex.mobile.android.service.visit.VisitService.getTabOverlayHandler());

		// if it is lpMobile activity necessary in case we restore it and make main chat visible
		if(isLPActivity(activity))
		{
			// this is our activity just ignore
			if(LPMobileLog.isDebug())
			{
				LPMobileLog.d("<EvdeDex.setCurrentActivity> This is chat main \\ alert overlay activity - Ignore");
			}
			// Our own chat activity only refreshes the tab. It never calls
			// VisitService.launchOrResume.
			StateHandler.setOverlayActivityUp(true);
			if(tabHandler != null)
			{
				tabHandler.handleTab();
			}
		}
		else
		{
			// in case application already started but activity still not relaunched
			// resume caht session here as well
			if(StateHandler.getAutoRestartChatActivity())
			{
				if(LPMobileLog.isDebug())
				{
					LPMobileLog.d("<EvdeDex.setCurrentActivity> Open Chat Window with state: " + StateHandler.getChatLifecycle());
				}

				// The flag is cleared before resuming so that a later call does not reopen the
				// chat window a second time.
				StateHandler.setAutoRestartChatActivity(false);
				StateHandler.setOverlayActivityUp(true);

				ChatServiceFactory.getInstance().getChatService(activity).resumeChatSession();
			}
			else if(tabHandler != null)
			{
				// make sure chat disabled in this case and not in progress
				if(!StateHandler.isChatDisabledByAPI() || EvdeDex.chatInProgress())
				{
					if(LPMobileLog.isDebug())
					{
						LPMobileLog.d("<EvdeDex.setCurrentActivity> Just handle tab ");
					}

					tabHandler.handleTab();
				}
			}

			// Runs for every non-chat activity, whichever branch above was taken.
			VisitService.launchOrResume();
		}
	}

	public static boolean isLPActivity(Activity activity)
	{
		return (activity instanceof ChatMainActivity);
	}

	// check that the minimum OS version required to run chat is available

	public static boolean compatibilityCheck(Resources resources)
	{

		//check that we are running the correct OS version
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			LPMobileLog.e("This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return false;
		}
		else
		{
			return true;
		}
	}

	public static boolean isTabletDevice(Resources resources)
	{
		// Verify if the device is tablet
		int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only xlarge layouts count as tablets, and only at the listed densities. Any other
		// density returns false.
		boolean isTablet = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if(!isTablet)
		{
			return false;
		}

		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		boolean largeDevice =
				displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
						|| displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH
						|| displayMetrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
						|| displayMetrics.densityDpi == DisplayMetrics.DENSITY_TV
						|| displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH;


		return largeDevice;

	}

	public static String md5(String input)
	{
		// Stays empty if MD5 is unavailable, so callers get "" rather than an exception.
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for(byte b : digest)
			{
				// Masking with 0xFF stops negative bytes from sign-extending, and the loop pads to
				// two digits. For example, byte -1 becomes "ff" and byte 10 becomes "0a", so the
				// 16-byte digest always gives 32 hex characters.
				String hex = Integer.toHexString(0xFF & b);
				while(hex.length() < 2)
				{
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			result = sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return result;
	}


	public static boolean isEmpty(String str)
	{
		// A string of only whitespace counts as empty.
		return (str == null || str.trim().isEmpty());
	}



	// Check if we have the case that the device is android device and Talkback is set to on
	// this means we have different behavior.
	public static boolean isTackBackActive()
	{

		boolean talkBackOn;
		// A service that provides haptic feedback to physical disabled users while traversing the content displayed on the screen of the device.
		Activity activity =  ApplicationLifecycleHandler.getCurrentForeGroundActivity();


		if(activity != null)
		{
			AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);

			// Both accessibility and touch exploration must be on. With no foreground activity the
			// result is false.
			talkBackOn = am.isEnabled() && am.isTouchExplorationEnabled();
		}
		else
		{

			talkBackOn = false;
		}

		return talkBackOn;
	}

	public static Bitmap getBitmapFromURL(String imageUrl)
	{
		Bitmap bitMap = null;

		// Returns null for an empty URL, an IOException or an undecodable stream.
		if(!isEmpty(imageUrl))
		{

			try
			{
				if(LPMobileLog.isDebug())
				{
					LPMobileLog.d("<Branding.getBitmapFromURL>Load custom image from the following URL: " + imageUrl);
				}

				URL url = new URL(imageUrl);

				InputStream inputStream = url.openConnection().getInputStream();
				try
				{
					bitMap = BitmapFactory.decodeStream(inputStream);
				}
				finally
				{
					inputStream.close();
				}
			}
			catch(IOException e)
			{
				LPMobileLog.e("<Branding.getBitmapFromURL> Failed to load the custom image from the following URL: " + imageUrl);
				LPMobileLog.e(e);
			}
		}

		return bitMap;
	}

	// update environment object with new values
	static public void updateEnv(Context context, LPMobileEnvironment env, LPMobileAppSettings appSettings)
	{
		// set platform
		env.setPlatform("Android");

		// lets check first if we have application id
		String appID = ServicesSharedPreferences.retrievePackageName(context);
		// A stored package name takes precedence over the running application's own package name.
		if(appID != null)
		{
			env.setAppID(appID);
		}
		else
		{
			// get it from the application
			env.setAppID(context.getPackageName());
		}

		// set device ID.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		env.setDeviceID(deviceId);

		// set LocalizedString hash from local storage
		String localizedHashStr = ServicesSharedPreferences.retrieveLocalizedHashStrings(context, env.getSdkVersion());

		// Set the local string hash and set it to the environment object
		if(localizedHashStr == null || localizedHashStr.isEmpty())
		{
			if(LPMobileLog.isDebug())
			{
				LPMobileLog.d("Localized string not exist in local storage - calculate the default from static file");
			}

			// The default strings are stored into appSettings as well, so the hash sent in env
			// matches the content held locally.
			LocalizedStrings tmpLocalizedStrings = LocalizedStringsHandler.buildDefaultLocalizedStrings(context);
			appSettings.setLocalizedStrings(tmpLocalizedStrings);
			localizedHashStr = tmpLocalizedStrings.getStringHash();
		}

		env.setLocalizedHashStr(localizedHashStr);

		// Set the branding hash and set it to the environment object
		String brandingHashStr = null;
		Branding branding = appSettings.getBranding();

		if(branding != null)
		{
			brandingHashStr = branding.getBrandingHash();
		}

		if(brandingHashStr == null || brandingHashStr.isEmpty())
		{
			if(LPMobileLog.isDebug())
			{
				LPMobileLog.d("Branding settings not exist in local storage - calculate the default from static file");
			}

			// Defaults are built only when there is no branding or its hash is empty. The defaults
			// also replace appSettings' branding.
			Branding tmpBranding = BrandingHandler.buildDefaultBranding(context);
			appSettings.setBranding(tmpBranding);
			brandingHashStr = tmpBranding.getBrandingHash();
		}

		env.setBrandingHashStr(brandingHashStr);

		// set time zone offset
		TimeZone mTimeZone = TimeZone.getDefault();

		// getOffset returns milliseconds for the current instant, so daylight saving is included.
		// For example, UTC+2 gives 7200000 ms, which becomes "7200" seconds.
		String mTzOffset = String.valueOf(mTimeZone.getOffset(new Date().getTime()) / 1000);
		env.setTzOffset(mTzOffset);
	}

	static public void reportOnEvent(String operation)
	{

		reportOnEvent(operation, null);

	}

	static public void reportOnEvent(String operation, Map<String, Object> parameters)
	{

		LPMobileLog.i("<onEvent> " + operation);

		// Notify the delegate
		LPMobileDelegateAPI mChatSDKAPIInstance = ChatServiceFactory.getInstance().getDelegateAPI();
		if(mChatSDKAPIInstance != null)
		{
			mChatSDKAPIInstance.onEvent(operation, parameters);
		}

	}


	public static Bitmap getBitmapFromFile(Uri photoUri, int width, int height)
	{
		float rotateImage;
		Bitmap bitmap = null;

		rotateImage = 0;

		try
		{
			if(photoUri != null)
			{
				// The URI is resolved to a file path for ExifInterface. If no path is found or
				// ExifInterface cannot open it, the angle stays 0 and the bitmap is returned unrotated.
				String photoPath = getPhotoPath(photoUri);
				if(photoPath != null)
				{
					rotateImage = getRotateImageValue(photoPath);
				}
				bitmap = ServiceHelper.decodeResizedBitmapFromFileDescriptor(photoUri, width, height);
			}

		}
		catch(IOException e)
		{
			LPMobileLog.e("<ServiceHelper.getBitmapFromFile> Failed to get the photo for currentPhotoUri = " + photoUri);
			LPMobileLog.e(e);
		}

		// A null bitmap is returned as is. Rotation is applied only to a decoded image with a
		// non-zero angle.
		if(bitmap == null)
		{
			if(LPMobileLog.isDebug())
			{
				LPMobileLog.d("<ServiceHelper.getBitmapFromFile> Failed to get the bitmap form currentPhotoUri = " + photoUri);
			}
		}
		else
		{
			// rotate the image according to its EXIF orientation
			if(rotateImage != 0)
			{
				bitmap = RotateBitmap(bitmap, rotateImage);
			}
		}

		return bitmap;
	}

	public static Bitmap getBitmapFromFile(String currentPhotoPath, int width, int height)
	{

		float rotateImage;
		Bitmap bitmap = null;

		rotateImage = 0;

		if(!ServiceHelper.isEmpty(currentPhotoPath))
		{
			rotateImage = ServiceHelper.getRotateImageValue(currentPhotoPath);

			// In case of camera intent, we save the image to a local tmp file and store it inside the variable currentPhotoPath
			// Try to read the image as a file
			File f = new File(currentPhotoPath);

			// Only an existing local file is decoded. Otherwise the result is null.
			if(f.exists())
			{
				bitmap = ServiceHelper.decodeResizedBitmapFromSource(f.getPath(), width, height);
			}
		}

		if(bitmap == null)
		{
			LPMobileLog.i("<ServiceHelper.getBitmapFromFile> Failed to get the file path for the photo, currentPhotoPath=" + currentPhotoPath);
		}
		else
		{
			// rotate the image according to its EXIF orientation
			if(rotateImage != 0)
			{
				bitmap = ServiceHelper.RotateBitmap(bitmap, rotateImage);
			}
		}

		return bitmap;
	}

	private static String getPhotoPath(Uri photoUri)
	{
		if("file".equals(photoUri.getScheme()))
		{
			return photoUri.getPath();
		}
		try
		{
			return getRealPathFromUri(ApplicationLifecycleHandler.getCurrentForeGroundActivity(), photoUri);
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}

	private static float getRotateImageValue(String currentPhotoPath)
	{
		float rotateImage = 0;     // {0,90,180,270};

		try
		{
			ExifInterface exif = new ExifInterface(currentPhotoPath);
			// A missing tag defaults to ORIENTATION_NORMAL. That value, and any orientation other
			// than the three rotations, leaves the angle at 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch(orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
				rotateImage = 90;
				break;
				case ExifInterface.ORIENTATION_ROTATE_180:
				rotateImage = 180;
				break;
				case ExifInterface.ORIENTATION_ROTATE_270:
				rotateImage = 270;
				break;
			}
		}
		catch(IOException e)
		{
			// error to create ExifInterface
		}

		return rotateImage;
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// A 90 or 270 degree rotation swaps the output width and height. The filter flag smooths
		// the resampled pixels.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/*
	 *  This is helper function to prevent from memory exception. The purpose of this function is to adopt
	 *  the image resolution to the requested size. In case the image is not bigger than the requested size, no resize
	 *  will happen.
	 *
	 *  In case we should resize the image we will use the smaller ratio between the image and the requested width and height.
	 *
	 * */

	private static Bitmap decodeResizedBitmapFromFileDescriptor(Uri uri, int reqWidth, int reqHeight) throws IOException
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image header into outWidth and outHeight, so no pixel
		// memory is allocated before the sample size is known.
		options.inJustDecodeBounds = true;

		AssetFileDescriptor assetFileDescriptor = ApplicationLifecycleHandler.getCurrentForeGroundActivity().getContentResolver().openAssetFileDescriptor(uri, "r");

		BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
		assetFileDescriptor.close();
		return bitmap;

	}

	private static Bitmap decodeResizedBitmapFromSource(String photoPath, int reqWidth, int reqHeight)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(photoPath, options);
	}

	/**
	 * The ratio is rounded to the nearest whole number, and the smaller of the two ratios is used.
	 * For example, a 4000x3000 image requested at 1000x1000 gives heightRatio 3 and widthRatio 4,
	 * so inSampleSize is 3. An image that already fits keeps 1, meaning no downsampling.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if(height > reqHeight || width > reqWidth)
		{

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	public static String getRealPathFromUri(Context con, Uri contentUri)
	{
		Cursor cursor = null;
		try
		{
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = con.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			// The cursor is closed in finally even on this return path.
			return cursor.getString(column_index);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

	public static boolean deleteExternalStoragePublicFolder()
	{
		return deleteDir(new File(PlusMenuFragment.publicStorageDir));
	}

	public static boolean deleteDir(File dir)
	{
		// Children are deleted depth-first because File.delete only removes empty directories. A
		// missing path returns false.
		if(dir.exists())
		{
			if(dir.isDirectory())
			{
				String[] children = dir.list();
				for(int i = 0; i < children.length; i++)
				{
					boolean success = deleteDir(new File(dir, children[i]));
					if(!success)
					{
						// Stops at the first failure. Entries already deleted stay deleted.
						return false;
					}
				}
			}
			// The directory is now empty so delete it
			return dir.delete();
		}
		return false;
	}

	/**
	 * Get screen orientation
	 *
	 * @param activity activity
	 * @return 0 landscape
	 * 1 portrait
	 * 8 reverse landscape
	 * 9 reverse portrait
	 * -1 unknown orientation
	 */
	public static int getScreenOrientation(Activity activity)
	{
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;

		// Landscape orientation
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// The rotation is relative to the device's natural orientation, so a landscape
			// configuration can be reported at ROTATION_0 or ROTATION_90 depending on the device.
			// Both map to plain landscape.
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
			{
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;


		}
		// Portrait orientation
		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// For portrait, only 0 and 270 map to plain portrait. Any other rotation is reported
			// as reverse portrait.
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
			{
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		else
		{
			// Covers ORIENTATION_UNDEFINED and any other configuration value.
			return -1;
		}
	}
}
