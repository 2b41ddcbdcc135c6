package com.lanralix.android.phrase

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.InterstitialAd
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.main.MainActivity
import com.lanralix.android.phrase.main.SettingActivity
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test starts as a new install would. The app's singletons outlive a test in Robolectric's
 * sandbox, so what they carry over is reset here: the SharedPreferenceUtil values the tests rely
 * on, the last tap of FastClickUtil, the billing connection, the stand-in account and ad fill.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshInstall() {
        Host.reset()
        SharedPreferenceUtil.put("start_count", 1)
        SharedPreferenceUtil.put("is_rating", false)
        SharedPreferenceUtil.put("is_simple", true)
        FastClickUtil::class.java.getDeclaredField("currentTime").apply { isAccessible = true }.setLong(FastClickUtil, 0L)
        GoogleSubscriptionManager.getInstance().endConnection()
        BillingClient.setPaidForTest(false)
        InterstitialAd.setFilledForTest(false)
    }

    @After
    fun closeStoreAndAppCenter() {
        ObjectBox.boxStore.close()
        // AppCenter keeps its first context; the next test's Application starts it anew.
        for (type in listOf(AppCenter::class.java, Analytics::class.java, Crashes::class.java)) {
            type.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null)
        }
    }

    /** The names of the events AppCenter Analytics has taken in its logs to send, once [expected] are there. */
    fun events(vararg expected: String): List<JsonObject> {
        val path = RuntimeEnvironment.getApplication().getDatabasePath("com.microsoft.appcenter.persistence").path
        var events = listOf<JsonObject>()
        for (attempt in 0 until 40) {
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            val cursor = db.rawQuery("SELECT log FROM logs WHERE type = ? ORDER BY oid", arrayOf("event"))
            events = generateSequence { if (cursor.moveToNext()) JsonParser.parseString(cursor.getString(0)).asJsonObject else null }.toList()
            cursor.close()
            db.close()
            if (events.map { it["name"].asString }.containsAll(expected.toList())) break
            Thread.sleep(50)
        }
        return events
    }

    fun eventNames(vararg expected: String) = events(*expected).map { it["name"].asString }

    fun openHome(): MainActivity {
        Host.launch()
        Host.run(5000)
        assertTrue(Host.top is MainActivity)
        return Host.top as MainActivity
    }

    fun openSettings(): SettingActivity {
        tap(openHome().findViewById(R.id.main_menu_view))
        return top()
    }

    /** A user's tap, well apart from the one before. */
    fun tap(view: View) {
        Host.run(600)
        assertTrue(view.performClick())
        Host.run()
    }

    fun row(list: RecyclerView, position: Int): View = Host.row(list, position)!!

    inline fun <reified T : Activity> top(): T = Host.top as T
}
