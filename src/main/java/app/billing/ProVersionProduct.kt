package app.billing

/**
 * The simple representation of Pro version
 * product in PlayStore.
 *
 * @see RemoveAdsProduct
 */
class ProVersionProduct : InAppProduct("AudioRec Pro")
{
    /**
     * findProductBySku only matches this product when given this exact value.
     */
    override val skuId: String
        get() = ""
}
