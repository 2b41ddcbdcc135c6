/*
 * Tests reading flows over the catalog data shipped in ObjectBox: Home categories leading to
 * sub-catalogs, the sentence pager and its paging, where reading resumes, text cleanup, favourites
 * and search. Screens are reached either by tapping from Home through the AppTest helpers or by
 * starting SentenceActivity directly with a Gson-serialised CatalogEntity. Expectations depend on
 * the ids and counts of the shipped data, for example 44 sentences in sub-catalog 1.
 */
package com.lanralix.android.phrase

import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.hankcs.hanlp.HanLP
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.detail.LoveDetailActivity
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.main.CatalogActivity
import com.lanralix.android.phrase.main.LovedActivity
import com.lanralix.android.phrase.main.MainActivity
import com.lanralix.android.phrase.main.SentenceActivity
import com.lanralix.android.phrase.search.SearchActivity
import com.lanralix.android.phrase.utils.SharedPreferenceUtil
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_catalog.*
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.activity_sentence.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ReadingTest : AppTest() {
    private val sentences = ObjectBox.boxStore.boxFor(SentenceEntity::class.java)

    /**
     * Sorts by ascending id, the order the pager is expected to show.
     */
    private fun sentencesOf(detailId: Long) = sentences.all.filter { it.detailId == detailId }.sortedBy { it.id }

    private fun openCatalog(position: Int): CatalogActivity {
        // Tapping a Home row leaves the catalog screen on top.
        tap(row(openHome().findViewById(R.id.main_recycler_view), position))
        return top()
    }

    private fun openSentences(catalog: CatalogEntity): SentenceActivity {
        val pager = Host.start(Intent(RuntimeEnvironment.getApplication(), SentenceActivity::class.java)
            .putExtra(SentenceActivity.CATALOG, Gson().toJson(catalog))) as SentenceActivity
        Host.run()
        return pager
    }

    @Test
    fun homeCategoryOpensItsSubCatalogsAndBackCloses() {
        val catalog = openCatalog(0)
        // The catalog screen's own intent carries its category as JSON. Home row 0 has catalogId
        // 0.
        val sent = Gson().fromJson(catalog.intent.getStringExtra(SentenceActivity.CATALOG), CatalogEntity::class.java)
        assertEquals(0L, sent.catalogId)
        // The screen shows the category name followed by its two sub-catalogs.
        assertEquals(listOf("励志语录", "奋斗励志", "青春励志"), Host.texts())
        val header = row(catalog.main_recycler_view, 0).findViewById<AppCompatImageView>(R.id.item_category_image_view)
        assertEquals(R.drawable.home_icon_lizhi, shadowOf(header.drawable).createdFromResId)

        tap(catalog.catalog_back_view)
        // Back finishes the screen, and the Host.run inside tap then destroys it.
        assertTrue(catalog.isDestroyed)
        assertTrue(Host.top is MainActivity)
    }

    @Test
    fun traditionalChineseWhenNotSimple() {
        SharedPreferenceUtil.put("is_simple", false)
        openCatalog(1)
        // With is_simple false, the names go through HanLP's traditional conversion. The next line
        // pins the expected literal strings.
        assertEquals(listOf("搞笑语录", "搞笑段子", "幽默自嘲").map { HanLP.convertToTraditionalChinese(it) }, Host.texts())
        assertEquals(listOf("搞笑語錄", "搞笑段子", "幽默自嘲"), Host.texts())
    }

    @Test
    fun subCatalogOpensThePagerWhichLoadsTwentyAtATime() {
        val catalog = openCatalog(0)
        tap(row(catalog.main_recycler_view, 1))
        val pager = top<SentenceActivity>()
        val all = sentencesOf(1)
        // 44 sentences, so paging in twenties gives 20, then 40, then 44.
        assertEquals(44, all.size)
        assertEquals(all.take(20), pager.mSentencesList)
        assertEquals("每一个不曾起舞的日子，都是对生命的辜负。", Host.texts(row(pager.sentence_recycler_view, 0))[0])

        for (loaded in listOf(40, 44)) {
            val list = pager.sentence_recycler_view
            // Lays out the second-last loaded row, then scrolls one screen height so the pager
            // asks for the next page.
            row(list, pager.mSentencesList.size - 2)
            list.scrollBy(0, list.height)
            Host.run()
            assertEquals(loaded, pager.mSentencesList.size)
        }
        // After the short last page, mHasMore is false.
        assertFalse(pager.mHasMore)
        assertEquals(all, pager.mSentencesList)
    }

    @Test
    fun readingResumesAfterTheSettledSentenceAndWraps() {
        val catalog = CatalogEntity(0, 0, 1, "奋斗励志")
        val all = sentencesOf(1)
        var pager = openSentences(catalog)
        pager.sentence_recycler_view.smoothScrollToPosition(5)
        // Two seconds let the smooth scroll settle, so the pager records sentence 5 as current.
        Host.run(2000)
        assertEquals(all[5].id, pager.mCurrentSentenceId)
        tap(pager.sentence_back_view)
        // Going back saves the current id under the sub-catalog id as a string key, here "1".
        assertEquals(all[5].id, SharedPreferenceUtil.getLong("1"))

        pager = openSentences(catalog)
        // The next open starts one sentence after the saved one.
        assertEquals(all[6].id, pager.mSentencesList[0].id)
        pager.finish()
        Host.run()

        // When the saved sentence is the last one, reading wraps to the first.
        SharedPreferenceUtil.put("1", all.last().id)
        assertEquals(all[0].id, openSentences(catalog).mSentencesList[0].id)
    }

    @Test
    fun pagerTextDropsWatermarksAndTheNumber() {
        val catalogs = ObjectBox.boxStore.boxFor(CatalogEntity::class.java)
        // Catalog 100 exists only in this test. The sentences carry a leading "1、" number and
        // parenthesised or bracketed site marks.
        catalogs.put(CatalogEntity(0, 2, 100, "测试"))
        sentences.put(SentenceEntity(0, 2, 100, "1、好好生活(www.lz.cn)"))
        sentences.put(SentenceEntity(0, 2, 100, "没有编号的句子[由www.duanmeiwen.com整理]"))
        val pager = openSentences(CatalogEntity(0, 2, 100, "测试"))
        // The pager shows the text with the number and the mark removed.
        assertEquals("好好生活", Host.texts(row(pager.sentence_recycler_view, 0))[0])
        assertEquals("没有编号的句子", Host.texts(row(pager.sentence_recycler_view, 1))[0])
    }

    @Test
    fun subCatalogWithoutSentencesCloses() {
        val pager = openSentences(CatalogEntity(0, 0, 999, "空"))
        // A sub-catalog with no sentences finishes the pager at once.
        assertTrue(pager.isFinishing)
    }

    /** Loves [count] sentences of 励志语录, from 奋斗励志 and 青春励志 in turn. */
    private fun love(count: Int): List<SentenceEntity> = sentencesOf(1).zip(sentencesOf(2)).flatMap { it.toList() }.take(count).mapIndexed { i, sentence ->
        sentence.isLoved = true
        // updatedAt rises with i, so the last sentence loved is the newest. Loves alternate
        // between sub-catalogs 1 and 2, so odd indices come from 青春励志.
        sentence.updatedAt = 1000L + i
        sentences.put(sentence)
        sentence
    }

    private fun openFavourites(): LovedActivity {
        tap(openSettings().findViewById(R.id.setting_favourite_view))
        return top()
    }

    @Test
    fun favouritesListNewestFirstEightAtATime() {
        val loved = love(10)
        val favourites = openFavourites()
        val list = favourites.findViewById<RecyclerView>(R.id.love_recycler_view)
        // The first page holds 8 of the 10 favourites.
        assertEquals(8, list.adapter!!.itemCount)
        // Row 0 is the newest, loved[9], and shows its sub-catalog name and the content after the
        // first "、".
        assertEquals(listOf("青春励志", loved[9].content.substringAfter("、")),
            Host.texts(row(list, 0)))

        // Scrolling past row 6 loads the remaining 2.
        row(list, 6)
        list.scrollBy(0, list.height)
        Host.run()
        assertEquals(10, list.adapter!!.itemCount)
        val names = mapOf(1L to "奋斗励志", 2L to "青春励志")
        // The full list must be the reverse of the order in which they were loved.
        assertEquals(loved.reversed().map { listOf(names[it.detailId], it.content.substringAfter("、")) },
            (0 until 10).map { Host.texts(row(list, it)) })
    }

    @Test
    fun favouritesEmptyShowsTheEmptyView() {
        val favourites = openFavourites()
        // With no favourites, the empty view shows and the list is hidden.
        assertEquals(View.VISIBLE, favourites.findViewById<View>(R.id.love_empty_view).visibility)
        assertEquals(View.GONE, favourites.findViewById<View>(R.id.love_recycler_view).visibility)
    }

    @Test
    fun favouriteOpensItsDetail() {
        val loved = love(3)
        val favourites = openFavourites()
        tap(row(favourites.findViewById(R.id.love_recycler_view), 1))
        val detail = top<LoveDetailActivity>()
        // Newest first, so row 1 of three is loved[1], and its position is passed on as an extra.
        assertEquals(1, detail.intent.getIntExtra(LoveDetailActivity.POSITION, -1))
        assertEquals(listOf("青春励志", loved[1].content.substringAfter("、")), Host.texts().take(2))
        val icon = detail.findViewById<AppCompatImageView>(R.id.love_detail_sentence_love_view)
        assertEquals(R.mipmap.icon_loved, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun searchListsMatchesAndOpensTheSentences() {
        tap(openHome().findViewById(R.id.main_search_view))
        val search = top<SearchActivity>()
        search.search_keyword_view.setText("励志")
        // Waiting 600 ms lets the search after typing run. The case further down shows that a
        // quick second keystroke replaces the first.
        Host.run(600)
        assertEquals(listOf("奋斗励志", "青春励志"), Host.texts(search.search_recycler_view))

        search.search_keyword_view.setText("没有这个")
        Host.run(600)
        assertEquals(View.VISIBLE, search.search_empty_view.visibility)
        assertEquals(View.GONE, search.search_recycler_view.visibility)

        search.search_keyword_view.setText("语录")
        Host.run(600)
        assertEquals(listOf("友情语录", "亲情语录"), Host.texts(search.search_recycler_view))
        search.search_keyword_view.setText("")
        Host.run(600)
        // An empty keyword clears the results.
        assertEquals(0, search.search_recycler_view.adapter!!.itemCount)

        // Typed quickly: the last keyword is the one searched.
        search.search_keyword_view.setText("人生")
        search.search_keyword_view.setText("人生感")
        Host.run(600)
        assertEquals(listOf("人生感悟"), Host.texts(search.search_recycler_view))

        search.search_keyword_view.setText("人生")
        Host.run(600)
        // Row 1 of the "人生" results opens its pager and closes the search screen.
        tap(row(search.search_recycler_view, 1))
        assertTrue(search.isDestroyed)
        val pager = top<SentenceActivity>()
        assertEquals("人生哲理", pager.sentence_title_view.text.toString())
    }

    @Test
    fun searchButtonCloses() {
        tap(openHome().findViewById(R.id.main_search_view))
        val search = top<SearchActivity>()
        tap(search.search_button_view)
        // The search button closes the screen and returns to Home.
        assertTrue(search.isDestroyed)
        assertTrue(Host.top is MainActivity)
    }
}
