/*
 * The base for adapter rows; type picks which layout and view holder a row gets.
 */
package com.velnelin.laserexaminer.app.reports.list

abstract class ListItem {
    abstract val type : Int

    companion object {
        const val HEADER_TYPE = 6
        const val ITEM_TYPE = 9
    }
}
