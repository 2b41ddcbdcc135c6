/*
 * Shows the home screen: a fixed list of nine quote categories in a vertical list, plus menu,
 * search and remove-ads buttons. initData fills the shared catalog list that the MultiTypeAdapter
 * renders through MainViewBinder. A tap on a row comes back through onClick, which opens
 * CatalogActivity. A launch counter kept in SharedPreferenceUtil decides when to ask for a rating
 * or offer the VIP purchase. The purchase path runs through GoogleSubscriptionManager callbacks
 * (connect, fetch product details, start the purchase) and records the result under the MMKV key
 * is_vip.
 */
package com.lanralix.android.phrase.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.XPopup
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.search.SearchActivity
import com.lanralix.android.phrase.subscription.GoogleSubscriptionManager
import com.lanralix.android.phrase.utils.DevUtil
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil
import com.lanralix.android.phrase.utils.TrackEventUtils

class MainActivity : ScopedAppActivity(), MainViewBinder.MainItemClickListener,
    GoogleSubscriptionManager.OnConnectListener,
    GoogleSubscriptionManager.OnPurchaseListener {

    /**
     * Created in initRecyclerView; initData calls notifyDataSetChanged on it, so initRecyclerView
     * must run before initData.
     */
    private lateinit var mMultiTypeAdapter: MultiTypeAdapter

    /**
     * The adapter holds this same list object, so rows appear by adding to this list and then
     * notifying the adapter.
     */
    private val mCatalogList = mutableListOf<CatalogEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val immersionBar = ImmersionBar.with(this)
        immersionBar.statusBarColor("#00B271")
        immersionBar.init()

        // Order matters: initData writes into mCatalogList and notifies mMultiTypeAdapter, which
        // is only initialized inside initRecyclerView.
        initView()
        initRecyclerView()
        initData()
    }

    /**
     * 初始化View
     */
    private fun initView() {
        this.findViewById<AppCompatImageView>(R.id.main_menu_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent("event_open_setting")
                // 启动设置
                startActivity(Intent(this, SettingActivity::class.java))
            }
        }
        this.findViewById<AppCompatImageView>(R.id.main_search_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                TrackEventUtils.trackEvent("event_search")
                // 启动搜索
                startActivity(Intent(this, SearchActivity::class.java))
            }
        }

        this.findViewById<AppCompatImageView>(R.id.main_vip_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                showVipDialog()
            }
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        // 默认布局方式
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        this.findViewById<RecyclerView>(R.id.main_recycler_view).layoutManager = layoutManager
        mMultiTypeAdapter = MultiTypeAdapter()
        // Assigned by reference, so later changes to mCatalogList show up after a notify call.
        mMultiTypeAdapter.items = mCatalogList
        // Every CatalogEntity row is drawn by MainViewBinder, which calls back into this
        // activity's onClick.
        mMultiTypeAdapter.register(
            CatalogEntity::class.java,
            MainViewBinder(this)
        )
        this.findViewById<RecyclerView>(R.id.main_recycler_view).adapter = mMultiTypeAdapter
    }

    /**
     * 设置RecyclerView的数据
     */
    private fun initData() {
        // 检查是否购买了VIP
        val isVip = MMKV.defaultMMKV()?.decodeBool("is_vip")!!
        // The VIP button is shown only to users whose stored is_vip flag is false.
        if (!isVip) {
            findViewById<AppCompatImageView>(R.id.main_vip_view).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.main_vip_view).visibility = View.GONE
        }
        // The list order fixes which icon each row gets, because MainViewBinder picks icons by
        // adapter position 0–8.
        val data = listOf(
            CatalogEntity(0, 0, 0, "励志语录", ""),
            CatalogEntity(0, 1, 0, "搞笑语录", ""),
            CatalogEntity(0, 2, 0, "人生语录", ""),
            CatalogEntity(0, 3, 0, "情感语录", ""),
            CatalogEntity(0, 4, 0, "经典语录", ""),
            CatalogEntity(0, 5, 0, "伤感语录", ""),
            CatalogEntity(0, 6, 0, "名人语录", ""),
            CatalogEntity(0, 7, 0, "心情语录", ""),
            CatalogEntity(0, 8, 0, "爱情语录", ""),
        )
        findViewById<AppCompatTextView>(R.id.retry_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.main_progress_bar_view).visibility = View.VISIBLE
        // 判断网络情况
        if (!DevUtil.isConnected()) {
            // A missing connection only shows a notice; the built-in list below is still loaded.
            Snackbar.make(findViewById<AppCompatTextView>(R.id.retry_view), "网络链接不上", Snackbar.LENGTH_SHORT).show()
        }
        findViewById<ProgressBar>(R.id.main_progress_bar_view).visibility = View.GONE
        findViewById<RecyclerView>(R.id.main_recycler_view).visibility = View.VISIBLE
        mCatalogList.addAll(data)
        mMultiTypeAdapter.notifyDataSetChanged()
        // Launch counter: a stored value of zero or less counts as 1. A launch that reads 1–4
        // saves the value plus one. A read of 5 saves 6 and offers the rating dialog unless
        // is_rating is set. Any read above 5 resets the counter to 0 and offers the VIP dialog to
        // non-VIP users. From a fresh install the reads go 1, 2, 3, 4, 5, 6, so rating comes on
        // the fifth launch and VIP on the sixth, and the cycle then repeats every six launches.
        var startCount = SharedPreferenceUtil.getInt("start_count")
        startCount = if (startCount <= 0) {
            1
        } else {
            startCount
        }
        when {
            startCount == 5 -> {
                val isRating = SharedPreferenceUtil.getBoolean("is_rating")
                SharedPreferenceUtil.put("start_count", ++startCount)
                if (!isRating) {
                    showRatingDialog()
                }
            }

            startCount > 5 -> {
                // Storing 0 restarts the cycle; the next launch treats it as 1 and saves 2.
                SharedPreferenceUtil.put("start_count", 0)
                // 检查是否购买了VIP
                val isVip = MMKV.defaultMMKV()?.decodeBool("is_vip")!!
                if (!isVip) {
                    showVipDialog()
                }
            }

            else -> {
                SharedPreferenceUtil.put("start_count", ++startCount)
            }
        }
    }

    /**
     * 弹出3Q Dialog
     */
    private fun showRatingDialog() {
        // Confirming opens the Play Store page and sets is_rating, which stops the fifth-launch
        // prompt; cancelling changes nothing, so the prompt can return next cycle.
        XPopup.Builder(this)
            .asConfirm(getString(R.string.str_3q), getString(R.string.str_3q_content), resources.getString(R.string.str_cancel), resources.getString(R.string.str_zhichi),
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.lanralix.android.phrase")
                    // 选择应用商店
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                    SharedPreferenceUtil.put("is_rating", true)
                }, {

                }, false
            )
            .show()
    }

    /**
     * 弹出去除广告的弹窗
     */
    private fun showVipDialog() {
        XPopup.Builder(this)
            .asConfirm(getString(R.string.str_vip_title), getString(R.string.str_vip_content), resources.getString(R.string.str_cancel), resources.getString(R.string.str_vip_buy),
                {
                    TrackEventUtils.trackEvent("event_remove_ads")
                    // Starts the purchase chain; the connection result lands in onConnected or
                    // onConnectedFailure on this activity.
                    GoogleSubscriptionManager.getInstance().startConnection(this, this)
                }, {

                }, false
            )
            .show()
    }

    override fun onClick(catalogEntity: CatalogEntity) {
        val intent = Intent(this, CatalogActivity::class.java)
        // The entity travels as a Gson JSON string under this extra key, so the receiving screen
        // must read the same key and parse the same type.
        intent.putExtra("com.lanralix.android.beautifularticle.main.CATALOG", Gson().toJson(catalogEntity))
        startActivity(intent)
    }


    /**
     * Second step of the purchase chain: requests details for the single product ID and starts the
     * purchase with the first result, passing this activity as OnPurchaseListener. A null list
     * does nothing, while an empty list or an error shows a notice.
     */
    private fun purchase() {
        val skuList: MutableList<String> = mutableListOf()
        skuList.add("com.lanralix.android.phrase_1.99")
        GoogleSubscriptionManager.getInstance().getSkuDetails(skuList, object : GoogleSubscriptionManager.OnGetSkuDetailsListener {
            override fun onGetSkuDetails(skuDetailsList: List<SkuDetails>?) {
                if (skuDetailsList != null) {
                    if (skuDetailsList.isNotEmpty()) {
                        val skuDetails = skuDetailsList[0]
                        GoogleSubscriptionManager.getInstance().startPurchase(skuDetails, this@MainActivity)
                    } else {
                        Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onGetSkuDetailsError() {
                Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Called once billing connects. It queries the product details and, if the manager reports
     * setup succeeded, hands over to purchase(), which queries them again before buying.
     */
    override fun onConnected() {
        val skuList: MutableList<String> = mutableListOf()
        skuList.add("com.lanralix.android.phrase_1.99")
        GoogleSubscriptionManager.getInstance().getSkuDetails(skuList, object : GoogleSubscriptionManager.OnGetSkuDetailsListener {
            override fun onGetSkuDetails(skuDetailsList: List<SkuDetails>?) {
                val isSetupSuccess = GoogleSubscriptionManager.getInstance().isSetupSuccess
                if (isSetupSuccess) {
                    purchase()
                } else {
                    Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
                }
            }

            override fun onGetSkuDetailsError() {
                // A failed details query records the user as non-VIP.
                MMKV.defaultMMKV()?.encode("is_vip", false)
                Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    override fun onConnectedFailure() {
        MMKV.defaultMMKV()?.encode("is_vip", false)
        Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
    }

    override fun onPurchased(purchase: Purchase) {
        TrackEventUtils.trackEvent("event_remove_ads_success")
        // Success hides the VIP button and persists is_vip, which initData reads on later launches
        // to keep the button hidden and skip the VIP offer.
        findViewById<AppCompatImageView>(R.id.main_vip_view).visibility = View.GONE
        MMKV.defaultMMKV()?.encode("is_vip", true)
        Snackbar.make(findViewById(R.id.main_vip_view), resources.getString(R.string.str_is_vip), Snackbar.LENGTH_SHORT).show()
    }

    override fun onPurchaseFailed() {
        TrackEventUtils.trackEvent("event_remove_ads_failure")
        // Any purchase failure clears is_vip.
        MMKV.defaultMMKV()?.encode("is_vip", false)
        Snackbar.make(findViewById(R.id.main_vip_view), "服务链接异常", Snackbar.LENGTH_SHORT).show()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection opened from the VIP dialog.
        GoogleSubscriptionManager.getInstance().endConnection()
    }

}
