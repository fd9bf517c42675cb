package com.zenrivio.avthreats

import androidx.room.Dao

/**
 * Data Access Object (DAO) for AVThreatSummary; the events database hands it out, no query is
 * made through it.
 */
@Dao
interface AVSummaryDao
