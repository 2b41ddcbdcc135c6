package com.lanralix.android.phrase.entity

import kotlin.jvm.Transient

data class SentenceEntity(
    var id: Long = 0L,
    val catalogId: Long = 0L,
    val detailId: Long = 0L,
    val content: String = "",
    @Transient var catalogName: String = "",
    var isLoved: Boolean = false,
    var updatedAt: Long = 0L,
) {
}
