/*
 * Records analytics events: each call first logs the event name, plus any parameters, through XLog
 * at debug level, then passes them unchanged to AppCenter Analytics.
 */
package com.lanralix.android.phrase.utils

import com.elvishew.xlog.XLog
import com.microsoft.appcenter.analytics.Analytics

/**
 * 统计事件, 交给 AppCenter Analytics
 */
object TrackEventUtils {
    fun trackEvent(eventName: String) {
        XLog.d("trackEvent $eventName")
        Analytics.trackEvent(eventName)
    }

    fun trackEventWithParams(eventName: String, params: Map<String, String>) {
        XLog.d("trackEvent $eventName $params")
        Analytics.trackEvent(eventName, params)
    }
}
