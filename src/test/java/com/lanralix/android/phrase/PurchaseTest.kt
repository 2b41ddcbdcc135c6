/*
 * Tests the remove-ads purchase and the VIP flag that MMKV stores under "is_vip".
 * BillingClient.setPaidForTest decides whether billing reports the account as paid. Each test then
 * drives the launch, Home or Settings, confirms the 去除广告 dialog, and checks the flag, the
 * on-screen text, view visibility and the AppCenter events logged.
 */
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
        // 100 ms after launch, the purchase check at start has already set is_vip.
        assertTrue(isVip)
        Host.run(5000)
        assertTrue(Host.top is MainActivity)

        Host.launch()
        // On the second start, as a VIP, the splash is still on top at 900 ms and Home is on top
        // by 1200 ms, well before the 5000 ms the first start was given.
        Host.run(900)
        assertTrue(Host.top is LaunchActivity)
        Host.run(300)
        assertTrue(Host.top is MainActivity)
    }

    @Test
    fun noPurchaseAtStartIsNotVip() {
        // A stale is_vip is cleared when billing at start finds no purchase.
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        Host.launch()
        Host.run(100)
        assertFalse(isVip)
    }

    /** Taps [button], checks the remove-ads dialog and confirms it. */
    private fun buy(button: View) {
        tap(button)
        // The dialog is taken from the shadow's record of the latest AlertDialog, and its title
        // must be 去除广告.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("去除广告", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the billing callbacks and the resulting UI changes run on the main looper.
        Host.run()
    }

    /**
     * Buys through [button], the account [paid] or not, and checks the outcome: is_vip, the
     * snackbar, the VIP entry or ad place [hidden] for a VIP, and the events after [eventsBefore].
     */
    private fun buyAndCheck(button: View, hidden: View, paid: Boolean, eventsBefore: List<String>) {
        // Set before the tap, so the purchase result follows `paid`.
        BillingClient.setPaidForTest(paid)
        buy(button)
        assertEquals(paid, isVip)
        assertTrue(Host.texts().contains(if (paid) "您已经是VIP，广告已去除" else "服务链接异常"))
        assertEquals(if (paid) View.GONE else View.VISIBLE, hidden.visibility)
        val outcome = if (paid) "event_remove_ads_success" else "event_remove_ads_failure"
        // The whole event list is compared in order. eventNames polls the AppCenter store until
        // the outcome event appears.
        assertEquals(eventsBefore + listOf("event_remove_ads", outcome), eventNames(outcome))
    }

    @Test
    fun removeAdsFromHomeUnpaid() {
        val home = openHome()
        buyAndCheck(home.findViewById(R.id.main_vip_view), home.findViewById(R.id.main_vip_view), false, listOf())
    }

    @Test
    fun removeAdsFromHomePaid() {
        val home = openHome()
        buyAndCheck(home.findViewById(R.id.main_vip_view), home.findViewById(R.id.main_vip_view), true, listOf())
    }

    @Test
    fun removeAdsFromSettingsUnpaid() {
        val settings = openSettings()
        // Opening Settings logs event_open_setting first, so the expected list starts with it.
        buyAndCheck(settings.findViewById(R.id.setting_remove_view), settings.findViewById(R.id.setting_ads_place_layout), false,
            listOf("event_open_setting"))
    }

    @Test
    fun removeAdsFromSettingsPaid() {
        val settings = openSettings()
        buyAndCheck(settings.findViewById(R.id.setting_remove_view), settings.findViewById(R.id.setting_ads_place_layout), true,
            listOf("event_open_setting"))
    }

    @Test
    fun vipSeesNoRemoveAds() {
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        // Starts Home directly with is_vip already set, skipping the launch screen.
        Host.start(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        assertEquals(View.GONE, top<MainActivity>().findViewById<View>(R.id.main_vip_view).visibility)
        tap(top<MainActivity>().findViewById(R.id.main_menu_view))
        assertEquals(View.GONE, top<SettingActivity>().findViewById<View>(R.id.setting_remove_view).visibility)
    }
}
