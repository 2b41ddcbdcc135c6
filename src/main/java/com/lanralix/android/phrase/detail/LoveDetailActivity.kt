/*
 * Shows one sentence from a list of favourites and lets the user copy it, toggle its favourite
 * flag, or turn the centre card into a PNG that is saved or shared. The sentence arrives as JSON
 * in the launching intent, and initView and initData must run in that order because initData reads
 * the entity and title that initView parses. Save and share set mIsShare first and may show an
 * interstitial ad. When that ad closes, its listener reads mIsShare to finish the save or share.
 * Without the ad, the save or share runs straight away. File writing and database updates run on
 * Dispatchers.IO, and the views are touched again only inside withContext(Dispatchers.Main).
 */
package com.lanralix.android.phrase.detail

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.elvishew.xlog.XLog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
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
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

import io.objectbox.Box

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Detail screen for a single sentence; launch comes from ScopedAppActivity, so the coroutines
 * started here run in that scope.
 */
class LoveDetailActivity : ScopedAppActivity() {
    /**
     * Intent extra keys: SENTENCE holds a Gson-serialised SentenceEntity, POSITION an Int read
     * with default 0, TITLE the heading text.
     */
    companion object {
        const val SENTENCE = "com.lanralix.android.beautifularticle.detail.SENTENCE"
        const val POSITION = "com.lanralix.android.beautifularticle.detail.POSITION"
        const val TITLE = "com.lanralix.android.beautifularticle.detail.TITLE"

        /**
         * Request code for the storage permission; savePhoto and sharePhoto ask with it, and
         * onRequestPermissionsResult matches on it.
         */
        const val WRITE_PERMISSION_REQUEST = 101
    }

