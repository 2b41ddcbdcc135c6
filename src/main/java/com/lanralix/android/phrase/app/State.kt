/*
 * Result flag carried by DataModel; SUCCESS is the default.
 */
package com.lanralix.android.phrase.app

enum class State {
    SUCCESS,
    FALIURE
}
