/*
 * Subclasses supply skuId; BillingHelper and the shop match products by it and by their class.
 */
package app.billing

/**
 * A product sold in the shop: the title shown to the user and the store's SKU id.
 */
abstract class InAppProduct(val title: String)
{
    abstract val skuId: String
}
