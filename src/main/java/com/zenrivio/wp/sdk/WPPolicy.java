/*
 * Checks URL ratings against a policy made of listed categories plus a minimum risk score.
 * Category flags travel as a hex string in which each character holds four bits for four
 * consecutive category ordinals, counted from the string's right end. The two static helpers write
 * and read that layout, and validate, getViolations, hasCategory and getIntersectionAsString all
 * build on the reader. The score is compared with a threshold chosen once in the constructor. A
 * phishing score counts as a match when the policy lists Phishing; otherwise it is negated before
 * the threshold test.
 */
package com.zenrivio.wp.sdk;

//-----------------------------------------------------------------------------------------------------
/**
 * A rating to be validated against custom list of categories (e.g. Adult, Crime, etc.) and
 * risk level (Minimal, Unverified, Medium, High).
 * 
 *
 */
public final class WPPolicy
//-----------------------------------------------------------------------------------------------------
{
    /** Creates a new policy with specific risk level 
     *  @param risk Minimal, Unverified, Medium or High
     *  @param cats Categories reference defined in enumeration WPCategories
     */
	public WPPolicy(WPReputation.Risk risk, WPCategories... cats)
	//-----------------------------------------------------------------------------------------------------
	{
    	// A policy needs at least one category; a null or empty list fails here, before any field
    	// is set.
    	if (   null == cats
    		|| cats.length == 0)
    	{
            throw new IllegalArgumentException();
    	}
        mCategories                = cats;
        
        mHasPhishing               = false;
        // Ordinals from RiskMinimalOrHigher upward are the risk categories that getViolations
        // derives from the score, so they cannot be listed directly.
        final int firstRiskOrdinal = WPCategories.RiskMinimalOrHigher.ordinal();
        
        // Check for over limits list of categories and detect phishing
        for(int i=0;i<mCategories.length;++i)
        {
        	if(     mCategories[i].ordinal() >= firstRiskOrdinal)
        	{
        		throw new IllegalArgumentException();
        	} 
        	if(    mCategories[i] == WPCategories.Phishing)
        	{
        		mHasPhishing = true;
        	}
        }
    	    	
    	// Each risk level maps to the low end of its score range, so validateScore matches that
    	// band and every higher one.
    	if (risk == WPReputation.Risk.Minimal)
    	{
    		mThreshold             = WPReputation.ScoreRange.MinimalLow.value();
    	}
    	else 
    	if (risk == WPReputation.Risk.Unverified)
    	{
    		mThreshold             = WPReputation.ScoreRange.UnverifiedLow.value();
    	}
    	else 
    	if ( risk == WPReputation.Risk.Medium )
    	{
    		mThreshold             = WPReputation.ScoreRange.MediumLow.value();
    	}
    	else 
    	if ( risk == WPReputation.Risk.High )
    	{
    		mThreshold             = WPReputation.ScoreRange.HighLow.value();
    	}
    	else 
    	{
    		// A null risk lands here, so the threshold sits one past HighHigh and no score up to
    		// HighHigh passes.
    		mThreshold             = WPReputation.ScoreRange.HighHigh.value() + 1;
    	}
	}
    
    /** Creates a new policy without a risk level, so no score reaches the threshold.
     *  @param cats Categories reference defined in enumeration WPCategories
     */
    public WPPolicy(WPCategories... cats)
    //-----------------------------------------------------------------------------------------------------
    {
    	// The cast picks the two-argument constructor with a null risk, so only categories can
    	// make validate return true.
    	this((WPReputation.Risk)null, cats);    	
    }

    /** Policy validation. Returns TRUE if the rating object is validated against this policy.
     *  @param rating URL rating
     *  @return TRUE if it satisfies the policy, FALSE otherwise
     */
    public boolean validate(WPURLRating rating)
    //-----------------------------------------------------------------------------------------------------
    {
        int scoreIn                = 0;
        //First, check categories
        String categoriesIn        = rating.getCategories();

        // Lookup for categories
        if (   null                != categoriesIn)
        {
            // Any one listed category found in the rating's flag string is enough, and the score
            // is then never read.
            for(int i=0;i<mCategories.length;++i)
            {
                if (isCategoryPresentInString(mCategories[i], categoriesIn))
                {	
                    return true;
                }
            }
        }
        
        //Then, check score
        scoreIn = rating.getScore();
        
        if (WPReputation.isPhishing(scoreIn))
        {
        	// Without Phishing in the policy, the score is negated and then tested against the
        	// threshold.
        	return mHasPhishing ? true : validateScore(-scoreIn);
        }
        
        return validateScore(scoreIn);
    }

    
    public WPCategories[] getViolations(WPURLRating rating)
    //-----------------------------------------------------------------------------------------------------
    {
        // There is one slot per policy category, in policy order, plus a last slot for the risk
        // category derived from the score; empty slots stay null and are dropped at the end.
        WPCategories[] large       = new WPCategories[mCategories.length + 1];
        int processed              = 0;
        int scoreIn                = rating.getScore();
        String categoriesIn        = rating.getCategories();
        
        for(int i=0;i<mCategories.length;++i)
        {
        	// Phishing is found from the score, not the flag string, and the score is negated once
        	// it has been counted.
        	if (mCategories[i] == WPCategories.Phishing)
        	{
        		if (   WPReputation.isPhishing(scoreIn))
        		{
        			++processed;
        			large[i]       = WPCategories.Phishing;
                    scoreIn        = -scoreIn;
        		}
        		continue;
        	}
        	else
        	if (   null           != categoriesIn 
	            && isCategoryPresentInString(mCategories[i], categoriesIn))
	        {
	    	    ++processed;
		        large[i]           = mCategories[i];
		        continue;
	        }
            large[i]               = null;
        }
        // This negation gives the same score that validate tests when the policy does not list
        // Phishing.
        if (   !mHasPhishing
            && WPReputation.isPhishing(scoreIn))
        {
            scoreIn                = -scoreIn;
        }
        if (   validateScore(scoreIn))
        {
            ++processed;
            // The risk category is named from the score as adjusted above.
            large[mCategories.length] = WPCategories.scoreToCategoryRisk(scoreIn);
        }
        else
        {
            large[mCategories.length] = null;
        }
        WPCategories[] exact       = new WPCategories[processed];
        int copied                 = 0;
        
        // Non-null slots are copied in slot order, so category violations come first and the risk
        // category, if any, comes last.
        for(int k=0;copied<processed && k < large.length;++k)
        {
        	if (null != large[k])
			{
        	    exact[copied++] = large[k];
			}
        }
        return exact;
    }
    
    /** Simple single category validation. Categories are in the WPCategories enumeration operation 
	 *  @param wpc WPCategories constant
	 *  @param r WPURLRating object being validated
	 *  @return TRUE if the rating has that category, false otherwise 
	 */
    public static boolean hasCategory(WPCategories wpc, WPURLRating r)
    //-----------------------------------------------------------------------------------------------------
    {
    	// Phishing also counts when the score alone marks the rating as phishing, even if its flag
    	// bit is clear.
    	if (   wpc == WPCategories.Phishing
    		&& WPReputation.isPhishing(r.getScore()))
    	{
    		return true;
    	}
    	return isCategoryPresentInString(wpc, r.getCategories());
    }
    
    // Privates
    //-----------------------------------------------------------------------------------------------------
    
 	private static final int BITS_PER_NIBBLE  = 4;
 	/**
 	 * Both constants equal 4: BITS_PER_NIBBLE gives the character index as ordinal divided by 4,
 	 * and NIBBLES_FOR_SCORE gives the bit within it as the remainder.
 	 */
 	private static final int NIBBLES_FOR_SCORE= 4;
 
    private boolean validateScore(int score)
    //-----------------------------------------------------------------------------------------------------
    {
        // The comparison is inclusive, so a score equal to the threshold passes.
        return score >= mThreshold;
    }

    /** CATEGORY AND SCORE NIBBLED-ENCODING */
    String getIntersectionAsString(int scoreIn, String categoriesIn)
    //-----------------------------------------------------------------------------------------------------
    {
        if (null == categoriesIn)
        {
        	return null;
        }
        
        // Four leading characters sit ahead of the category nibbles. The right-to-left indexing
        // keeps each category at the same offset from the end as in categoriesIn.
        byte[] large               = new byte[BITS_PER_NIBBLE + categoriesIn.length()];
     
        for(int k=0;k<large.length;++k)
        {
            large[k] = 0;
        }
  
        for(int i=0;i<mCategories.length;++i)
        {
        	if (isCategoryPresentInString(mCategories[i], categoriesIn))
        	{
                // The helpers only touch nibbles that exist in categoriesIn, so indexes 0 to 3
                // never receive category bits.
                setCategoryBitInArray(mCategories[i], large);
        	}
        }
        
        // Score band flag: negative, below 30, 30 to 49, 50 and above
        large[3]              = (byte) (scoreIn < 0 ? 0x02 : scoreIn < 30? 0x00 :
                                        scoreIn < 50 ? 0x08 : 0x04);
        
        int total             = 0;
        
        for(int k=0;k<large.length;++k)
        {
        	// Each nibble value becomes a lowercase hex digit: 0 to 9 map to '0' to '9', and 10 to
        	// 15 map through 0x57 to 'a' to 'f'.
        	large[k]   =  (byte)(large[k]  + (large[k] > 9 ? 0x57 : 0x30));
        	if (0x30  != (large[k]))
		    {
        		total  += 1;
		    }
        }
    	// With no shared category and a score from 0 to 29, every character is '0' and null is
    	// returned instead.
    	if (0 == total)
    	{
    		return null;
    	}
	    return new String(large);
    }

    
    static void setCategoryBitInArray(WPCategories cat, byte[] array)
	//-----------------------------------------------------------------------------------------------------
    {
    	// The nibble index is the ordinal divided by 4, counted from the array's last element; if
    	// the array is too short, no bit is set.
    	int bitPos                 = cat.ordinal();
    	bitPos                     = (
    		                          array.length > (bitPos / BITS_PER_NIBBLE)
    		                         )? (array.length - 1 - (bitPos / BITS_PER_NIBBLE))    
                                      : 
                                      -1;
        if (bitPos >= 0)
		{
    	    // The bit is the ordinal modulo 4. For example, ordinal 5 in an 8-element array sets
    	    // bit 1, as 0x02, in element 6.
    	    array[bitPos]          = (byte) ((1 << (cat.ordinal() - (cat.ordinal()/NIBBLES_FOR_SCORE*NIBBLES_FOR_SCORE))&0x0F)
                                          | array[bitPos]);
		}
    }
    
    static boolean isCategoryPresentInString(WPCategories cat, String categoriesIn)
    //-----------------------------------------------------------------------------------------------------
	{
	    // Null input or a string too short to hold this ordinal's nibble gives -1, which reads as
	    // absent.
	    int bitPos                 = cat.ordinal();
    	
	    bitPos                     = (null == categoriesIn)?          -1 :
                                     (
	    	                          (
	    	                            categoriesIn.length() > (bitPos / BITS_PER_NIBBLE)
	    	                          )
	    	                          ?(
	    	                  			bitPos
	    	                  		   )
	    	                          :
	    	                          -1
	    	                         );
    	// The character is parsed as a hex digit in either case, then the ordinal-modulo-4 bit is
    	// tested. For example, "0020" with ordinal 5 reads '2' at index 2, and 2 & 0x02 is true.
    	return (
              (
	    		bitPos >= 0
	          )
	          ?(
	            ( 
	    		  0 != (   (categoriesIn.charAt(categoriesIn.length() - 1 - (cat.ordinal()/NIBBLES_FOR_SCORE))<='9' ?
                             categoriesIn.charAt(categoriesIn.length() - 1 - (cat.ordinal()/NIBBLES_FOR_SCORE)) - '0' :
                             (
                             	categoriesIn.charAt(categoriesIn.length() - 1 - (cat.ordinal()/NIBBLES_FOR_SCORE))<='F' ?
    		  	                  (
    		  			             categoriesIn.charAt(categoriesIn.length() - 1 - (cat.ordinal()/NIBBLES_FOR_SCORE)) - 'A' + 10
    		  		                 ) :
                                     (    
    		  			              categoriesIn.charAt(categoriesIn.length() - 1 - (cat.ordinal()/NIBBLES_FOR_SCORE)) - 'a'+ 10
    		                         )
                             )

                     )& (1<<(bitPos-(cat.ordinal()/NIBBLES_FOR_SCORE)*NIBBLES_FOR_SCORE))))
                 )
              :
               false
              );
	}
    
	//-----------------------------------------------------------------------------------------------------
	private final   WPCategories[] mCategories;
	/**
	 * This holds the lowest passing score, fixed in the constructor from the risk level.
	 */
	private final   int     mThreshold;
	/**
	 * This is set only in the constructor and records whether Phishing is among mCategories.
	 */
	private         boolean mHasPhishing;
}
//-----------------------------------------------------------------------------------------------------
