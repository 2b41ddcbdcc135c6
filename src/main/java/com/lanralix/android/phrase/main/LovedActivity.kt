/*
 * Shows a paged list of sentences marked as loved, newest update first, read from ObjectBox.
 * onCreate wires the close button and a RecyclerView whose MultiTypeAdapter shares
 * mSentenceEntityList, then initData loads the first page on the IO dispatcher. Each loaded
 * sentence gets the name of the catalog with the same catalogId and detailId, and results are
 * applied on the main thread. Scrolling down to the last row calls loadMore for the next page,
 * gated by mIsLoadingMore and mHasMore. Tapping a row opens LoveDetailActivity with the sentence
 * as JSON, its catalog name and its list position.
 */
package com.lanralix.android.phrase.main

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter
import com.elvishew.xlog.XLog
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.detail.LoveDetailActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.CatalogEntity_
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.entity.SentenceEntity_
import com.lanralix.android.phrase.utils.FastClickUtil
import io.objectbox.Box
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent

/**
 * Implements LoveItemClickListener so that LoveViewBinder(this) can send row taps to onClick.
 */
class LovedActivity : ScopedAppActivity(), LoveViewBinder.LoveItemClickListener {

    companion object {
        /**
         * Rows per query; page n starts at offset n * PAGE_SIZE, so page 2 covers rows 16 to 23.
         */
        const val PAGE_SIZE = 8L
    }

    /**
     * Set to true by the scroll listener before loadMore and set back to false in loadMore's
     * main-thread block, so only one page request runs at a time.
     */
    private var mIsLoadingMore = false
    private lateinit var mMultiTypeAdapter: MultiTypeAdapter
    /**
     * This same list instance is the adapter's items, so calling addAll and then
     * notifyDataSetChanged is enough to show new rows; it is only changed on the main thread.
     */
    private val mSentenceEntityList = mutableListOf<SentenceEntity>()
    /**
     * Starts at 1 because initData already read page 0; it advances after each non-empty page is
     * appended.
     */
    private var mCurrentPageIndex = 1L

    /**
     * '句子'对应的Box
     */
    private val mSentenceEntityBox: Box<SentenceEntity> =
        ObjectBox.boxStore.boxFor(SentenceEntity::class.java)

    /**
     * '目录'对应的Box
     */
    private val mCatalogEntityBox: Box<CatalogEntity> =
        ObjectBox.boxStore.boxFor(CatalogEntity::class.java)

