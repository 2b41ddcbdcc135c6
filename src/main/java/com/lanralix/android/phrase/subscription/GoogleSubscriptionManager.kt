/*
 * Wraps a single Play Billing client for in-app products and reports its results through three
 * small listener interfaces. startConnection must run first, because every other method does
 * nothing while the client is null. Each result is posted to a main-thread handler before a
 * listener sees it. A purchase goes from startPurchase, which stores the listener and opens the
 * billing screen on the saved activity, to onPurchasesUpdated. That method acknowledges each newly
 * bought item and then calls the stored listener.
 */
package com.lanralix.android.phrase.subscription

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class GoogleSubscriptionManager private constructor() : PurchasesUpdatedListener {
    /**
     * Set true after an OK setup, false after a failed setup, a disconnect or endConnection.
     */
    var isSetupSuccess = false
        private set
    private var mBillingClient: BillingClient? = null
    private var mPurchaseListener: OnPurchaseListener? = null
    /**
     * Saved by the first startConnection and cast to Activity in startPurchase, so it must be the
     * activity passed there.
     */
    private var mContext: Context? = null
    /**
     * Billing callbacks are posted through this main-looper handler, so every listener method runs
     * on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    fun startConnection(activity: AppCompatActivity?,connectListener: OnConnectListener?) {
        // Only the first call, or the first after endConnection, builds and connects a client.
        // Later calls start no new setup and only post onConnected, and only when a listener is
        // given.
        if (mBillingClient == null) {
            mContext = activity
            // The activity must be non-null or this throws. Setting this object as listener routes
            // every purchase result to onPurchasesUpdated.
            mBillingClient = BillingClient.newBuilder(activity!!)
                .enablePendingPurchases()
                .setListener(this)
                .build()
            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        isSetupSuccess = true
                        mHandler.post {
                            connectListener?.onConnected()
                        }
                    } else {
                        isSetupSuccess = false
                        mHandler.post {
                            connectListener?.onConnectedFailure()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                    isSetupSuccess = false
                    mHandler.post {
                        connectListener?.onConnectedFailure()
                    }
                }

            })
        } else {
            if (connectListener != null) {
                mHandler.post {
                    isSetupSuccess = true
                    connectListener.onConnected()
                }
            }
        }
    }

    /**
     * Queries in-app items only. With no client the listener is never called.
     */
    fun queryPurchases(purchaseResponseListener: PurchasesResponseListener) {
        if (mBillingClient != null) {
            mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP,purchaseResponseListener)
        }
    }

    /**
     * Clearing the field makes the next startConnection build a new client.
     */
    fun endConnection() {
        if (mBillingClient != null) {
            isSetupSuccess = false
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    fun getSkuDetails(
        skuList: List<String>?,
        onGetSkuDetailsListener: OnGetSkuDetailsListener?
    ) {
        if (mBillingClient != null) {
            val params = SkuDetailsParams.newBuilder()
            // skuList must be non-null when a client exists, and the query covers in-app products
            // only.
            params.setSkusList(skuList!!).setType(BillingClient.SkuType.INAPP)
            mBillingClient?.querySkuDetailsAsync(
                params.build()
            ){ billingResult: BillingResult, list: MutableList<SkuDetails>? ->
                if (onGetSkuDetailsListener != null) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        mHandler.post { onGetSkuDetailsListener.onGetSkuDetails(list) }
                    } else {
                        mHandler.post { onGetSkuDetailsListener.onGetSkuDetailsError() }
                    }
                }
            }
        }
    }

    fun startPurchase(skuDetails: SkuDetails?, onPurchaseListener: OnPurchaseListener?) {
        if (mBillingClient != null) {
            // The listener is kept in a field and serves every later purchase update until another
            // startPurchase replaces it.
            mPurchaseListener = onPurchaseListener
            // 设置敲定的订阅对象
            val mBillingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!).build()
            // skuDetails must be non-null and the saved context must be an Activity, or these
            // non-null assertions throw.
            val result = mBillingClient!!.launchBillingFlow((mContext as Activity?)!!, mBillingFlowParams)
            result.responseCode
        }
    }

    /**
     * On OK with a non-empty list, each purchased, unacknowledged item is acknowledged and
     * reported on its own. Pending or already acknowledged items get no callback. For example, a
     * list with one pending and one new purchase gives one acknowledge call and one onPurchased.
     * Any other response code, or a null or empty list, reports onPurchaseFailed.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null && list.isNotEmpty()) {
            for (purchase in list) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    acknowledgeOrder(
                        purchase
                    ) { billingResult: BillingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            mPurchaseListener?.let {
                                mHandler.post { it.onPurchased(purchase) }
                            }
                        } else {
                            mPurchaseListener?.let {
                                mHandler.post { it.onPurchaseFailed() }
                            }
                        }
                    }
                }
            }
        } else {
            mPurchaseListener?.let {
                mHandler.post { it.onPurchaseFailed() }
            }
        }
    }

    /**
     * 回调 callback 接收验证结果
     *
     */
    fun acknowledgeOrder(
        purchase: Purchase,
        acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener?
    ) {
        // With no client nothing happens and the listener is not called. With a client, the
        // listener must be non-null.
        if (mBillingClient != null) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            mBillingClient?.acknowledgePurchase(
                acknowledgePurchaseParams,
                acknowledgePurchaseResponseListener!!
            )
        }
    }

    interface OnConnectListener {
        fun onConnected()

        fun onConnectedFailure()
    }

    interface OnPurchaseListener {
        fun onPurchased(purchase: Purchase)

        fun onPurchaseFailed()
    }

    interface OnGetSkuDetailsListener {
        fun onGetSkuDetails(list: List<SkuDetails>?)

        fun onGetSkuDetailsError()
    }

    companion object {
        /**
         * Created eagerly, and with the private constructor this is the only instance.
         */
        private val instance = GoogleSubscriptionManager()

        fun getInstance(): GoogleSubscriptionManager {
            return instance
        }
    }
}
