package app.billing

import android.content.Context
import com.audioRec.pro2.R

/**
 * The representation of auto play
 * product in PlayStore.
 *
 * @see RemoveAdsProduct
 */
class AutoPlayProduct(context: Context) : InAppProduct(context.getString(R.string.auto_play))
{
    /**
     * ProductCatalog.findProductBySku finds this product only by an exact, case-sensitive match.
     */
    override val skuId: String
        get() = "inapp_product_id_auto_play5"
}
