/*
 * Wraps the Room event DAO, storing each event under a profile name and reading, counting and
 * deleting stored rows. Inserts first try to AES-256 encrypt the event JSON and keep the plaintext
 * if that throws or returns null. Every call looks the database up through CSPSinkPluginDB.getDB,
 * so the shared Room instance is built on first use from whichever caller arrives first.
 */
package com.solnovik.plugincsp.data

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.zenrivio.encryption.AES256Encryptor
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import com.zenrivio.solnovik.utils.SingletonHolder

@VisibleForTesting
class DBManager  @VisibleForTesting private constructor(private val context: Context) {

    private  val TAG: String = "DBManager"

    /**
     * The companion passes the private constructor to SingletonHolder, so outside code obtains an
     * instance through the companion and not by calling the constructor.
     */
    companion object : SingletonHolder<DBManager, Context>(::DBManager)

    @Throws
    fun insertEvent(profileName: String, jsonEventData: String, options: String?): Long {
        var jsonData = jsonEventData
        /**
         * An encryption failure is logged but not rethrown, so the event is still inserted, only
         * unencrypted.
         */
        try {
            val aes256Encryptor = AES256Encryptor(context)
            val encryptedData = aes256Encryptor.encrypt(jsonData)
            if (encryptedData != null)
              jsonData = encryptedData
        } catch (e: Exception) {
            AnalyticsLogging.e(TAG, "json event data encryption failed " + e.message)
        }

        /**
         * The row id comes back from the DAO insert and is logged before it is returned.
         */
        val rowId = CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.insertEvent(profileName = profileName, eventData = jsonData)!!
        AnalyticsLogging.d(
            TAG,
            "Inserted Row Id $rowId"
        )
       return rowId
    }

    @Throws
    fun deleteEvents(rowIds:ArrayList<String>?): Int {
        return CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.deleteEvents(rowIds)!!

    }

    @Throws
    fun getEventByProfile(noOfRows:Int, profileName: String): List<EventData> {
        return CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.getEventByProfile(profileName = profileName, no_of_rows = noOfRows)
    }

    @Throws
    fun getAllProfiles(): List<String> {
        return CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.allProfiles()
    }

    @Throws
    fun getEventCount(): Int {
        return CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.eventCount()!!
    }

    @Throws
    fun getCountOnProfileType(profileName: String): Int {
        return CSPSinkPluginDB.getDB(context = context)?.eventDAO()?.getCountOnProfileType( profileName = profileName)!!
    }
}
