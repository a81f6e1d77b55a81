/*
 * View binding for dialogbox_options that holds only the options ListView, resolved by id from the
 * parentless view tree that inflate builds.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout dialogbox_options. */
class DialogboxOptionsBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * A missing listViewOptions id throws during construction.
     */
    val listViewOptions: ListView = rootView.findViewById(R.id.listViewOptions)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): DialogboxOptionsBinding =
            DialogboxOptionsBinding(inflater.inflate(R.layout.dialogbox_options, null, false))
    }
}
