/*
 * Tests the actions on a sentence card (love, copy, save as a picture and share), both on the
 * pager for sub-catalog 2 and on the detail screen for that sub-catalog's first sentence. Each
 * test opens SentenceActivity or LoveDetailActivity directly through Host with a Gson-serialised
 * entity, taps through AppTest.tap, and then checks ObjectBox, the clipboard, PNG files under the
 * app's external "phrase" directory, requested permissions and the intents Host keeps for other
 * apps. Storage permission and ad fill are set inside each test before the screen opens, because
 * AppTest leaves ads unfilled.
 */
package com.lanralix.android.phrase

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.detail.LoveDetailActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.main.SentenceActivity
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_sentence.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.imageio.ImageIO

class CardActionsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sentences = ObjectBox.boxStore.boxFor(SentenceEntity::class.java)
    /**
     * The sentence with the smallest id whose detailId is 2. The getter queries the box again on
     * each access, so assertions after a tap see the stored state and not a copy read earlier.
     */
    private val first get() = sentences.all.filter { it.detailId == 2L }.minByOrNull { it.id }!!

    private fun openPager(): SentenceActivity {
        // The third CatalogEntity argument, 2, is the detailId that `first` filters on, so row 0
        // of this pager is expected to show `first`.
        val pager = Host.start(Intent(app, SentenceActivity::class.java)
            .putExtra(SentenceActivity.CATALOG, Gson().toJson(CatalogEntity(0, 0, 2, "青春励志")))) as SentenceActivity
        // Lets the main looper settle so that the list is filled before any row is read.
        Host.run()
        return pager
    }

    /**
     * Re-lays out the list through Host.row on every call, so the view it returns reflects the
     * latest bind after a tap.
     */
    private fun card(pager: SentenceActivity, id: Int): TextView = row(pager.sentence_recycler_view, 0).findViewById(id)

    private fun openDetail(sentence: SentenceEntity = first): LoveDetailActivity {
        // The detail screen receives the sentence as JSON, a title and position 0.
        val detail = Host.start(Intent(app, LoveDetailActivity::class.java)
            .putExtra(LoveDetailActivity.SENTENCE, Gson().toJson(sentence))
            .putExtra(LoveDetailActivity.TITLE, "青春励志")
            .putExtra(LoveDetailActivity.POSITION, 0)) as LoveDetailActivity
        Host.run()
        return detail
    }

    /**
     * Only .png files count. The !! operators require the directory to exist and to be listable.
     */
    private fun pictures() = app.getExternalFilesDir("phrase")!!.listFiles()!!.filter { it.name.endsWith(".png") }

    private fun lovedIds() = sentences.all.filter { it.isLoved }.map { it.id }

    @Test
    fun loveFlipsTheSentenceAndItsIcon() {
        val pager = openPager()
        tap(card(pager, R.id.item_sentence_love_view))
        // After one tap, only `first` is loved.
        assertEquals(listOf(first.id), lovedIds())
        // Loving stamps updatedAt. ReadingTest expects favourites to be ordered by this value,
        // newest first.
        assertTrue(first.updatedAt > 0)
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is the icon drawn
        // above the label.
        assertEquals(R.drawable.details_icon_loved, shadowOf(card(pager, R.id.item_sentence_love_view).compoundDrawables[1]).createdFromResId)
        tap(card(pager, R.id.item_sentence_love_view))
        assertEquals(listOf<Long>(), lovedIds())
        assertEquals(R.drawable.details_icon_love, shadowOf(card(pager, R.id.item_sentence_love_view).compoundDrawables[1]).createdFromResId)

        // The detail screen toggles the same stored flag, but it uses an image view with mipmap
        // icons instead of a compound drawable.
        val detail = openDetail()
        val icon = detail.findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view)
        tap(icon)
        assertEquals(listOf(first.id), lovedIds())
        assertEquals(R.mipmap.icon_loved, shadowOf(icon.drawable).createdFromResId)
        tap(icon)
        assertEquals(listOf<Long>(), lovedIds())
        assertEquals(R.mipmap.icon_not_loved, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun copyPutsTheSentenceOnTheClipboard() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        tap(card(openPager(), R.id.item_sentence_copy_view))
        assertEquals(first.content, clipboard.primaryClip!!.getItemAt(0).text)
        // The toast text is compared verbatim, so any change to that string fails this test.
        assertEquals("文字已经复制完成,赶快去粘贴分享把", ShadowToast.getTextOfLatestToast())

        // Clears the clipboard so the next assertion proves that the detail screen's copy wrote
        // it, not the earlier copy from the pager.
        clipboard.setText("")
        tap(openDetail().findViewById(R.id.love_detail_sentence_copy_view))
        assertEquals(first.content, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun closingTheAdOfACopySavesNothing() {
        // With an interstitial filled, the copies below may show an ad. The test checks what
        // happens around closing it.
        InterstitialAd.setFilledForTest(true)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val pager = openPager()
        tap(card(pager, R.id.item_sentence_copy_view))
        tap(card(pager, R.id.item_sentence_save_view))
        assertEquals(1, pictures().size)
        // A copy made after a save must leave the picture count at 1, and the pager must stay
        // open.
        tap(card(pager, R.id.item_sentence_copy_view))
        assertEquals(1, pictures().size)
        assertFalse(pager.isFinishing)
    }

    @Test
    fun saveWithoutPermissionOnlyAsksForIt() {
        val pager = openPager()
        tap(card(pager, R.id.item_sentence_save_view))
        // Without the permission, the save only requests WRITE_EXTERNAL_STORAGE, and so does the
        // share on the detail screen.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(pager).lastRequestedPermission.requestedPermissions[0])
        val detail = openDetail()
        tap(detail.findViewById(R.id.love_detail_sentence_share_view))
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(detail).lastRequestedPermission.requestedPermissions[0])
        assertTrue(pictures().isEmpty())
        // No share chooser is sent either, so nothing leaves the app.
        assertTrue(Host.outside.none { it.action == Intent.ACTION_CHOOSER })
    }

    /**
     * Checks that the saved PNG has the card view's exact size, matches the background colour at
     * pixel (2,2), contains dark text pixels, was passed to the media scanner, and that the
     * confirmation text is on screen.
     */
    private fun assertSavedImageOf(card: View, file: File) {
        val image = ImageIO.read(file)
        assertEquals(card.width, image.width)
        assertEquals(card.height, image.height)
        // The card's background (result_bg_1) and the dark strokes of its text.
        assertEquals(0xFFFFEBEE.toInt(), image.getRGB(2, 2))
        // getRGB returns ARGB, so `and 0xFF` takes the blue channel. Any pixel with blue below
        // 0x80 counts as a dark stroke.
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getRGB(x, y) and 0xFF < 0x80 } })
        // The media scanner must have been given the file's canonical path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.canonicalPath))
        assertTrue(Host.texts().contains("保存成功"))
    }

    @Test
    fun saveWritesThePictureOfTheCard() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val pager = openPager()
        tap(card(pager, R.id.item_sentence_save_view))
        assertEquals(1, pictures().size)
        assertSavedImageOf(row(pager.sentence_recycler_view, 0).findViewById(R.id.sentence_center_view), pictures()[0])

        val detail = openDetail()
        tap(detail.findViewById(R.id.love_detail_sentence_save_view))
        // File names are numbers, so they are sorted numerically. The test relies on the detail's
        // later save having the larger name, which puts it at saved[1].
        val saved = pictures().sortedBy { it.nameWithoutExtension.toLong() }
        assertEquals(2, saved.size)
        assertSavedImageOf(detail.findViewById(R.id.love_detail_sentence_center_view), saved[1])
    }

    private fun assertSharedPicture(activity: Activity) {
        // Takes the most recent intent meant for another app and removes it, so the second call
        // sees the detail screen's chooser.
        val chooser = Host.outside.removeAt(Host.outside.size - 1)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The picture is shared as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.lanralix.android.phrase.provider", uri.authority)
        // The URI must point to one of the saved PNG files.
        assertTrue(pictures().any { uri.path!!.endsWith(it.name) })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shareSendsThePictureThroughTheFileProvider() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val pager = openPager()
        tap(card(pager, R.id.item_sentence_share_view))
        assertSharedPicture(pager)

        val detail = openDetail()
        tap(detail.findViewById(R.id.love_detail_sentence_share_view))
        assertSharedPicture(detail)
        // Each share writes its own picture, which makes two in all.
        assertEquals(2, pictures().size)
    }

    @Test
    fun vipActionsShowNoAds() {
        // The VIP flag is read from the default MMKV instance, so it is set before any screen
        // opens.
        MMKV.defaultMMKV()!!.encode("is_vip", true)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val pager = openPager()
        // A VIP pager adds no views to its ad placeholder.
        assertEquals(0, pager.sentence_ads_place_layout.childCount)
        tap(card(pager, R.id.item_sentence_save_view))
        val detail = openDetail()
        assertEquals(0, detail.findViewById<ViewGroup>(R.id.love_detail_sentence_ads_place_layout).childCount)
        tap(detail.findViewById(R.id.love_detail_sentence_save_view))
        // Saving still works for a VIP: one picture from each screen.
        assertEquals(2, pictures().size)
    }
}
