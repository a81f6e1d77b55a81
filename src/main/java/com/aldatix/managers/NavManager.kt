/*
 * Extension helpers that move between screens by packing a Direction into a Bundle under "params"
 * and navigating to a fixed destination id; some also add a translated "title" entry. The same
 * target screen has a separate destination id for each source screen, so each helper must run
 * while its own source destination is current. Some helpers catch IllegalArgumentException from
 * navigate, print it and stay on the current screen; the others let it reach the caller. Two
 * helpers take the controller from the activity's mainNavHostFragment rather than the fragment's
 * own. Results flow backwards through SavedStateHandle: setBackStackData writes into the previous
 * entry, and getBackStackData observes the same key there once it becomes current.
 */
package com.aldatix.managers

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkRequest
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.basket.activity.SalesLineDetailActivity
import com.aldatix.invoice.InvoicesFragment
import com.aldatix.models.Brand
import com.aldatix.models.Category
import com.aldatix.models.Direction
import com.aldatix.models.Item
import com.aldatix.models.PostedHeader
import com.aldatix.models.SalesLine
import com.aldatix.models.ScreenType
import com.aldatix.order.OrdersFragment
import com.aldatix.order.ParkedOrdersFragment
import java.util.Locale

/**
 * Opens item detail from whatever screen is current, with item, unit, count and camera flag in the
 * Direction and isParent set to false. The action is resolved at runtime from the current label: a
 * label "ItemsFragment" becomes "action_itemsFragment_to_productDetailFragment", so the graph must
 * define an action with exactly that name.
 */
@SuppressLint("ResourceType")
fun presentGlobalItemDetailFragment(itemId: String, unitOfMeasureCode: String, count: String, navController: NavController, fromCamera: Boolean) {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(itemId)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    direction.setFromCamera(fromCamera)
    direction.setCount(count)
    b.putBoolean("isParent", false)
    b.putParcelable("params", direction)
    val label = navController.currentDestination?.label
    // When there is no current destination or it has no label, nothing is navigated.
    label?.let {
        // The action id is looked up by name, built from the current destination's label
        val actionName = "action_${
            it.subSequence(
                0,
                1
            ).toString().lowercase(Locale.ROOT) + it.subSequence(1, it.length).toString()
        }_to_productDetailFragment"
        val actionId =
            EdafApplication.context?.resources?.getIdentifier(
                actionName,
                "id",
                EdafApplication.context?.packageName
            )
        // getIdentifier returns 0 when no id resource has that name, so a label with no matching
        // action leaves the screen unchanged.
        if (actionId!! > 0) {
            navController.navigate(
                actionId,
                b
            )
        }
    }
}
/**
 * Lets a string route carry a Bundle: the route is turned into a deep-link URI and matched against
 * the whole graph.
 */
fun NavController.navigate(
    route: String,
    args: Bundle,
    navOptions: NavOptions? = null,
    navigatorExtras: Navigator.Extras? = null
) {
    // Find the deepLink for the route
    val deepLink = NavDeepLinkRequest.Builder.fromUri(Uri.parse(NavDestination.createRoute(route))).build()
    // matchDeepLink returns null when no destination in the graph matches the URI built from the
    // route.
    val deepLinkMatch = graph.matchDeepLink(deepLink)
    // If it's valid then navigate with the fetched NavDestination's id
    if (deepLinkMatch != null) {
        // The args bundle reaches the destination only on this branch; the fallback call below
        // takes no bundle.
        navigate(deepLinkMatch.destination.id, args, navOptions, navigatorExtras)

    } else {
        //if it's not possible then navigate normally
        navigate(route, navOptions, navigatorExtras)
    }
}
/**
 * Passes the parent id as a plain "parentCategoryId" string rather than inside a Direction, so the
 * categories screen reads it under that key.
 */
fun BaseFragment.presentCategoriesScreenFromCategoriesFragment(parentCategoryId: String) {
    val b = Bundle()
    b.putString("parentCategoryId", parentCategoryId)
    try {
        findNavController().navigate(
            R.id.categoriesFragment,
            b
        )
    } catch (e: IllegalArgumentException) {
        // navigate throws IllegalArgumentException when the destination is not reachable from the
        // current one; the error is printed and the user stays put.
        e.printStackTrace()
    }
}

