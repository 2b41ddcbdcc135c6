package com.lanralix.android.phrase

import com.lanralix.android.phrase.app.BeautifulArticleApplication
import com.lanralix.android.phrase.app.ObjectBox
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.launch.LaunchActivity
import com.lanralix.android.phrase.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchOpensHomeWithTheNineCategories() {
        assertTrue(RuntimeEnvironment.getApplication() is BeautifulArticleApplication)
        assertEquals(18, ObjectBox.boxStore.boxFor(CatalogEntity::class.java).count())
        assertEquals(134, ObjectBox.boxStore.boxFor(SentenceEntity::class.java).count())

        assertTrue(Host.launch() is LaunchActivity)
        Host.run(100)
        // The app-open ad never fills; after its failure and the 100 ms delay Home comes up.
        Host.run(300)
        assertTrue(Host.top is MainActivity)
        assertEquals(1, Host.activities.size)
        assertEquals(
            listOf("勵志語錄", "搞笑語錄", "人生語錄", "情感語錄", "經典語錄", "傷感語錄", "名人語錄", "心情語錄", "愛情語錄"),
            Host.texts().drop(1)
        )
    }
}
