package com.lanralix.android.phrase

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.lanralix.android.phrase.launch.LaunchActivity
import com.lanralix.android.phrase.main.MainActivity
import com.lanralix.android.phrase.main.SettingActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PurchaseTest : AppTest() {
    private val isVip get() = MMKV.defaultMMKV()!!.decodeBool("is_vip")

    @Test
    fun purchaseFoundAtStartMakesVipAndTheNextStartSkipsTheAd() {
        BillingClient.setPaidForTest(true)
        Host.launch()
        Host.run(100)
        assertTrue(isVip)
        Host.run(5000)
        assertTrue(Host.top is MainActivity)

        Host.launch()
        Host.run(900)
        assertTrue(Host.top is LaunchActivity)
        Host.run(300)
        assertTrue(Host.top is MainActivity)
    }

    @Test
    fun noPurchaseAtStartIsNotVip() {
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        Host.launch()
        Host.run(100)
        assertFalse(isVip)
    }

    /** Taps [button], checks the remove-ads dialog and confirms it. */
    private fun buy(button: View) {
        tap(button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("去除广告", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.run()
    }

    @Test
    fun removeAdsFromHomeUnpaid() {
        val home = openHome()
        buy(home.findViewById(R.id.main_vip_view))
        assertFalse(isVip)
        assertTrue(Host.texts().contains("服务链接异常"))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.main_vip_view).visibility)
        assertEquals(listOf("event_remove_ads", "event_remove_ads_failure"), eventNames("event_remove_ads_failure"))
    }

    @Test
    fun removeAdsFromHomePaid() {
        val home = openHome()
        BillingClient.setPaidForTest(true)
        buy(home.findViewById(R.id.main_vip_view))
        assertTrue(isVip)
        assertTrue(Host.texts().contains("您已经是VIP，广告已去除"))
        assertEquals(View.GONE, home.findViewById<View>(R.id.main_vip_view).visibility)
        assertEquals(listOf("event_remove_ads", "event_remove_ads_success"), eventNames("event_remove_ads_success"))
    }

    @Test
    fun removeAdsFromSettingsUnpaid() {
        val settings = openSettings()
        buy(settings.findViewById(R.id.setting_remove_view))
        assertFalse(isVip)
        assertTrue(Host.texts().contains("服务链接异常"))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.setting_ads_place_layout).visibility)
        assertTrue(eventNames("event_remove_ads_failure").containsAll(listOf("event_remove_ads", "event_remove_ads_failure")))
    }

    @Test
    fun removeAdsFromSettingsPaid() {
        val settings = openSettings()
        BillingClient.setPaidForTest(true)
        buy(settings.findViewById(R.id.setting_remove_view))
        assertTrue(isVip)
        assertTrue(Host.texts().contains("您已经是VIP，广告已去除"))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.setting_ads_place_layout).visibility)
        assertTrue(eventNames("event_remove_ads_success").contains("event_remove_ads_success"))
    }

    @Test
    fun vipSeesNoRemoveAds() {
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        Host.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        assertEquals(View.GONE, top<MainActivity>().findViewById<View>(R.id.main_vip_view).visibility)
        tap(top<MainActivity>().findViewById(R.id.main_menu_view))
        assertEquals(View.GONE, top<SettingActivity>().findViewById<View>(R.id.setting_remove_view).visibility)
    }
}
