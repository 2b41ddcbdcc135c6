/*
 * Holds the single BoxStore built from the MyObjectBox model. init must run before boxStore is
 * read, because the lateinit property throws if it is read first.
 */
package com.lanralix.android.phrase.app

import android.content.Context
import com.lanralix.android.phrase.entity.MyObjectBox
import io.objectbox.BoxStore
import io.objectbox.Factory
import java.io.InputStream

object ObjectBox {
    lateinit var boxStore: BoxStore

    fun init(context: Context) {
        // the database is seeded from the bundled asset on first creation
        var databaseFactory = Factory<InputStream> {
            context.assets.open("objectbox/data.mdb")
        }

        boxStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .initialDbFile(databaseFactory)
            .build()
    }
}
