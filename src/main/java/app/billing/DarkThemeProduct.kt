package app.billing

import android.content.Context
import com.audioRec.pro2.R

/**
 * The representation of dark theme
 * product in PlayStore.
 *
 * @see RemoveAdsProduct
 */
class DarkThemeProduct(context: Context) : InAppProduct(context.getString(R.string.dark_theme))
{
    /**
     * findProductBySku returns this product only for an exact, case-sensitive match.
     */
    override val skuId: String
        get() = "inapp_product_id_dark_theme2"
}
