package app.billing

import android.content.Context
import com.audioRec.pro2.R

/**
 * The simple representation of remove ads
 * product in PlayStore.
 *
 * @see ProVersionProduct
 */
class RemoveAdsProduct(context: Context) : InAppProduct(context.getString(R.string.remove_ads))
{
    val productId: String
        get() = "inapp_product_id_remove_ads2"

    /**
     * Returns productId, so both properties always give the same value.
     */
    override val skuId: String
        get() = productId
}
