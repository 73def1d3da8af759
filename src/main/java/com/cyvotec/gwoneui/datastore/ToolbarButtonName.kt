/*
 * Toolbar button identifiers, with none meaning no button.
 */
package com.cyvotec.gwoneui.datastore

enum class ToolbarButtonName {
    none, prev, next, home, refresh, multi, search, menu
}
