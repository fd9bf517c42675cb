/*
 * Wraps a UserFeedbackConfig under the user_feedback_config key so Gson can map the wrapped JSON
 * that RateTheApp builds.
 */
package com.ixsarix.apprating;

public class RatingConfigHolder {
	private UserFeedbackConfig user_feedback_config = new UserFeedbackConfig();

	public UserFeedbackConfig getUserFeedbackConfig() {
		return this.user_feedback_config;
	}

	public String toString() {
		return (user_feedback_config != null) ? user_feedback_config.toString()
				: "null";
	}

}
