package com.zenrivio.identity.analytics

/** Why the breach history was loaded, reported with its result. */
enum class BreachHistoryTrigger {
    ONBOARDING_FIRST_LAUNCH,
    UPDATE_EMAIL_WITH_MONITORING_ON,
    USER_ACTIVE_BREACH_LIST,
    ALL_USERS_ACTIVE_BREACH_LIST,
    AFTER_BREACH_REMEDIATION
}