/**
 * Shares the itemsFragment destination with the previously purchased list; only the ScreenType in
 * forWhat tells the items screen which list to show.
 */
fun BaseFragment.presentFavoriteItemsScreenFromMoreOptionFragment() {
    val direction = Direction()
    direction.setForWhat(ScreenType.Favorite)
    val b = Bundle()
    b.putParcelable("params", direction)
    b.putString("title", TranslationManager.translate("FavoriteItems"))
    findNavController().navigate(
        R.id.itemsFragment,
        b
    )
}

/**
 * The destination receives its child screens inside the Direction; here two invoice filters, Open
 * then Closed, in that order.
 */
fun BaseFragment.presentInvoicesScreenFromMoreOptionFragment() {
    val direction = Direction()
    direction.setFragments(mutableListOf(InvoicesFragment.createFilter(InvoicesFragment.InvoiceStatus.Open), InvoicesFragment.createFilter(
        InvoicesFragment.InvoiceStatus.Closed)))

    val b = Bundle()
    b.putParcelable("params", direction)
    b.putString("title", TranslationManager.translate("Invoices"))
    findNavController().navigate(
        R.id.invoicesFragment,
        b
    )
}

/**
 * Only the item id is set; the unit of measure stays at whatever Direction defaults to.
 */
fun BaseFragment.presentItemDetailFragmentFromSearchFragment(id: String) {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    b.putParcelable("params", direction)
    try {
        findNavController().navigate(
            R.id.itemDetailFragment2,
            b
        )
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}

/**
 * This and the categories and items variants catch IllegalArgumentException; the variants from
 * item detail, order details, parked order detail and today do not, so their failures reach the
 * caller.
 */
fun BaseFragment.presentItemDetailScreenFromBasketFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    try {
        findNavController().navigate(
            R.id.itemDetailFragment,
            b
        )
    } catch (e: IllegalArgumentException) { e.printStackTrace() }
}

fun BaseFragment.presentItemDetailScreenFromCategoriesFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    try {
        findNavController().navigate(
            R.id.itemDetailFragment3,
            b
        )
    } catch (e: IllegalArgumentException) { e.printStackTrace() }
}

/**
 * Targets itemDetailsFragment, the detail-to-detail destination, letting one item detail open
 * another.
 */
fun BaseFragment.presentItemDetailScreenFromItemDetailFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
   findNavController().navigate(
        R.id.itemDetailsFragment,
        b
    )
}

fun BaseFragment.presentItemDetailScreenFromItemsFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    try {
        findNavController().navigate(
            R.id.itemDetailFragment4,
            b
        )
    } catch (e: IllegalArgumentException) { e.printStackTrace() }
}

fun BaseFragment.presentItemDetailScreenFromOrderDetailsFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemDetailsFragment2,
        b
    )
}

fun BaseFragment.presentItemDetailScreenFromParkedOrderDetailFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemDetailFragment5,
        b
    )
}

/**
 * Identifies a campaign line by header number plus line number instead of a unit of measure.
 */
fun BaseFragment.presentItemDetailScreenFromPreOrderCampaignLinesFragment(itemId: String, headerNo: String, lineNo: Int) {
    val b = Bundle()
    val direction = Direction()
    direction.setHeaderNo(headerNo)
    direction.setSelectedItemId(itemId)
    direction.setLineNo(lineNo)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemDetailFragment6,
        b
    )
}

fun BaseFragment.presentItemDetailScreenFromTodayFragment(id: String, unitOfMeasureCode: String = "") {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(id)
    direction.setUnitOfMeasureCode(unitOfMeasureCode)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemDetailFragment7,
        b
    )
}

/**
 * screenType and title may be null and are stored in the Direction as given; unlike the MoreOption
 * helpers, the title goes into the Direction, not a separate "title" entry.
 */
