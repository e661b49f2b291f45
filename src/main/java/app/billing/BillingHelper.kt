/*
 * Connects to Play billing as soon as it is built. When setup succeeds it tells the listener, then
 * asks the store for product details, which fill the price map, and for existing purchases, which
 * go through onPurchasesUpdated like new ones. Ownership is a set of SKUs that purchase reports
 * and restore only add to; isPurchased maps a product class through the catalog to its SKU and
 * checks that set. purchase launches the store flow only when the client is ready and the product
 * has details.
 */
package app.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Knows which catalog products the user owns, over the Play billing library. Nothing is owned
 * until the store reports a purchase (or a saved set is restored); without a store every product
 * stays unpaid.
 */
class BillingHelper(private val activity: Activity, private val listener: PurchaseListener) :
        PurchasesUpdatedListener, BillingClientStateListener {

    interface PurchaseListener {
        fun onConnected()
        fun onPurchasesUpdated(list: MutableList<out Purchase>)
        fun onPurchaseError(i: Int, list: MutableList<out Purchase>?)
    }

    private val catalog = ProductCatalog(activity)
    /**
     * Only grows: restore and purchase reports add to it, and nothing here removes a SKU.
     */
    private val ownedSkus = HashSet<String>()
    /**
     * Keyed by SKU and empty until the details query answers; purchase needs an entry here.
     */
    private val skuDetails = HashMap<String, SkuDetails>()
    private val billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    init {
        billingClient.startConnection(this)
    }

    fun getProducts(): List<InAppProduct> = catalog.getProducts()

    fun getProduct(sku: String): InAppProduct? = catalog.findProductBySku(sku)

    fun findProduct(productClass: Class<*>): InAppProduct? = catalog.findProductByClass(productClass)

    fun isPurchased(productClass: Class<*>): Boolean {
        // A class the catalog does not know counts as not purchased.
        val product = catalog.findProductByClass(productClass) ?: return false
        return ownedSkus.contains(product.skuId)
    }

    fun hasProduct(productClass: Class<*>): Boolean = isPurchased(productClass)

    /** The store's price text, or null while the store has not described the product. */
    fun getPrice(product: InAppProduct): String? = skuDetails[product.skuId]?.price

    /** Marks the SKUs saved from earlier purchases as owned; null means nothing was saved. */
    fun restore(skus: Set<String>?) {
        if (skus != null) {
            ownedSkus.addAll(skus)
        }
    }

    /**
     * Starts the store's purchase flow for the product. Returns false when the store is not
     * connected or does not know the product.
     */
    fun purchase(product: InAppProduct): Boolean {
        val details = skuDetails[product.skuId]
        if (!billingClient.isReady || details == null) {
            return false
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        // True only means the flow launched; the outcome arrives later in onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).responseCode == BillingClient.BillingResponseCode.OK
    }

    fun release() {
        billingClient.endConnection()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // A failed setup only logs: the listener is not called, and products stay unpriced and
        // unowned unless restored.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "billing unavailable: ${result.responseCode} ${result.debugMessage}")
            return
        }
        // onConnected comes before the queries below answer, so getPrice may still return null at
        // that point.
        listener.onConnected()
        // Products with an empty SKU id are left out of the query.
        val skus = catalog.getProducts().map { it.skuId }.filter { it.isNotEmpty() }
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build()
        billingClient.querySkuDetailsAsync(params) { detailsResult, detailsList ->
            if (detailsResult.responseCode == BillingClient.BillingResponseCode.OK && detailsList != null) {
                for (details in detailsList) {
                    skuDetails[details.sku] = details
                }
            }
        }
        // Existing purchases take the same path as new ones, so they are marked owned and
        // acknowledged the same way.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { purchasesResult, purchases ->
            onPurchasesUpdated(purchasesResult, purchases)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.w(TAG, "billing service disconnected")
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancel or other store failure, or a null list, goes to onPurchaseError with the
        // response code.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.onPurchaseError(result.responseCode, purchases)
            return
        }
        // Pending and other unfinished states are left out, so they neither grant ownership nor
        // reach the listener.
        val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.toMutableList()
        for (purchase in purchased) {
            ownedSkus.addAll(purchase.skus)
            // Unacknowledged purchases are acknowledged with their token, and the result is only
            // logged.
            if (!purchase.isAcknowledged && billingClient.isReady) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) { ackResult ->
                    Log.i(TAG, "acknowledged ${purchase.skus}: ${ackResult.responseCode}")
                }
            }
        }
        listener.onPurchasesUpdated(purchased)
    }

    companion object {
        private const val TAG = "BillingHelper"
    }
}
