package com.renratro.android.servicecommon.ama.service.models;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the model corresponding to a server-side response
 * of successful request for registration as a new user.
 *
 */
public class RegisterResponseModel
{
    /**
     * <code>true</code> if request for registration is
     * successful otherwise <code>false</code>.
     */
	public boolean IsSuccess;

    /**
     * List of errors.
     */
	public List<String> Errors = new ArrayList<>();

    /**
     * The security token.
     */
	public String BinaryToken;

    /**
     *UserID
     */
	public int UserId;

    /**
     * Supporter details.
     */
	public SupporterDetailsModels SupporterDetails;
	
}
