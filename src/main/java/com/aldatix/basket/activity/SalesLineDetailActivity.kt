package com.aldatix.basket.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.aldatix.base.BaseActivity

/**
 * Host of [SalesLineEditDialog] for the line given as extra "SalesLineId". When the dialog goes
 * away (updated, deleted or cancelled) the activity finishes with RESULT_OK and the line's id as
 * extra "salesLineId" for its launcher.
 */
class SalesLineDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val salesLineId = intent.getStringExtra("SalesLineId") ?: ""
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f is SalesLineEditDialog && !isChangingConfigurations) {
                    setResult(RESULT_OK, Intent().putExtra("salesLineId", salesLineId))
                    finish()
                }
            }
        }, false)
        if (savedInstanceState == null) {
            SalesLineEditDialog.newInstance(salesLineId).show(supportFragmentManager, SalesLineEditDialog::class.java.simpleName)
        }
    }

    override fun showNotification(message: String?) {
        showToastForNotificationOnActivity(message ?: return)
    }
}
