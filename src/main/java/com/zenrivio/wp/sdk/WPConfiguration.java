package com.zenrivio.wp.sdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

//-----------------------------------------------------------------------------------------------------
/**
 * Web Protection Configuration.<br><br>
 * 
 * With this construct the SDK accesses host, partner ID and other parameters needed to query the
 * reputation Web service.  
 * 
 * <p>The Partner ID and the Secret Key combined identify the SDK queries made by a partner.
 *
 */
public final class WPConfiguration
//-----------------------------------------------------------------------------------------------------
{
	/** Creates a new WPConfiguration using a random obfuscation key and no logger. 
	 *  @param partnerID Partner ID
	 *  @param id Secret key chosen when partner registers
	 *  @param useSSL If true queries use SSL encryption, otherwise standard HTTP
	 *  @param skipDLA Skips cross reference to Domain Lookup Alerts when partner has no account
	 *  @throws WPSDKException Recoverable error including exceptions wrapped in this type
	 */
    public WPConfiguration(String partnerID, String id, IHttpRequestFactory httpConnFactory,
                           boolean useSSL, boolean skipDLA) throws WPSDKException
    //-----------------------------------------------------------------------------------------------------
    {
        this(partnerID, id, httpConnFactory, useSSL, skipDLA, true, null);
    }

	/** Creates a new WPConfiguration. 
	 *  @param partnerID Partner ID
	 *  @param id Secret key chosen when partner registers
	 *  @param useSSL If true queries use SSL encryption, otherwise standard HTTP
	 *  @param skipDLA Skips cross reference to Domain Lookup Alerts when partner has no account
	 *  @param randObf if true applies randomly generated encoding key, otherwise standard one
	 *  @throws WPSDKException Recoverable error including exceptions wrapped in this type
	 */
    public WPConfiguration(String partnerID, String id, IHttpRequestFactory httpConnFactory,
                           boolean useSSL, boolean skipDLA, boolean randObf) throws WPSDKException
    //-----------------------------------------------------------------------------------------------------
    {
        this(partnerID, id, httpConnFactory, useSSL, skipDLA, randObf, null);
    }
    
	/** Creates a new WPConfiguration. 
	 *  @param partnerID Partner ID
	 *  @param id Secret key chosen when partner registers
	 *  @param useSSL If true queries use SSL encryption, otherwise standard HTTP
	 *  @param skipDLA Skips cross reference to Domain Lookup Alerts when partner has no account
	 *  @param randObf if true applies randomly generated encoding key, otherwise standard
	 *  @param logger SDK client callback implementation logger
	 *  @throws WPSDKException Recoverable error including exceptions wrapped in this type
	 */    
    public WPConfiguration(String partnerID, String id, IHttpRequestFactory httpConnFactory,
                           boolean useSSL, boolean skipDLA, boolean randObf, ILogger logger) 
                           throws WPSDKException 
    //-----------------------------------------------------------------------------------------------------
    {
        this(partnerID, id, httpConnFactory, sDefaultHostName, useSSL, skipDLA, randObf, logger);
    }
    
	/** Creates a new WPConfiguration. 
	 *  @param partnerID Partner ID
	 *  @param id Secret key chosen when partner registers
	 *  @param wpHost Host name of the reputation service
	 *  @param useSSL If true queries use SSL encryption, otherwise standard HTTP
	 *  @param skipDLA Skips cross reference to Domain Lookup Alerts when partner has no account
	 *  @param randObf if true applies randomly generated encoding key, otherwise standard
	 *  @param logger SDK client callback implementation logger
	 *  @throws WPSDKException Recoverable error including exceptions wrapped in this type
	 */   
    public WPConfiguration(String partnerID, String id, IHttpRequestFactory httpConnFactory, 
    		               String wpHost, boolean useSSL, boolean skipDLA, 
                           boolean randObf, ILogger logger) throws WPSDKException
	//-----------------------------------------------------------------------------------------------------
	{
		if (   (   null              == wpHost
				|| 0                 == wpHost.length())
			|| (   null              == partnerID
				|| 0                 == partnerID.length())
			|| null                  == id
			|| 0                     == id.length()
		    || null                  == httpConnFactory)
		{
			throw new IllegalArgumentException();
		}
		
		mPartnerID           = partnerID;
		mSecretKey           = id;
		mFactory             = httpConnFactory;
		mSecure              = useSSL;
		mSkipDLA             = skipDLA;
		mLogger              = logger;
		mWPServiceUrlTemplate = sWPURLTemplate.replace(sWPHostKey, wpHost);					
			
		if (randObf)
		{
			mRand            = new SecureRandom();
			mObfuscator      = null;
		}
		else
		{
			mObfuscator      = new Obf();
		}
		
		try
		{
			mMD5Calculator   = MessageDigest.getInstance("MD5");
			mMD5Calculator.update(mSecretKey.getBytes());
			mMD5Calculator.clone(); //Would throw exception if is not supported
		}
		catch (CloneNotSupportedException cne)
		{
			mMD5Calculator = null;
		}
		catch (Exception e)
		{
			throw new WPSDKException(e);
		}
	}	
	
    
    String getID()
    //-----------------------------------------------------------------------------------------------------
    {
    	return mPartnerID;
    }
    
    
    String getKey()
    //-----------------------------------------------------------------------------------------------------
    {
    	return mSecretKey;
    }
    
       
    IHttpRequestFactory getFactory()
    //-----------------------------------------------------------------------------------------------------
    {
    	return mFactory;
    }
    
    
    boolean isObfusgationEnabled()
    //-----------------------------------------------------------------------------------------------------
    {
    	return null != mObfuscator;
    }
    
    
    boolean log(String s)
    //-----------------------------------------------------------------------------------------------------
    {
    	if (null != mLogger)
    	{
    		mLogger.log(s);
    	}
    	
    	return true;
    }
	
    
	Obf getObfuscator()
    //-----------------------------------------------------------------------------------------------------
	{
		return null != mObfuscator ? mObfuscator : 
			                         new ObfArc4(mSecretKey.getBytes(), mRand.nextInt());
	}    
	
	
	String getURL(boolean showUI, byte[] toHash ) 
		throws WPSDKException
	//-----------------------------------------------------------------------------------------------------
	{
		try
		{
			MessageDigest md;
			
			if (null != mMD5Calculator)
			{
				//Starts from partial result obtained in the constructor
				md           = (MessageDigest) mMD5Calculator.clone();
			}
			else
			{
				md           = MessageDigest.getInstance("MD5");
				md.update(mSecretKey.getBytes());
			}
			
			byte[] hash      = md.digest(toHash);
			StringBuilder sb = new StringBuilder(hash.length*2);
	
			for(int i=0;i<hash.length;++i)
			{
			    sb.append(sHexCharacters[(hash[i] & 0xf0) >> 4]);
			    sb.append(sHexCharacters[hash[i] & 0xf]);
			}
			Locale l = null;
			return String.format(l,
		    		             mWPServiceUrlTemplate,
		    		             mSecure ? "s"          : "",
                                 sb,
                                 showUI  ? "&ui="       : "",
                                 mSkipDLA? ""           : "&dla=1",
                                 mPartnerID,
                                 mObfuscator != null ? 0: 1);    
		}
		catch(Exception e)
		{
			throw new WPSDKException(e);
		}
	    
	}	
    
    
    // Privates
    //-----------------------------------------------------------------------------------------------------
	private final static String sDefaultHostName   = "lookup.sa-live.com";
	private final static String sWPHostKey         = "[hostName]";
    private              String mPartnerID;	
	private              String mSecretKey;
	private              IHttpRequestFactory mFactory;
	private              boolean mSecure;
	private              String mWPServiceUrlTemplate;
	private              boolean mSkipDLA;
    private final static String sWPURLTemplate     = "http%s://[hostName]/x2?v=1" + 
    		                                         "&c=%s" +
    		                                         "%s" + 
    		                                         "%s" +		                                          
		                                             "&spid=%s&o=%d";
    
    private              Random  mRand;
    private              Obf     mObfuscator;
    private              ILogger mLogger;
    private              MessageDigest mMD5Calculator;
    private static  final char[] sHexCharacters = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    	};
	
    //---------------------------------------------------------------------------------------------
    /**
     * Obfuscator implementation needed by WPConfiguration. Do nothing obfuscator.
     * 
     */    
    static class Obf
    {
        /** Obfuscation payload bytes are the unencoded ASCII characters needed at the start
         *  of every Obfuscator. For this case we have none.
         *  @return the payload array of bytes.
         */
        public char[]  getPayload()
        {
	    	return new char[]{};
        }	 
        
        /** Null encoding. 
         * @param data to be neutrally encoded. 
         */
        public void   encodeInPlace(byte data[])
        {
	    }			      
    }	
    
    //---------------------------------------------------------------------------------------------
    /**
     * Obfuscator implementation needed by WPConfiguration. Obfuscates using RC4 algorithm.
     *
     */
    static class ObfArc4 extends Obf
    {
        /** Constructor with boot key needed for the booting RC4 obfuscation */
        public ObfArc4(byte[] key, int seeds)
        {
            mX            = 0;
            mY            = 0;
            mState        = new byte[256];
            mSeeds        = new byte[4];	        
	        int i         = 0;
	        int j         = 0;
	        byte swap     = 0;
	        
            for(i=0;i<256;++i)
            {
            	mState[i] = (byte)i;
            }
            
            mSeeds[0]     =  (byte)((seeds&0xFF000000     ) >> 24);
            mSeeds[1]     =  (byte)((seeds&0x00FF0000     ) >> 16);
            mSeeds[2]     =  (byte)((seeds&0x0000FF00     ) >>  8);
            mSeeds[3]     =  (byte)( seeds&0x000000FF        );
            
            mX            = 0;
            mY            = 0;
            int ki        = 0;
            j             = 0;
            
            for(i=0;i<256;++i)
            {
                j         = (j + (key[ki]^mSeeds[i&3]&0xff) + (mState[i]&0xff)) & 0xff;
                
                swap      = mState[i];
                mState[i] = mState[j];
                mState[j] = swap;
                ki        = (ki + 1) % key.length;
            }
        }

        /** Payload placeholder: four characters later replaced by the seed bytes, then a separator.
         *  @return the payload array of bytes.
         */
        @Override
        public char[]  getPayload()
        {
	    	return "0000#".toCharArray();
        }
                
        /** RC4 stream cipher implementation encoding data. The first four bytes receive the
         *  inverted seeds.
         * @param data to be encoded by the RC4 algorithm
         */
        @Override
        public void   encodeInPlace(byte data[])
        {
            int i;         
            byte swap;           
            for (i = 4; i < data.length; ++i)
            {
                mX        = (mX+1)   &0xff;
                mY        = (mY + (mState[mX  ] &0xff)) &0xFF;
                
                swap      = mState[mX];
                mState[mX]= mState[mY];
                mState[mY]= swap;
                
                int t     = ((mState[mX] &0xff) + (mState[mY] &0xff)) &0xff;
                data[i]   = (byte)(data[i]^mState[t]);
            }
            data[0]       = (byte)~mSeeds[0];
            data[1]       = (byte)~mSeeds[1];
            data[2]       = (byte)~mSeeds[2];
            data[3]       = (byte)~mSeeds[3];
        } 		
		// Privates
		//----------------------------------------------------------------------------------------------
        private byte[] mState;
        private byte[] mSeeds;
        private int    mX;
        private int    mY;
    }
}
//-----------------------------------------------------------------------------------------------------