    /**
     * Turns false once a query returns fewer than PAGE_SIZE rows. With exactly 8 loved sentences,
     * the first page is full, so one more loadMore runs, returns 0 rows and clears it.
     */
    private var mHasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loved)
        ImmersionBar.with(this)
            .statusBarColor("#00B271")
            .init()
        initView()
        initRecyclerView()
        initData()
    }

    private fun initView() {
        // FastClickUtil filters rapid repeated taps before finish is called.
        findViewById<AppCompatImageView>(R.id.love_close_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }
    }

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.love_recycler_view).layoutManager = linearLayoutManager
        mMultiTypeAdapter = MultiTypeAdapter()
        mMultiTypeAdapter.items = mSentenceEntityList
        mMultiTypeAdapter.register(SentenceEntity::class.java, LoveViewBinder(this))
        findViewById<RecyclerView>(R.id.love_recycler_view).adapter = mMultiTypeAdapter
        findViewById<RecyclerView>(R.id.love_recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once scrolling down reaches the last item
                if (!mIsLoadingMore && dy > 0 && linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.itemCount - 1) {
                    if (mHasMore) {
                        mIsLoadingMore = true
                        XLog.d("加载更多 $mIsLoadingMore")
                        loadMore()
                    }
                }
            }
        })
    }

    private fun initData() {
        findViewById<ProgressBar>(R.id.love_progress_bar_view).visibility = View.VISIBLE
        // launch is called on the activity itself, which ScopedAppActivity makes a coroutine
        // scope, so the database work runs off the main thread.
        launch(Dispatchers.IO) {
            // find(offset, limit) returns at most PAGE_SIZE loved rows starting at the newest
            // updatedAt.
            val sentenceEntityList = mSentenceEntityBox.query()
                .equal(SentenceEntity_.isLoved, true)
                .orderDesc(SentenceEntity_.updatedAt)
                .build().find(0, PAGE_SIZE)

            // A short page means no rows remain beyond it, so the scroll listener stops asking for
            // more.
            if (sentenceEntityList.size < PAGE_SIZE) {
                mHasMore = false
            }

            if (sentenceEntityList.isNotEmpty()) {
                for (sentenceEntity in sentenceEntityList) {
                    val catalogEntity = mCatalogEntityBox.query()
                        .equal(CatalogEntity_.catalogId, sentenceEntity.catalogId)
                        .equal(CatalogEntity_.detailId, sentenceEntity.detailId)
                        .build().findFirst()
                    // Every loved sentence needs a catalog with the same catalogId and detailId. If
                    // none is found, the !! throws inside the IO coroutine.
                    sentenceEntity.catalogName = catalogEntity?.name!!
                    sentenceEntityList[sentenceEntityList.indexOf(sentenceEntity)] = sentenceEntity
                }
            }

            // View visibility and the shared list are only touched here, on the main thread.
            withContext(Dispatchers.Main) {
                findViewById<ProgressBar>(R.id.love_progress_bar_view).visibility = View.GONE
                XLog.d("获取到数据个数 ${sentenceEntityList.size}")
                // With no loved sentences, the empty view replaces the list instead of showing an
                // empty RecyclerView.
                if (sentenceEntityList.isNotEmpty()) {
                    mSentenceEntityList.addAll(sentenceEntityList)
                    findViewById<AppCompatTextView>(R.id.love_empty_view).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.love_recycler_view).visibility = View.VISIBLE
                    mMultiTypeAdapter.notifyDataSetChanged()
                } else {
                    findViewById<AppCompatTextView>(R.id.love_empty_view).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.love_recycler_view).visibility = View.GONE
                }
            }
        }
    }

    private fun loadMore() {
        XLog.d("加载更多")
        launch(Dispatchers.IO) {
            val sentenceEntityList = mSentenceEntityBox.query()
                .equal(SentenceEntity_.isLoved, true)
                .orderDesc(SentenceEntity_.updatedAt)
                .build().find(mCurrentPageIndex * PAGE_SIZE, PAGE_SIZE)

            if (sentenceEntityList.size < PAGE_SIZE) {
                mHasMore = false
            }

            if (sentenceEntityList.isNotEmpty()) {
                for (sentenceEntity in sentenceEntityList) {
                    val catalogEntity = mCatalogEntityBox.query()
                        .equal(CatalogEntity_.catalogId, sentenceEntity.catalogId)
                        .equal(CatalogEntity_.detailId, sentenceEntity.detailId)
                        .build().findFirst()
                    sentenceEntity.catalogName = catalogEntity?.name!!
                    sentenceEntityList[sentenceEntityList.indexOf(sentenceEntity)] = sentenceEntity
                }

                // Runs only when the page has rows; an empty page leaves the list and page index
                // as they are, and the size check above has already set mHasMore to false.
                withContext(Dispatchers.Main) {
                    XLog.d("获取到数据个数 ${sentenceEntityList.size}")
                    mIsLoadingMore = false
                    mSentenceEntityList.addAll(sentenceEntityList)
                    mMultiTypeAdapter.notifyDataSetChanged()
                    // Incremented after appending so that the next offset begins just past the
                    // rows now shown.
                    mCurrentPageIndex++
                }
            }
        }
    }

    /**
     * Called by LoveViewBinder when a row is tapped; the position sent is the first index in
     * mSentenceEntityList whose element equals the tapped entity.
     */
    override fun onClick(sentenceEntity: SentenceEntity) {
        val intent = Intent(this, LoveDetailActivity::class.java).apply {
            // Gson serializes the entity to a JSON string so it can be passed as a String extra;
            // LoveDetailActivity must read these same three keys.
            putExtra("com.lanralix.android.beautifularticle.detail.SENTENCE", Gson().toJson(sentenceEntity))
            putExtra("com.lanralix.android.beautifularticle.detail.TITLE", sentenceEntity.catalogName)
            putExtra("com.lanralix.android.beautifularticle.detail.POSITION", mSentenceEntityList.indexOf(sentenceEntity))
        }
        startActivity(intent)
    }
}
