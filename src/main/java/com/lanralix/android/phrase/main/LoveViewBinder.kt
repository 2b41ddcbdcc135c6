/*
 * Binds sentence entities into list rows for a MultiType adapter, showing each entity's catalog
 * name and a cleaned-up form of its content, and passes row taps to the supplied listener. The
 * content goes through three steps: the listed watermark strings are removed, the text is cut at
 * the 、 separator when one is present, and HanLP converts it to traditional Chinese unless
 * "is_simple" is true. The preference is read at bind time, so a changed setting shows only on
 * rows bound after the change.
 */
package com.lanralix.android.phrase.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.hankcs.hanlp.HanLP
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.entity.SentenceEntity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

class LoveViewBinder(
    private val itemClickListener: LoveItemClickListener
) : ItemViewBinder<SentenceEntity, LoveViewBinder.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val catalogView: AppCompatTextView = itemView.findViewById(R.id.item_love_catalog_view)
        val descriptionView: AppCompatTextView = itemView.findViewById(R.id.item_love_peom_view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: SentenceEntity) {
        // Strip source site watermarks from the content
        val description = item.content.replace("http://wWw.qqZf.cN/", "")
            .replace("http://wWw.qqZf.cN/", "")
            .replace("[由www.duanmeiwen.com整理]", "")
            .replace("摘自:短美文www.duanmeiwen.com", "")
            .replace("选自：人生格言www.geyanw.com", "")
            .replace("[由www.duanmeiwen.com整理]", "")
            .replace("(www.lz.cn)", "")
        // When the text contains 、, only the part between the first and second 、 is shown, so
        // "1、床前明月光" displays "床前明月光" and "a、b、c" displays "b".
        if (description.contains("、")) {
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                holder.descriptionView.text = description.split("、")[1]
            } else {
                holder.descriptionView.text =
                    HanLP.convertToTraditionalChinese(description.split("、")[1])
            }
        } else {
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                holder.descriptionView.text = description
            } else {
                holder.descriptionView.text = HanLP.convertToTraditionalChinese(description)
            }
        }
        holder.catalogView.text = item.catalogName
        // The click listener is replaced on every bind, so a recycled row reports the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onClick(item)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_show_love, parent, false)
        return ViewHolder(view)
    }

    interface LoveItemClickListener {
        fun onClick(sentenceEntity: SentenceEntity)
    }
}
