package com.lanralix.android.phrase.entity

import kotlin.jvm.Transient

data class CatalogEntity(
    var id: Long = 0L,
    var catalogId: Long = 0L,
    var detailId: Long = 0L,
    val name: String = "",
    @Transient val url: String = ""
) {
}
