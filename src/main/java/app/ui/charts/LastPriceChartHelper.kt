package app.ui.charts

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.shared.utils.Utils
import kotlin.math.roundToInt

/**
 * Draws an item's last price into a layout: its date and price, and a bar as long as that price
 * against the item's current price in the same unit.
 */
class LastPriceChartHelper private constructor() {

    /** Returns the number of views drawn: 0 when there is no last price. */
    fun drawChart(context: Context, item: Item, lastPrice: LastPrice?, container: LinearLayout, textSizeSp: Float): Int {
        container.removeAllViews()
        lastPrice ?: return 0
        val unit = item.itemUnitOfMeasures?.firstOrNull { it.code == lastPrice.unitOfMeasureCode }
            ?: item.objSalesunitOfMeasure
        val current = unit?.let { item.getActualPrice(it, 1.0) }?.takeIf { it > 0.0 }
        container.addView(TextView(context).apply {
            textSize = textSizeSp
            text = "${TranslationManager.translate("LastPrice")}: ${lastPrice.date.take(10)}  " +
                    "${Utils.getMoney(lastPrice.price)} / ${unit?.presentationName ?: lastPrice.unitOfMeasureCode ?: ""}"
        })
        val widthDp = 120f * ((current?.let { lastPrice.price / it } ?: 1.0).coerceIn(0.05, 2.0)).toFloat()
        container.addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.last_price_bar))
            layoutParams = LinearLayout.LayoutParams(
                Utils.convertDpToPixel(widthDp, context).roundToInt(),
                Utils.convertDpToPixel(6f, context).roundToInt()
            )
        })
        return container.childCount
    }

    companion object {
        @JvmStatic
        val instance = LastPriceChartHelper()
    }
}
