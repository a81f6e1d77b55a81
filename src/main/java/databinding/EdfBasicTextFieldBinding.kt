/*
 * View binding for edf_basic_text_field, whose root must be a RelativeLayout. inflate casts the
 * root and resolves the edit text and the start and end icons by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.buttons.edf_button.EdfButton

/** View binding of layout edf_basic_text_field. */
class EdfBasicTextFieldBinding private constructor(private val rootView: RelativeLayout) : ViewBinding {
    /**
     * The same object as the root, exposed under the layout's background name.
     */
    val backgroundLayout: RelativeLayout = rootView
    val editText: AppCompatEditText = rootView.findViewById(R.id.editText)
    val endIcon: EdfButton = rootView.findViewById(R.id.endIcon)
    val startIcon: AppCompatImageView = rootView.findViewById(R.id.startIcon)

    override fun getRoot(): RelativeLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): EdfBasicTextFieldBinding {
            // The parent is used here only to build layout params. The root is added by hand when
            // attachToParent is set, and a null parent with attachToParent true adds nothing. A
            // root that is not a RelativeLayout fails the cast below.
            val root = inflater.inflate(R.layout.edf_basic_text_field, parent, false)
            if (attachToParent) parent?.addView(root)
            return EdfBasicTextFieldBinding(root as RelativeLayout)
        }
    }
}
