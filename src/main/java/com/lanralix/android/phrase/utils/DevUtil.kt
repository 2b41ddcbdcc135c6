/*
 * Reports whether the device has a connected active network, asking ConnectivityManager through
 * the application instance; it returns false when there is no active network at all.
 */
package com.lanralix.android.phrase.utils

import android.content.Context
import android.net.ConnectivityManager
import com.lanralix.android.phrase.app.BeautifulArticleApplication

object DevUtil {
    /**
     * 网络是否连接
     */
    fun isConnected(): Boolean {
        val connectivityManager = BeautifulArticleApplication.instance
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
