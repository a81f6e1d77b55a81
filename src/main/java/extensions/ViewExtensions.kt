package extensions

import android.content.res.ColorStateList
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat

/** Tints the image with a colour int. */
fun ImageView.tint(color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

/** Tints the image with a colour resource. */
fun ImageView.applyTint(colorRes: Int) {
    imageTintList = ContextCompat.getColorStateList(context, colorRes)
}

fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}
