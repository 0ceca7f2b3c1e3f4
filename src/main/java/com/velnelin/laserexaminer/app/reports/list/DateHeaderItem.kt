/*
 * A list row that starts one date bucket and reports the header view type.
 */
package com.velnelin.laserexaminer.app.reports.list

class DateHeaderItem(val dateEnum: DateHeaderEnum) : ListItem() {
    override val type: Int
        get() = HEADER_TYPE
}
