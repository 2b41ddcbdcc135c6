/*
 * Draws each CatalogEntity row of the home list. It inflates item_show_catalog, sets the name in
 * simplified or traditional characters, loads a rounded icon chosen by row position, and forwards
 * taps to the MainItemClickListener given in the constructor, which MainActivity implements. The
 * ViewHolder looks up the image and text views once per inflated row, so binding only sets their
 * content.
 */
package com.lanralix.android.phrase.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.drakeet.multitype.ItemViewBinder
import com.hankcs.hanlp.HanLP
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.entity.CatalogEntity
import com.lanralix.android.phrase.utils.FastClickUtil
import com.lanralix.android.phrase.utils.SharedPreferenceUtil

/**
 * The listener is kept for the binder's lifetime and receives the bound item itself, not its
 * position.
 */
class MainViewBinder(private val itemClickListener: MainItemClickListener) : ItemViewBinder<CatalogEntity, MainViewBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: CatalogEntity) {
        // When is_simple is true the name is shown as stored; otherwise HanLP converts it to
        // Traditional Chinese on every bind.
        if (SharedPreferenceUtil.getBoolean("is_simple")) {
            holder.descriptionView.text = item.name
        } else {
            holder.descriptionView.text = HanLP.convertToTraditionalChinese(item.name)
        }
        // The icon depends on adapterPosition, not on any field of the item, so it matches only
        // while the list order follows the nine categories built in MainActivity. Positions
        // outside 0–8 load nothing and keep whatever the ImageView already shows.
        when (holder.adapterPosition) {
            0 -> {
                // RoundedCorners(50) rounds the bitmap with a 50-pixel radius before Glide puts it
                // into the view; every branch uses the same transform.
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_lizhi).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            1 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_gaoguai).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            2 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_rensheng).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            3 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_qinggan).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            4 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_jingdian).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            5 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_shanggan).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            6 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_mingren).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            7 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_xinqing).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
            8 -> {
                Glide.with(holder.itemView.context).load(R.drawable.home_icon_aiqing).apply(RequestOptions.bitmapTransform(RoundedCorners(50))).into(holder.imageView)
            }
        }
        // The listener is replaced on each bind, so a recycled row reports the item it now shows.
        // Taps count only when FastClickUtil.isNotFastClick() returns true.
        holder.itemView.setOnClickListener {
            if (FastClickUtil.isNotFastClick()) {
                itemClickListener.onClick(item)
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = inflater.inflate(R.layout.item_show_catalog, parent, false)
        return ViewHolder(view)
    }


    /**
     * Being inner, each holder keeps a reference to its binder.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: AppCompatImageView = itemView.findViewById(R.id.item_category_image_view)
        val descriptionView: AppCompatTextView = itemView.findViewById(R.id.item_category_description_view)
    }

    /**
     * Sets a background from color0 to color9 for positions 0–9; any other position leaves the
     * background as it was.
     */
    private fun changeBackgroundColor(backgroundView: View, position: Int) {
        when (position) {
            0 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color0))
            }
            1 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color1))
            }
            2 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color2))
            }
            3 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color3))
            }
            4 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color4))
            }
            5 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color5))
            }
            6 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color6))
            }
            7 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color7))
            }
            8 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color8))
            }
            9 -> {
                backgroundView.setBackgroundColor(ContextCompat.getColor(backgroundView.context, R.color.color9))
            }

        }
    }

    /**
     * 自定义点击事件
     */
    interface MainItemClickListener {

        /**
         * 自定义点击事件
         */
        fun onClick(catalogEntity: CatalogEntity)
    }
}
