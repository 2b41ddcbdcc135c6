package com.lanralix.android.phrase.entity

class LoveEntity(
    var id: Long = 0L,
    var word: String = "",
    val createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    var picUrl: String = "",
    var isLoved: Boolean = false
) {
}
