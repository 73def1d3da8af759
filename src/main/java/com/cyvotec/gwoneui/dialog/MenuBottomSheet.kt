/*
 * Bottom sheet that lists menus through MenuAdapter and, when a row is tapped, reports one action
 * to its DialogListener and closes. The mode decides both the title and what is reported: ADD
 * sends the chosen NAGwMenu, and REPLACE sends its list position.
 */
package com.cyvotec.gwoneui.dialog

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NAGwMenu
import com.cyvotec.gwoneui.helper.writeLog

class MenuBottomSheet(context: Context, private val items: List<NAGwMenu>, private val mode: Mode, private val listener:DialogListener? ) : BottomSheetDialog(context), AdapterView.OnItemClickListener {

    enum class Mode {
        ADD,
        REPLACE
    }

    private lateinit var listView:ListView
    private lateinit var titleView:TextView
    init {
        val mInflater = this.layoutInflater
        val mView = mInflater.inflate(R.layout.content_bottom_sheet_menu, null)

        listView = mView.findViewById(R.id.bottom_sheet_listview)
        titleView = mView.findViewById(R.id.bottom_sheet_title)

        // The title has two lines, a main title and a sub title joined by a newline, taken from
        // the add strings or the move strings according to the mode.
        titleView.text = if ( mode == Mode.ADD) getContext().getText(R.string.menu_add_title).toString() + "\n" + getContext().getText(R.string.menu_add_sub_title).toString() else getContext().getText(R.string.menu_move_title).toString() + "\n" + getContext().getText(R.string.menu_move_sub_title).toString()

        listView.adapter = MenuAdapter(listView.context, items)
        listView.onItemClickListener = this


        setContentView(mView)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        writeLog(31, "onItemClick position = $position")

        // Tapping a row whose item is not an NAGwMenu does nothing and leaves the sheet open.
        val item = parent?.adapter?.getItem(position) as? NAGwMenu
        item?.let {
            writeLog(31, "item = $item")
            // Each mode overwrites these, so -1 and null never reach the listener.
            var type:Int = -1
            var value:Any? = null
            when(mode) {
                MenuBottomSheet.Mode.ADD -> {
                    type = 9
                    value = it
                }
                MenuBottomSheet.Mode.REPLACE -> {
                    type = 10
                    value = position
                }
            }
            // In REPLACE mode, tapping the third row sends action 10 with value 2.
            listener?.onDialogAction(type, value)

            this.dismiss()
        }

    }
}
