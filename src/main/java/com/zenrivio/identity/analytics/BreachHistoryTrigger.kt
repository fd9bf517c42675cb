package com.zenrivio.identity.analytics

/** Why the breach history was loaded, reported with its result. */
enum class BreachHistoryTrigger {
    ONBOARDING_FIRST_LAUNCH
}
