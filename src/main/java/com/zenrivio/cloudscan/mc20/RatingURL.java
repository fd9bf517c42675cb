package com.zenrivio.cloudscan.mc20;

import java.io.Serializable;

public class RatingURL implements Serializable {
	
	/**
	 * A fixed serial version keeps previously serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 758849032959232530L;
	
	/**
	 * Good site
	 */
	public static final int GOOD_URL       = 0;
	
	/**
	 * Unknown site
	 */
	public static final int UNKNOWN_URL    = 1;
	
	/**
	 * Suspicious site
	 */
	public static final int SUSPICIOUS_URL = 2;
	
	/**
	 * Bad site
	 */
	public static final int BAD_URL = 3;
	
	/**
	 * name of site
	 */
	public String name;
	
	/**
	 * rating of this site
	 * @see #GOOD_URL
	 * @see #UNKNOWN_URL
	 * @see #SUSPICIOUS_URL
	 * @see #BAD_URL
	 * 
	 */
	public int rating;
	
	public RatingURL(){};
	
	/**
	 * Copies both fields. The source must be non-null.
	 */
	public RatingURL(RatingURL ratingURL) {
		this.name = ratingURL.name;
		this.rating = ratingURL.rating;
	}
}
