// Stand-in for Play Billing (com.android.billingclient.api): connects OK and gives product details
// for the ids asked, but the account owns no purchase and a purchase flow ends unpaid
// (USER_CANCELED, no purchase). Only a test's own call to BillingClient.setPaidForTest(true) makes
// it paid: then the account owns the purchase, a purchase flow ends PURCHASED and unacknowledged,
// and acknowledging it answers OK. Every answer is posted to the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String)

class Purchase(val purchaseToken: String, val isAcknowledged: Boolean) {
    /**
     * Always PURCHASED in this stub, whereas a real Purchase takes its state from its data and can
     * also be PENDING or UNSPECIFIED_STATE.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>) {
    class Builder {
        private var mSkus: List<String> = emptyList()
        fun setSkusList(skus: List<String>) = apply { mSkus = skus }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(mSkus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var mSkuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { mSkuDetails = skuDetails }
        fun build() = BillingFlowParams(mSkuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var mToken = ""
        fun setPurchaseToken(token: String) = apply { mToken = token }
        fun build() = AcknowledgePurchaseParams(mToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val mListener: PurchasesUpdatedListener?) {
    private val mHandler = Handler(Looper.getMainLooper())
    private var mConnected = false

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
        const val DEVELOPER_ERROR = 5
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor(context: Context) {
        private var mListener: PurchasesUpdatedListener? = null
        /**
         * Does nothing here; in Play Billing it enables pending purchases, and build throws if it
         * was not called.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { mListener = listener }
        /**
         * Builds even with no listener set, whereas Play Billing's build throws
         * IllegalArgumentException when no purchases-updated listener was given.
         */
        fun build() = BillingClient(mListener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        mConnected = true
        mHandler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        mConnected = false
    }

    private fun answer(code: Int) = BillingResult(if (mConnected) code else BillingResponseCode.SERVICE_DISCONNECTED)

    /**
     * The sku type is ignored, so the one paid purchase comes back for any type, unlike Play
     * Billing, which returns only purchases of the type asked.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val owned = if (mConnected && mPaid) listOf(purchaseOf(true)) else emptyList()
        mHandler.post { listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), owned) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val result = answer(BillingResponseCode.OK)
        val details = if (mConnected) params.skusList.map { SkuDetails(it) }.toMutableList() else null
        mHandler.post { listener.onSkuDetailsResponse(result, details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = answer(BillingResponseCode.OK)
        if (result.responseCode == BillingResponseCode.OK) {
            mHandler.post {
                if (mPaid) {
                    mListener?.onPurchasesUpdated(result, listOf(purchaseOf(false)))
                } else {
                    mListener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                }
            }
        }
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = if (mPaid && params.purchaseToken == PURCHASE_TOKEN) BillingResponseCode.OK else BillingResponseCode.DEVELOPER_ERROR
        val result = answer(code)
        mHandler.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    companion object {
        private const val PURCHASE_TOKEN = "stand-in-purchase-token"
        private var mPaid = false

        private fun purchaseOf(acknowledged: Boolean) = Purchase(PURCHASE_TOKEN, acknowledged)

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)

        /** For tests only: makes the account paid (or unpaid again). */
        @JvmStatic
        fun setPaidForTest(paid: Boolean) {
            mPaid = paid
        }
    }
}
