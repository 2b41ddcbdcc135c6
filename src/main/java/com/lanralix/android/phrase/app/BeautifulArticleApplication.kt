/*
 * Sets up process-wide services at startup and tracks whether any activity is visible, so that
 * coming back after a long absence reopens the launch screen. onCreate stores the instance,
 * initializes MMKV, logging, ads, the ObjectBox store and App Center, then registers itself for
 * activity lifecycle callbacks. The started and stopped callbacks keep a count of started
 * activities. When that count falls to zero, the time is recorded and the background flag is set,
 * which the next start checks.
 */
package com.lanralix.android.phrase.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.google.android.gms.ads.MobileAds
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.launch.LaunchActivity

/**
 * Counts activities between onStart and onStop; 0 means nothing of the app is visible.
 */
class BeautifulArticleApplication : Application(), Application.ActivityLifecycleCallbacks {
    private var mForegroundActivityCount = 0

    //记录退到后台的时间
    private var lastTime: Long = 0

    //是否进入后台
    private var isInbackground = false

    //几分钟没动 回来的时候开启启动页去
    private val TIME = 5

    companion object {
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because initObjectBox and the factory() helpers read instance.
        instance = this

        MMKV.initialize(this)
        initLog()
        initADS()
        initObjectBox()
        initAppcenter()

        registerActivityLifecycleCallbacks(this)
    }

    private fun initADS() {
        MobileAds.initialize(this)
    }

    private fun initLog() {
        val config = LogConfiguration.Builder()
            .tag("lingsong")
            .logLevel(Int.MAX_VALUE)
            .build()
        val androidPrinter = AndroidPrinter()

        XLog.init(config, androidPrinter)
    }

    private fun initObjectBox() {
        ObjectBox.init(instance)
    }

    private fun initAppcenter() {
        AppCenter.start(this, "YOUR_APP_CENTER_SECRET", Analytics::class.java, Crashes::class.java)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {
        // Checked before the counter is raised, so the flag still says background for the first
        // activity back. With TIME 5 the limit is 5*60*1000 = 300000 ms, so a return after 300001
        // ms opens LaunchActivity. A start of LaunchActivity itself is skipped, which avoids
        // launching it twice.
        if (isInbackground && lastTime != 0L && System.currentTimeMillis() - lastTime > TIME*60*1000 && activity !is LaunchActivity) {
            //应用进入前台 打开splash
            XLog.d("应用进入前台 打开splash")
            val intent = Intent(this, LaunchActivity::class.java)
            // Required when starting an activity from a non-Activity context such as the
            // Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("is_from_background", true)
            startActivity(intent)
        }
        ++mForegroundActivityCount
        if (mForegroundActivityCount == 1) { //app从后台唤醒，进入前台
            isInbackground = false
            XLog.d("应用进入前台")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        --mForegroundActivityCount
        // Only the last stop records the time, so moving between activities never counts as going
        // to the background.
        if (mForegroundActivityCount == 0) { //应用进入后台
            lastTime = System.currentTimeMillis()
            isInbackground = true
            XLog.d("应用进入后台")
        }
    }
}
