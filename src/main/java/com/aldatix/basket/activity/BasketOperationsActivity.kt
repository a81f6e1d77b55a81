/*
 * Screen for finishing the active sales header from BasketManager: it chooses the shipment method,
 * ship-to address, date, daily priority and note, then parks the order or sends it. onCreate runs
 * prepareUI, prepareVisibility, prepareData and prepareActions in that order. prepareUI binds the
 * views that prepareVisibility reads, and prepareData fills the address list that prepareActions
 * sizes the address icon from. Each choice is written to the header straight away, with quoteType
 * and showroomOrder changed inside a realm transaction. A sent order finishes with RESULT_OK and a
 * "message" extra, and back finishes with RESULT_CANCELED.
 */
package com.aldatix.basket.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.android.volley.VolleyError
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Address
import com.aldatix.models.ListData
import com.aldatix.models.OrderChallenge
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.activities.BarcodeScannerActivity
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.WHFormatter
import com.aldatix.shared.views.EdafAppBar

import databinding.BasketBinding
import utils.IconTintHelper.dpToPx
import ui.SortType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class BasketOperationsActivity : BaseActivity() {

    private lateinit var appBar: EdafAppBar

    lateinit var binding: BasketBinding

    /**
     * Lowest selectable date in epoch milliseconds, taken from a RequestedShipmentDate challenge
     * in validateOrder; null leaves the picker's minimum at the current time.
     */
    private var requiredMinDateTime: Long? = null

    private lateinit var dvdBtnSendOrderShowRoom: LinearLayout
    private lateinit var dvdSelfPickup: LinearLayout
    private lateinit var dvdSelfPickupHall: LinearLayout

    /**
     * Copied from the app setting in onCreate; prepareVisibility reads the setting directly rather
     * than this field.
     */
    private var orderDocumentSelectionType:Int = 0

    /**
     * Şirket ayarlarında siparişler onlineda doğrulanmalı ise true dönecek.
     */
    private var onlineOrderValidationRequired = false

    /**
     * Back always reports RESULT_CANCELED, so the caller can tell it apart from a finished send or
     * park.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Only a scanned code that equals IAMATSHOWROOM after upper-casing turns the order into a
     * showroom order. Any other code, including "" and null, re-checks the radio of the method
     * that was selected before, which unchecks Showroom again.
     */
    private fun completeShowRoomProcess(code: String?) {
        code?.let {
            if (it.uppercase(Locale.getDefault()).contentEquals("IAMATSHOWROOM")) {
                setDocumentType(0, true)

                setSelectedShipmentMethod("Showroom")
                updateDocumentTypeRadioGroup()
            } else updateDocumentTypeRadioGroup()
        } ?: kotlin.run { updateDocumentTypeRadioGroup() }
    }

    /**
     * showroom order shipment tipi içn basket içerisinde açan ekran
     */
    private val showRoomOrder =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            (result?.data)?.let {
                // A missing result, missing data or missing barcode extra all go through
                // completeShowRoomProcess(""), so cancelling the scanner reverts the radio choice.
                if (it.hasExtra("barcode")) {
                    val barcode: String? = it.getStringExtra("barcode")
                    completeShowRoomProcess(barcode)
                } else completeShowRoomProcess("")
            } ?: kotlin.run { completeShowRoomProcess("") }
        }


    /**
     * Type values as used by setSelectedShipmentMethod: 0 for Transport and Showroom, 1 for
     * SelfPickup and 2 for SelfPickupHall; showroom is true only for Showroom and unknown methods.
     */
    private fun setDocumentType(type: Int, showroom: Boolean) {
        realm?.beginTransaction()
        BasketManager.getSalesHeader().quoteType = type
        BasketManager.getSalesHeader().showroomOrder = showroom
        realm?.commitTransaction()
    }

    /**
     * Refreshes the selected address, clears the inputs that do not belong to the new method and
     * writes the document type. Transport keeps the shipping date and address, SelfPickup keeps
     * only the pick-up date, and SelfPickupHall keeps only the hall date. The field is assigned
     * last because updateDocumentTypeRadioGroup reads it to decide which radio to check.
     */
    private fun setSelectedShipmentMethod(value: String) {
        updateSelectedAddress()

        when(value) {
            "Transport" -> {
                binding.pickUpDateInput.setTextValue("")
                binding.hallPickupDateInput.setTextValue("")

                setDocumentType(0, false)
            }
            "Showroom" -> {
                binding.shippingDateInput.setTextValue("")
                binding.addressInput.setTextValue("")
                binding.pickUpDateInput.setTextValue("")
                binding.hallPickupDateInput.setTextValue("")

                setDocumentType(0, true)
            }
            "SelfPickup" -> {
                binding.shippingDateInput.setTextValue("")
                binding.hallPickupDateInput.setTextValue("")
                binding.addressInput.setTextValue("")

                setDocumentType(1, false)
            }
            "SelfPickupHall" -> {
                binding.shippingDateInput.setTextValue("")
                binding.pickUpDateInput.setTextValue("")
                binding.addressInput.setTextValue("")

                setDocumentType(2, false)
            }
            else -> {
                binding.shippingDateInput.setTextValue("")
                binding.addressInput.setTextValue("")
                binding.pickUpDateInput.setTextValue("")
                binding.hallPickupDateInput.setTextValue("")

                setDocumentType(0, true)
            }
        }

        selectedShipmentMethod = value
    }

    /**
     * One of "Transport", "Showroom", "SelfPickup" or "SelfPickupHall"; "" clears the radio group.
     */
    private var selectedShipmentMethod = "Transport"
    /**
     * Filled by prepareData as AddressHeaderEntry, then CustomerAddressEntry, then, only when the
     * customer has ship-to addresses, ShipmentAddressesHeaderEntry followed by those addresses.
     */
    private val selectionShipToAddressList = arrayListOf<SortType>()

    /**
     * DatePicker months are zero-based, as Calendar.set expects, and the time of day stays at the
     * current clock time from getInstance.
     */
    private fun getDateFromDatePicker(datePicker: DatePicker): Date {
        val day = datePicker.dayOfMonth
        val month = datePicker.month
        val year = datePicker.year

        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)
        return calendar.time
    }

    /**
     * The last date confirmed in any of the three date dialogs; each radio change resets it to
     * null, and showWarningAndSendOrder copies it to the header only when it is non-null.
     */
    private var selectedRequestedShipmentDate:Date? = null
    /**
     * Builds a vertical panel holding an optional note and a DatePicker, then shows it in a
     * cancelable dialog. OK stores the picked date and passes it to onDateSelected together with
     * its dd/MM/yyyy text; cancel only calls onCancel.
     */
    private fun showDateSelectionDialog(onDateSelected: (Date, String?) -> Unit, onCancel:() -> Unit, note:String, dialogTitle: String) {
        val container = LinearLayout(this)

        val layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        with(container) {
            orientation = LinearLayout.VERTICAL
            setPaddingRelative(
                dpToPx(16f, this@BasketOperationsActivity),
                dpToPx(16f, this@BasketOperationsActivity),
                dpToPx(16f, this@BasketOperationsActivity),
                dpToPx(16f, this@BasketOperationsActivity)
            )
        }

        // An empty note adds no text view, so the dialog then shows only the picker.
        if(note.isNotEmpty()) {
            val detailRowReason = AppCompatTextView(this)
            detailRowReason.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            with(detailRowReason) {
                setTextColor(ContextCompat.getColor(this@BasketOperationsActivity, R.color.colorTextPrimary))
                setPaddingRelative(
                    dpToPx(0f, this@BasketOperationsActivity),
                    dpToPx(0f, this@BasketOperationsActivity),
                    dpToPx(0f, this@BasketOperationsActivity),
                    dpToPx(12f, this@BasketOperationsActivity)
                )
                gravity = Gravity.CENTER
                text = note
            }
            container.addView(detailRowReason)
        }

        val datePicker = DatePicker(this)
        datePicker.minDate = System.currentTimeMillis()

        // A server threshold replaces the current-time minimum, even when the threshold is earlier
        // than now.
        requiredMinDateTime?.let {
            datePicker.minDate = it
        }

        datePicker.setPaddingRelative(dpToPx(16f, this), dpToPx(0f, this), dpToPx(16f, this), dpToPx(0f, this))
        container.addView(datePicker)

        _dialogManager?.showCancelableViewDialog(dialogTitle, TranslationManager.translate("OK"), container,
            true,true, true, true,
            object : DialogManager.DialogHandlers {
                override fun onOk() {
                    super.onOk()

                    val date = getDateFromDatePicker(datePicker)
                    selectedRequestedShipmentDate = date

                    val result = WHFormatter.dateToString(date, "dd/MM/yyyy")
                    onDateSelected.invoke(date, result)
                }

                override fun onCancel() {
                    super.onCancel()
                    onCancel.invoke()
                }
            }
        )
    }

    /**
     * Checks run in a fixed order: non-positive amount, minimum order amount, network, then a
     * confirmation dialog. Each failed check shows its own dialog and stops the send.
     */
    private fun sendOrder() {
        if( BasketManager.getSalesHeader().amount <=0 ) {
            _dialogManager?.showMessageDialog(
                TranslationManager.translate("Error"),
                TranslationManager.translate("OrderCannotHaveNegativeAmount"),
                TranslationManager.translate("OK"),
                true, false, object : DialogManager.DialogHandlers {
                    override fun onOk() {
                        super.onOk()
                        _dialogManager?.hide()
                    }
                }
            )
            return
        }

        // Applies only when the setting is on and the customer minimum is above zero. For example,
        // a minimum of 100.0 and an amount of 80.0 shows the error with the formatted 100.0; an
        // amount of 100.0 passes. The !! operators throw when the setting, the customer or the
        // minimum is null.
        if(Utils.getAppSetting()?.minimumOrderAmountEnabled!! && Utils.getCustomer()?.minimumOrderAmount!! > 0.0 && BasketManager.getSalesHeader().amount < Utils.getCustomer()?.minimumOrderAmount!!) {
            _dialogManager?.showMessageDialog(
                TranslationManager.translate("Error"),
                TranslationManager.translate("OrderCannotHasLessThanMinimumAmount") +" "+Utils.getMoney(Utils.getCustomer()?.minimumOrderAmount!!),
                TranslationManager.translate("OK"),
                true, false, object : DialogManager.DialogHandlers {
                    override fun onOk() {
                        super.onOk()
                        _dialogManager?.hide()
                    }
                }
            )
            return
        }

        if(!checkNetwork()) return

        _dialogManager?.showMessageDialog(TranslationManager.translate("Basket"), TranslationManager.translate("AreYouSureToSendOrder"), TranslationManager.translate("Yes"), true, true, object : DialogManager.DialogHandlers {
            override fun onOk() {
                super.onOk()
                // validateSalesHeader returns null for a valid header, which continues to the send
                // and leaves onOk through the return; otherwise its text is shown as the error.
                val salesHeaderErrors = BasketManager.validateSalesHeader() ?: kotlin.run {
                    checkMultiUserAndSendOrder()
                    return
                }

                _dialogManager?.showMessageDialog(TranslationManager.translate("Error"), salesHeaderErrors, TranslationManager.translate("OK"), true, false, ErrorDialogCloseListener(this@BasketOperationsActivity))
            }
        })
    }


    /**
     * A multi-user account with at least one stored UserWithoutAccount must pick one first, and
     * that entry's selectionCode becomes the multi-user id. Cancelling the picker sends nothing.
     * Every other user goes straight to the send.
     */
    private fun checkMultiUserAndSendOrder() {
        val userWithoutAccounts = realm?.where(UserWithoutAccount::class.java)?.findAll()

        // The !! throws when there is no current user or the flag is null.
        if(Utils.currentUser?.isMultiUserAccount!! && userWithoutAccounts != null && userWithoutAccounts.size > 0) {
            val dataList: ArrayList<SortType> = arrayListOf<SortType>()
            dataList.addAll(userWithoutAccounts)
            _dialogManager?.showSelectionRadioDialog(
                TranslationManager.translate("PleaseSelectYourUserAccount"),
                dataList,
                null, object : DialogManager.SelectionHandlers {
                    override fun onOk(item: SortType?, view: View) {
                        super.onOk(item, view)
                        // With no item chosen only a toast appears, and the order is not sent.
                        if (item == null) {
                            _dialogManager?.showToast(TranslationManager.translate("PleaseSelectYourUserAccount"), TranslationManager.translate("Close"), true, true)
                            return
                        }

                        BasketManager.setMultiUserId(item.selectionCode)

                        showWarningAndSendOrder()
                    }

                    override fun onCancel(view: View?) {
                        super.onCancel(view)
                    }

                    override fun onSearchTextChanged(text: String?) {
                        super.onSearchTextChanged(text)
                    }
                }, true, true
            )

            return
        }

        showWarningAndSendOrder()
    }

    /**
     * Shows progress, copies the chosen date to the header, then sends it. Success passes the
     * server message, or the translated Success when it is null, to
     * refreshScreenAfterOrderSentWithMessage. Failure hides the progress and shows the message
     * while the screen stays open.
     */
    private fun showWarningAndSendOrder() {

        _dialogManager?.showProgress()

        selectedRequestedShipmentDate?.let {
            BasketManager.setRequestedShipmentDateOfActiveSalesHeader(it)
        }

        BasketManager.sendSalesHeaderToServer(BasketManager.getSalesHeader(), this, null, object : BasketCallback {
            override fun onSuccess(message: String?) {
                _dialogManager?.hide()
                val result = message ?: TranslationManager.translate("Success")
                refreshScreenAfterOrderSentWithMessage(result)
            }

            override fun onFailure(result: BasketManager.BasketResult) {
                _dialogManager?.hide()
                _dialogManager?.showMessageDialog(TranslationManager.translate("Basket"), result.message, TranslationManager.translate("OK"), true, true, null)
            }
        }, conSessionErrorListener)
    }

    /**
     * BasketOperationsActivity da işlemler bittikten sonra çağırılan method.
     * @param message ekranda gösterilecek mesaj.
     */
    private fun refreshScreenAfterOrderSentWithMessage(message:String) {
        // The caller receives the same message text in the "message" extra that the toast shows.
        val resultIntent = Intent()

        resultIntent.putExtra("message", message)
        _toastManager?.show(message)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    @SuppressLint("SimpleDateFormat")
    private fun validateOrder(validate: (String) -> Unit) {
        _dialogManager?.showProgress()
        var orderChallenges: List<OrderChallenge>? = null
        val json = BasketManager.getSalesHeader().getJson(false)
        val salesHeaderJson = JSONObject(json.toString())

        Utils.apiRequest.preValidateOrder(salesHeaderJson) { challenges: List<OrderChallenge>?, errorMessage: String?, volleyError: VolleyError? ->
            if(volleyError != null) conSessionErrorListener.onErrorResponse(volleyError)
            // With a server error message the progress is hidden and the message is shown.
            if(errorMessage != null) {
                _dialogManager?.hide()
                _dialogManager?.showMessageDialog(TranslationManager.translate("Basket"), errorMessage, TranslationManager.translate("OK"), true, true, null)
                return@preValidateOrder
            }

            _dialogManager?.hide()

            if(challenges != null && challenges.isNotEmpty()) {
                orderChallenges = challenges
                challenges.forEach {
                    if(it.name == "RequestedShipmentDate") {
                        var note = it.note

                        if(note == null) note = ""

                        // The threshold text is read as dd-MM-yyyy, and the !! requires every
                        // RequestedShipmentDate challenge to carry one.
                        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")

                        var date = simpleDateFormat.parse(
                            it.threshold!!
                        )

                        requiredMinDateTime = date?.time

                        validate.invoke(note)
                    }
                }
            } else requiredMinDateTime = null
        }
    }

    /**
     * Shows the view with the given id when state is true and removes it from the layout (GONE)
     * when false; a null id or an id not found in the root does nothing.
     */
    private fun checkPermissionForView(state:Boolean, code:Int?) {
        code?.let {
            val view = binding.root.findViewById<View>(it)
            if (state) view?.visibility = View.VISIBLE else view?.visibility = View.GONE
        }
    }

    /**
     * Applies the app settings and header values to optional views, so it must run after prepareUI
     * has bound the dvd fields. An orderDocumentSelectionType of 0 hides both pickup options, 1
     * shows SelfPickup only, and 2 or more shows both. The !! operators throw when settings are
     * missing.
     */
    private fun prepareVisibility() {
        checkPermissionForView(Utils.getAppSetting()?.salesHeaderCommentEnabled!!, binding.noteInput.id)
        checkPermissionForView(Utils.getAppSetting()?.orderDailyPriorityAllowed!!, binding.priorityContainer.id)
        checkPermissionForView(BasketManager.getSalesHeader().discount > 0, binding.discountView.id)

        //vertical bar handler (orderdocumentselectiontype 0 olduğu zaman tüm documenttype lar gizlendi)
        checkPermissionForView((Utils.getAppSetting()?.orderDocumentSelectionType!! >= 1), binding.radioSelfPickup.id)
        checkPermissionForView((Utils.getAppSetting()?.orderDocumentSelectionType!! >= 1), dvdSelfPickup.id)
        checkPermissionForView((Utils.getAppSetting()?.orderDocumentSelectionType!! >= 2), binding.radioSelfPickupHall.id)
        checkPermissionForView((Utils.getAppSetting()?.orderDocumentSelectionType!! >= 2), dvdSelfPickupHall.id)

        checkPermissionForView(Utils.getAppSetting()?.showRoomEnabled!!, binding.radioShowroom.id)

        checkPermissionForView(Utils.getAppSetting()?.showRoomEnabled!!, dvdBtnSendOrderShowRoom.id)

        // Hide the last inner LinearLayout found among the visible groups
        var lastVisibleMainGroup: View? = null

        // The scan reads visibility as set by the calls above, so it has to stay after them. Only
        // LinearLayout children of visible LinearLayout groups are candidates, and the last one
        // found across all groups is hidden.
        val childCount = binding.containerLayout.childCount

        for (i in 0 until childCount) {
            val v = binding.containerLayout.getChildAt(i)

            if (v is LinearLayout) {

                if (v.visibility == View.VISIBLE) {

                    val childCountOfMainGroup = v.childCount

                    for (j in 0 until childCountOfMainGroup) {
                        val x = v.getChildAt(j)

                        if (x is LinearLayout) {
                            lastVisibleMainGroup = x
                        }
                    }
                }
            }
        }


        lastVisibleMainGroup?.visibility = View.GONE
    }

    /**
     * Checking a radio fires the listeners from prepareActions once they are attached. During
     * onCreate this runs before they are attached, so no listener fires then. A value that matches
     * no branch leaves the group unchanged.
     */
    private fun updateDocumentTypeRadioGroup() {
        when(selectedShipmentMethod) {
            "Transport" -> binding.radioTransport.isChecked = true
            "Showroom" -> binding.radioShowroom.isChecked = true
            "SelfPickup" -> binding.radioSelfPickup.isChecked = true
            "SelfPickupHall" -> binding.radioSelfPickupHall.isChecked = true
            "" -> binding.radioGroup.clearCheck()
        }
    }

    private var selectedAddress: SortType? = null

    /**
     * Index 1 is the CustomerAddressEntry added by prepareData, so this requires that list to be
     * filled. Without a matching ship-to address, a customer's last ship-to address is taken when
     * there is one.
     */
    private fun updateSelectedAddress() {
        selectedAddress = selectionShipToAddressList.find {
            (it as? Address)?.code?.contentEquals(BasketManager.getSalesHeader().shipToAddressCode ?: "") == true
        } as? Address ?: selectionShipToAddressList[1] as? SortType
        // So the customer's own address entry stays selected only when the customer has no ship-to
        // addresses. The !! throws when that list is null.
        if(selectedAddress !is Address && Utils.getCustomer()?.shipToAdresses!!.isNotEmpty()) selectedAddress = Utils.getCustomer()?.shipToAdresses?.last()
    }

    /**
     * Values 1 to 100, each with equal code and name. selectedPriority matches the header's
     * dailyPriority and falls back to 1. For example, a dailyPriority of 7 selects
     * ListData("7","7"), while 0 selects "1" and leaves the button subtitle unset.
     */
    private lateinit var priorityList: ArrayList<ListData>
    var selectedPriority: ListData? = null

    private fun prepareData() {
        updateDocumentTypeRadioGroup()

        priorityList = arrayListOf()
        for (i in 1..100) {
            priorityList.add(ListData(i.toString(), i.toString()))
            if(i == BasketManager.getSalesHeader().dailyPriority) selectedPriority = ListData(i.toString(), i.toString())
        }
        if(selectedPriority == null) selectedPriority = ListData("1", "1")


        // Rebuilt from scratch on each call, so the list holds no duplicates.
        selectionShipToAddressList.clear()
        selectionShipToAddressList.add(AddressHeaderEntry())
        selectionShipToAddressList.add(CustomerAddressEntry())
        if(Utils.getCustomer()?.shipToAdresses?.size!! > 0) {
            selectionShipToAddressList.add(ShipmentAddressesHeaderEntry())
            selectionShipToAddressList.addAll(Utils.getCustomer()?.shipToAdresses!!)
        }

        updateSelectedAddress()

        // For type 2 the amounts are shown as "-", and the discount percentage is reset to 0
        // through BasketManager.
        val isQuote = BasketManager.getSalesHeader().type == 2
        binding.amountText.text = if (isQuote) "-" else Utils.getMoneyWith2Digits(BasketManager.getSalesHeader().amount)
        binding.vatText.text = if (isQuote) "-" else Utils.getMoneyWith2Digits(BasketManager.getSalesHeader().vatAmount)
        binding.grossText.text = if (isQuote) "-" else Utils.getMoneyWith2Digits(BasketManager.getSalesHeader().grossAmount)

        if(isQuote) BasketManager.updateDiscountPercentage(realm!!, 0.0)

        // The !! requires the header comment to be non-null.
        binding.noteInput.setText(BasketManager.getSalesHeader().comment!!)

        if(BasketManager.getSalesHeader().dailyPriority != 0) binding.btnPriority.setSubTitle(BasketManager.getSalesHeader().dailyPriority.toString())

        //eğer shipment addres yoksa gidecek ilk adresi set ediyoruz.
        if(BasketManager.getSalesHeader().shipToAddressCode.isNullOrEmpty())
            if(selectedAddress?.selectionCode != null) BasketManager.setShipmentAddressCode(selectedAddress?.selectionCode)

        showSelectedAddress()
    }

    /** The second line of the selected address's name, or the whole name when it has one line. */
    private fun showSelectedAddress() {
        selectedAddress?.let {
            it.selectionName?.let { address ->
                val parts = address.split("\n")
                // Indexing parts[1] throws for a name without a line break, and the catch turns
                // that into the whole name.
                try {
                    binding.addressInput.setTextValue(parts[1])
                } catch (e: Exception) {
                    binding.addressInput.setTextValue(address)
                }
            }
        }
    }

    /**
     * The close button finishes without calling setResult, so the caller gets the platform's
     * default RESULT_CANCELED.
     */
    private fun prepareUI() {
        val title = intent.getStringExtra("appBarTitle")
        appBar = findViewById(R.id.appBar)

        dvdBtnSendOrderShowRoom = findViewById(R.id.dvdBtnSendOrderShowRoom)
        dvdSelfPickup = findViewById(R.id.dvdSelfPickup)
        dvdSelfPickupHall = findViewById(R.id.dvdSelfPickupHall)

        appBar.appBarTitleView.text = title
        appBar.searchButton.visibility = View.GONE
        appBar.menuButton.apply {
            visibility = View.VISIBLE
            setImageDrawable(ContextCompat.getDrawable(this@BasketOperationsActivity, R.drawable.ic_close_black_24dp))
            imageTintList = ContextCompat.getColorStateList(this@BasketOperationsActivity, R.color.appBarIconTint)
            setOnClickListener {
                finish()
            }
        }
        appBar.backLayout.visibility = View.GONE

        // Only an explicit true hides Park; a null setting keeps it visible.
        binding.btnPark.visibility = if(Utils.getAppSetting()?.parkOrderDisabled == true) View.GONE else View.VISIBLE

        TranslationManager.translateButton(binding.btnPark)
        TranslationManager.translateButton(binding.btnSendOrder)
        TranslationManager.translateTitle(binding.btnPriority)

        binding.radioSelfPickup.text = TranslationManager.translate("SelfPickup")
        binding.radioSelfPickupHall.text= TranslationManager.translate("SelfPickupHall")
        binding.radioShowroom.text = TranslationManager.translate("SendOrderShowroom")
        binding.radioTransport.text = TranslationManager.translate("Transport")

        // Both pickup panels start hidden, and their radio listeners show them when checked.
        binding.layoutSelfPickup.visibility = View.GONE
        binding.layoutSelfPickupHall.visibility = View.GONE

        binding.addressInput.hint = TranslationManager.translate("ShipmentAdress")
        binding.shippingDateInput.hint = TranslationManager.translate("ShippingDate")
        binding.pickUpDateInput.hint = TranslationManager.translate("PickUpDate")
        binding.hallPickupDateInput.hint = TranslationManager.translate("HallPickupDate")
        binding.noteInput.hint = TranslationManager.translate("TapToEditNote")
    }

    private fun prepareActions() {
        binding.noteInput.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every edit of the note is written to the active header at once, so no separate save
            // step is needed.
            override fun afterTextChanged(s: Editable?) {
                BasketManager.setCommentOfActiveSalesHeader(s.toString())
            }
        })

        binding.btnPriority.setOnClickListener {
            _dialogManager?.showSelectionRadioDialog(
                TranslationManager.translate("DailyPriority"),
                priorityList, selectedPriority, PrioritySelectionListener(this)
            )
        }

        binding.btnPark.setOnClickListener {
            _dialogManager?.showMessageDialog(
                TranslationManager.translate("Basket"),
                TranslationManager.translate("AreYouSureToParkOrder"),
                TranslationManager.translate("Yes"),
                true, true, ParkOrderDialogListener(this)
            )
        }

        binding.btnSendOrder.setOnClickListener {
            sendOrder()
        }

        // Choosing Showroom does not change the header here. The scanner result in showRoomOrder
        // decides whether it is kept or reverted.
        binding.radioShowroom.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {

                selectedRequestedShipmentDate = null

                val intent = Intent(this, BarcodeScannerActivity::class.java).apply {
                    putExtra("keepLatestFlashStatus", true)
                    putExtra("Page_Title", TranslationManager.translate("Barcode"))
                    putExtra("Page_Message", TranslationManager.translate("PleaseScanTheShowroomBarcode"))
                }

                showRoomOrder.launch(intent)
            }
        }

        binding.radioTransport.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {

                selectedRequestedShipmentDate = null

                binding.layoutTransport.visibility = View.VISIBLE

                setSelectedShipmentMethod("Transport")
                showSelectedAddress()
            } else binding.layoutTransport.visibility = View.GONE
        }

        // The end icon appears only when the list holds more than its two fixed entries, which
        // means the customer has ship-to addresses.
        if(selectionShipToAddressList.size > 2)binding.addressInput.endIcon.visibility = View.VISIBLE
        else binding.addressInput.endIcon.visibility = View.GONE

        binding.addressInput.setOnClickListener {
            _dialogManager?.showSelectionRadioDialog(
                TranslationManager.translate("ShipmentAdress"),
                selectionShipToAddressList, selectedAddress, object : DialogManager.SelectionHandlers {
                    // The heading rows have no code and choose nothing.
                    override fun onOk(item: SortType?, view: View) {
                        if (item?.selectionCode.isNullOrEmpty()) return
                        selectedAddress = item
                        BasketManager.setShipmentAddressCode(item?.selectionCode)
                        showSelectedAddress()
                    }
                }
            )
        }

        // With online validation the picker opens only from validateOrder's callback, with the
        // server note and minimum date. Without it the picker has no note, and its minimum is the
        // current time or any threshold left from an earlier validation. The other two date inputs
        // follow the same pattern.
        binding.shippingDateInput.setOnClickListener {

            if(onlineOrderValidationRequired) {
                validateOrder {
                    showDateSelectionDialog({ _, s ->
                        s?.let {
                            binding.shippingDateInput.setTextValue(it)
                        }
                    }, {}, it, TranslationManager.translate("ShippingDate"))
                }
            } else showDateSelectionDialog({ _, s ->
                s?.let {
                    binding.shippingDateInput.setTextValue(it)
                }
            }, {}, "", TranslationManager.translate("ShippingDate"))
        }

        binding.radioSelfPickup.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedRequestedShipmentDate = null
                binding.layoutSelfPickup.visibility = View.VISIBLE
                setSelectedShipmentMethod("SelfPickup")
            } else binding.layoutSelfPickup.visibility = View.GONE
        }

        binding.radioSelfPickupHall.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedRequestedShipmentDate = null
                binding.layoutSelfPickupHall.visibility = View.VISIBLE
                setSelectedShipmentMethod("SelfPickupHall")
            } else binding.layoutSelfPickupHall.visibility = View.GONE
        }

        binding.pickUpDateInput.setOnClickListener {

            if(onlineOrderValidationRequired) {
                validateOrder {
                    showDateSelectionDialog({ _, s ->
                        s?.let {
                            binding.pickUpDateInput.setTextValue(it)
                        }
                    }, {}, it, TranslationManager.translate("PickUpDate"))
                }
            } else showDateSelectionDialog({ _, s ->
                s?.let {
                    binding.pickUpDateInput.setTextValue(it)
                }
            }, {}, "", TranslationManager.translate("PickUpDate"))
        }
        binding.hallPickupDateInput.setOnClickListener {

            if(onlineOrderValidationRequired) {
                validateOrder {
                    showDateSelectionDialog({ _, s ->
                        s?.let {
                            binding.hallPickupDateInput.setTextValue(it)
                        }
                    }, {}, it, TranslationManager.translate("HallPickupDate"))
                }
            } else showDateSelectionDialog({ _, s ->
                s?.let {
                    binding.hallPickupDateInput.setTextValue(it)
                }
            }, {}, "", TranslationManager.translate("HallPickupDate"))
        }
    }


    /**
     * _dialogManager is created before the prepare steps because they and the listeners use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = BasketBinding.inflate(layoutInflater)
        setContentView(binding.root)

        _dialogManager = DialogManager(this)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        orderDocumentSelectionType = Utils.getAppSetting()?.orderDocumentSelectionType!!
        // A missing setting counts as false, so dates are then picked without server validation.
        onlineOrderValidationRequired = Utils.getAppSetting()?.onlineOrderValidationRequired ?: false

        prepareUI()
        prepareVisibility()
        prepareData()
        prepareActions()
    }

    /**
     * The notification is not shown on this screen; its text and the flag value 2 are saved to
     * globals for later handling.
     */
    override fun showNotification(notificationMessage: String?) {
        Utils.saveToGlobals("openAfterNotification", 2)
        Utils.saveToGlobals("notificationMessage", "$notificationMessage")
    }
}
