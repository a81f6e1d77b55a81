/*
 * Keeps at most one AlertDialog alive in `builder` and offers ready-made dialogs, a bottom-sheet
 * options list, anchored popups, snackbars and toasts on top of it. Each AlertDialog path calls
 * hide() first, which drops the soft keyboard and dismisses the previous dialog, and then builds a
 * fresh KeyAwareAlertDialog, configures its window and shows it. The options sheet is tracked
 * separately in `bottomSheetDialog`, which is non-null only while a sheet is open and blocks a
 * second one. Button listeners either close the dialog and then call the handlers, or leave
 * closing to the caller through hide().
 */
package com.aldatix.libraries.ui.managers

import databinding.DialogboxOptionsBinding
import com.aldatix.R
import utils.IconTintHelper
import app.ui.DialogView as MessageDialogView
import app.ui.Snackbar as SnackBar
import ui.SortType
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.aldatix.libraries.ui.components.dialogs.SelectionDialogView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.ReplaceWith

/**
 * `context` is cast to Activity by the dialog builders, so a non-Activity context fails with
 * ClassCastException on those paths.
 */
class DialogManager(val context: Context ) {

    /**
     * The one dialog this manager currently owns; every builder reassigns it, and hide() acts on
     * whatever it points to.
     */
    private var builder: KeyAwareAlertDialog? = null
    private val snackBar = SnackBar(context)

