package com.zenrivio.identity.analytics

/** Where a breach's details were opened from, reported with their load. */
enum class PublicBreachTrigger(val value: String) {
    ADDRESSED_BREACH_LIST("addressed_breach_list"),
    NEW_PUSH_NOTIFICATION("new_push_notification"),
    BREACHES_FOUND_LIST("breaches_found_list"),
    EMAIL_BREACH_LIST("email_breach_list")
}
