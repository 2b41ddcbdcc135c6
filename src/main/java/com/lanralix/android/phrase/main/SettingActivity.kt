/*
 * Runs the settings screen: each row opens another screen, the store, a share sheet or a feedback
 * email, or starts the remove-ads purchase, and a banner ad is shown unless the "is_vip" flag in
 * the default MMKV store is true. The purchase runs as a chain of callbacks. The confirm dialog
 * opens a connection to GoogleSubscriptionManager, and onConnected asks for the SKU details.
 * purchase() then asks for them again and starts the purchase. onPurchased, onPurchaseFailed and
 * onConnectedFailure write the result back to "is_vip" and report it in a snackbar. The connection
 * is closed in onDestroy.
 */
package com.lanralix.android.phrase.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.XPopup
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager.OnConnectListener
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager.OnGetSkuDetailsListener
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager.OnPurchaseListener
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.TrackEventUtils

/**
 * The activity is passed to GoogleSubscriptionManager as both the connect listener and the
 * purchase listener, so its overrides below are the later steps of the flow that showVipDialog
 * starts.
 */
class SettingActivity : ScopedAppActivity(), OnConnectListener, OnPurchaseListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        ImmersionBar.with(this).statusBarColor("#00B271").navigationBarColor("#00B271")
                .init()
        initView()

        val mmkv = MMKV.defaultMMKV()
        // MMKV's decodeBool returns false for a key that was never written, so a fresh install
        // takes the ad branch. When the flag is true, the remove-ads row is hidden instead so a
        // paying user is not offered the purchase again.
        val isGoneVip = mmkv?.decodeBool("is_vip")
        if (isGoneVip!!.not()) {
            initBannerAD()
        } else {
            findViewById<AppCompatTextView>(R.id.setting_remove_view).visibility = View.GONE
        }
    }

    private fun initView() {
        // The version here is a fixed literal; feedBack repeats the same number in its subject and
        // body, so all three must change together.
        findViewById<AppCompatTextView>(R.id.setting_version_view).setText(
                resources.getString(R.string.app_name) + " 1.2.2 版本")
        findViewById<AppCompatImageView>(R.id.setting_close_view).setOnClickListener {
            // Every click handler in initView runs its action only when
            // FastClickUtil.isNotFastClick() returns true.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_favourite_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                loadMyFavourite()
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_share_friend_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                shareToFriendByMessage()
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_feed_back_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                feedBack()
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_rate_us_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.android.phrase"))
                startActivity(intent)
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_remove_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                showVipDialog()
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_more_app_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent("event_more_app")
                val uri =
                        Uri.parse("market://search?q=pub:Example Publisher")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // setPackage limits the intent to the Play Store app package, so no other app that
                // handles market: links is offered.
                intent.setPackage("com.android.vending")
                startActivity(intent)
            }
        }
        findViewById<AppCompatTextView>(R.id.setting_lanuage_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                startActivity(Intent(this, LanuageActivity::class.java))
            }
        }
    }

    /**
     * The banner is built in code and added to the placeholder FrameLayout. onPurchased hides that
     * same layout, which makes the ad disappear at once after a successful purchase, without a
     * restart.
     */
    private fun initBannerAD() {
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        adView.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView.adSize = getAdSize()
        findViewById<FrameLayout>(R.id.setting_ads_place_layout).addView(adView)
        adView.loadAd(adRequest)
        // The listener callbacks only log through XLog; none of them changes the layout or the VIP
        // flag.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SettingActivity onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SettingActivity onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SettingActivity onAdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SettingActivity onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SettingActivity onAdClicked")
            }
        }
    }

    private fun loadMyFavourite() {
        startActivity(Intent(this, LovedActivity::class.java))
    }

    /**
     * This is the second step after onConnected. It requests details for the single remove-ads
     * SKU, then starts the purchase with the first entry and this activity as OnPurchaseListener.
     * A null list means no purchase starts and no message is shown.
     */
    private fun purchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.example.android.phrase_1.99")
        GoogleSubscriptionManager.getInstance()
                .getSkuDetails(skuList, object : OnGetSkuDetailsListener {
                    override fun onGetSkuDetailsError() {
                        val snackBar = Snackbar.make(findViewById<AppCompatTextView>(R.id.setting_remove_view),
                                "服务链接异常", Snackbar.LENGTH_SHORT)
                        snackBar.show()
                    }

                    override fun onGetSkuDetails(skuDetails: List<SkuDetails>?) {
                        skuDetails?.let {
                            GoogleSubscriptionManager.getInstance()
                                    .startPurchase(it[0], this@SettingActivity)
                        }
                    }
                })
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added before the intent is wrapped in a chooser, which lists every
     * app that accepts plain text.
     */
    private fun shareToFriendByMessage() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, "语录大全")
        intent.putExtra(Intent.EXTRA_TEXT,
                "语录大全，最好用的语录app!https://play.google.com/store/apps/details?id=com.example.android.phrase")
        intent.type = "text/plain"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(Intent.createChooser(intent, "语录大全分享"))
    }

    private fun feedBack() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_SUBJECT, "语录大全 [V1.2.2] 反馈")
        // The arguments fill the email_content resource in order: device model, "Android", app
        // version, OS release. Their order must match the placeholders in that string.
        val content = String.format(resources.getString(R.string.email_content),
                Build.MODEL,
                "Android",
                "1.2.2",
                Build.VERSION.RELEASE
        )
        intent.putExtra(Intent.EXTRA_TEXT, content)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        // The chooser opens only if some activity resolves this intent; otherwise the tap does
        // nothing and shows no message.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(intent, "意见反馈"))
        }
    }

    /**
     * Trace of a tap on "buy": showVipDialog starts the connection, then this callback fetches
     * details. On success it calls purchase() only if isSetupSuccess is true, and purchase()
     * fetches the details a second time. If the details fail, the flag is reset to false with no
     * snackbar.
     */
    override fun onConnected() {
        val skuList = ArrayList<String>()
        skuList.add("com.example.android.phrase_1.99")
        GoogleSubscriptionManager.getInstance()
                .getSkuDetails(skuList, object : OnGetSkuDetailsListener {
                    override fun onGetSkuDetails(skuDetails: List<SkuDetails>?) {
                        if (GoogleSubscriptionManager.getInstance().isSetupSuccess) {
                            purchase()
                        } else {
                            val snackBar = Snackbar.make(findViewById<AppCompatTextView>(R.id.setting_remove_view),
                                    "服务链接异常", Snackbar.LENGTH_SHORT)
                            snackBar.show()
                        }
                    }

                    override fun onGetSkuDetailsError() {
                        val mmkv = MMKV.defaultMMKV()
                        mmkv?.encode("is_vip", false)
                    }
                })
    }

    /**
     * The snackbar for a failed connection is anchored to the remove-ads row, like every other
     * billing message in this class.
     */
    override fun onConnectedFailure() {
        val mmkv = MMKV.defaultMMKV()
        mmkv?.encode("is_vip", false)
        val snackBar = Snackbar.make(findViewById<AppCompatTextView>(R.id.setting_remove_view),
                "服务链接异常",
                Snackbar.LENGTH_SHORT)
        snackBar.show()
    }

    /**
     * Storing true means the next onCreate skips initBannerAD and hides the remove-ads row.
     */
    override fun onPurchased(purchase: Purchase) {
        TrackEventUtils.trackEvent("event_remove_ads_success")
        findViewById<FrameLayout>(R.id.setting_ads_place_layout).visibility = View.GONE
        val mmkv = MMKV.defaultMMKV()
        mmkv?.encode("is_vip", true)
        val snackBar = Snackbar.make(findViewById<AppCompatTextView>(R.id.setting_remove_view),
                resources.getString(R.string.str_is_vip),
                Snackbar.LENGTH_SHORT)
        snackBar.show()
    }

    /**
     * The confirm lambda records an analytics event and passes this activity as both the context
     * and the OnConnectListener. The cancel lambda is empty, so dismissing the dialog leaves no
     * state behind.
     */
    private fun showVipDialog() {
        XPopup.Builder(this).asConfirm(getString(R.string.str_vip_title),
                getString(R.string.str_vip_content),
                resources.getString(R.string.str_cancel),
                resources.getString(R.string.str_vip_buy),
                {
                    TrackEventUtils.trackEvent("event_remove_ads")
                    GoogleSubscriptionManager.getInstance().startConnection(this, this)
                },
                {
                },
                false).show()
    }

    /**
     * A failed purchase resets the flag to false, the same as a failed connection, and is tracked
     * as its own analytics event.
     */
    override fun onPurchaseFailed() {
        val mmkv = MMKV.defaultMMKV()
        mmkv?.encode("is_vip", false)
        val snackBar = Snackbar.make(findViewById<AppCompatTextView>(R.id.setting_remove_view),
                "服务链接异常",
                Snackbar.LENGTH_SHORT)
        snackBar.show()
        TrackEventUtils.trackEvent("event_remove_ads_failure")
    }

    /**
     * endConnection is called on every destroy, whether or not showVipDialog ever started a
     * connection.
     */
    override fun onDestroy() {
        super.onDestroy()
        GoogleSubscriptionManager.getInstance().endConnection()
    }
}
