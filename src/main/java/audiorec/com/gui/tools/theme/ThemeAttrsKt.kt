/*
 * Resolves a theme attribute, following references by default, and returns the resolved value's
 * data as a color int.
 */
package audiorec.com.gui.tools.theme

import android.content.Context
import android.util.TypedValue

fun Context.getColorFromAttr(
        attrColor: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true
): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}
