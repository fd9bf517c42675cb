package com.zenrivio.wp.sdk;

//-----------------------------------------------------------------------------------------------------
/**
 * A rating for an URL as a result of a Web Protection query. The Rating contains the original 
 * URL being queried, its reputation score and categories. If the reputation request included a 
 * Domain Lookup Alert search then the rating may contain a destination URL.
 * 
 *
 */
public final class WPURLRating
//-----------------------------------------------------------------------------------------------------
{
    /** Original URL object being rated. 
     * @return String representing the URL
     */
    public String getURL()
    //-----------------------------------------------------------------------------------------------------
    {
        return mURL;
    }
    /** Reputation score for the URL. Phishing is signalled by the score itself.
     * @return the reputation score
     */
    public int getScore()
    //-----------------------------------------------------------------------------------------------------
    {
        return mScore;
    }
    /** Domain Lookup Alert destination URL, if the service returned one.
     *  @return the destination URL, or null if none was set.
     */
    public String getDLADestinationURL()
    //-----------------------------------------------------------------------------------------------------
    {
        return mDstURL;
    }
    // Privates
    //-----------------------------------------------------------------------------------------------------
    
    //These package private methods are called by the result object
    String getCategories()                        {  return mCategories; }
    void   setCategories(String categories)       {  mCategories = categories; }
    void   setScore(int score)                    {  mScore= score;            }
    void   setDLADstURL(String s)                 {  mDstURL = s;              }
    WPURLRating(String url) 
	//--------------------------------
    {
   
    	mURL      = url; 
    	mCategories =    null;
        mDstURL   =    null;
        mScore    =    0;
    }

    private String mURL;
    private int    mScore;
    private String mDstURL;
    private String mCategories;
}
//-----------------------------------------------------------------------------------------------------
