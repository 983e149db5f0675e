/*
 * Verifies that LogUtil writes app lines and API lines into files named for today's date. It also
 * checks that deleteOldLogs removes only old text logs. The date helper formats a date a whole
 * number of days back, in the same yyyy.MM.dd pattern that appears in the log file names.
 */
package kr.galrirel.viewer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.galrirel.viewer.util.AgentUtil
import kr.galrirel.viewer.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogUtilTest {
    private fun date(daysAgo: Int) = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA)
        .format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    @Test
    fun linesLandInTheDaysFilesAndOnlyOldTextLogsAreDeleted() {
        TestHost.prepare()
        LogUtil.writeAppLog("[TEST] app line")
        LogUtil.writeApiLog("N", "cfg", "http://server/v1/cfg")
        val today = AgentUtil.getFilesWithDate(App.SPACE_LOG_FOLDER, date(0))
        // Today's lines land in two separate files, one for each log kind.
        assertEquals(2, today.size)
        assertTrue(today.any { it.readText().contains("[TEST] app line") })
        assertTrue(today.any { it.readText().contains("[N][cfg] http://server/v1/cfg") })

        // The 20-day and 15-day text logs are expected to go and the 13-day one to stay, so the
        // age cutoff lies between 13 and 15 days. The zip survives although it is 20 days old.
        val names = listOf("app_${date(20)}.txt", "api_${date(15)}.txt", "app_${date(13)}.txt", "log_${date(20)}.zip")
        names.forEach { File(App.SPACE_LOG_FOLDER, it).writeText("x") }
        LogUtil.deleteOldLogs()
        assertEquals(names.drop(2) + today.map { it.name },
            (names + today.map { it.name }).filter { File(App.SPACE_LOG_FOLDER, it).exists() })
    }
}
