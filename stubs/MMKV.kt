// Stand-in for MMKV (com.tencent.mmkv), whose library is Android-native only: the default store is
// handed on to the SharedPreferences file "mmkv" of the context given to initialize.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mPreferences: SharedPreferences) {
    fun decodeBool(key: String) = mPreferences.getBoolean(key, false)

    fun encode(key: String, value: Boolean): Boolean = mPreferences.edit().putBoolean(key, value).commit()

    companion object {
        private var mDefault: MMKV? = null

        @JvmStatic
        fun initialize(context: Context): String {
            mDefault = MMKV(context.getSharedPreferences("mmkv", Context.MODE_PRIVATE))
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV? = mDefault
    }
}
