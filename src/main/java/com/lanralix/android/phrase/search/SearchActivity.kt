/*
 * Lets the user search catalog entries by name as they type, lists the matches and opens the
 * chosen one. Each text change in the keyword field starts a delayed coroutine held in mSearchJob,
 * which calls searchByKeyword; that queries the ObjectBox store on the IO dispatcher and then, on
 * the main thread, refills mCatalogEntityList, the same list the adapter shows. Tapping an item
 * sends it as Gson JSON to SentenceActivity and closes this screen. An interstitial ad is loaded
 * in onCreate unless the stored is_vip flag is true.
 */
package com.lanralix.android.phrase.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.drakeet.multitype.MultiTypeAdapter
import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.tencent.mmkv.MMKV
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.CatalogEntity_
import com.lanralix.android.phrase.main.CatalogViewBinder
import com.lanralix.android.phrase.main.SentenceActivity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.TrackEventUtils

import io.objectbox.Box

import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchActivity : ScopedAppActivity(), CatalogViewBinder.MainItemClickListener {
    /**
     * The adapter and mCatalogEntityList share one list instance, so changing the list and then
     * calling notifyDataSetChanged is how the view is refreshed.
     */
    val mMultiTypeAdapter: MultiTypeAdapter = MultiTypeAdapter()
    val mCatalogEntityList: MutableList<CatalogEntity> = mutableListOf()
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Evaluated when the activity object is constructed, so ObjectBox.boxStore must already be set
     * up by then.
     */
    private val mCatalogEntityBox: Box<CatalogEntity> =
        ObjectBox.boxStore.boxFor(CatalogEntity::class.java)
    /**
     * Holds the pending delayed search so the next text change can cancel it before starting
     * another.
     */
    private var mSearchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        ImmersionBar.with(this).statusBarColor(R.color.color10)
            .navigationBarColor(R.color.color10)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true)
            .init()
        initView()
        val mmkv =MMKV.defaultMMKV()
        // Ads are loaded only when the stored flag reads false.
        val bIsVIP = mmkv?.decodeBool("is_vip")
        if (!bIsVIP!!) {
            initAds()
        }
    }

    private fun initView(){
        search_recycler_view.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        search_recycler_view.adapter = mMultiTypeAdapter
        // The list instance is given to the adapter once here, and later searches mutate it in
        // place.
        mMultiTypeAdapter.items = mCatalogEntityList
        search_keyword_view.requestFocus()
        // The binder gets this activity as its click listener, so item taps arrive in onClick.
        mMultiTypeAdapter.register(
            CatalogEntity::class.java, CatalogViewBinder(this)
        )
        search_button_view.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }
        search_keyword_view.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                val keyword = search_keyword_view.text.toString()
                XLog.d("keyword=$keyword")
                // Any earlier pending search is cancelled first, whether or not the new text is
                // empty.
                mSearchJob?.cancel()
                if (keyword.isNotEmpty()) {
                    // The search waits until the text has stayed unchanged for 500 ms, so quick
                    // typing runs one search, for the last keyword.
                    mSearchJob = launch {
                        delay(500)
                        searchByKeyword(keyword)
                    }
                } else {
                    // Empty text clears the results directly, without running a query or tracking
                    // an event.
                    mCatalogEntityList.clear()
                    mMultiTypeAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun initAds(){
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SearchActivity mInterstitialAd onAdLoaded")
                // Show the interstitial only while the activity is not stopped
                if (mInterstitialAd.isLoaded && !mIsStop) {
                    mInterstitialAd.show()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SearchActivity mInterstitialAd AdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SearchActivity  mInterstitialAd onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SearchActivity  mInterstitialAd onAdClicked")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SearchActivity  mInterstitialAd onAdClosed")
            }
        }
        // Loading is asynchronous; the ad is shown later from onAdLoaded, not here.
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }


    private fun searchByKeyword(keyword:String){
        // Tracked before the query starts, once for each search that runs, whatever the result.
        TrackEventUtils.trackEventWithParams(
            "event_search_keyword", hashMapOf(
                "event_search_keyword" to keyword
            )
        )
        launch(Dispatchers.IO) {
            // Matches entries whose name contains the keyword anywhere, so for example "ca"
            // matches a name like "Vacation".
            val dataList = mCatalogEntityBox.query().contains(CatalogEntity_.name, keyword).build().find()
            withContext(Dispatchers.Main) {
                // With no match, the empty view replaces the list, and the previous results stay
                // in mCatalogEntityList while hidden.
                if (dataList.isEmpty()) {
                    search_empty_view.visibility = View.VISIBLE
                    search_recycler_view.visibility = View.GONE
                } else {
                    search_empty_view.visibility = View.GONE
                    search_recycler_view.visibility = View.VISIBLE
                    mCatalogEntityList.clear()
                    mCatalogEntityList.addAll(dataList)
                    // Assigns the same list the adapter already holds; the notify call on the next
                    // line is what redraws the rows.
                    mMultiTypeAdapter.items = mCatalogEntityList
                    mMultiTypeAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onClick(catalogEntity: CatalogEntity) {
        val intent = Intent(this, SentenceActivity::class.java)
        // The whole entry is passed as a JSON string under this extra key.
        intent.putExtra("com.lanralix.android.beautifularticle.main.CATALOG", Gson().toJson(catalogEntity))
        startActivity(intent)
        // Closing the search screen means going back from SentenceActivity skips it.
        finish()
    }
}
