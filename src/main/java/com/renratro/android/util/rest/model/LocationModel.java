/*
 * A Gson-serialisable snapshot of a LocationData reading, with its JSON names set by the
 * annotations. The base constructor copies the reading and reformats the coordinates as
 * decimal-degree strings. The other constructor also adds endpoint and action ids, which otherwise
 * stay null.
 */
package com.renratro.android.util.rest.model;

import android.location.Location;

import com.renratro.android.util.location.LocationData;
import com.google.gson.annotations.SerializedName;

public class LocationModel {
	
	
	@SerializedName("provider")
	private String mProvider;
	
	@SerializedName("latitude")
	private String mLatitude;
	
	@SerializedName("longitude")
	private String mLongitude;
	
	@SerializedName("accuracy")
	private float mAccuracy;
	
	@SerializedName("altitude")
	private double mAltitude;
	
	@SerializedName("locationTime")
	private long mTimestamp;
	
	@SerializedName("currentBattery")
	private int mCurrentBattery;
	@SerializedName("timeToFix")
	private long mTimeToFix;

	
	@SerializedName("locationType")
	private char mLocationType;
	
	@SerializedName("endpointId")
	private String mEndpointId;
	
	@SerializedName("actionId")
	private String mActionId;
	
    public LocationModel(LocationData locationData){
    	// Any provider other than exactly "gps", including null, is sent as "n".
    	mProvider= ("gps".equals(locationData.provider))  ? "g" : "n";
    	// FORMAT_DEGREES gives a plain decimal string: 45.5 stays 45.5 instead of a
    	// degrees-minutes form such as 45:30.
    	mLatitude = Location.convert(locationData.latitude, Location.FORMAT_DEGREES);
    	mLongitude = Location.convert(locationData.longitude, Location.FORMAT_DEGREES);
    	mAccuracy= locationData.accuracy;
    	mAltitude= locationData.altitude;
    	mTimestamp= locationData.timestamp;
    	mCurrentBattery= locationData.currentBattery;
    	mTimeToFix= locationData.timeToFix;
    	mLocationType= locationData.locationType;
    }
    
    public LocationModel(LocationData locationData, String endpointId, String actionId){
    	this(locationData);
    	mEndpointId= endpointId;
    	mActionId=actionId;
    }

}
