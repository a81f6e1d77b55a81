package com.aldatix.sortfilter.activities

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.aldatix.R
import com.aldatix.base.BaseActivity

/**
 * Hosts the sort/filter screens. The extra "delegate" (SortAndFilterParams) becomes the arguments
 * of SortFilterMainFragment, which sets RESULT_OK with the edited params on Apply.
 */
class SortFilterMainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sort_filter)
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.navigation.sort_filter_navigation, intent.extras)
            supportFragmentManager.beginTransaction()
                .replace(R.id.sortFilterNavHost, host)
                .setPrimaryNavigationFragment(host)
                .commitNow()
        }
    }

    override fun showNotification(message: String?) {
        message?.let { _dialogManager?.showSnackBar(it) }
    }
}
