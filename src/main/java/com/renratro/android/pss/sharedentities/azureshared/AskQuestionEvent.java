/*
 * Carries a user's question text, optional screen image bytes, a status and an anonymous UUID as a
 * shared entity sent under the "aqe" listener path; getKey returns null.
 */
package com.renratro.android.pss.sharedentities.azureshared;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.UUID;

public class AskQuestionEvent extends SharedEntity {
	private static final long serialVersionUID = 7753885442389201866L;

	@Override
	public String getKey() {
		return null;
	}
	
	@Override
	public String getListenerUrlPath() {
		return "aqe"; // Events
	}
	
	// Status
	public int Status = 0;
	
	// Anonymous GUID
	public UUID AnonymousId;
	// Text
	public String Question;
	// PrintScreen
	public byte[] PrintScreen;
}
