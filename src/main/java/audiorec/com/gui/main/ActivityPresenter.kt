/*
 * Base presenter that an activity drives through its lifecycle hooks, all empty here, and that
 * fans out billing callbacks. Billing events arrive on the single relay held in listener. A
 * purchase update goes first to the activity, then its SKUs are stored in preferences, then it
 * reaches each registered listener in insertion order. restorePurchases reads the stored set back
 * and hands it to the activity's purchase manager.
 */
package audiorec.com.gui.main

import android.content.res.Configuration
import android.os.Bundle
import com.android.billingclient.api.Purchase
import app.billing.BillingHelper
import app.core.PrefsStore
import java.util.HashSet
import java.util.LinkedList

open class ActivityPresenter<T : PresenterActivity>(protected val activity: T) {

    /**
     * Only one relay exists per presenter, and each callback it receives is repeated to every
     * entry of listeners.
     */
    val listener: BillingHelper.PurchaseListener = ListenerRelay()
    /**
     * Duplicates are kept, so a listener added twice is called twice. Listeners should not add or
     * remove themselves inside a callback, because the relay iterates this list directly.
     */
    private val listeners = LinkedList<BillingHelper.PurchaseListener>()

    // Passes billing callbacks on to the activity and to every registered listener.
    private inner class ListenerRelay : BillingHelper.PurchaseListener {

        override fun onConnected() {
            for (purchaseListener in listeners) {
                purchaseListener.onConnected()
            }
        }

        override fun onPurchasesUpdated(list: MutableList<out Purchase>) {
            activity.onPurchasesUpdated(list)

            // Remember the purchased SKUs so they can be restored later.
            if (!list.isEmpty()) {
                val set = HashSet<String>(list.size)
                var counter = 0
                for (purchase in list) {
                    set.addAll(list[counter++].skus)
                }
                // Only a non-empty update overwrites the stored set. For example, purchases with
                // SKUs [a] and [a, b] store {a, b}.
                PrefsStore.getInstance().putStringSet("saved_purchases_key", set)
            }

            for (purchaseListener in listeners) {
                purchaseListener.onPurchasesUpdated(list)
            }
        }

        override fun onPurchaseError(i: Int, list: MutableList<out Purchase>?) {
            for (purchaseListener in listeners) {
                purchaseListener.onPurchaseError(i, list)
            }
        }
    }

    fun restorePurchases() {
        val purchases = PrefsStore.getInstance().getStringSet("saved_purchases_key")
        activity.purchaseManager!!.restore(purchases)
    }

    fun removeListener(listener: BillingHelper.PurchaseListener?) {
        listeners.remove(listener)
    }

    fun addListener(listener: BillingHelper.PurchaseListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onDestroy() {}
    open fun onPause() {}
    open fun onPostCreate() {}
    open fun onResume() {}
    open fun onStart() {}
    open fun onStop() {}
    open fun onConfigurationChanged(newConfig: Configuration?) {}
    open fun onSaveState(outState: Bundle?) {}
    open fun onRestoreState(savedState: Bundle?) {}

    companion object
}
