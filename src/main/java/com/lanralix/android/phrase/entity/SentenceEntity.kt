package com.lanralix.android.phrase.entity

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import kotlin.jvm.Transient

@Entity
data class SentenceEntity(
    @Id var id: Long = 0L,
    val catalogId: Long = 0L,
    val detailId: Long = 0L,
    val content: String = "",
    @Transient var catalogName: String = "",
    var isLoved: Boolean = false,
    var updatedAt: Long = 0L,
) {
}
