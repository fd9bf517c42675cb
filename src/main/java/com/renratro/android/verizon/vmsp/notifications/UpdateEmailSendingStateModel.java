/*
 * Serializable holder for a feature code, an enrollment type and a data-sending flag.
 */
package com.renratro.android.verizon.vmsp.notifications;

import java.io.Serializable;

public class UpdateEmailSendingStateModel implements Serializable {

	public String FeatureCode;
	public String EnrollmentType;
	public boolean EnableDataSending;
}
