package com.aldatix.shared.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.google.android.material.tabs.TabLayout

/**
 * A page of tabs: shows the fragments of its params (Direction.fragments) one at a time, each under a
 * tab with its title (orders and parked orders, open and closed invoices).
 */
class PhoneUIHolderFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_phone_ui_holder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored pages come back with the child fragment manager; only a new page adds them.
        if (childFragmentManager.fragments.isEmpty()) {
            val transaction = childFragmentManager.beginTransaction()
            getParams()?.fragments?.forEachIndexed { index, page ->
                transaction.add(R.id.pageContainer, page as Fragment, "page$index")
            }
            transaction.commitNow()
        }
        val tabs = view.findViewById<TabLayout>(R.id.pageTabs)
        pages().forEach { page ->
            val title = (page as? BaseFragment)?.tabTitle ?: page.arguments?.getString(kFragmentTitle)
            tabs.addTab(tabs.newTab().setText(title))
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPage(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        showPage(tabs.selectedTabPosition)
    }

    private fun pages() = childFragmentManager.fragments.sortedBy { it.tag }

    private fun showPage(position: Int) {
        val transaction = childFragmentManager.beginTransaction()
        pages().forEachIndexed { index, page -> if (index == position) transaction.show(page) else transaction.hide(page) }
        transaction.commit()
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}
}
