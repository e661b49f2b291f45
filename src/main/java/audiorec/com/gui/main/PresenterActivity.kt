/*
 * Activity base that forwards each lifecycle callback to an optional presenter, always after the
 * framework's own handling. It also holds a billing helper, which it releases on destroy. Purchase
 * listener registration is delegated to the presenter, and the theme id passed to setTheme is
 * recorded for subclasses.
 */
package audiorec.com.gui.main

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import app.billing.BillingHelper

@SuppressLint("Registered")
open class PresenterActivity: AppCompatActivity() {

    /**
     * While this is null, every forwarded hook and listener registration is skipped. A subclass
     * must assign it before calling super.onCreate, or the presenter will not see onCreate.
     */
    var presenter: ActivityPresenter<*>? = null
    var purchaseManager: BillingHelper? = null
    protected var themeId: Int = 0
        private set

    fun addPurchaseListener(listener: BillingHelper.PurchaseListener?) {
        presenter?.addListener(listener)
    }

    fun removePurchaseListener(listener: BillingHelper.PurchaseListener?) {
        presenter?.removeListener(listener)
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        presenter?.onConfigurationChanged(configuration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter?.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
        if (purchaseManager != null) {
            // The helper is released after the presenter's onDestroy, so the presenter can still
            // use it there.
            purchaseManager!!.release()
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        presenter?.onPostCreate()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.onSaveState(outState)
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun setTheme(theme: Int) {
        // The id is stored before super, so themeId holds the last requested theme. It stays 0
        // until setTheme is called.
        this.themeId = theme
        super.setTheme(theme)
    }

    open fun onPurchasesUpdated(purchases: MutableList<out Purchase>) {
    }
}