fun BaseFragment.presentItemsScreenFromCategoriesFragment(
    selectedCategoryId: String,
    screenType: ScreenType?,
    title: String? = null
) {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedCategoryId(selectedCategoryId)
    direction.setForWhat(screenType)
    direction.setTitle(title)
    b.putParcelable("params", direction)
    try {
        findNavController().navigate(
            R.id.itemsFragment2,
            b
        )
    } catch (e: IllegalArgumentException) { e.printStackTrace() }
}

/**
 * Filters the items screen by brand code; the brand's other fields are not passed.
 */
fun BaseFragment.presentItemsScreenFromItemDetailFragment(brand: Brand, screenType: ScreenType) {
    val b = Bundle()
    val direction = Direction()
    direction.setBrandCode(brand.code)
    direction.setForWhat(screenType)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemsFragment3,
        b
    )
}

/**
 * Overloaded by the presentItemsScreenFromModal taking a Brand; both use itemsFragment4 and differ
 * only in filling the selected item id or the brand code.
 */
fun BaseFragment.presentItemsScreenFromModal(item: Item, screenType: ScreenType) {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(item.id)
    direction.setForWhat(screenType)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemsFragment4,
        b
    )
}

fun BaseFragment.presentItemsScreenFromProductDetailFragment(item: Item, screenType: ScreenType) {
    val b = Bundle()
    val direction = Direction()
    direction.setSelectedItemId(item.id)
    direction.setForWhat(screenType)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemsFragment5,
        b
    )
}

/**
 * Shares itemsFragment6 with the category-id overload below, which sets a category instead of a
 * ScreenType.
 */
fun BaseFragment.presentItemsScreenFromTodayFragment(screenType: ScreenType) {
    val b = Bundle()
    val direction = Direction()
    direction.setForWhat(screenType)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemsFragment6,
        b
    )
}

/**
 * Uses the activity's main nav host, so it works when the caller sits in a nested host; when the
 * fragment has no activity, nothing happens.
 */
fun BaseFragment.presentOrderDetailsScreenFromPhoneUIHolderFragment(
    postedHeader: PostedHeader,
    title: String,
    limitedFunctionality: Boolean = false
) {
    val direction = Direction()
    direction.setPostedHeader(postedHeader)
    direction.setTitle(title)
    direction.setLimitedFunctionality(limitedFunctionality)
    val b = Bundle()
    b.putParcelable("params", direction)
    activity?.let { activity ->
        val navController = activity.findNavController(R.id.mainNavHostFragment)
        navController.navigate(
            R.id.orderDetailsFragment,
            b
        )
    }
}

/**
 * Reuses the invoicesFragment destination as a generic tab host, passing order and parked order
 * screens in place of invoice filters.
 */
fun BaseFragment.presentOrdersScreenFromMoreOptionFragment() {
    val direction = Direction()
    direction.setFragments(mutableListOf(OrdersFragment.create(), ParkedOrdersFragment.create()))
    val b = Bundle()
    b.putParcelable("params", direction)
    b.putString("title", TranslationManager.translate("Orders"))
    findNavController().navigate(
        R.id.invoicesFragment,
        b
    )
}

/**
 * A parked order opens in basketFragment, identified only by its sales header id, through the
 * activity's main nav host.
 */
fun BaseFragment.presentParkedOrderDetailsScreenFromPhoneUIHolderFragment(salesHeaderId: String, title: String) {
    val direction = Direction()
    direction.setSalesHeaderId(salesHeaderId)
    direction.setTitle(title)
    val b = Bundle()
    b.putParcelable("params", direction)
    activity?.let { activity ->
        val navController = activity.findNavController(R.id.mainNavHostFragment)
        navController.navigate(
            R.id.basketFragment,
            b
        )
    }
}

/**
 * The campaign header number is stored with setHeaderNo; the today variant below does the same but
 * targets a different destination id.
 */
fun BaseFragment.presentPreOrderCampaignLinesScreenFromPreOrderCampaignsFragment(id: String) {
    val b = Bundle()
    val direction = Direction()
    direction.setHeaderNo(id)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.preOrderCampaignLinesFragment2,
        b
    )
}

