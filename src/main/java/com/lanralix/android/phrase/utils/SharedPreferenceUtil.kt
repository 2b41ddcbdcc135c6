package com.lanralix.android.phrase.utils

import android.content.Context
import android.content.SharedPreferences

import com.lanralix.android.phrase.app.BeautifulArticleApplication

/**
 * SharedPreference gets and sets the tool class
 *
 * The following two lines demonstrate the secondary encapsulation of object one to one mapping between SharedPreference and object attributes.
 *
 * fun canAddTimes() = SharedPreferenceUtil.getInt(SP_CAN_ADD_TIMES)
 * fun setCanAddTimes(canAddTimes: Int) = SharedPreferenceUtil.put(SP_CAN_ADD_TIMES, canAddTimes)
 */
object SharedPreferenceUtil {
    private val sharedPreferences: SharedPreferences =
        BeautifulArticleApplication.instance.getSharedPreferences("beautiflarticle", Context.MODE_PRIVATE)  //默认为私有文件

    /**
     * put value to SP
     * @param key
     * @param value
     */
    fun put(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).commit()
    }

    /**
     * put value to SP
     * @param key
     * @param value
     */
    fun put(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).commit()
    }

    /**
     * put value to SP
     * @param key
     * @param value
     */
    fun put(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).commit()
    }

    /**
     * put value to SP
     * @param key
     * @param value
     */
    fun put(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).commit()
    }

    /**
     * put value to SP
     * @param key
     * @param value
     */
    fun put(key: String, value: Float) {
        sharedPreferences.edit().putFloat(key, value).commit()
    }

    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, -1)
    }

    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, -1)
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun getFloat(key: String): Float {
        return sharedPreferences.getFloat(key, -1f)
    }

    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

}
