/*
 * Binds sentence entities into rows of a multitype RecyclerView list. Each bind cleans the text,
 * shows it in simplified script or converted to traditional script according to a stored
 * preference, sets the love icon from the item's state, and picks one of nine card backgrounds by
 * position. Taps on the row and its action buttons pass a fast-click guard and are forwarded to
 * the MainItemClickListener given at construction. Listeners are set again on every bind, so each
 * one captures the item currently bound to that recycled holder.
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

class SentenceViewBinder(private val itemClickListener: MainItemClickListener) :
    ItemViewBinder<SentenceEntity, SentenceViewBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: SentenceEntity) {
        // Strip source-site watermarks from the sentence text
        val text = item.content
            .replace("http://wWw.qqZf.cN/", "")
            .replace("http://wWw.qqZf.cN/", "")
            .replace("[由www.duanmeiwen.com整理]", "")
            .replace("摘自:短美文www.duanmeiwen.com", "")
            .replace("选自：人生格言www.geyanw.com", "")
            .replace("[由www.duanmeiwen.com整理]", "")
            .replace("(www.lz.cn)", "")
        // When the text contains the enumeration comma, only the segment after the first one is
        // shown. For example, "3、abc" shows "abc", and "a、b、c" shows "b". If the comma is the last
        // character, the segment is empty.
        if (text.contains("、")) {
            // The "is_simple" preference keeps the stored text as it is. Otherwise HanLP converts
            // the shown segment to traditional characters on every bind.
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                holder.contentView.text = text.split("、")[1]
            } else {
                holder.contentView.text = HanLP.convertToTraditionalChinese(text.split("、")[1])
            }
        } else {
            if (SharedPreferenceUtil.getBoolean("is_simple")) {
                holder.contentView.text = text
            } else {
                holder.contentView.text = HanLP.convertToTraditionalChinese(text)
            }
        }
        // The top drawable reflects the love state, and the other three sides are cleared with 0.
        if (item.isLoved) {
            holder.loveView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.details_icon_loved,
                0,
                0
            )
        } else {
            holder.loveView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.details_icon_love,
                0,
                0
            )
        }
        // Every click goes through FastClickUtil.isNotFastClick, so rapid repeat taps are dropped
        // before they reach the listener.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onClick(item)
            }
        }
        holder.saveView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                // Save and share receive the coloured centre view rather than the item, so the
                // caller works with what is drawn on screen.
                itemClickListener.onSaveClick(holder.centerView)
            }
        }
        holder.shareView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onShareClick(holder.centerView)
            }
        }
        holder.loveView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                // The adapter position is passed so the caller can refresh just this row after
                // toggling the love state.
                itemClickListener.onLoveClick(item, holder.adapterPosition)
            }
        }
        holder.copyView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onCopyClick(item)
            }
        }
        // The modulo cycles the nine backgrounds. Position 10 gives 1, which selects result_bg_2.
        // If adapterPosition is -1, Kotlin's remainder is -1, no branch matches, and the previous
        // background stays.
        changeBackgroundColor(holder.centerView, holder.adapterPosition % 9)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: SentenceEntity,
        payloads: List<Any>
    ) {
        super.onBindViewHolder(holder, item, payloads)
        // An empty payload list leads to a full rebind through the two-argument overload. A
        // non-empty list skips that call here.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, item)
        }
    }

    /**
     * Indexes outside 0 to 8 fall through the when without changing the background.
     */
    private fun changeBackgroundColor(itemView: View, position: Int) {
        when (position) {
            0 -> itemView.setBackgroundResource(R.drawable.result_bg_1)
            1 -> itemView.setBackgroundResource(R.drawable.result_bg_2)
            2 -> itemView.setBackgroundResource(R.drawable.result_bg_3)
            3 -> itemView.setBackgroundResource(R.drawable.result_bg_4)
            4 -> itemView.setBackgroundResource(R.drawable.result_bg_5)
            5 -> itemView.setBackgroundResource(R.drawable.result_bg_6)
            6 -> itemView.setBackgroundResource(R.drawable.result_bg_7)
            7 -> itemView.setBackgroundResource(R.drawable.result_bg_8)
            8 -> itemView.setBackgroundResource(R.drawable.result_bg_9)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // The parent is passed for layout parameters, and false leaves attaching to the
        // RecyclerView.
        val rootView = inflater.inflate(R.layout.item_show_sentence, parent, false)
        return ViewHolder(rootView)
    }

    /**
     * Child views are looked up once when the holder is created and are then reused on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentView: AppCompatTextView =
            itemView.findViewById(R.id.item_sentence_text_view)
        val saveView: AppCompatTextView =
            itemView.findViewById(R.id.item_sentence_save_view)
        val shareView: AppCompatTextView =
            itemView.findViewById(R.id.item_sentence_share_view)
        val loveView: AppCompatTextView =
            itemView.findViewById(R.id.item_sentence_love_view)
        val centerView: View = itemView.findViewById(R.id.sentence_center_view)
        val copyView: AppCompatTextView =
            itemView.findViewById(R.id.item_sentence_copy_view)
    }

    /**
     * Item taps and copy receive the entity, love also receives its position, and share and save
     * receive only a view.
     */
    interface MainItemClickListener {
        fun onClick(sentenceEntity: SentenceEntity)
        fun onLoveClick(sentenceEntity: SentenceEntity, position: Int)
        fun onCopyClick(sentenceEntity: SentenceEntity)
        fun onShareClick(view: View)
        fun onSaveClick(view: View)
    }
}
