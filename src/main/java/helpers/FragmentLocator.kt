package helpers

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment

/**
 * Finds the fragment that hosts an activity's navigation (its NavHostFragment), if it has one.
 */
object FragmentLocator {
    fun findFragment(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.fragments.firstOrNull { it is NavHostFragment }
}
