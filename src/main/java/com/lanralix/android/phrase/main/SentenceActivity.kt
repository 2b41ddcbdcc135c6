/*
 * Shows the sentences of one catalog as a vertical, one-page-at-a-time pager read from the
 * ObjectBox store, resuming after the sentence that was current when the screen last closed.
 * initData loads the first page on an IO coroutine and loadMore appends further pages as the user
 * scrolls to the end, both handing results to the main thread before touching mSentencesList and
 * the adapter. The scroll listener tracks the snapped item in mCurrentSentenceId, which onDestroy
 * persists per detailId for the next visit. Item callbacks copy text, toggle a loved flag, or
 * render the item view to a PNG to save or share, optionally behind an interstitial ad whose close
 * callback finishes the deferred action.
 */
package com.lanralix.android.phrase.main

import android.graphics.Bitmap
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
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
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.entity.SentenceEntity_
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_sentence.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SentenceActivity : ScopedAppActivity(), SentenceViewBinder.MainItemClickListener {

    companion object {

        /**
         * Intent extra key; its value is a CatalogEntity serialized as JSON, parsed in initView.
         */
        const val CATALOG = "com.lanralix.android.beautifularticle.main.CATALOG"

        const val WRITE_PERMISSION_REQUEST = 101

        /**
         * Rows fetched per query; a page shorter than this ends paging by clearing mHasMore.
         */
        const val PAGE_SIZE = 20L

    }

    private lateinit var mCatalog: CatalogEntity

    /**
     * Incremented after each loadMore page; queries page by id, not by this index.
     */
    var mCurrentPageIndex = 1L

    /**
     * Set before loadMore starts and cleared on the main thread when its page arrives, so repeated
     * onScrolled events trigger only one query at a time.
     */
    var mIsLoadingMore: Boolean = false

    var mHasMore: Boolean = true

    /**
     * Backing list handed to the adapter; mutated only on the main thread before each notify call.
     */
    val mSentencesList = mutableListOf<SentenceEntity>()

    /**
     * Id of the sentence currently snapped into view; saved in onDestroy as the resume point.
     */
    var mCurrentSentenceId = 0L

    lateinit var mMultiTypeAdapter: MultiTypeAdapter

    private val mSentenceEntityBox = ObjectBox.boxStore.boxFor(SentenceEntity::class.java)

    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * View captured by a save or share tap, kept so onAdClosed can render it after the
     * interstitial is dismissed.
     */
    private var mItemView: View? = null

    private var mIsShare = false

    /**
     * Adapter position of the last settled snap; compared on idle so mCurrentSentenceId changes
     * only when the page actually moves.
     */
    var mOldPosition = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light status bar with dark icons, applied before the content view is set.
        ImmersionBar.with(this).apply {
            statusBarColor("#FFFFFF")
            statusBarDarkFont(true)
            init()
        }
        setContentView(R.layout.activity_sentence)
        // initView must run before initData: it parses mCatalog and attaches the adapter that
        // initData fills.
        initView()
        // VIP users skip initBannerAD, which also creates the interstitial; save, share and copy
        // check isInitialized for that reason.
        if (!MMKV.defaultMMKV()?.decodeBool("is_vip")!!) {
            initBannerAD()
        }
        initData()

        sentence_back_view.setOnClickListener {
            // FastClickUtil debounces the back button so rapid taps do not finish twice.
            if (FastClickUtil.isNotFastClick()) {
                finish()
            }
        }

    }


    private fun initView() {
        // The catalog arrives as JSON in the CATALOG extra and drives every query and the
        // preference key.
        mCatalog = Gson().fromJson(intent.getStringExtra(CATALOG), CatalogEntity::class.java)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        sentence_recycler_view.layoutManager = layoutManager
        mMultiTypeAdapter = MultiTypeAdapter().apply {
            items = mSentencesList
        }
        //前缀参数是数据类，后缀参数是该类对应的 ItemViewBinder
        mMultiTypeAdapter.register(SentenceEntity::class.java, SentenceViewBinder(this))

        // PagerSnapHelper makes each fling settle on exactly one sentence, which is what the
        // scroll listener reads as the current item.
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(sentence_recycler_view)

        sentence_recycler_view.adapter = mMultiTypeAdapter

        // With is_simple set the catalog name is shown as stored; otherwise HanLP converts it to
        // Traditional Chinese.
        if (SharedPreferenceUtil.getBoolean("is_simple")) {
            sentence_title_view.text = mCatalog.name
        } else {
            sentence_title_view.text = HanLP.convertToTraditionalChinese(mCatalog.name)
        }

        sentence_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager
                // The snapped view gives the current adapter position; if none is found, position
                // stays 0.
                val snapView = pagerSnapHelper.findSnapView(layoutManager)
                var position = 0
                if (null != snapView && null != layoutManager) {
                    position = layoutManager.getPosition(snapView)
                }

                // Only a settled scroll that lands on a new position updates the current id, e.g.
                // swiping from page 3 to 4 sets mOldPosition to 4 and takes that item's id.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mOldPosition != position) {
                    mOldPosition = position
                    mCurrentSentenceId = mSentencesList[mOldPosition].id
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                XLog.d("上拉中 $mIsLoadingMore dy = $dy")
                // Only downward scrolls (dy > 0) with no load in flight can trigger paging.
                if (!mIsLoadingMore && dy > 0) {
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    XLog.d("totalCount=$totalItemCount lastVisibleItem=$lastVisibleItem mHasMore=$mHasMore")
                    // Fires when the last item is visible, e.g. with 20 items loaded,
                    // lastVisibleItem 19 meets 20 - 1.
                    if (lastVisibleItem >= totalItemCount - 1 && mHasMore) {
                        mIsLoadingMore = true
                        XLog.d("加载更多 $mIsLoadingMore")
                        loadMore()
                    }
                }
            }
        })
    }


    private fun initBannerAD() {
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        // Banner sized by getAdSize and added into the placeholder layout before the request is
        // sent.
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000001"
        adView.adSize = getAdSize()
        sentence_ads_place_layout.addView(adView)
        adView.loadAd(adRequest)

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SentenceActivity onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SentenceActivity onAdClosed")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SentenceActivity onAdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SentenceActivity onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SentenceActivity onAdClicked")
            }
        }

        // The interstitial is created here only, so it exists only for non-VIP users.
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "ca-app-pub-0000000000000000/0000000002"
        }

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SentenceActivity mInterstitialAd onAdLoaded")
            }

            // A save or share tapped while an ad was loaded finishes here. mIsShare picks which
            // action runs on mItemView, and a new ad is requested first so a later tap can show
            // one. A copy clears mItemView, so closing its ad runs neither.
            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SentenceActivity  mInterstitialAd onAdClosed")
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                val itemView = mItemView ?: return
                if (!mIsShare) {
                    writeBitmapToLocal(itemView)
                } else {
                    val bitmap = getBitmap(itemView)
                    if (bitmap == null) {
                        Snackbar.make(findViewById(android.R.id.content), "分享失败", Snackbar.LENGTH_SHORT)
                            .show()
                    } else {
                        sharePhotoByLocal(bitmap)
                    }
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SentenceActivity mInterstitialAd AdFailedToLoad $errorCode")
            }

            override fun onAdOpened() {
                super.onAdOpened()
                XLog.d("SentenceActivity  mInterstitialAd onAdOpened")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                XLog.d("SentenceActivity  mInterstitialAd onAdClicked")
            }
        }
        // Requested up front so it may already be loaded when the first save or share tap arrives.
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }

    private fun initData() {
        //先取出id后查出所有内容
        launch(Dispatchers.IO) {
            // Newest-first query for this catalog and detail; its first row gives the highest
            // sentence id, used as the wrap-around bound.
            val query = mSentenceEntityBox.query()
                .equal(SentenceEntity_.detailId, mCatalog.detailId)
                .equal(SentenceEntity_.catalogId, mCatalog.catalogId)
                .orderDesc(SentenceEntity_.id)
                .build()
            // A catalog with no sentences closes the screen instead of showing an empty pager.
            if (query.count() > 0) {
                val all = query.find(0, 10)
                val sentenceId = all[0].id
                var currentSentenceId = SharedPreferenceUtil.getLong(mCatalog.detailId.toString())
                // A stored -1 is treated as no saved position, so reading starts at id 1;
                // otherwise it resumes one past the saved id.
                currentSentenceId = if (currentSentenceId == -1L) {
                    1
                } else {
                    currentSentenceId + 1
                }
                XLog.d("当前sentenceId=$currentSentenceId 最后一个id为=$sentenceId")
                // Wraps to the start once the resume id reaches the last id, e.g. saved 99 with
                // last id 100 gives 100, which resets to 1.
                if (currentSentenceId >= sentenceId) {
                    currentSentenceId = 1
                }
                // greater(id, current - 1) means id >= current; ascending order with PAGE_SIZE,
                // e.g. resume id 42 loads ids from 42 upward, at most 20 rows.
                val sentenceEntities = ObjectBox.boxStore.boxFor(SentenceEntity::class.java).query()
                    .equal(SentenceEntity_.catalogId, mCatalog.catalogId)
                    .equal(SentenceEntity_.detailId, mCatalog.detailId)
                    .greater(SentenceEntity_.id, currentSentenceId - 1)
                    .order(SentenceEntity_.id)
                    .build().find(0, PAGE_SIZE)
                if (sentenceEntities.size < PAGE_SIZE) {
                    mHasMore = false
                }

                // List and adapter are touched on the main thread; the first loaded item becomes
                // the current sentence before any scroll happens.
                withContext(Dispatchers.Main) {
                    XLog.d("获取到数据个数 ${sentenceEntities.size}")
                    if (!sentenceEntities.isEmpty()) {
                        mSentencesList.addAll(sentenceEntities)
                        mMultiTypeAdapter.notifyDataSetChanged()
                        mCurrentSentenceId = mSentencesList[0].id
                    }
                }
            } else {
                finish()
            }
        }


    }


    internal fun loadMore() {
        XLog.d("加载更多")
        launch(Dispatchers.IO) {
            // The id filter already starts after the last loaded item, so no offset is needed
            val sentenceEntities = ObjectBox.boxStore.boxFor(SentenceEntity::class.java).query()
                .equal(SentenceEntity_.catalogId, mCatalog.catalogId)
                .equal(SentenceEntity_.detailId, mCatalog.detailId)
                .greater(SentenceEntity_.id, mSentencesList[mSentencesList.size - 1].id)
                .order(SentenceEntity_.id)
                .build().find(0, PAGE_SIZE)


            // A short page means the end was reached, so the scroll listener stops calling
            // loadMore.
            if (sentenceEntities.size < PAGE_SIZE) {
                mHasMore = false
            }
            withContext(Dispatchers.Main) {
                XLog.d("获取到数据个数 ${sentenceEntities.size}")
                // Cleared on the main thread together with the append, so the next scroll sees the
                // grown item count.
                mIsLoadingMore = false
                mSentencesList.addAll(sentenceEntities)
                mMultiTypeAdapter.notifyDataSetChanged()
                mCurrentPageIndex++
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stores the snapped sentence id under the detailId key; initData on the next visit starts
        // one past it.
        SharedPreferenceUtil.put(mCatalog.detailId.toString(), mCurrentSentenceId)
    }

    override fun onClick(sentenceEntity: SentenceEntity) {

    }

    /**
     * mIsShare and mItemView are set before the ad may show, because onAdClosed reads both to
     * finish the action.
     */
    override fun onShareClick(view: View) {
        mIsShare = true
        mItemView = view
        sharePhoto(view)
    }

    override fun onSaveClick(view: View) {
        mIsShare = false
        mItemView = view
        savePhoto(view)
    }

    override fun onCopyClick(sentenceEntity: SentenceEntity) {
        //获取剪贴板管理器：
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 创建普通字符型ClipData
        val clipData = ClipData.newPlainText("Label", sentenceEntity.content)
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(clipData)
        Toast.makeText(this, "文字已经复制完成,赶快去粘贴分享把", Toast.LENGTH_LONG).show()
        // Clearing mItemView makes onAdClosed return early, so an ad shown after a copy triggers
        // no save or share.
        mItemView = null
        // On VIP sessions the interstitial is never created, so this guard also keeps copy free of
        // ads.
        if (this::mInterstitialAd.isInitialized) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }

    }


    override fun onLoveClick(sentenceEntity: SentenceEntity, position: Int) {
        launch(Dispatchers.IO) {
            val storedSentenceEntity = mSentenceEntityBox.get(sentenceEntity.id)
            // The stored flag is set from the displayed entity's value before that entity is
            // flipped below, so both end up with the same new state.
            storedSentenceEntity.isLoved = !sentenceEntity.isLoved
            storedSentenceEntity.updatedAt = System.currentTimeMillis()
            mSentenceEntityBox.put(storedSentenceEntity)
            withContext(Dispatchers.Main) {
                sentenceEntity.isLoved = !sentenceEntity.isLoved
                mSentencesList[position] = sentenceEntity
                // Passing the entity as payload lets the binder do a partial rebind of just that
                // item.
                mMultiTypeAdapter.notifyItemChanged(position, sentenceEntity)
            }
        }
    }

    private fun savePhoto(view: View) {
        // Without write permission the tap only requests it; the save itself is not carried out
        // here.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                WRITE_PERMISSION_REQUEST
            )
        } else {
            // Non-VIP users with a loaded interstitial see the ad first and the write happens in
            // onAdClosed; every other case writes immediately.
            if (!MMKV.defaultMMKV()?.decodeBool("is_vip")!!) {
                if (this::mInterstitialAd.isInitialized) {
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    } else {
                        writeBitmapToLocal(view)
                    }
                } else {
                    writeBitmapToLocal(view)
                }
            } else {
                writeBitmapToLocal(view)
            }
        }
    }

    private fun sharePhoto(view: View) {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                WRITE_PERMISSION_REQUEST
            )
        } else {
            // The bitmap is captured before any ad is shown; if the ad shows, onAdClosed captures
            // it again from mItemView.
            val bitmap = getBitmap(view)
            if (bitmap == null) {
                Snackbar.make(findViewById(android.R.id.content), "分享失败", Snackbar.LENGTH_SHORT)
                    .show()
            } else {
                if (!MMKV.defaultMMKV()?.decodeBool("is_vip")!!) {
                    if (this::mInterstitialAd.isInitialized) {
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        } else {
                            sharePhotoByLocal(bitmap)
                        }
                    } else {
                        sharePhotoByLocal(bitmap)
                    }
                } else {
                    sharePhotoByLocal(bitmap)
                }
            }
        }
    }

    private fun sharePhotoByLocal(bitmap: Bitmap) {
        launch(Dispatchers.IO) {
            try {
                // Writes into the app-specific external directory "phrase", naming the file by
                // current time in milliseconds.
                val externalFilesDir = getExternalFilesDir("phrase")!!
                val absolutePath = externalFilesDir.absolutePath
                val fileName = "/" + System.currentTimeMillis() + ".png"
                val file = File(absolutePath, fileName)
                if (!file.exists()) {
                    file.parentFile!!.mkdirs()
                    file.createNewFile()
                }
                val fos = FileOutputStream(file)
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                withContext(Dispatchers.Main) {
                    XLog.d("保存图片路径为" + file.canonicalPath)
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    // The file is exposed through FileProvider under the app's provider authority
                    // so the receiving app can read it via a content URI.
                    share.putExtra(
                        Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                            this@SentenceActivity,
                            "com.lanralix.android.phrase.provider",
                            file
                        )
                    )
                    startActivity(Intent.createChooser(share, "美图美文分享"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Snackbar.make(findViewById(android.R.id.content), "保存图片出错", Snackbar.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    private fun getBitmap(view: View): Bitmap? {
        // Returns the view's drawing cache, which can be null, so every caller checks for null
        // before writing.
        view.buildDrawingCache()
        return view.drawingCache
    }

    private fun writeBitmapToLocal(view: View) {
        val bitmap = getBitmap(view)
        if (bitmap == null) {
            Snackbar.make(findViewById(android.R.id.content), "保存失败", Snackbar.LENGTH_SHORT)
                .show()
        } else {
            launch(Dispatchers.IO) {
                try {
                    val externalFilesDir = getExternalFilesDir("phrase")!!
                    val absolutePath = externalFilesDir.absolutePath
                    val fileName = "/" + System.currentTimeMillis() + ".png"
                    val file = File(absolutePath, fileName)
                    if (!file.exists()) {
                        file.parentFile!!.mkdirs()
                        file.createNewFile()
                    }
                    val fos = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    fos.close()
                    withContext(Dispatchers.Main) {
                        XLog.d("保存图片路径为" + file.canonicalPath)
                        // Asks the media scanner to index the new PNG so it appears to gallery
                        // apps.
                        MediaScannerConnection.scanFile(
                            this@SentenceActivity,
                            arrayOf(file.canonicalPath),
                            arrayOf("image/png"),
                            null
                        )
                        // The success message is shown only when this write came from a save, not
                        // a share.
                        if (!mIsShare) {
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                "保存成功",
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        Snackbar.make(findViewById(android.R.id.content), "保存图片出错", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            WRITE_PERMISSION_REQUEST -> {
            }
            else -> {
            }
        }
    }
}
