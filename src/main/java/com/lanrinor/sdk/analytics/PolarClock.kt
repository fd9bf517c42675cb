package com.lanrinor.sdk.analytics

import android.os.SystemClock
import java.math.BigDecimal

interface PolarClock {
    fun uptimeInSeconds(): BigDecimal
}

/** Counts the time since boot, in seconds. */
class PolarAnalyticsClock : PolarClock {
    override fun uptimeInSeconds(): BigDecimal =
        BigDecimal(SystemClock.elapsedRealtime()).divide(BigDecimal(1000))
}
