/*
 * Base activity that gives subclasses a main-thread coroutine scope cancelled on destroy, a paused
 * flag, an application-bound view-model factory and an adaptive banner size.
 */
package com.lanralix.android.phrase.app

import android.util.DisplayMetrics
import android.view.Display
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class ScopedAppActivity: AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * True from onPause until the next onResume.
     */
    protected var mIsStop = false

    override fun onDestroy() {
        // Cancels coroutines launched from this scope so they stop with the activity.
        cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        mIsStop = false
    }

    override fun onPause() {
        super.onPause()
        mIsStop = true
    }

    fun factory() = ViewModelProvider.AndroidViewModelFactory(BeautifulArticleApplication.instance)

    protected fun getAdSize(): AdSize {
        val display: Display? = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display!!.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels
        val density = outMetrics.density

        // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392.7, which truncates
        // to 392.
        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
