// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad ever fills. Each load reports
// its failure to the listener or callback, posted to the main looper after a short wait, as an ad
// request's round trip would, so that a listener set after loadAd still hears it. Only a test's own
// call (InterstitialAd.setFilledForTest) fills interstitials; a shown one is closed at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        internal val mainHandler = Handler(Looper.getMainLooper())

        internal fun answer(report: () -> Unit) {
            mainHandler.postDelayed(report, 200)
        }
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
}

open class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        AdRequest.answer { adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) }
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        AdRequest.answer {
            if (filledForTest) {
                isLoaded = true
                adListener?.onAdLoaded()
            } else {
                adListener?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
            }
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        AdRequest.mainHandler.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }

    companion object {
        private var filledForTest = false

        @JvmStatic
        fun setFilledForTest(filled: Boolean) {
            filledForTest = filled
        }
    }
}
