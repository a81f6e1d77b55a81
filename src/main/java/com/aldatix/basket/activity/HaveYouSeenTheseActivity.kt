/*
 * Builds a "have you seen these" screen: three tabs of items (recommended, popular, purchased
 * before) inside a composite items navigation graph. Each tab is an ItemsFragment given its own
 * Direction, whose forWhat selects the list and which is marked as belonging to this screen. The
 * three fragments are wrapped in a fourth Direction, which becomes the default "params" argument
 * of the graph. A Continue button leads on to the basket's operations screen and closes this one.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavArgument
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.basket.BasketFragment
import com.aldatix.item.fragment.ItemsFragment
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Direction
import com.aldatix.models.ScreenType
import com.aldatix.shared.views.EdafAppBar
import databinding.HaveYouSeenTheseBinding

class HaveYouSeenTheseActivity : BaseActivity() {
    private lateinit var binding: HaveYouSeenTheseBinding
    private lateinit var fragmentContainer: FragmentContainerView
    lateinit var appBar: EdafAppBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HaveYouSeenTheseBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Each tab's Direction goes under the "params" key of its fragment arguments; tabTitle is
        // the translated tab label.
        val fragment1 = ItemsFragment()
        val bundle1 = Bundle()
        val direction1 = Direction()
        direction1.forWhat = ScreenType.RecommendedItems;
        direction1.forHaveYouSeenThese = true
        bundle1.putParcelable("params", direction1)
        fragment1.arguments = bundle1
        fragment1.tabTitle = TranslationManager.translate("Recommended");
        fragment1.setEmbeddedInPhoneUIHolder(true)

        val fragment2 = ItemsFragment()
        val bundle2 = Bundle()
        val direction2 = Direction()
        direction2.forWhat = ScreenType.PopularItems
        direction2.forHaveYouSeenThese = true
        bundle2.putParcelable("params", direction2)
        fragment2.arguments = bundle2
        fragment2.tabTitle = TranslationManager.translate("Popular");
        fragment2.setEmbeddedInPhoneUIHolder(true)

        val fragment3 = ItemsFragment()
        val bundle3 = Bundle()
        val direction3 = Direction()
        direction3.forWhat = ScreenType.MissedItems
        direction3.forHaveYouSeenThese =true
        bundle3.putParcelable("params", direction3)
        fragment3.arguments = bundle3
        fragment3.tabTitle = TranslationManager.translate("PurchasedBefore");
        fragment3.setEmbeddedInPhoneUIHolder(true)

        val direction4 = Direction()
        // This Direction carries no forWhat; it only carries the tab fragments to the composite
        // destination.
        direction4.fragments = mutableListOf(fragment1, fragment2, fragment3)
        val navHostFragment =
            this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as NavHostFragment
        val navController: NavController = navHostFragment.navController
        val graph = navController.navInflater
            .inflate(R.navigation.composite_items_navigation)
        // Adding the arguments as graph defaults lets the start destination receive the title and
        // params without a separate argument bundle.
        val argumentTitle = NavArgument.Builder().setDefaultValue(
            TranslationManager.translate("HaveYouSeenThese")
        ).build()
        graph.addArgument("title", argumentTitle)
        val argumentParams = NavArgument.Builder().setDefaultValue(direction4).build()
        graph.addArgument("params", argumentParams)
        graph.setStartDestination(R.id.fragment_composite_products)
        // The arguments and start destination are set before the graph is assigned. The order
        // matters because assigning the graph is what navigates to the start destination with
        // those defaults.
        navController.graph = graph

        fragmentContainer = binding.fragmentContainer;
        appBar = binding.appBar
        appBar.backButton.visibility = View.VISIBLE
        appBar.backLayout.setOnClickListener { view: View? ->
            onBackClick(
                this@HaveYouSeenTheseActivity,
                view
            )
        }
        binding.actionLayout.setTexts(null, null, null, null, TranslationManager.translate("Continue"), "", "")
        binding.actionLayout.setHandlers(object : EdfActionLayout.ActionHandlers {
            // The operations screen's result goes on to the basket, which launched this screen.
            override fun primaryButtonHandler() {
                // finish() right after the forwarded launch takes this screen out of the chain, so
                // the operations screen reports back past it.
                startActivity(BasketFragment.operationsIntent(this@HaveYouSeenTheseActivity).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                finish()
            }
        })
        appBar.layoutDivider.visibility = View.GONE
        appBar.searchButton.visibility = View.GONE
        // The base activity's animationLayer and rootView are pointed at this layout's views.
        animationLayer = binding.animationLayer;
        rootView = binding.rootView;
    }

    private fun onBackClick(context: Activity, v: View?) {
        // Closes the activity passed in, which here is always this one.
        context.finish()
    }

    override fun showNotification(notificationMessage: String?) {
        // Throws if the message is null.
        showToastForNotificationOnActivity(notificationMessage!!)
    }
}
