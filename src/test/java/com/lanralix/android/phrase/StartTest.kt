/*
 * Checks the app's cold start under Robolectric. The application class and the counts of catalog
 * and sentence rows already stored in ObjectBox are asserted first. Launching must then lead from
 * LaunchActivity to a single MainActivity that lists the nine category names.
 */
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
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {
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
        // drop(1) leaves out the first text shown, so only the texts after it must equal the nine
        // names, in this order.
        assertEquals(
            listOf("励志语录", "搞笑语录", "人生语录", "情感语录", "经典语录", "伤感语录", "名人语录", "心情语录", "爱情语录"),
            Host.texts().drop(1)
        )
    }
}
