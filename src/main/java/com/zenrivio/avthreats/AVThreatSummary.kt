package com.zenrivio.avthreats

import androidx.room.Entity

/**
 * Row of av_threat_summary, one of the four entities of the events database. No code reads or
 * writes its fields; the database's generated helper creates and checks the table's columns.
 */
@Entity(tableName = "av_threat_summary")
class AVThreatSummary