    /**
     * Shared by show(): reuses the caller's view as the dialog content, with a transparent window
     * background so the view's own shape is visible and an 0.8 dim behind it.
     */
    private fun setCancelableBuilder(view: View,isCancelable:Boolean, isTouchOutSideCancelable:Boolean){
        // Showing a dialog on a finishing Activity can fail with a window token error, so in that
        // case nothing happens and the old dialog is left as it was.
        if(!(context as Activity).isFinishing ){
            // A View can have only one parent; adding a view that is still attached to an earlier
            // dialog would throw IllegalStateException, so it is detached first.
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }

            // Closes any previous dialog before `builder` is overwritten; otherwise the old one
            // would stay on screen with no reference left to dismiss it.
            hide()

            builder = KeyAwareAlertDialog(context)
            builder?.setView(view)
            builder?.setCanceledOnTouchOutside(isTouchOutSideCancelable)

            builder?.setCancelable(isCancelable)
            builder?.window?.decorView?.top = 100
            builder?.window?.decorView?.left = 100

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Window.statusBarColor and Context.getColor exist from API 23, hence the version
                // check.
                builder?.window?.statusBarColor = context.getColor(R.color.dialog_status_bar)
            }
            builder?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            builder?.window?.setDimAmount(0.8f)
            builder?.show()
        }
    }

    /**
     * Same setup as setCancelableBuilder, except that background and dim are set after show() and
     * the window asks for the soft keyboard.
     */
    private fun setCancelableBuilderWithKeyboard(view: View,isCancelable:Boolean, isTouchOutSideCancelable:Boolean){
        if(!(context as Activity).isFinishing ){
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }

            hide()

            builder = KeyAwareAlertDialog(context)
            builder?.setView(view)
            builder?.setCanceledOnTouchOutside(isTouchOutSideCancelable)

            builder?.setCancelable(isCancelable)
            builder?.window?.decorView?.top = 100
            builder?.window?.decorView?.left = 100

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder?.window?.statusBarColor = context.getColor(R.color.dialog_status_bar)
            }

            builder?.show()

            builder?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            builder?.window?.setDimAmount(0.8f)

            // SOFT_INPUT_STATE_ALWAYS_VISIBLE makes the keyboard open when the window gains focus,
            // so the focused EditText can be typed into at once.
            builder?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
    }

    /**
     * Builds a top-anchored, full-width banner dialog from an inflated view; used by
     * showActionToast and showToast.
     */
    private fun showDialogFromInflatedView(
        view: View,
        cancelable: Boolean,
        isCanceledOnTouchOutside: Boolean) {

        hide()

        builder = KeyAwareAlertDialog(context, R.style.LightThemeSelector)
        builder?.setView(view)

        // The animation is set on the live attributes first, so the copy made below carries it
        // into the final layout params.
        builder?.window?.attributes?.windowAnimations = R.style.PopUpAnimation
        // Starts from a copy of the current attributes so only width, height and gravity change:
        // full width, content height, pinned to the top edge.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(builder?.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.TOP

        builder?.window?.attributes = lp
        builder?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        builder?.setCancelable(cancelable)
        builder?.setCanceledOnTouchOutside(isCanceledOnTouchOutside)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder?.window?.statusBarColor = context.getColor(R.color.dialog_status_bar)
        }

        builder?.show()

    }

    /**
     * Both constructors install the same key listener, so the themed and unthemed dialogs behave
     * alike when a key is pressed.
     */
    open class KeyAwareAlertDialog : AlertDialog {
        constructor(context: Context) : super(context) {
            setOnKeyListener { _, keyCode, _ ->
                handleBackKey(this, this, keyCode, )
            }
        }

        constructor(context: Context, themeResId: Int) : super(context, themeResId) {
            setOnKeyListener { _, keyCode, _ ->
                handleBackKey(this, this, keyCode)
            }
        }

        // Never consumes the key event, the back key keeps its default handling
        private  fun handleBackKey(alertDialog: AlertDialog, dialog: DialogInterface, keyCode: Int): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
            }
            return false
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden; `builder` keeps its reference
     * afterwards, so a later call sees isShowing false and returns.
     */
    fun hide(){
        if (builder != null && builder?.isShowing == true) {
            // The decor view's window token identifies the dialog window; HIDE_IMPLICIT_ONLY hides
            // the keyboard unless it was explicitly requested.
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(builder?.window!!.decorView.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)

            builder?.cancel()
            builder?.dismiss()
        }
    }

    /**
     * Defaults make the dialog non-cancelable by back key and by outside touch, so one of its own
     * buttons has to close it.
     */
    fun show(view: View,isCancelable:Boolean = false, isTouchOutsideCancelable:Boolean = false){
        setCancelableBuilder(view,isCancelable,isTouchOutsideCancelable)
    }

    /**
     * The button first closes the banner, then runs closeButtonHandler, so the handler sees no
     * dialog open and may show a new one.
     */
    fun showActionToast(message:String,buttonTitle:String,isCancelable:Boolean = false,
                        isTouchOutsideCancelable:Boolean = false, closeButtonHandler: () -> Unit){

        val view = LayoutInflater.from(context).inflate(R.layout.toast_view, null, true)

        val txMessage = view.findViewById<AppCompatTextView>(R.id.toast_message)
        val txButtonTitle = view.findViewById<AppCompatTextView>(R.id.toast_button)
        txMessage.text = message
        txButtonTitle.text = buttonTitle

        txButtonTitle.setOnClickListener {
            hide()
            closeButtonHandler.invoke()
        }

        showDialogFromInflatedView(view, isCancelable, isTouchOutsideCancelable)
    }

    /**
     * Wraps the caller's view in a MessageDialogView with title and buttons; cancel always closes,
     * while OK closes only if notHideWhenPressedOkButton is false, leaving onOk to call hide()
     * otherwise.
     */
    fun showCancelableViewDialog( title:String, okButtonTitle: String?, view: View,
        isCancelButtonVisible:Boolean = true, isOkButtonVisible:Boolean, isCancelable:Boolean = true,
        isTouchOutsideCancelable:Boolean = true, handlers: DialogHandlers?, notHideWhenPressedOkButton : Boolean = false ){

        val dialogView = MessageDialogView(context)

        dialogView.showCustomView(title,
            isCancelButtonVisible,view,isOkButtonVisible,okButtonTitle)

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        dialogView.btnOk.setOnClickListener {
            if(!notHideWhenPressedOkButton){
                hide()
            }
            handlers?.onOk()
        }

        show(dialogView, isCancelable, isTouchOutsideCancelable)
    }

    /**
     * OK never closes this dialog: it calls onOk and then completion with the current text, and
     * the dialog stays until the caller calls hide() or Cancel is pressed.
     */
    fun showInputDialog( title: String, message: String, okButtonTitle: String?,
        isOkButtonVisible:Boolean = true, isCancelButtonVisible:Boolean = true, inputText:String ="",
        inputHint:String="",inputType:Int?=null, handlers: DialogHandlers?, completion: (String) -> Unit){

        val dialogView = MessageDialogView(context)

        dialogView.showInput(title, isCancelButtonVisible,
            isOkButtonVisible,message,inputHint,inputText)

        okButtonTitle?.let {
            dialogView.btnOk.text = it
        }

        dialogView.btnOk.setOnClickListener {
            handlers?.onOk()
            completion.invoke(dialogView.editText.text.toString())
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        // Selecting and focusing before showing means the keyboard that opens types over the
        // preset text instead of appending to it.
        dialogView.editText.selectAll()
        dialogView.editText.requestFocus()

        inputType?.let {
            dialogView.editText.inputType = it
        }

        // Shown with showWithKeyboard's defaults, so neither back key nor outside touch can close
        // it.
        showWithKeyboard(dialogView)
    }

    /**
     * Two-field version of showInputDialog; completion receives both texts in field order, and
     * only the first field gets focus and selection.
     */
    fun showInputDialogWithTwoInputs(
        title: String, message1: String, message2: String, okButtonTitle: String?,
        isOkButtonVisible: Boolean = true, isCancelButtonVisible: Boolean = true,
        input1Text: String = "", input2Text: String = "", input1Hint: String = "", input2Hint: String = "",
        input1Type: Int? = null, input2Type: Int? = null, handlers: DialogHandlers?, completion: (String, String) -> Unit
    ) {
        val dialogView = MessageDialogView(context)

        dialogView.showTwoInputs(
            title, isCancelButtonVisible, isOkButtonVisible,
            message1, message2, input1Hint, input2Hint, input1Text, input2Text
        )

        okButtonTitle?.let {
            dialogView.btnOk.text = it
        }

        dialogView.btnOk.setOnClickListener {
            handlers?.onOk()
            completion.invoke(dialogView.editText1.text.toString(), dialogView.editText2.text.toString())
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        dialogView.editText1.selectAll()
        dialogView.editText1.requestFocus()

        input1Type?.let {
            dialogView.editText1.inputType = it
        }

        input2Type?.let {
            dialogView.editText2.inputType = it
        }

        showWithKeyboard(dialogView)
    }


    /**
     * Back key always closes this dialog (cancelable is passed as true); both buttons close it
     * before calling their handler.
     */
    fun showMessageDialog( title: String, message: String, okButtonTitle: String?,
        isOkButtonVisible:Boolean = true, isCancelButtonVisible:Boolean = true, handlers: DialogHandlers?,
        isTouchOutsideCancelable:Boolean = true){

        val dialogView = MessageDialogView(context)

        dialogView.showMessage(title, isCancelButtonVisible,
            isOkButtonVisible,message)

        okButtonTitle?.let {
            dialogView.btnOk.text = it
        }

        dialogView.btnOk.setOnClickListener {
            hide()
            handlers?.onOk()
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        show(dialogView, true, isTouchOutsideCancelable)
    }

    /**
     * Opens a bottom sheet listing the options; returns at once if a sheet from an earlier call is
     * still open.
     */
    fun showOptionsDialog(activity: Activity, optionForOptionDialogs: ArrayList<OptionForOptionDialog>,
                          title: String? = null, dismissEnabled: Boolean = true, gravity: Int = Gravity.LEFT,
                          dialogboxOptionsBinding: DialogboxOptionsBinding) {

        if (bottomSheetDialog != null) {return }

        // The Dismiss row is appended to the caller's own list, so it ends up last; it has no
        // selectionCompletion, so clicking it only closes the sheet.
        if (dismissEnabled) {
            optionForOptionDialogs.add(OptionForOptionDialog( activity.getString(R.string.dismiss),
               ContextCompat.getColor(activity,R.color.dismiss_option_text) ))
        }

        bottomSheetDialog = BottomSheetDialog(activity, R.style.OptionsBottomSheetTheme)

        bottomSheetDialog?.apply {
            setContentView(dialogboxOptionsBinding.root)
            setCancelable(true)
            dismissWithAnimation = true

            // Anonymous adapter over the option list; dismissAction closes this sheet and lets the
            // click listener close it without a reference to the dialog.
            val adapter = object : OptionsAdapter() {override val dismissAction: () -> Unit
                get() = {
                    dismiss()
                }

                override fun getCount(): Int {
                    return optionForOptionDialogs.count()
                }

                override fun getOption(position: Int): OptionForOptionDialog {
                    return optionForOptionDialogs[position]
                }

                override fun getItem(position: Int): Any {
                    return optionForOptionDialogs[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, view: View?, parent: ViewGroup): View {
                    val item = optionForOptionDialogs[position]
                    // Reuses the recycled row when ListView passes one, otherwise inflates
                    // optionrow without attaching it, as ListView adds it itself.
                    var layout = view ?: activity.layoutInflater.inflate(R.layout.optionrow, parent, false)

                    val button = layout.findViewById<TextView>(R.id.underlined_textViewOption)
                    val buttonText = item.title
                    val line = layout.findViewById<View>(R.id.underlined_viewLine)
                    button.text = buttonText
                    button.setTextColor(item.colorInt)
                    // The separator is shown under every row but the last: with 3 rows, positions
                    // 0 and 1 show it and position 2 hides it.
                    line.visibility = if (position < optionForOptionDialogs.count() - 1) View.VISIBLE else View.GONE

                    return layout
                }
            }

            dialogboxOptionsBinding.listViewOptions.adapter = adapter

            // A click runs the row's selectionCompletion; a row without one (Dismiss) closes the
            // sheet. Otherwise the sheet stays open unless that callback closes it.
            dialogboxOptionsBinding.listViewOptions.onItemClickListener = AdapterView.OnItemClickListener{parent,view,position,id ->
                var completion = adapter.getOption(position).selectionCompletion
                completion?.invoke(view)

                // The adapter is read back from the AdapterView and type-checked so dismissAction
                // is reachable from inside the listener.
                val listAdapter = parent.adapter
                if (listAdapter is OptionsAdapter) {
                    if (completion == null) listAdapter.dismissAction()
                }
            }

            val container = dialogboxOptionsBinding.root.findViewById<LinearLayout>(R.id.linear_linearlayoutOptions)
            // BottomSheetBehavior.from requires the container to carry a BottomSheetBehavior in
            // its layout params, otherwise it throws IllegalArgumentException.
            val sheetBehavior = BottomSheetBehavior.from(container)

            setOnShowListener {
                // The container's height is known only after layout, so the peek height is set on
                // show, making the sheet open at the full height of its content.
                sheetBehavior.peekHeight = container.height
            }

            // Clearing the field on dismiss is what lets the next showOptionsDialog call open a
            // new sheet.
            setOnDismissListener { bottomSheetDialog = null }
        }

        bottomSheetDialog?.show()
    }

    /**
     * Places a focusable popup next to the anchor on the side given by gravity, centred along the
     * other axis.
     */
    fun showPopupWindow(view:View,gravity:Int,layout:Int, gap:Float){//Gap is in dp

        val popupView: View = LayoutInflater.from(context).inflate(layout, null)
        // Measuring with UNSPECIFIED gives the content its natural size, which the offsets below
        // need before the popup is shown.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val popupWindow = PopupWindow(popupView,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT, true)

        // Screen coordinates of the anchor's top-left corner; showAtLocation with NO_GRAVITY
        // treats x and y as absolute screen positions.
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        val anchorHeight = view.measuredHeight
        val anchorWidth = view.measuredWidth

        val popupWidth = popupWindow.contentView.measuredWidth
        val popupHeight = popupWindow.contentView.measuredHeight

        // The dp gap goes through IconTintHelper.dpToPx before use as an offset.
        val gap = IconTintHelper.dpToPx(gap,context)

        // Only START, END, TOP and BOTTOM match exactly; any other value, Gravity.LEFT included,
        // shows nothing.
        when (gravity) {
            Gravity.START -> {
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] - popupWidth- gap,
                    location[1] + anchorHeight / 2 - popupHeight / 2)
            }

            // Example: anchor at (100, 500) sized 200x40, popup 150x60, gap 8 gives x = 100 + 200
            // + 8 = 308 and y = 500 + 20 - 30 = 490.
            Gravity.END -> {
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] + anchorWidth + gap,
                    location[1] +  anchorHeight / 2 - popupHeight / 2)
            }

            Gravity.TOP -> {
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] + anchorWidth /2 - popupWidth / 2,
                    location[1] - popupHeight - gap)
            }

            Gravity.BOTTOM -> {
                popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] + anchorWidth / 2 - popupWidth / 2,
                    location[1] + anchorHeight + gap)
            }
        }
    }


    /**
     * Non-null only while an options sheet is open; set in showOptionsDialog and cleared by its
     * dismiss listener.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Gives the item click listener typed access to options and to the sheet's dismiss action.
     */
    abstract class OptionsAdapter : BaseAdapter() {
        abstract val dismissAction: () -> Unit
        abstract fun getOption(position: Int): OptionForOptionDialog
    }

    /**
     * A null selectionCompletion makes the row just close the sheet when clicked; a non-null one
     * runs instead and leaves closing to itself.
     */
    data class OptionForOptionDialog(
        val title: String,
        val colorInt: Int, val selectionCompletion: ((View) -> Unit)? = null
    )

    /**
     * Replaces any current dialog with a full-screen overlay of three images animated with
     * durations 1000, 2400 and 3600; it holds `builder`, so hide() removes it.
     */
    fun showProgress( message:String = "", isCancelable:Boolean = false){

        hide()
        val view = LayoutInflater.from(context).inflate(R.layout.progress_view, null, true)
        val imageView1 = view.findViewById<ImageView>(R.id.progress_image1)
        val imageView2 =  view.findViewById<ImageView>(R.id.progress_image2)
        val imageView3 = view.findViewById<ImageView>(R.id.progress_image3)

        imageView1.animation = IconTintHelper.createAnimation(1000)
        imageView2.animation = IconTintHelper.createAnimation(2400)
        imageView3.animation = IconTintHelper.createAnimation(3600)

        /**
         * The message view stays in its layout default state for an empty message and is made
         * visible only when there is text.
         */
        if(message.isNotEmpty()){
            val txtMessage = view.findViewById<TextView>(R.id.progress_message)
            txtMessage.text = message
            txtMessage.visibility = View.VISIBLE
        }

        builder = KeyAwareAlertDialog(context, R.style.LightThemeSelector)
        builder?.setView(view)

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(builder?.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.TOP

        builder?.window?.attributes = lp
        builder?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        builder?.setCancelable(isCancelable)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder?.window?.statusBarColor = context.getColor(R.color.progress_status_bar)
            // The light status bar flag switches status bar icons to a dark tint for contrast with
            // the progress status bar color.
            builder?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        builder?.show()
    }

    /**
     * Shows a selectable list with a search field; OK closes and reports dialogView.selectedItem,
     * Cancel closes and reports the clicked view.
     */
    fun showSelectionRadioDialog(
        title: String = "",
        selectionListItems: List<SortType>,
        selectedItem: SortType?,
        handlers: SelectionHandlers?,
        isOkButtonVisible: Boolean = true,
        isCancelButtonVisible: Boolean = true,
        isTouchOutsideCancelable: Boolean = false,
        showSearchTextField: Boolean? = false
    ) {
        val dialogView = SelectionDialogView(context)

        dialogView.btnOk.setOnClickListener {
            hide()
            handlers?.onOk(dialogView.selectedItem, it)
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel(it)
        }

        val searchEditTextWatcher = object : TextWatcher {
            @RequiresApi(Build.VERSION_CODES.M)
            override fun afterTextChanged(editable: Editable) {
                dialogView.btnClearText.visibility = if (editable.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Each keystroke notifies the handler first, then rebuilds the list from the full
            // selectionListItems, so deleting characters brings items back.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                handlers?.onSearchTextChanged(charSequence.toString())

                // Items without a selection code are always kept
                var filteredList = selectionListItems.filter { item ->
                    containsAny(item.selectionName, charSequence) ||
                            item.selectionCode.isNullOrEmpty() ||
                            item.selectionCode == "NONECODE"
                }


                // filtering = true tells the view the list is a filtered subset; the same title,
                // selection and button flags are passed so the dialog looks unchanged.
                dialogView.setItems(
                    filtering = true,
                    tableListItems = filteredList,
                    title = title,
                    selectedTableSortOption = selectedItem,
                    isOkButtonVisible = isOkButtonVisible,
                    isCancelButtonVisible = isCancelButtonVisible,
                    showSearchTextField = showSearchTextField,
                )
            }

        }

        dialogView.edtSearch.addTextChangedListener(searchEditTextWatcher)

        // Clearing the text fires onTextChanged with an empty query, and containsAny matches every
        // name against it, restoring the full list.
        dialogView.btnClearText.setOnClickListener {
            dialogView.edtSearch.text?.clear()
        }

        // First fill with the full list; the watcher was registered earlier, but this call does
        // not change the search text.
        dialogView.setItems(
            showSearchTextField = showSearchTextField,
            tableListItems = selectionListItems,
            title = title,
            selectedTableSortOption = selectedItem,
            isCancelButtonVisible = isCancelButtonVisible,
            isOkButtonVisible = isOkButtonVisible
        )

        show(dialogView, true, isTouchOutsideCancelable)
    }

    /**
     * Picking a row closes the dialog and passes the item to completion; the back key may close it
     * only when isCancelButtonVisible is true.
     */
    fun showSelectionSingleLineDialog(
        title: String = "",
        selectionListItems: List<SortType>,
        selectedItem: SortType?,
        handlers: SelectionHandlers?,
        isOkButtonVisible: Boolean = false,
        isCancelButtonVisible: Boolean = true,
        isTouchOutsideCancelable: Boolean = true, hideSelectionArrow : Boolean = false,
        completion : (SortType?) -> Unit
    ) {
        val dialogView = SelectionDialogView(context)

        dialogView.btnOk.setOnClickListener {
            hide()
            handlers?.onOk(dialogView.selectedItem, it)
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel(it)
        }

        dialogView.setItemsForSingleLine(
            tableListItems = selectionListItems,
            title = title,
            selectedTableSortOption = selectedItem,
            isCancelButtonVisible = isCancelButtonVisible,
            isOkButtonVisible = isOkButtonVisible, listener = { sortType ->
                hide()
                completion(sortType)
            }, hideSelectionArrow = hideSelectionArrow
        )

        show(dialogView, isCancelButtonVisible, isTouchOutsideCancelable)
    }


    /**
     * Resolves to the two-argument overload, which passes a null button title to SnackBar.show.
     */
    fun showSnackBar(message : String){
        showSnackBar(message,null)
    }

    fun showSnackBar(message: String, buttonTitle:String? = null){
        snackBar.show(message,buttonTitle)
    }
    /**
     * Duration-aware overloads go to SnackBar.display instead of show, optionally with a snack
     * type.
     */
    fun showSnackBar(message: String, buttonTitle:String? = null, duration: Long){
        snackBar.display(message,buttonTitle,duration)
    }
    fun showSnackBar(message: String, buttonTitle:String? = null, duration: Long, snackType: SnackBar.SnackType){
        snackBar.display(message,buttonTitle,duration,snackType)
    }

    @Deprecated("That function will be removed because toast's view is deprecated api 30 and this is buggy for click handlers.", ReplaceWith("showSnackBar(message)"))
    fun showHiddenToast(message:String){
        showHiddenToast(message,null)
    }

    @Deprecated("That function will be removed because toast's view is deprecated api 30 and this is buggy for click handlers.", ReplaceWith("showSnackBar(message, button)"))
    fun showHiddenToast(message:String, buttonTitle:String? = null){
        // The button click calls hide(), which closes this manager's current dialog, not the
        // toast; the toast itself disappears after LENGTH_SHORT.
        val toast = Toast(context)
        val view = LayoutInflater.from(context).inflate(R.layout.toast_view, null, false)
        val messageLabel = view.findViewById<AppCompatTextView>(R.id.toast_message)
        val button = view.findViewById<AppCompatTextView>(R.id.toast_button)
        button.visibility = if (buttonTitle == null) View.GONE else View.VISIBLE

        if(buttonTitle != null) {
            button.text = buttonTitle
            button.setOnClickListener { hide() }
        }

        messageLabel.text = message
        toast.view = view
        toast.setMargin(0f, 0f)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    /**
     * Same banner as showActionToast, but its button only closes the banner and runs no callback.
     */
    fun showToast(
        message: String,
        buttonTitle: String,
        isCancelable: Boolean = false,
        isTouchOutsideCancelable: Boolean = false) {

        val view = LayoutInflater.from(context).inflate(R.layout.toast_view, null, true)

        val txMessage = view.findViewById<AppCompatTextView>(R.id.toast_message)
        val txButtonTitle = view.findViewById<AppCompatTextView>(R.id.toast_button)
        txMessage.text = message
        txButtonTitle.text = buttonTitle

        txButtonTitle.setOnClickListener {
            hide()
        }

        showDialogFromInflatedView(view, isCancelable, isTouchOutsideCancelable)
    }

    /**
     * Non-cancelable by default, like show(), but opens the soft keyboard along with the dialog.
     */
    fun showWithKeyboard(view: View, isCancelable: Boolean = false, isTouchOutsideCancelable: Boolean = false) {
        setCancelableBuilderWithKeyboard(view, isCancelable, isTouchOutsideCancelable)
    }

    /**
     * Multiline input dialog; OK calls onOk and completion with the text but does not close, while
     * either cancel control closes and calls onCancel.
     */
    fun showTextAreaDialog(
        title: String, okButtonTitle: String?, isOkButtonVisible: Boolean = true,
        isCancelButtonVisible: Boolean = true, cancelButtonTitle: String?,
        isCancelBottomButtonVisible: Boolean = false, inputText: String = "",
        inputHint: String = "", withKeyboard : Boolean = false,
        handlers: DialogHandlers?, completion: (String) -> Unit) {

        val dialogView = MessageDialogView(context)

        dialogView.showMultilineInput(title, isCancelButtonVisible,
            isCancelBottomButtonVisible, isOkButtonVisible, inputHint,
            inputText)

        cancelButtonTitle?.let {
            dialogView.cancelButton.text = it
        }

        okButtonTitle?.let {
            dialogView.btnOk.text = it
        }

        // The message line is hidden, so only the title and the text area show.
        dialogView.tvMessage.visibility = View.GONE

        dialogView.btnOk.setOnClickListener {
            handlers?.onOk()
            completion.invoke(dialogView.editText.text.toString())
        }

        dialogView.cancelButton.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        dialogView.btnCancel.setOnClickListener {
            hide()
            handlers?.onCancel()
        }

        // With the keyboard, the text is selected and focused before showing; without it, show()
        // uses its non-cancelable defaults and nothing is focused.
        if(withKeyboard){
            dialogView.editText.selectAll()
            dialogView.editText.requestFocus()

            showWithKeyboard(dialogView)
        }
        else{
            show(dialogView)
        }
    }

    /**
     * Default empty bodies let callers override only the callbacks they need.
     */
    interface DialogHandlers {
        fun onCancel() {}
        fun onOk() {}
    }

    interface SelectionHandlers {
        fun onCancel(view: View?) {}
        fun onOk(selectedItem: SortType?, view: View) {}
        fun onSearchTextChanged(value : String?) {}
    }

    /**
     * True when every space-separated word of the query occurs in target, ignoring case; a null
     * target never matches.
     */
    private fun containsAny(target: String?, query: CharSequence): Boolean {
        if (target == null)
            return false

        // Example: "red car" splits to ["red", "car"]; "Red sports car" contains both and matches,
        // "Red bike" lacks "car" and fails. An empty query gives [""], which every string
        // contains.
        var splittedQueries = query.split(" ")

        var result = true;

        for (a in splittedQueries) {
            var cont = target.contains(a, ignoreCase = true)

            if (cont == false) {
                result = false
                break
            }
        }

        return result
    }
}
