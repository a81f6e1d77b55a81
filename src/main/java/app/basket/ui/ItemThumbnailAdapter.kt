/*
 * Shows one picture per item of a list fixed at construction. Each bind puts back the placeholder
 * and then loads the item's visualUrl when there is one.
 */
package app.basket.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.Item
import helpers.ImageManager

/**
 * A horizontal strip of item pictures.
 */
class ItemThumbnailAdapter(private val items: List<Item>) : RecyclerView.Adapter<ItemThumbnailAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * Resets the picture so a recycled view never shows the previous item's image. Items
         * without a visualUrl keep the placeholder.
         */
        holder.imageView.setImageResource(R.drawable.ic_placeholder)
        items[position].visualUrl?.let { ImageManager.loadImage(holder.imageView, it) }
    }

    override fun getItemCount(): Int = items.size
}
