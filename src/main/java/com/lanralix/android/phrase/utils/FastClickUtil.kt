package com.lanralix.android.phrase.utils

/**
 * 点击过快过滤
 *
 * First of all, add the method to your onCreate()
 * <pre> `
 * fun initAllClickListener() {
 * findViewById(R.id.btn_next).setOnClickListener {
 * if (!isNotFastClick()) return@setOnClickListener
 * //TODO
 * }
 * findViewById(R.id.btn_pre).setOnClickListener {
 * if (!isNotFastClick(2000)) return@setOnClickListener
 * //TODO
 * }
` *   </pre> *
 */
object FastClickUtil {
    private var currentTime = 0L
    private var count = 0
    private const val TIME = 500

    fun isNotFastClick(): Boolean {
        if (Math.abs(System.currentTimeMillis() - currentTime) > TIME) {
            count = 0
            currentTime = System.currentTimeMillis()
            return true
        }
        if (count == 0) {
            currentTime = System.currentTimeMillis()
            count++
        }
        return false
    }

    /**
     *
     * @param time To quick click time
     * @return true = isNotFastClick
     */
    fun isNotFastClick(time: Int = TIME): Boolean {
        if (Math.abs((System.currentTimeMillis() - currentTime)) > time) {
            currentTime = System.currentTimeMillis()
            return true
        }
        currentTime = System.currentTimeMillis()
        return false
    }
}
