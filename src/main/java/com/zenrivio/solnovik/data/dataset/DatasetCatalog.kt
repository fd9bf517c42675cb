/*
 * Versioned catalog mapping each key to its CatalogData entry; looking up an absent key yields
 * null.
 */
package com.zenrivio.solnovik.data.dataset

import java.util.HashMap

data class DatasetCatalog (
    var version: String,
    var data: HashMap<String, CatalogData>
)
