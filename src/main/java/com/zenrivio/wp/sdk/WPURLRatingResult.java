package com.zenrivio.wp.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//-----------------------------------------------------------------------------------------------------
/**
 * Contains the set of URLs ratings being queried. getRating(int) gives access by position and
 * getRating(String) allows the client to query about each URL in particular.
 *  
 */
public final class WPURLRatingResult
//-----------------------------------------------------------------------------------------------------
{
	/**
	 * @return How many elements this result contains
	 */
    public int length()
    //-----------------------------------------------------------------------------------------------------
    {
        return mRatings.length;
    }
    
    /** Gets the rating at the given position. 
     *  @param i from zero to length() - 1.
     *  @return the ith URL rating           
     */
    public WPURLRating getRating(int i)
    //-----------------------------------------------------------------------------------------------------

    {
        return mRatings[i];
    }
	
    /** Obtains the rating of a given URL from the result. 
     *  @param url String URL
     *  @return WPURLRating data structure for success or null if not found
     */
    public WPURLRating getRating(String url)
    //-----------------------------------------------------------------------------------------------------
    {
        for(int i=0;i<mRatings.length;++i)
	    {
            if (url.equals(mRatings[i].getURL()))
            {
            	return mRatings[i];
            }
	    }
        return null;
    }
    
    /** Gets reputation score for the ith URL queried. Same as doing getRating(i).getScore()
     *  @return integer number
     */
    public int getURLScore(int i)
    //-----------------------------------------------------------------------------------------------------
    {
        return mRatings[i].getScore();
    }

    
    /** Gets the redirect link affected by the policy.
     *  @param r WPURLRating object being verified
     *  @param p WPPolicy enforced
     *  @return String containing the modified URL with intersection of IDs or null
     *          if no link could be made.*/
    public String getRedirURLFor(WPURLRating r, WPPolicy p)
    //-----------------------------------------------------------------------------------------------------
    {
    	String intersection;
        String encoded;
        if (   null != r 
            && null != p)
        {
	    	StringBuffer temp      = new StringBuffer(mRedirURL);
	       
	        replaceSubStr(temp, "[<1>]", mConfig.getID());
	        
	        intersection           = p.getIntersectionAsString(r.getScore(), r.getCategories());
	        if (null == intersection)
	        {
	        	return null;
	        }
	        
	        replaceSubStr(temp, "[<2>]", intersection);
	        
	        try
	        {
	        	encoded            = URLEncoder.encode(r.getURL(), "UTF-8");
	        }
	        catch (UnsupportedEncodingException uee)
	        {
	        	encoded            = r.getURL();
	        }
	        replaceSubStr(temp, "[<3>]", encoded);
	        
		    return temp.toString();
        }
        return null;
    }
    
    /** This method will obtain the rating given a URL that was queried. 
     *  @param s String URL originally queried
     *  @return int Reputation score corresponding to that URL
     */
    public int getURLScore(String s)
    //-----------------------------------------------------------------------------------------------------
    {
        for(int i=0;i<mRatings.length;++i)
	    {
            if (s.equals(mRatings[i].getURL()))
            {
            	return mRatings[i].getScore();
            }
	    }
        throw new IllegalArgumentException();
    }
    // Privates
    //-----------------------------------------------------------------------------------------------------
    
    static void replaceSubStr(StringBuffer sb, String target, String replace)
	//-----------------------------------------------------------------------------------------------------
    {
    	int pos                    = sb.indexOf (target);

        if (pos >= 0)
		{
		    sb.replace(pos, pos+target.length(), replace);
		}
    }
    
    //These package private methods are called by the validator 
    WPURLRatingResult(WPConfiguration config, String[] urls)
    //-----------------------------------------------------------------------------------------------------
    {
        mConfig                    = config;        
        int processed              = urls.length;
        mRatings                   = new WPURLRating[processed];
        
        for(int i=0;i<processed;++i)
		{
		    mRatings[i]            = new WPURLRating(urls[i]);
		}
    }
    
    WPURLRating getRatingSafe(final String keyString)
    //-----------------------------------------------------------------------------------------------------
    {
    	int key;
    	try
    	{
    		key = Integer.valueOf(keyString);
    	}
    	catch (NumberFormatException nfe)
    	{
    		return null;
    	}
    	return (0 <= key && key < mRatings.length) ? mRatings[key] : null;       
    }
    
    void setRedirURL(String url)
    //-----------------------------------------------------------------------------------------------------
    {
    	mRedirURL                  = url;
    }
	
    private WPURLRating[] mRatings;
    private String        mRedirURL;
    private WPConfiguration mConfig;
}
//-----------------------------------------------------------------------------------------------------
