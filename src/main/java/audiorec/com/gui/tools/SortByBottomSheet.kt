/*
 * Shows the six sort orders as a single-choice checked list in a bottom sheet and reports the
 * picked one. onCreate turns the "sort_key" argument (a sort type) into a row position before
 * onCreateView runs, so the row can be checked once the list is built. A tap turns the row back
 * into a sort type and hands it to the hosting activity's presenter, if that presenter implements
 * SortSelectedListener. The sheet then closes.
 */
package audiorec.com.gui.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import audiorec.com.gui.main.PresenterActivity
import com.audioRec.pro2.R

class SortByBottomSheet : BottomSheetFragmentBase() {

    override fun getMainLayout(): View = mainLayout

    companion object {

    }

    private lateinit var mainLayout: View

    /**
     * Stays -1 only until onCreate runs; onCreate always sets it to a row from 0 to 5.
     */
    private var checkedPosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = inflater.inflate(R.layout.sort_by_bottom_sheet, container, false)
        (mainLayout.findViewById<View>(R.id.listView) as ListView).choiceMode = ListView.CHOICE_MODE_SINGLE

        (mainLayout.findViewById<View>(R.id.listView) as ListView).adapter = ArrayAdapter(
            context!!, android.R.layout.simple_list_item_checked, android.R.id.text1, arrayOf(
                getString(R.string.sort_by_filename),
                getString(R.string.sort_by_filename_inverse),
                getString(R.string.sort_by_modified),
                getString(R.string.sort_by_modified_inverse),
                getString(R.string.sort_by_size),
                getString(R.string.sort_by_size_inverse))
        )

        (mainLayout.findViewById<View>(R.id.listView) as ListView).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // If the activity is not a PresenterActivity, presenter is null, so no
                    // callback is made but the sheet still closes.
                    val presenter = (activity as? PresenterActivity)?.presenter
                    if (presenter is SortSelectedListener) {
                        // list position -> sort type
                        val chosen = when (position) {
                            // This table is the inverse of the one in onCreate for types 1 to 6,
                            // so reopening with the chosen type checks the same row. For example,
                            // row 1 maps to type 3, and type 3 maps back to row 1.
                            0 -> 1
                            1 -> 3
                            2 -> 2
                            3 -> 4
                            4 -> 5
                            5 -> 6
                            else -> 2
                        }
                        presenter.onSortSelected(chosen)
                    }
                    // Runs whether or not any listener received the choice.
                    dismiss()
                }
            }

        (mainLayout.findViewById<View>(R.id.listView) as ListView).setItemChecked(checkedPosition, true)

        return mainLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // sort type -> list position
        val chosen = arguments?.getInt("sort_key", -1) ?: -1
        // With no argument, chosen is -1, which falls to else and checks row 2, the modified-date
        // row.
        checkedPosition = when (chosen) {
            1 -> 0
            3 -> 1
            2 -> 2
            4 -> 3
            5 -> 4
            6 -> 5
            else -> 2
        }
    }

    /**
     * The presenter of the hosting PresenterActivity implements this to receive the sort type that
     * the row maps to.
     */
    interface SortSelectedListener {
        fun onSortSelected(sortType: Int)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
