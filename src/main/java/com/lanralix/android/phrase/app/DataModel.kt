/*
 * Pairs a payload with a State, which defaults to SUCCESS.
 */
package com.lanralix.android.phrase.app

data class DataModel<T>(val state: State = State.SUCCESS, val data: T)
