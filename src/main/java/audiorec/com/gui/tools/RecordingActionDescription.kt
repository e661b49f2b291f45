/*
 * Holds one bottom-sheet action's id, label and icon resource. toString returns the label, which
 * is what an ArrayAdapter shows, and equality compares all three fields.
 */
package audiorec.com.gui.tools

class RecordingActionDescription(id: Int, label: String, iconRes: Int) {
    private val id: Int = id
    private val label: String = label
    private val iconRes: Int = iconRes

    fun getId(): Int = this.id
    fun getIconRes(): Int = this.iconRes

    override fun toString(): String = label

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is RecordingActionDescription && id==other.id
                && label==other.label
                && iconRes==other.iconRes
    }

    override fun hashCode(): Int {
        var result = id
        // Combines the same three fields that equals compares, using the usual 31 multiplier.
        result = 31 * result + label.hashCode()
        result = 31 * result + iconRes
        return result
    }
}
