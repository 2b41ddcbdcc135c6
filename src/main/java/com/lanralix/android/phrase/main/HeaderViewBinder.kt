/*
 * Draws a Header as a single image from item_catalog, choosing one of nine drawables by Header.id,
 * which CatalogActivity sets from the catalog's catalogId.
 */
package com.lanralix.android.phrase.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.drakeet.multitype.ItemViewBinder
import com.lanralix.android.phrase.R
import com.lanralix.android.phrase.entity.Header

internal class HeaderViewBinder :  ItemViewBinder<Header, HeaderViewBinder.ViewHolder>(){
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: AppCompatImageView = itemView.findViewById(R.id.item_category_image_view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: Header) {
        // Ids 0 through 8 each choose a drawable. Any other id sets nothing, so the image view
        // keeps whatever it showed before, either the layout default or a recycled holder's
        // earlier image.
        when(item.id){
            0 -> {holder.imageView.setImageResource(R.drawable.home_icon_lizhi)}
            1 -> {holder.imageView.setImageResource(R.drawable.home_icon_gaoguai)}
            2 -> {holder.imageView.setImageResource(R.drawable.home_icon_rensheng)}
            3 -> {holder.imageView.setImageResource(R.drawable.home_icon_qinggan)}
            4 -> {holder.imageView.setImageResource(R.drawable.home_icon_jingdian)}
            5 -> {holder.imageView.setImageResource(R.drawable.home_icon_shanggan)}
            6 -> {holder.imageView.setImageResource(R.drawable.home_icon_mingren)}
            7 -> {holder.imageView.setImageResource(R.drawable.home_icon_xinqing)}
            8 -> {holder.imageView.setImageResource(R.drawable.home_icon_aiqing)}
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself; the
        // parent is passed only so the layout params resolve.
        val view = inflater.inflate(R.layout.item_catalog, parent, false)
        return ViewHolder(view)
    }
}
