/*
 * Builds the labelled input views in a Robolectric activity and checks the label, text and error
 * behaviour. EdfInputOutLabel shows errors in its own tvError view and recolours its label.
 * EdfInputInLabel puts the error on its layout instead. The views are built both from an attribute
 * set, as XML inflation would build them, and from code alone.
 */
package com.aldatix.libraries.ui.components.inputs

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.theme.ThemeColors
import com.aldatix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EdfInputOutLabelTest {
    @Test
    fun showsLabelValueAndErrorState() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The attribute set acts like an XML tag with labelText="Name", so the label is expected
        // to come from the attribute and not from code.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.labelText, "Name").build()
        val input = EdfInputOutLabel(activity, attrs)
        input.text = "Ada"
        val label = input.findViewById<TextView>(R.id.label)
        val error = input.findViewById<TextView>(R.id.tvError)
        assertEquals("Name", label.text.toString())
        assertEquals("Ada", input.editText.text.toString())
        // A new input starts with the error view gone.
        assertEquals(View.GONE, error.visibility)

        input.error("Required")
        assertTrue(input.hasError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Required", input.error)
        // The label must take the colour the activity theme resolves for colorError while the
        // error is set.
        assertEquals(ThemeColors.resolve(activity, R.attr.colorError), label.currentTextColor)

        // Clearing the error must hide the error view again.
        input.clearError()
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun inputsBuiltInCodeShowAndClearErrors() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // This input is built from the context alone, with no attributes, so the error path must
        // not depend on any declared attribute.
        val outLabel = EdfInputOutLabel(activity)
        outLabel.error("Required")
        assertEquals(ThemeColors.resolve(activity, R.attr.colorError), outLabel.findViewById<TextView>(R.id.label).currentTextColor)
        outLabel.clearError()
        assertFalse(outLabel.hasError)

        val inLabel = EdfInputInLabel(activity)
        inLabel.error("Required")
        // The in-label variant keeps no separate error view; the message must appear as its
        // layout's error text.
        assertEquals("Required", inLabel.layout.error.toString())
        inLabel.clearError()
        assertFalse(inLabel.hasError)
    }

    @Test
    fun inLabelDeclaredDisabledWithoutTitle() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // enabled="false" as an XML attribute must reach the inner EditText.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.enabled, "false").build()
        val input = EdfInputInLabel(activity, attrs)
        assertFalse(input.editText.isEnabled)
        // With no title attribute, titleText is expected to be the empty string and not null.
        assertEquals("", input.titleText)
    }
}
