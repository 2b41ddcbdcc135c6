package com.lanralix.android.phrase.entity

internal data class Header(val id: Int) {
}
