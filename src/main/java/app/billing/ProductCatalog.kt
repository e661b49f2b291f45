package app.billing

import android.content.Context
import android.text.TextUtils

/**
 * Collection of [InAppProduct]
 * items.
 */
class ProductCatalog(context: Context)
{
    /** Products list  */
    private val products: MutableList<InAppProduct> = mutableListOf()

    /**
     * Get available products.
     *
     * @return In-App products.
     */
    fun getProducts(): List<InAppProduct>
    {
        // Returns a copy, so callers cannot change the catalog.
        return products.toList()
    }

    /**
     * @param itemClass
     * Product Java class.
     * @return In-App product
     * instance.
     */
    fun findProductByClass(itemClass: Class<*>): InAppProduct?
    {
        var result: InAppProduct? = null
        val size = products.size
        for (i in 0 until size)
        {
            val product = products[i]
            // Compares class names ignoring case; the first product in list order wins.
            if (product.javaClass.name.equals(itemClass.name, ignoreCase = true))
            {
                result = products[i]
                break
            }
        }

        return result
    }

    /**
     * Find InApp product by SKU id.
     *
     * @param skuId
     * SKU id.
     *
     * @return In-App product.
     */
    fun findProductBySku(skuId: String): InAppProduct?
    {
        var result: InAppProduct? = null
        val size = products.size
        for (i in 0 until size)
        {
            val p = products[i]
            // TextUtils.equals compares case-sensitively; null is returned when nothing matches.
            if (TextUtils.equals(p.skuId, skuId))
            {
                result = p
                break
            }
        }

        return result
    }

    /**
     * Must stay below the products declaration: Kotlin runs initializers in order, so the list
     * must already exist.
     */
    init
    {
        // Build products list.
        products.add(RemoveAdsProduct(context))
        products.add(DarkThemeProduct(context))
        products.add(AutoPlayProduct(context))
        products.add(ProVersionProduct())
    }
}
