package com.lanralix.android.phrase.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import kotlin.jvm.Transient

@Entity
data class CatalogEntity(
    @Id var id: Long = 0L,
    var catalogId: Long = 0L,
    var detailId: Long = 0L,
    val name: String = "",
    @Transient val url: String = ""
) {
}
