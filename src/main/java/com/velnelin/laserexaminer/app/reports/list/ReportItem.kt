/*
 * A list row that wraps one report and reports the item view type.
 */
package com.velnelin.laserexaminer.app.reports.list

import com.velnelin.laserexaminer.db.report.ReportMinimal

class ReportItem(val report: ReportMinimal) : ListItem() {
    override val type: Int
        get() = ITEM_TYPE
}
