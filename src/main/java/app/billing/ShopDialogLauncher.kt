/*
 * Builds the shop rows in onCreateDialog and rebuilds them whenever the activity's BillingHelper
 * reports a connection or purchases while the dialog is started. The helper comes from the host
 * PresenterActivity. Without one, the rows still list the catalog, but they show no prices and no
 * owned marks, and every buy attempt ends in a toast.
 */
package app.billing

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import audiorec.com.gui.main.PresenterActivity
import com.android.billingclient.api.Purchase
import com.audioRec.pro2.R

/**
 * The shop: one row per catalog product (or only the product setProduct names) with its title, its
 * price when the store knows it, and a buy button that starts the purchase through the activity's
 * BillingHelper. Owned products show "purchased" instead of the button.
 */
class ShopDialogLauncher : DialogFragment(), BillingHelper.PurchaseListener {

    private var productsLayout: LinearLayout? = null

    /**
     * Stored in arguments as the class name, so the filter survives recreation; products() then
     * keeps only entries of exactly that class.
     */
    fun setProduct(productClass: Class<out InAppProduct>) {
        arguments = Bundle().apply { putString(PRODUCT_CLASS_KEY, productClass.name) }
    }

    /**
     * Null when the host is not a PresenterActivity or the fragment is detached.
     */
    private val purchaseManager: BillingHelper?
        get() = (activity as? PresenterActivity)?.purchaseManager

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_shop, null, false)
        productsLayout = view.findViewById(R.id.shop_products_layout)
        showProducts()
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.shop)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    override fun onStart() {
        // Listening only from onStart to onStop keeps purchase updates from rebuilding rows of a
        // stopped dialog.
        super.onStart()
        (activity as? PresenterActivity)?.addPurchaseListener(this)
    }

    override fun onStop() {
        (activity as? PresenterActivity)?.removePurchaseListener(this)
        super.onStop()
    }

    private fun products(): List<InAppProduct> {
        // Without a helper a fresh catalog is used, so rows appear but without prices or
        // ownership.
        val catalog = purchaseManager?.getProducts() ?: ProductCatalog(requireContext()).getProducts()
        val productClass = arguments?.getString(PRODUCT_CLASS_KEY) ?: return catalog
        return catalog.filter { it.javaClass.name == productClass }
    }

    private fun showProducts() {
        // Before onCreateDialog sets the layout there is nothing to refresh.
        val layout = productsLayout ?: return
        // Cleared first, so each refresh replaces the rows instead of adding to them.
        layout.removeAllViews()
        val inflater = LayoutInflater.from(layout.context)
        val helper = purchaseManager
        for (product in products()) {
            val row = inflater.inflate(R.layout.shop_item, layout, false)
            row.findViewById<TextView>(R.id.title)!!.text = product.title
            val price = helper?.getPrice(product)
            // Until the store knows the price, the price view keeps the visibility the layout
            // gives it.
            if (price != null) {
                row.findViewById<TextView>(R.id.price)!!.apply {
                    text = price
                    visibility = View.VISIBLE
                }
            }
            val owned = helper != null && helper.isPurchased(product.javaClass)
            row.findViewById<View>(R.id.purchased)!!.visibility = if (owned) View.VISIBLE else View.GONE
            val buyButton = row.findViewById<View>(R.id.buy_button)!!
            buyButton.visibility = if (owned) View.GONE else View.VISIBLE
            // The click looks up the helper again, so one that became available later is used.
            buyButton.setOnClickListener { buy(product) }
            layout.addView(row)
        }
    }

    private fun buy(product: InAppProduct) {
        val helper = purchaseManager
        // Missing helper, unready client or unknown product all end in the same toast.
        if (helper == null || !helper.purchase(product)) {
            Toast.makeText(requireContext(), R.string.purchase_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    override fun onConnected() {
        showProducts()
    }

    override fun onPurchasesUpdated(list: MutableList<out Purchase>) {
        showProducts()
    }

    /**
     * Purchase errors leave the rows as they are.
     */
    override fun onPurchaseError(i: Int, list: MutableList<out Purchase>?) {
    }

    companion object {
        private const val PRODUCT_CLASS_KEY = "product_class"
    }
}