fun BaseFragment.presentPreOrderCampaignLinesScreenFromTodayFragment(id: String) {
    val b = Bundle()
    val direction = Direction()
    direction.setHeaderNo(id)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.preOrderCampaignLinesFragment3,
        b
    )
}

/**
 * The title goes into the Direction rather than a "title" bundle entry.
 */
fun BaseFragment.presentPreOrderCampaignsScreenFromTodayFragment() {
    val b = Bundle()
    val direction = Direction()
    direction.setTitle(TranslationManager.translate("PreorderCampaigns"))
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.preOrderCampaignsFragment3,
        b
    )
}

fun BaseFragment.presentPreviouslyPurchasedItemsScreenFromMoreOptionFragment() {
    val direction = Direction()
    direction.setForWhat(ScreenType.PreviouslyPurchasedItems)
    val b = Bundle()
    b.putParcelable("params", direction)
    b.putString("title", TranslationManager.translate("AlreadyPurchased"))
    findNavController().navigate(
        R.id.itemsFragment,
        b
    )
}

/**
 * No Direction is built; the privacy screen receives only a title.
 */
fun BaseFragment.presentPrivacyViewScreenFromMoreOptionFragment() {
    val b = Bundle()
    b.putString("title", TranslationManager.translate("PrivacyPolicy"))
    findNavController().navigate(
        R.id.privacyPolicyFragment,
        b
    )
}

/**
 * Forwards this fragment's own params unchanged to the today screen, adding only the title.
 */
fun BaseFragment.presentTodayScreenFromMoreOptionsFragment() {
    val b = Bundle()
    b.putParcelable("params", getParams())
    b.putString("title", TranslationManager.translate("Campaigns"))
    findNavController().navigate(
        R.id.todayFragment,
        b
    )
}

/**
 * Opens an activity rather than a dialog, passing only the sales line id. REORDER_TO_FRONT brings
 * a running instance of the activity forward instead of stacking a new one. When launcher is null,
 * nothing is launched.
 */
fun BaseFragment.showSalesLineDialogFragment(
    salesLine: SalesLine,
    launcher: ActivityResultLauncher<Intent>?
) {
    val intent = Intent(activity, SalesLineDetailActivity::class.java)
    intent.putExtra("SalesLineId", salesLine.id)
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    launcher?.launch(intent)
}

fun BaseFragment.presentItemsScreenFromTodayFragment(selectedCategoryId: String) {
    // Navigates only when a Category with this id exists in Realm; the found object serves as an
    // existence check and only the id is passed on.
    realm.where(Category::class.java).equalTo("id", selectedCategoryId).findFirst()
        ?.let {
            val b = Bundle()
            val direction = Direction()
            direction.setSelectedCategoryId(selectedCategoryId)
            b.putParcelable("params", direction)
            findNavController().navigate(
                R.id.itemsFragment6, b
            )
        }
}

/**
 * Observes key in the current entry's SavedStateHandle for the view's lifetime, so it must be
 * called once the view exists. The value written by setBackStackData on the next screen arrives
 * here when this entry becomes current again; a null value fails the non-null assertion.
 */
fun <T> Fragment.getBackStackData(key: String, result: (T) -> Unit) {
    findNavController()
        .currentBackStackEntry?.savedStateHandle
        ?.getLiveData<T>(key)?.observe(viewLifecycleOwner) { result(it!!) }
}

/**
 * Writes into the previous entry, the screen that called getBackStackData. With doBack false the
 * value is stored but the screen stays; when there is no previous entry the write is skipped, yet
 * the pop still happens.
 */
fun <T : Any> Fragment.setBackStackData(key: String, data: T,doBack:Boolean = true) {
    findNavController()
        .previousBackStackEntry?.savedStateHandle?.set(key, data)
    if(doBack){
        findNavController()
            .popBackStack()
    }
}

fun BaseFragment.presentItemsScreenFromModal(brand: Brand, screenType: ScreenType) {
    val b = Bundle()
    val direction = Direction()
    direction.setBrandCode(brand.code)
    direction.setForWhat(screenType)
    b.putParcelable("params", direction)
    findNavController().navigate(
        R.id.itemsFragment4,
        b
    )
}
