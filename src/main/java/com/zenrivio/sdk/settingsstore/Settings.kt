package com.zenrivio.sdk.settingsstore

/** The user's settings held by the settings store, as name/value pairs. */
data class Settings(val settingList: List<Setting>) {
    data class Setting(val name: String, val value: String)
}
