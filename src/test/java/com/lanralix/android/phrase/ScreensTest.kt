/*
 * Tests screen behaviour outside reading: the start-count dialogs on Home, the Home and Settings
 * entries, the offline notice, feedback mail, language choice, and the splash shown after
 * returning from the background. startHome starts MainActivity directly and resets
 * ShadowAlertDialog first, so dialogTitle reports only a dialog opened by that start. Host.outside
 * collects the intents aimed at other apps, and tests take them off one at a time to check each
 * one.
 */
package com.lanralix.android.phrase

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.lanralix.android.phrase.launch.LaunchActivity
import com.lanralix.android.phrase.main.CatalogActivity
import com.lanralix.android.phrase.main.LanuageActivity
import com.lanralix.android.phrase.main.LovedActivity
import com.lanralix.android.phrase.main.MainActivity
import com.lanralix.android.phrase.main.SettingActivity
import com.lanralix.android.phrase.search.SearchActivity
import com.lanralix.android.phrase.utils.SharedPreferenceUtil
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_search.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class ScreensTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun startHome(): MainActivity {
        ShadowAlertDialog.reset()
        return Host.start(Intent(app, MainActivity::class.java)) as MainActivity
    }

    /**
     * Null when no AlertDialog has been shown since the last reset.
     */
    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    @Test
    fun fifthStartAsksForARatingAndTheNextOffersRemoveAds() {
        // With start_count seeded to 1 by AppTest, the first four starts show no dialog and the
        // fifth shows the rating dialog.
        repeat(4) {
            startHome()
            assertNull(dialogTitle())
        }
        startHome()
        assertEquals("感谢使用", dialogTitle())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run()
        val store = Host.outside.last()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.lanralix.android.phrase", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        // The app records that the user has rated.
        assertTrue(SharedPreferenceUtil.getBoolean("is_rating"))

        startHome()
        // The start after that offers remove-ads and resets start_count to 0, so the following
        // start shows nothing.
        assertEquals("去除广告", dialogTitle())
        assertEquals(0, SharedPreferenceUtil.getInt("start_count"))
        startHome()
        assertNull(dialogTitle())
    }

    @Test
    fun afterTheFifthStartAVipIsNotOfferedRemoveAds() {
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        SharedPreferenceUtil.put("start_count", 6)
        // A VIP past the count is offered nothing, yet the count is still reset to 0.
        startHome()
        assertNull(dialogTitle())
        assertEquals(0, SharedPreferenceUtil.getInt("start_count"))
    }

    @Test
    fun homeButtonsOpenSettingsAndSearch() {
        val home = openHome()
        // A non-VIP sees the VIP entry on Home.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.main_vip_view).visibility)
        tap(home.findViewById(R.id.main_menu_view))
        assertTrue(Host.top is SettingActivity)
        // Finishing Settings and running the looper puts Home back on top.
        Host.top!!.finish()
        Host.run()
        tap(home.findViewById(R.id.main_search_view))
        val search = top<SearchActivity>()
        search.search_keyword_view.setText("人生")
        Host.run(600)
        // Waits until the keyword event is stored, then checks all three events in order.
        val events = events("event_search_keyword")
        assertEquals(listOf("event_open_setting", "event_search", "event_search_keyword"), events.map { it["name"].asString })
        // The keyword arrives as the first typed property of the AppCenter event log.
        val keyword = events[2]["typedProperties"].asJsonArray[0].asJsonObject
        assertEquals("event_search_keyword", keyword["name"].asString)
        assertEquals("人生", keyword["value"].asString)
    }

    @Test
    fun offlineHomeSaysSoAndStillLists() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, DevUtil.isConnected returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val home = startHome()
        Host.run()
        assertTrue(Host.texts().contains("网络链接不上"))
        // The nine Home categories still load.
        assertEquals(9, home.findViewById<RecyclerView>(R.id.main_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun settingsEntries() {
        val settings = openSettings()
        // The version line is matched verbatim.
        assertTrue(Host.texts().contains("语录大全 1.2.2 版本"))

        tap(settings.findViewById(R.id.setting_share_friend_view))
        // Share-with-friends sends a chooser around a plain-text intent.
        val share = Host.outside.removeAt(0)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", text.type)
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("语录大全，最好用的语录app!"))

        tap(settings.findViewById(R.id.setting_rate_us_view))
        // Rate-us and more-apps each open a market URI. More-apps also targets the store package.
        assertEquals("market://details?id=com.example.android.phrase", Host.outside.removeAt(0).dataString)
        tap(settings.findViewById(R.id.setting_more_app_view))
        val more = Host.outside.removeAt(0)
        assertEquals("market://search?q=pub:Example Publisher", more.dataString)
        assertEquals("com.android.vending", more.`package`)
        // Opening more apps logs event_more_app.
        assertTrue(eventNames("event_more_app").contains("event_more_app"))

        tap(settings.findViewById(R.id.setting_favourite_view))
        assertTrue(Host.top is LovedActivity)
        Host.top!!.finish()
        Host.run()
        tap(settings.findViewById(R.id.setting_lanuage_view))
        assertTrue(Host.top is LanuageActivity)
    }

    @Test
    fun feedbackMailOnlyWhenAnAppTakesIt() {
        val settings = openSettings()
        tap(settings.findViewById(R.id.setting_feed_back_view))
        // With no app that takes the mail intent, nothing is sent.
        assertTrue(Host.outside.isEmpty())

        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        // Registers an activity that accepts ACTION_SEND with type "plain/text", so the feedback
        // chooser can go out.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("plain/text")
        })
        tap(settings.findViewById(R.id.setting_feed_back_view))
        val chooser = Host.outside.removeAt(0)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val feedback = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("feedback@mail.example"), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The body template includes the device model, the app version and the Android release.
        assertEquals("手机型号：${Build.MODEL}\n系统：Android\n应用版本：1.2.2\n系统版本：${Build.VERSION.RELEASE}\n反馈内容：",
            feedback.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun languageChoiceSetsTraditionalForTheScreensAfter() {
        val settings = openSettings()
        tap(settings.findViewById(R.id.setting_lanuage_view))
        val language = top<LanuageActivity>()
        // Simplified is checked, since AppTest sets is_simple to true.
        assertTrue(language.findViewById<RadioButton>(R.id.simple_view).isChecked)
        language.findViewById<RadioButton>(R.id.fanti_view).performClick()
        // Choosing traditional clears is_simple at once, before the user leaves the screen.
        assertFalse(SharedPreferenceUtil.getBoolean("is_simple"))
        tap(language.findViewById(R.id.lanuage_back_view))
        // Finishing Settings returns Home to the top.
        settings.finish()
        Host.run()

        tap(row(top<MainActivity>().findViewById(R.id.main_recycler_view), 8))
        assertTrue(Host.top is CatalogActivity)
        // Screens opened after the change show traditional names.
        assertEquals(listOf("愛情語錄", "愛情告白", "甜蜜情話"), Host.texts())

        SharedPreferenceUtil.put("is_simple", false)
        val again = Host.start(Intent(app, LanuageActivity::class.java))
        // With is_simple false, the language screen opens with traditional checked, and choosing
        // simplified sets it back.
        assertTrue(again.findViewById<RadioButton>(R.id.fanti_view).isChecked)
        again.findViewById<RadioButton>(R.id.simple_view).performClick()
        assertTrue(SharedPreferenceUtil.getBoolean("is_simple"))
    }

    /**
     * Stops the top activity, advances the main looper by the given minutes, then restarts it and
     * follows any activity it starts.
     */
    private fun background(minutes: Long) {
        val home = Host.activities.last()
        home.pause().stop()
        Host.run(Duration.ofMinutes(minutes).toMillis())
        home.restart().resume()
        Host.run()
    }

    @Test
    fun backAfterFiveMinutesShowsTheSplashWhichCloses() {
        openHome()
        // Six minutes away is over the five-minute limit named in the test, so the splash opens
        // with is_from_background.
        background(6)
        val splash = Host.top as LaunchActivity
        assertTrue(splash.intent.getBooleanExtra("is_from_background", false))
        // The splash closes itself within 5 s, leaving Home as the only activity.
        Host.run(5000)
        assertTrue(splash.isDestroyed)
        assertEquals(1, Host.activities.size)
        assertTrue(Host.top is MainActivity)
    }

    @Test
    fun backSoonerShowsNoSplash() {
        openHome()
        // Four minutes away starts no splash.
        background(4)
        assertEquals(1, Host.activities.size)
        assertTrue(Host.top is MainActivity)
    }
}
