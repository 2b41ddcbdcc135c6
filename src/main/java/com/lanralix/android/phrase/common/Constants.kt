/*
 * Shared string keys for a file name, launch and rating counters, flags, one product id and
 * analytics event names. If a value here changes, anything already stored or reported under the
 * old string will no longer match it.
 */
package com.lanralix.android.phrase.common

object Constants {
    const val CONSTANT_FILE_NAME = "beautiflarticle"

    const val START_COUNT = "start_count"
    const val IS_RATING = "is_rating"

    // billing
    const val IS_VIP = "is_vip"
    const val SKU_1_99 = "com.lanralix.android.phrase_1.99"

    // statistics events
    const val EVENT_SEARCH = "event_search"
    const val EVENT_LOVE = "event_love"
    const val EVENT_REMOVE_ADS = "event_remove_ads"
    const val EVENT_MORE_APP = "event_more_app"
    const val EVENT_COPY = "event_copy"
    const val EVENT_SHARE = "event_share"
    const val EVENT_SAVE = "event_save"
    const val EVENT_OPEN_SETTING = "event_open_setting"
    const val EVENT_SEARCH_KEYWORD = "event_search_keyword"
    const val EVENT_REMOVE_ADS_SUCCESS = "event_remove_ads_success"
    const val EVENT_REMOVE_ADS_FAILURE = "event_remove_ads_failure"

    const val IS_SIMPLE = "is_simple"
}
