/*
 * List adapter that shows each NAGwMenu's title in its own inflated row and uses the row position
 * as the item id.
 */
package com.cyvotec.gwoneui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.datastore.NAGwMenu

class MenuAdapter(context: Context?, private val items: List<NAGwMenu>) : BaseAdapter()  {

    /**
     * Null when no context is given, in which case getView returns null for every row.
     */
    private val inflater: LayoutInflater? = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = items[position]
        // A fresh row is inflated on each call; convertView is not reused.
        val view = inflater?.inflate(R.layout.list_item_menu, parent, false)
        val titleView: TextView? = view?.findViewById(R.id.list_item_menu_title)
        titleView?.text = item.title

        return view
    }

}
