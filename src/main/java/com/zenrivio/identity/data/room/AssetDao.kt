package com.zenrivio.identity.data.room

import androidx.room.Dao

/** The data access object of the asset database's asset_table. */
@Dao
interface AssetDao