    /**
     * Parsed from the intent once in initView. It is not updated when the favourite flag is
     * toggled, because loveSentence writes a fresh copy read from the box.
     */
    private lateinit var mSentenceEntity: SentenceEntity
    private var mPosition = 0
    private lateinit var mTitle: String
    /**
     * Stays null when initBannerAD is skipped, so savePhoto and sharePhoto then act without
     * showing an ad.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * ObjectBox store for SentenceEntity, used by loveSentence to read and write the favourite
     * flag by id.
     */
    private val mSentenceEntityBox: Box<SentenceEntity> =
        ObjectBox.boxStore.boxFor(SentenceEntity::class.java)
    /**
     * Tells the interstitial's onAdClosed whether the pending action is a share (true) or a save
     * (false), so it must be set before savePhoto or sharePhoto runs.
     */
    var mIsShare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).apply {
            statusBarColor("#00B271")
            init()
        }
        setContentView(R.layout.activity_love_detail)

        initView()
        // The VIP flag comes from the default MMKV instance; VIP users get neither the banner nor
        // the interstitial.
        val isVip = MMKV.defaultMMKV()?.decodeBool("is_vip")
        if (!isVip!!) {
            initBannerAD()
        }
        initData()
    }

    private fun initView() {
        // The SENTENCE extra must be valid JSON for SentenceEntity, since every later step reads
        // mSentenceEntity.
        mSentenceEntity = Gson().fromJson(
            intent.getStringExtra(SENTENCE),
            SentenceEntity::class.java
        )
        mPosition = intent.getIntExtra(POSITION, 0)
        // Calling toString on a missing extra gives the text "null", so the title view would show
        // that word.
        mTitle = intent.getStringExtra(TITLE).toString()
        // Every click handler is gated by FastClickUtil.isNotFastClick, so rapid repeat taps are
        // ignored.
        findViewById<AppCompatImageView>(R.id.love_detail_sentence_back_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick())
                finish()
        }
        findViewById<AppCompatImageView>(R.id.love_detail_sentence_save_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                mIsShare = false
                savePhoto()
            }
        }
        findViewById<AppCompatImageView>(R.id.love_detail_sentence_share_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                mIsShare = true
                sharePhoto()
            }
        }
        findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick())
                loveSentence()
        }

        findViewById<RelativeLayout>(R.id.love_detail_sentence_center_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {

            }
        }
        // Copies the raw entity content, before initData strips substrings or converts scripts, to
        // the clipboard.
        findViewById<AppCompatImageView>(R.id.love_detail_sentence_copy_view).setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", mSentenceEntity.content)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    this,
                    getString(R.string.str_share),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun initData() {
        findViewById<AppCompatTextView>(R.id.love_detail_sentence_title_view).text = mTitle
        var content = mSentenceEntity.content
        // Removes fixed substrings from the content before display; the stored entity keeps the
        // original text.
        content = content.replace("http://wWw.qqZf.cN/", "")
        content = content.replace("http://wWw.qqZf.cN/", "")
        content = content.replace("[由www.duanmeiwen.com整理]", "")
        content = content.replace("摘自:短美文www.duanmeiwen.com", "")
        content = content.replace("选自：人生格言www.geyanw.com", "")
        content = content.replace("[由www.duanmeiwen.com整理]", "")
        content = content.replace("(www.lz.cn)", "")

        // When the text holds "、", only the piece after the first one is shown. For example,
        // "3、text" splits into ["3", "text"] and shows "text", while "a、b、c" shows only "b".
        if (content.contains("、")) {
            // When the stored "is_simple" flag is true, the text is shown as stored; otherwise
            // HanLP converts it to Traditional Chinese.
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                findViewById<AppCompatTextView>(R.id.love_detail_sentence_text_view).text =
                    content.split("、")[1]

            } else {
                findViewById<AppCompatTextView>(R.id.love_detail_sentence_text_view).text =
                    HanLP.convertToTraditionalChinese(content.split("、")[1])
            }
        } else {
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                findViewById<AppCompatTextView>(R.id.love_detail_sentence_text_view).text =
                    content
            } else {
                findViewById<AppCompatTextView>(R.id.love_detail_sentence_text_view).text =
                    HanLP.convertToTraditionalChinese(content)
            }
        }

        // The icon reflects the flag carried in the intent JSON at the time the screen opened.
        if (mSentenceEntity.isLoved) {
            findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view).setImageDrawable(
                ContextCompat.getDrawable(this, R.mipmap.icon_loved)
            )
        } else {
            findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view).setImageDrawable(
                ContextCompat.getDrawable(this, R.mipmap.icon_not_loved)
            )
        }

    }

    /**
     * 初始化广告
     */
    private fun initBannerAD() {
        // The banner is built in code and added to the ad placeholder layout before loading; its
        // listener only logs events.
        val adView = AdView(this)
        val adRequest = AdRequest.Builder().build()
        adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        adView.adSize = AdSize.BANNER
        findViewById<FrameLayout>(R.id.love_detail_sentence_ads_place_layout).addView(adView)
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
        //间隙广告
        mInterstitialAd = InterstitialAd(this).apply {
            adUnitId = "ca-app-pub-0000000000000000/1111111111"
        }
        // The interstitial is the bridge for save and share: savePhoto or sharePhoto shows it, and
        // when it closes this listener does the deferred work.
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                XLog.d("SentenceActivity mInterstitialAd onAdLoaded")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                XLog.d("SentenceActivity  mInterstitialAd onAdClosed")
                // Starts loading the next interstitial right away, so a later save or share can
                // show an ad again.
                mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                // A save writes the centre card to storage. A share captures the card afresh,
                // because sharePhoto's bitmap is not kept when the ad is shown.
                if (!mIsShare) {
                    writeBitmapToLocal(findViewById(R.id.love_detail_sentence_center_view))

                } else {
                    val bitmap =
                        getBitmap(findViewById(R.id.love_detail_sentence_center_view))
                    if (bitmap == null) {
                        Snackbar.make(
                            findViewById(R.id.love_detail_sentence_center_view),
                            resources.getString(R.string.str_share_failure),
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else {
                        sharePhotoByLocal(bitmap)
                    }
                }

            }

            // A failed load retries at once with a new request.
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                XLog.d("SentenceActivity mInterstitialAd AdFailedToLoad $errorCode")
                mInterstitialAd!!.loadAd(AdRequest.Builder().build())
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
        // First load. isLoaded stays false until it completes, and until then save and share skip
        // the ad.
        mInterstitialAd?.loadAd(AdRequest.Builder().build())

    }

    /**
     *
     * 收藏或取消收藏句子
     *
     */
    private fun loveSentence() {
        // Toggles the favourite on the IO dispatcher, then switches back to Main to change the
        // icon.
        launch(Dispatchers.IO) {
            // Reads the current stored row by id rather than mSentenceEntity, so repeated taps
            // flip the stored value each time. The timestamp is refreshed before put.
            val sentenceEntity =
                mSentenceEntityBox.get(mSentenceEntity.id)
            sentenceEntity.isLoved = !sentenceEntity.isLoved
            sentenceEntity.updatedAt = System.currentTimeMillis()
            mSentenceEntityBox.put(sentenceEntity)
            withContext(Dispatchers.Main) {
                if (sentenceEntity.isLoved) {
                    findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view).setImageDrawable(
                        ContextCompat.getDrawable(
                            this@LoveDetailActivity,
                            R.mipmap.icon_loved
                        )
                    )
                } else {
                    findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view).setImageDrawable(
                        ContextCompat.getDrawable(
                            this@LoveDetailActivity,
                            R.mipmap.icon_not_loved
                        )
                    )
                }
            }
        }
    }

    /**
     *
     * 保存照片
     *
     */
    private fun savePhoto() {
        // Without the permission, this only asks for it and returns; the user has to tap save
        // again after granting it.
        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_REQUEST
            )
        } else {
            // If a loaded ad exists it is shown and the write waits for onAdClosed; otherwise the
            // card is written at once.
            if (mInterstitialAd != null) {
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.show()
                } else {
                    writeBitmapToLocal(findViewById(R.id.love_detail_sentence_center_view))
                }
            } else {
                writeBitmapToLocal(findViewById(R.id.love_detail_sentence_center_view))
            }
        }
    }

    /**
     * 分享照片
     */
    private fun sharePhoto() {
        if (ContextCompat.checkSelfPermission(
                this,
                WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_REQUEST
            )
        } else {
            // Captures the card before deciding about the ad, so a null capture shows the failure
            // Snackbar without showing an ad.
            val bitmap = getBitmap(findViewById(R.id.love_detail_sentence_center_view))
            if (bitmap == null) {
                Snackbar.make(
                    findViewById(R.id.love_detail_sentence_share_view),
                    getString(R.string.str_share_failure),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                // Same branching as savePhoto: a loaded ad postpones the share to onAdClosed,
                // which captures the card again.
                if (mInterstitialAd != null) {
                    if (mInterstitialAd!!.isLoaded) {
                        mInterstitialAd!!.show()
                    } else {
                        sharePhotoByLocal(bitmap)
                    }
                } else {
                    sharePhotoByLocal(bitmap)
                }
            }
        }
    }

    /**
     * Writes the bitmap to a PNG and opens the system share sheet for it through a content URI.
     */
    private fun sharePhotoByLocal(bitmap: Bitmap) {
        launch(Dispatchers.IO) {

            // Files go under the app-specific external directory "phrase". The !! means a null
            // from getExternalFilesDir throws inside the coroutine.
            val rootPath: String =
                getExternalFilesDir("phrase")!!.absolutePath
            // The name is the current time in milliseconds, so taps in different milliseconds get
            // different files; for example, 1234 gives "1234.png" inside rootPath.
            val fileName = "/${System.currentTimeMillis()}.png"
            val file = File(rootPath, fileName)
            if (!file.exists()) {
                file.parentFile!!.mkdirs()
                file.createNewFile()
            }
            // PNG is lossless, so the quality value 100 does not change the output; the stream is
            // flushed and closed after compress returns.
            val fos =
                FileOutputStream(file)
            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                100,
                fos
            )
            fos.flush()
            fos.close()

            // The Intent and startActivity run on Main once the file is fully written.
            withContext(Dispatchers.Main) {
                XLog.d("保存图片路径为${file.canonicalPath}")
                val share = Intent(Intent.ACTION_SEND)
                share.type = "image/*"
                // FileProvider turns the file path into a content URI under the given authority.
                // That authority must match a provider declared for the app, or getUriForFile
                // throws.
                share.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this@LoveDetailActivity,
                        "com.lanralix.android.phrase.provider",
                        file
                    )
                )
                startActivity(Intent.createChooser(share, resources.getString(R.string.app_name)))
            }
        }
    }

    /**
     * 获取bitmap
     */
    private fun getBitmap(view: View): Bitmap? {
        // Returns the view's drawing cache, which the view itself owns, or null when no cache
        // could be built.
        view.buildDrawingCache()
        return view.drawingCache
    }

    /**
     * 存储图片
     */
    private fun writeBitmapToLocal(view: View) {
        // A null capture shows the failure Snackbar and writes nothing.
        val bitmap = getBitmap(view)
        if (bitmap == null) {
            Snackbar.make(
                findViewById(R.id.love_detail_sentence_share_view),
                getString(R.string.str_failure),
                Snackbar.LENGTH_SHORT
            ).show()
        } else {
            // Same file layout as sharePhotoByLocal; the bitmap captured on Main is compressed
            // here on the IO dispatcher.
            launch(Dispatchers.IO) {
                val rootPath: String =
                    getExternalFilesDir("phrase")!!.absolutePath
                val fileName = "/${System.currentTimeMillis()}.png"
                val file = File(rootPath, fileName)
                if (!file.exists()) {
                    file.parentFile!!.mkdirs()
                    file.createNewFile()
                }
                val fos =
                    FileOutputStream(file)
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    fos
                )
                fos.flush()
                fos.close()
                withContext(Dispatchers.Main) {
                    XLog.d("保存图片路径为${file.canonicalPath}")
                    // Asks the media scanner to index the new PNG with MIME type image/png; no
                    // completion callback is passed.
                    MediaScannerConnection.scanFile(
                        this@LoveDetailActivity,
                        arrayOf(file.canonicalPath),
                        arrayOf("image/png"), null
                    )
                    // The success Snackbar appears only for a save, not a share.
                    if (!mIsShare) {
                        Snackbar.make(
                            findViewById(R.id.love_detail_sentence_share_view),
                            "保存成功",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Receives the answer to the requests made by savePhoto and sharePhoto under
     * WRITE_PERMISSION_REQUEST.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            for (grantResult in grantResults) {

            }
        }
    }
}
