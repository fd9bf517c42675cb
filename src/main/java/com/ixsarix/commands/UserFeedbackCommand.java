/*
 * Builds a user feedback command whose request carries only the product version and whose
 * execute() does nothing. UserReasons gives each feedback reason its own bit, so several reasons
 * can be combined in one long.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.FactoryAware;
import com.ixsarix.utils.CommonPhoneUtils;

public class UserFeedbackCommand extends WSBaseCommand {
	
	/**
     * Here we need to specify the keys we will use for user feedback.
     */
    public enum Keys {
        ver,
        m, // model of phone
        o, //  operator name acc to telephony mngr
        t, // time of uninstall	
        mod
    }
    
    
    /**
     * Each flag is a distinct power of two, so reasons combine with OR: reasons 1 and 3 give 1 | 4
     * = 5, and all eight give 255.
     */
    public enum UserReasons{
    	USER_FEEDBACK_REASON_1(1L),  
    	USER_FEEDBACK_REASON_2(2L),  
    	USER_FEEDBACK_REASON_3(4L),  
    	USER_FEEDBACK_REASON_4(8L),  
    	USER_FEEDBACK_REASON_5(16L),  
    	USER_FEEDBACK_REASON_6(32L),  
    	USER_FEEDBACK_REASON_7(64L),
    	USER_FEEDBACK_REASON_8(128L);
    	
    	private long flag;

    	//Constructor
    	UserReasons(long flag) {
    	  this.flag = flag ; 
    	}

    	public long getFlag() {
    		return flag;
    	}
    	  
    }
	
	 public static final FactoryAware FACTORY = new FactoryAware() {
	    	
	    	@Override
	    	public Command newInstance(Context context, String cmd) {
	    		return new UserFeedbackCommand(cmd, context);
	    	}
		 };
	 
	 protected UserFeedbackCommand(String cmd, Context context) {
	    	super(cmd, context);
	    }
	 
	 @Override
	 public void execute() {
	 }

	@Override
	public void populate() {
		// Of the declared keys, only ver is filled in.
		putParameter(Keys.ver.toString(), CommonPhoneUtils.getProductVersion(context));
	}

	@Override
	protected String getExtraParams() {
		// Returns an empty string, where the other commands return null.
		return "";
	}

}
