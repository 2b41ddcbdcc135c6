/*
 * Shows a screen for choosing between simplified and traditional Chinese text and stores the
 * choice as the boolean preference "is_simple". initView restores the saved choice into the radio
 * group. Each later selection stores true for the simple option and false for any other. The back
 * icon closes the screen, with rapid repeat taps ignored.
 */
package com.lanralix.android.phrase.main

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatImageView
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.app.ScopedAppActivity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

class LanuageActivity : ScopedAppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lanuage)
        initView()
    }

    private fun initView() {
        findViewById<AppCompatImageView>(R.id.lanuage_back_view)
            .setOnClickListener {
                if (FastClickUtil.isNotFastClick()) {
                    finish()
                }
            }
        if (SharedPreferenceUtil.getBoolean("is_simple")) {
            findViewById<RadioGroup>(R.id.lanuage_view).check(R.id.simple_view)
        } else {
            findViewById<RadioGroup>(R.id.lanuage_view).check(R.id.fanti_view)
        }
        // The listener is attached after the initial check, so restoring the saved value does not
        // write it back.
        findViewById<RadioGroup>(R.id.lanuage_view)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.simple_view) {
                    SharedPreferenceUtil.put("is_simple", true)
                } else {
                    SharedPreferenceUtil.put("is_simple", false)
                }
            }
    }
}
