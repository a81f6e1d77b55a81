package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout item_sync_message, one step row of the sync screen. */
class ItemSyncMessageBinding private constructor(private val rootView: View) : ViewBinding {
    val tvMessage: TextView = rootView.findViewById(R.id.tvMessage)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): ItemSyncMessageBinding =
            ItemSyncMessageBinding(inflater.inflate(R.layout.item_sync_message, null, false))
    }
}
