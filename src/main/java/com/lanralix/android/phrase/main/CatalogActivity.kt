/*
 * Shows the entries of one catalog, which arrives as a JSON extra, in a vertical RecyclerView with
 * a Header image row at the top. onCreate runs the steps in a fixed order: ads (non-VIP only), the
 * back button, the adapter, and then the data load. The adapter and the activity share
 * mCatalogList, so initData fills that list on the main thread after an IO-thread ObjectBox query
 * and then calls notifyDataSetChanged. Tapping a row comes back through onClick, which opens
 * SentenceActivity with that entity serialized under the same extra key.
 */
package com.lanralix.android.phrase.main

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.MultiTypeAdapter
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.hankcs.hanlp.HanLP
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.CatalogEntity_
import com.lanralix.android.phrase.entity.Header
import com.lanralix.android.phrase.utils.DevUtil
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

import kotlinx.android.synthetic.main.activity_catalog.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CatalogActivity : ScopedAppActivity(), CatalogViewBinder.MainItemClickListener {
    /**
     * Set only in initData, from the intent extra; any read before initData throws because the
     * property is lateinit.
     */
    private lateinit var mCatalog: CatalogEntity
    /**
     * The same instance becomes the adapter's items, so it holds both Header and CatalogEntity
     * objects; it is changed only on the main thread, and each change is followed by a notify
     * call.
     */
    private val mCatalogList: MutableList<Any> = mutableListOf()
    private lateinit var mMultiTypeAdapter: MultiTypeAdapter
    /**
     * Assigned only when the user is not VIP, so it stays uninitialized otherwise.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    private val mCatalogEntityBox = ObjectBox.boxStore.boxFor(CatalogEntity::class.java)

    companion object {
        // initData fetches at most this many rows, starting at offset 0.
        const val PAGE_SIZE: Long = 1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        ImmersionBar.with(this)
                .statusBarColor("#00B271")
                .init()
        val mmkv = MMKV.defaultMMKV()
        // The VIP flag comes from the default MMKV store, and ads are set up only when it is
        // false.
        val isVIP = mmkv?.decodeBool("is_vip")!!
        if (!isVIP) {
            initAds()
        }
        initView()
        // This must run before initData, because the coroutine started there calls
        // mMultiTypeAdapter.
        initRecyclerView()
        initData()
    }

    private fun initBannerAD(){
        val adView = AdView(this)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        adView.adSize = getAdSize()
        catalog_ads_place_layout.addView(adView)
        adView.loadAd(adRequest)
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

    /**
     * Builds one interstitial ad and starts loading it; the listener shows the ad as soon as it
     * has loaded.
     */
    private fun initAds(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        mInterstitialAd.adListener = object : AdListener(){
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("MainActivity mInterstitialAd onAdLoaded")
                // The ad is shown only if it has actually loaded and mIsStop is false.
                if (mInterstitialAd.isLoaded && !mIsStop){
                    mInterstitialAd.show()
                }
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("MainActivity  mInterstitialAd onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("MainActivity mInterstitialAd AdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("MainActivity  mInterstitialAd onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("MainActivity  mInterstitialAd onAdClicked")
            }
        }
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun initView() {
        // FastClickUtil debounces the tap so that repeated presses trigger a single finish.
        catalog_back_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()){
                finish()
            }
        }
    }

    private fun initRecyclerView() {
        // 添加布局管理器
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        main_recycler_view.layoutManager = layoutManager
        // 初始化Adapter
        mMultiTypeAdapter = MultiTypeAdapter()
        // The adapter keeps this list, so rows appended to it later in initData appear after
        // notifyDataSetChanged.
        mMultiTypeAdapter.items = mCatalogList
        // CatalogEntity rows use CatalogViewBinder with this activity as the click listener, and
        // Header items use HeaderViewBinder.
        mMultiTypeAdapter.register(CatalogEntity::class.java, CatalogViewBinder(this))
        mMultiTypeAdapter.register(Header::class.java, HeaderViewBinder())
        main_recycler_view.adapter = mMultiTypeAdapter
    }

    private fun initData() {
        // 读取数据
        val extra = intent.getStringExtra(SentenceActivity.CATALOG)
        mCatalog = Gson().fromJson(extra, CatalogEntity::class.java)
        // When is_simple is true the stored name is shown; otherwise HanLP converts it to
        // Traditional Chinese, the same rule CatalogViewBinder applies to each row.
        val isSimple = SharedPreferenceUtil.getBoolean("is_simple")
        if (isSimple) {
            catalog_name_view.text = mCatalog.name
        } else {
            catalog_name_view.text = HanLP.convertToTraditionalChinese(mCatalog.name)
        }
        retry_view.visibility = View.GONE
        main_progress_bar_view.visibility = View.VISIBLE
        // The check only shows a Snackbar; loading continues either way because the rows come from
        // the local ObjectBox store.
        if (!DevUtil.isConnected()){
            Snackbar.make(retry_view,"网络链接不上",Snackbar.LENGTH_SHORT).show()
        }
        // The query runs on the IO dispatcher. It matches the same catalogId with id > 0, sorts by
        // ascending id, and takes find(0, PAGE_SIZE); with 1500 matches, for example, only the
        // 1000 lowest ids are loaded.
        launch(Dispatchers.IO) {
            val catalogEntityList: List<CatalogEntity> = mCatalogEntityBox.query()
                    .equal(CatalogEntity_.catalogId, mCatalog.catalogId)
                    .greater(CatalogEntity_.id, 0L)
                    .order(CatalogEntity_.id)
                    .build()
                    .find(0L, PAGE_SIZE)
            // The view changes happen on Main. The Header is added first so it sits at position 0,
            // and it carries catalogId as an Int, which HeaderViewBinder turns into an image.
            withContext(Dispatchers.Main) {
                main_progress_bar_view.visibility = View.GONE
                main_recycler_view.visibility = View.VISIBLE
                mCatalogList.add(Header(mCatalog.catalogId.toInt()))
                mCatalogList.addAll(catalogEntityList)
                mMultiTypeAdapter.notifyDataSetChanged()
            }

        }

    }

    /**
     * CatalogViewBinder calls this for a debounced tap; it passes the tapped entity as JSON under
     * SentenceActivity.CATALOG.
     */
    override fun onClick(catalogEntity: CatalogEntity) {
        val intent = Intent(this,SentenceActivity::class.java)
        intent.putExtra(SentenceActivity.CATALOG,Gson().toJson(catalogEntity))
        startActivity(intent)
    }

}
