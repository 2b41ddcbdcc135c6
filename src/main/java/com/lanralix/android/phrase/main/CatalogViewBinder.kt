/*
 * Draws each CatalogEntity as one text row from item_show_main and passes debounced taps to a
 * MainItemClickListener, which CatalogActivity implements to open the next screen.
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
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

class CatalogViewBinder constructor(private val itemClickListener: MainItemClickListener) : ItemViewBinder<CatalogEntity, CatalogViewBinder.ViewHolder>() {

    /**
     * A row reports the entity it is bound to, not its position.
     */
    interface MainItemClickListener {
        fun onClick(catalogEntity: CatalogEntity)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionView: AppCompatTextView = itemView.findViewById(R.id.item_category_description_view)

    }


    override fun onBindViewHolder(holder: ViewHolder, item: CatalogEntity) {
        // The setting is read again on every bind, so rows bound after a change follow the new
        // script choice.
        val isSimple = SharedPreferenceUtil.getBoolean("is_simple")
        if (isSimple) {
            holder.descriptionView.text = item.name
        } else {
            holder.descriptionView.text = HanLP.convertToTraditionalChinese(item.name)
        }
        // The listener is replaced on every bind because holders are recycled; this way a tap
        // always reports the item currently shown.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onClick(item)}
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_show_main, parent, false)
        return ViewHolder(view)
    }
}
