package com.lanralix.android.phrase.launch

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.main.MainActivity
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LaunchActivity : ScopedAppActivity(), GoogleSubscriptionManager.OnConnectListener {
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var mIsFromBackground = false

    var mOpenAdsShow = false

    private var mIsGoingMain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        setContentView(R.layout.activity_launch)

        ImmersionBar.with(this)
            .statusBarColor("#008577")
            .init()

        mIsFromBackground = intent.getBooleanExtra("is_from_background", false)

        GoogleSubscriptionManager.getInstance().startConnection(this, this)
        val kv = MMKV.defaultMMKV()!!
        if (kv.decodeBool("is_vip")) {
            launch {
                delay(1000)
                gotoMain()
            }
        } else {
            fetchAd()

            // Fall through to the main screen if the ad has not been shown in time
            launch {
                delay(5000)
                if (!mOpenAdsShow) {
                    gotoMain()
                }
            }
        }
    }

    override fun onConnected() {
        GoogleSubscriptionManager.getInstance().queryPurchases { billingResult, list ->
            if (billingResult.responseCode == 0) {
                if (list.isEmpty()) {
                    MMKV.defaultMMKV()?.encode("is_vip", false)
                } else {
                    MMKV.defaultMMKV()?.encode("is_vip", true)
                }
            }
        }
    }

    override fun onConnectedFailure() {
        MMKV.defaultMMKV()?.encode("is_vip", false)
    }

    private fun fetchAd() {
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAppOpenAdLoaded(ad: AppOpenAd) {
                // An ad that loads after gotoMain has run, e.g. after the timeout, is not shown.
                if (!mIsStop && !mIsGoingMain) {
                    ad.show(
                        this@LaunchActivity,
                        object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                gotoMain()
                            }

                            override fun onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent()
                                mOpenAdsShow = true
                            }

                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                gotoMain()
                            }
                        })
                }
            }

            override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
                XLog.d("开屏广告加载错误 ${loadAdError.message}")
                gotoMain()
            }
        }

        AppOpenAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            AdRequest.Builder().build(),
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadCallback
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        GoogleSubscriptionManager.getInstance().endConnection()
    }

    fun gotoMain() {
        XLog.d("gotoMain")
        mIsGoingMain = true
        launch {
            delay(100)
            if (mIsFromBackground) {
                finish()
            } else {
                startActivity(Intent(this@LaunchActivity, MainActivity::class.java))
                finish()
            }
        }
    }
}
