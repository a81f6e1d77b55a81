/*
 * Feeds a ViewPager2 with one full-page ImageView per visual, built in code rather than inflated;
 * binding loads the visual's URL into it and wires the tap.
 */
package visuals

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import helpers.ImageManager

/**
 * The pages of a banner slider (ViewPager2): one image per visual, cropped to fill the page unless
 * [fitWhole]; a tap hands the page's position to [onClick].
 */
class VisualsAdapter(
    private val fitWhole: Boolean,
    private val visuals: ArrayList<Visual>,
    private val context: Context,
    private val onClick: (position: Int) -> Unit
) : RecyclerView.Adapter<VisualsAdapter.ViewHolder>() {

    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val image = ImageView(context).apply {
            // ViewPager2 requires its pages to fill it, so MATCH_PARENT is needed on both sides.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = if (fitWhole) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(ContextCompat.getColor(context, R.color.border_line))
        }
        return ViewHolder(image)
    }

    override fun getItemCount(): Int = visuals.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Clears the recycled view first, so a visual with no URL or an empty one shows the
        // background colour instead of an earlier page's image.
        holder.image.setImageDrawable(null)
        visuals[position].visualUrl?.takeIf { it.isNotEmpty() }?.let { ImageManager.loadImage(holder.image, it) }
        // The position is read at tap time rather than captured at bind time, so it stays right
        // after moves; it is RecyclerView.NO_POSITION (-1) once the holder is no longer bound.
        holder.image.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }
}
