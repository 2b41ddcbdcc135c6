/*
 * Fragment counterpart of ScopedAppActivity: its main-thread coroutine scope is cancelled in
 * onDestroy, and factory() needs BeautifulArticleApplication.instance already set.
 */
package com.lanralix.android.phrase.app

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class ScopedAppFragment: Fragment(), CoroutineScope by MainScope() {
    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    fun factory() = ViewModelProvider.AndroidViewModelFactory(BeautifulArticleApplication.instance)
}
