/*
 * Drives DialogManager against a real Robolectric activity and reads back what each dialog or
 * popup shows. Each test opens one kind of dialog and then finds the dialog's views through
 * ShadowDialog's latest dialog. It acts the way a user would, by typing, committing keyboard text
 * or clicking rows and buttons, and then checks the values delivered to the handler or callback.
 * JUnit builds a new test instance per test, so each test gets its own activity and manager.
 */
package com.aldatix.libraries.ui.managers

import android.graphics.Color
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.aldatix.R
import databinding.DialogboxOptionsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.view.WindowManagerGlobal
import ui.SortType

@RunWith(RobolectricTestRunner::class)
class DialogManagerTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val manager = DialogManager(activity)

    /**
     * This looks up the most recently shown dialog on every call, so later calls see whichever
     * dialog is now on top.
     */
    private fun shown(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Row is the smallest SortType the selection dialog accepts; contentColor defaults to null.
     */
    private data class Row(
        override val selectionCode: String?, override val selectionName: String?, override val contentColor: Int? = null
    ) : SortType

    @Test
    fun messageDialogShowsTextAndOkCloses() {
        var ok = false
        // Only onOk is overridden. The other handler members stay as the interface provides them.
        manager.showMessageDialog("Title", "Saved", "Yes", handlers = object : DialogManager.DialogHandlers {
            override fun onOk() { ok = true }
        })
        assertEquals("Saved", shown().findViewById<TextView>(R.id.tvMessage).text.toString())
        shown().findViewById<View>(R.id.positiveButton).performClick()
        assertTrue(ok)
        // The positive button must both run onOk and dismiss the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun bottomPopupSitsBelowItsAnchor() {
        val anchor = View(activity)
        // The anchor fills the width and is 100 px tall.
        activity.setContentView(anchor, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100))
        // Idling the main looper lets layout run, so getLocationOnScreen returns the anchor's real
        // position.
        shadowOf(Looper.getMainLooper()).idle()
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        manager.showPopupWindow(anchor, Gravity.BOTTOM, R.layout.toast_view, 0f)
        // The popup is the last window added. With Gravity.BOTTOM, its y must equal the anchor's
        // top plus its 100 px height, so the popup sits directly below the anchor.
        val popup = WindowManagerGlobal.getInstance().windowViews.last().layoutParams as WindowManager.LayoutParams
        assertEquals(location[1] + 100, popup.y)
    }

    @Test
    fun inputDialogReturnsTypedText() {
        var result: String? = null
        // With handlers null, the typed value arrives only through the trailing lambda.
        manager.showInputDialog("Basket", "Quantity", null, handlers = null) { result = it }
        shown().findViewById<EditText>(R.id.editText).setText("12")
        shown().findViewById<View>(R.id.positiveButton).performClick()
        assertEquals("12", result)
    }

    @Test
    fun textAreaDialogTakesTypedLines() {
        var result: String? = null
        manager.showTextAreaDialog("Note", null, cancelButtonTitle = null, handlers = null) { result = it }
        val keyboard = EditorInfo()
        // Building an input connection fills the EditorInfo, which shows the input type a keyboard
        // would receive.
        val typing = shown().findViewById<EditText>(R.id.editText).onCreateInputConnection(keyboard)!!
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType and InputType.TYPE_MASK_CLASS)
        // The text is committed through the input connection, as a keyboard would send it. The
        // newline must survive into the result.
        typing.commitText("Ring first\nBack door", 1)
        shown().findViewById<View>(R.id.positiveButton).performClick()
        assertEquals("Ring first\nBack door", result)
    }

    @Test
    fun radioSelectionFiltersBySearchAndReturnsChosenRow() {
        // The third row has an empty code and sits beside the normal rows.
        val rows = listOf(Row("A", "Alpha one"), Row("B", "Beta two"), Row("", "No code"))
        var chosen: SortType? = null
        manager.showSelectionRadioDialog("Pick", rows, null, object : DialogManager.SelectionHandlers {
            override fun onOk(selectedItem: SortType?, view: View) { chosen = selectedItem }
        }, showSearchTextField = true)
        // The query words are out of order and in a different case from "Beta two". The test
        // expects two child views after filtering, with the first one standing for that row.
        shown().findViewById<EditText>(R.id.edtSearch).setText("two be")
        val list = shown().findViewById<LinearLayout>(R.id.selectionRows)
        assertEquals(2, list.childCount)
        list.getChildAt(0).performClick()
        // The chosen row is delivered only when OK is pressed, not when the row is clicked.
        shown().findViewById<View>(R.id.btnOk).performClick()
        assertEquals(rows[1], chosen)
    }

    @Test
    fun optionsSheetRunsOptionAndDismissRowCloses() {
        var deleted = false
        val options = arrayListOf(DialogManager.OptionForOptionDialog("Delete", Color.RED) { deleted = true })
        // The test inflates the binding itself and passes it in, so it can reach the list view the
        // sheet uses.
        val binding = DialogboxOptionsBinding.inflate(activity.layoutInflater)
        manager.showOptionsDialog(activity, options, dialogboxOptionsBinding = binding)
        shadowOf(Looper.getMainLooper()).idle()
        val list = binding.listViewOptions
        // The manager appends a Dismiss row after the given options, so one option puts Dismiss at
        // index 1.
        assertEquals("Dismiss", (list.adapter.getItem(1) as DialogManager.OptionForOptionDialog).title)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertTrue(deleted)
        // Running an option's action leaves the sheet open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // The looper is idled before the check, so any posted dismissal has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
