package com.evdedex.mobile.android.service.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.visit.VisitService;

import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles requests for branding fields.
 * It gets the Branding obj, ask for a field - if the obj is not initialized - return -1/''
 */
public class BrandingHandler {
	/**
	 * String.split takes a regex, so the dot is escaped; a bare "." would match every character
	 * and leave no path segments.
	 */
	final static String PATH_SEPERATOR = "\\."; // The seperator is '.'

	private static Typeface font;
	private static Bitmap logoImage;
	private static Bitmap loadingImage;
	
	private static Branding demoAppBranding = null; 

	/**
	 * Gets a string part of the engagement JSON string
	 * If the branding obj is uninitialized - will return ''
	 */
	public static String getEngagementBrandingFieldStr(String requestFieldPath){
		return getFieldStrFromJson(requestFieldPath, getBrandingObj());
	}

	/**
	 * Gets a string part of the engagement JSON string
	 * If the branding obj is uninitialized - will return ''
	 */
	public static String getFieldStrFromJson(String requestFieldPath, Branding brandingObject){
		// Stays "" when there is no branding, the path has a single segment, or a lookup throws JSONException.
		String fieldValue = "";
		JSONObject tempJObj =null;
		if( brandingObject != null && (tempJObj = brandingObject.getEngagementJson()) != null ){
			// A null path throws NullPointerException here, which the catch below does not handle.
			String[] fieldPathList = requestFieldPath.split(BrandingHandler.PATH_SEPERATOR);
			try{

				// Get the field value
				JSONObject jObjToolBarBg = tempJObj.getJSONObject(fieldPathList[0]);

				// Every segment but the last is followed with f and the last is read as the value,
				// so "a.b.c" gives f("a"), then f("b"), then h("c").
				for(int i=1; i<fieldPathList.length; i++){
					if(i+1 == fieldPathList.length)
						fieldValue = jObjToolBarBg.getString(fieldPathList[i]);
					else
						jObjToolBarBg = jObjToolBarBg.getJSONObject(fieldPathList[i]);
				}
			}
			catch(JSONException e){
				LPMobileLog.i("<BrandingHandler> Failed to find the field: "+requestFieldPath);
				if(LPMobileLog.isDebug()) LPMobileLog.d(e);
			}
		}
		else
		{
			LPMobileLog.i("<BrandingHandler> Failed to find the engagement branding, Branding obj not initialized - use default settings");
		}
		return fieldValue;
	}

	/**
	 * Gets a integer part of the engagement JSON string
	 * If the branding obj is uninitialized - will return '-1'
	 */
	public static int getEngagementBrandingFieldInt(String requestFieldPath){
		// Stays -1 when there is no branding, the path has a single segment, or a lookup throws JSONException.
		// A stored -1 therefore looks the same as a missing field.
		int fieldValue = -1;
		JSONObject tempJObj =null;
		Branding brandingObject = getBrandingObj();
		if( brandingObject != null && (tempJObj = brandingObject.getEngagementJson()) != null ){
			String[] fieldPathList = requestFieldPath.split(BrandingHandler.PATH_SEPERATOR);
			try{

				// Get the field value
				JSONObject jObjToolBarBg = tempJObj.getJSONObject(fieldPathList[0]);

				for(int i=1; i<fieldPathList.length; i++){
					if(i+1 == fieldPathList.length)
						fieldValue = jObjToolBarBg.getInt(fieldPathList[i]);
					else
						jObjToolBarBg = jObjToolBarBg.getJSONObject(fieldPathList[i]);
				}
			}
			catch(JSONException e){
				LPMobileLog.i("<BrandingHandler> Failed to find the field: "+requestFieldPath);
				if(LPMobileLog.isDebug()) LPMobileLog.d(e);
			}
		}
		else
		{
			LPMobileLog.i("<BrandingHandler> Failed to find the engagement branding, Branding obj not initialized - use default settings");
		}
		return fieldValue;
	}

	/**
	 * Gets a float part of the engagement JSON string
	 * If the branding obj is uninitialized - will return '-1'
	 */
	public static float getEngagementBrandingFieldFloat(String requestFieldPath){
		String fieldValue = getEngagementBrandingFieldStr(requestFieldPath);
		// A non-empty value that is not numeric throws NumberFormatException, which is not caught.
		if(!ServiceHelper.isEmpty(fieldValue)) return Float.valueOf(fieldValue).floatValue();
		else return -1;
	}

	public static Branding buildDefaultBranding(Context context)
	{
		Branding instance = null;

		try{
			// Get Android branding settings file, falling back to the bundled resource
			InputStream inputStream =null; 
			try{
				// The app's own asset takes precedence over the file bundled with
				// LPMobileResource.
				inputStream = context.getAssets().open("Branding.settings");
			}
			catch(FileNotFoundException fe){
				inputStream = LPMobileResource.class.getResourceAsStream("Branding.settings");
			}
			
			byte[] buffer = ByteStreams.toByteArray(inputStream);
			inputStream.close();
			String tempStr = new String(buffer, "UTF-8");
			if(LPMobileLog.isDebug()) LPMobileLog.d(tempStr);

			// create a branding object with the default branding data
			instance = new Branding(tempStr);
		}
		catch(IOException e){
			if(LPMobileLog.isDebug()){
				LPMobileLog.d("<BrandingHandler.buildDefaultBranding> Failed to build the default branding from file");
				LPMobileLog.d(e.toString());
			}
		}
		// Null if reading the file failed.
		return instance;
	}

	public static Typeface getFont(){
		// Cached for the process until setDemoAppBranding clears it. A null result is fetched
		// again on the next call.
		if(font==null){
			Branding uuidObjBildTemp = getBrandingObj();
			if(uuidObjBildTemp == null)
				uuidObjBildTemp =LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
			font = uuidObjBildTemp.getFont();
		}
		return font;
	}

	public static Bitmap getLogoImage(){
		if(logoImage==null){
			Branding uuidObjBildTemp = getBrandingObj();
			if(uuidObjBildTemp == null)
				uuidObjBildTemp =LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
			logoImage = uuidObjBildTemp.getLogoImage();
		}
		return logoImage;
	}

	public static Bitmap getLoadingImage(){
		if(loadingImage==null){
			Branding uuidObjBildTemp = getBrandingObj();
			if(uuidObjBildTemp == null)
				uuidObjBildTemp =LPMobilePreferences.retrieveBranding(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
			loadingImage = uuidObjBildTemp.getLoadingImage();
		}
		return loadingImage;
	}
	
	public static void init(){
		if(logoImage==null) getLogoImage();
		if(loadingImage==null) getLoadingImage();
		if(font==null) getFont();
	}
	
	public static Branding getBrandingObj(){
		// Demo branding, once set, overrides the branding from the app settings.
		if(demoAppBranding != null)
			return demoAppBranding;
			
		return VisitService.getAppSettings().getBranding();
	}
	
	public static void setDemoAppBranding(Branding _demoAppBranding){
		demoAppBranding = _demoAppBranding; 
		// The caches must be cleared before init(), because init() only reloads fields that are
		// null.
		logoImage = null;
		loadingImage = null;
		font = null;
		init();
	}
}
