/*
 * Tables read by Dictionaries; event and global may be null, while profile nests one table per
 * profile name.
 */
package com.zenrivio.solnovik.data.dictionary

import java.util.HashMap

data class DictionariesData (
    var event: HashMap<String, String>?,
    var global: HashMap<String, String>?,
    var profile: HashMap<String, HashMap<String, String>>
)
