/*
 * Feeds a RecyclerView with report rows split by date-bucket headers. setReports stores the full
 * list and reruns filterReports with the current filter text. filterReports rebuilds the flat
 * items list, inserts headers through addHeaders and then notifies the whole data set changed.
 * getItemCount, getItemViewType and onBindViewHolder all read items, so items must be rebuilt
 * before the notify call. Row taps and PDF button presses are passed to the ReportClickListener.
 */
package com.velnelin.laserexaminer.app.reports.list

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.db.report.ReportMinimal
import org.ocpsoft.prettytime.PrettyTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ReportsAdapter(
        val context: Context,
        private val clickListener: ReportClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The unfiltered source, kept so each new filter text is applied to the full list rather than
     * to an earlier result.
     */
    private var reports: List<ReportMinimal> = emptyList()
    /**
     * The rows actually shown, in display order, mixing ReportItem and DateHeaderItem; indexes
     * here are adapter positions.
     */
    private val items: MutableList<ListItem> = mutableListOf()
    /**
     * The last filter text, reapplied whenever setReports supplies a new list.
     */
    private var filterText: String = ""

    fun setReports(reports: List<ReportMinimal>) {
        this.reports = reports
        // Reapplies the current filter so that new data does not drop an active search.
        filterReports(filterText)
    }

    fun filterReports(filterText: String) {
        this.filterText = filterText
        items.clear()
        // Empty or whitespace-only text shows every report.
        if (filterText.isNotBlank()) {
            // A case-insensitive substring match on customer or licence plate, using the default
            // locale; a null or blank customer can only match through the plate. Example: "ab"
            // matches the plate "XAB-12".
            val filteredList = reports.filter {
                with (Locale.getDefault()) {
                    (it.customer?.isNotBlank() == true && it.customer!!.toLowerCase(this).contains(
                            filterText.toLowerCase(this)
                    )) || (it.licencePlate.toLowerCase(this).contains(
                            filterText.toLowerCase(this)
                    ))
                }
            }

            items.addAll(filteredList.map { ReportItem(it) })
        } else {
            items.addAll(reports.map { ReportItem(it) })
        }
        // Headers are added after filtering, so a bucket only gets a header if some visible report
        // falls in it.
        addHeaders()
        notifyDataSetChanged()
    }

    // Inserts a header before the first report of each later date interval
    private fun addHeaders() {
        // A header is only added when the bucket moves to a later enum value than the last one
        // seen, so rows must come newest first for each report to sit under its own header.
        // Example: ages of 2, 10 and 400 days give LAST_WEEK, report, LAST_MONTH, report, OTHER,
        // report.
        val now = Date()
        var lastDate: DateHeaderEnum? = null
        var i = 0
        while (i < items.size) {
            val item = items[i]
            if (item is ReportItem) {
                val newDate = getDateInterval(now, item.report.date)

                // While lastDate is null, an OTHER report adds no header, so a list whose first
                // report is older than a year gets no headers at all.
                if ((lastDate == null && newDate < DateHeaderEnum.OTHER) || (lastDate != null && newDate > lastDate)) {
                    lastDate = newDate
                    // Inserting at i shifts the report to i+1; the extra increment steps past it
                    // so the report is not checked again.
                    items.add(i, DateHeaderItem(lastDate))
                    i++
                }
            }
            i++
        }
    }

    private fun getDateInterval(firstDate: Date, secondDate: Date): DateHeaderEnum {
        // The gap in whole days, truncated, named secondDifference though it counts days. Example:
        // 6 days 23 hours gives 6, which is LAST_WEEK, and exactly 30 days gives LAST_YEAR; a date
        // in the future gives a negative count, which is LAST_WEEK.
        val secondDifference = TimeUnit.DAYS.convert(
                firstDate.time - secondDate.time,
                TimeUnit.MILLISECONDS
        )
        return when {
            secondDifference < 7 -> DateHeaderEnum.LAST_WEEK
            secondDifference < 30 -> DateHeaderEnum.LAST_MONTH
            secondDifference < 365 -> DateHeaderEnum.LAST_YEAR
            else -> DateHeaderEnum.OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater =  LayoutInflater.from(context)
        // The header type gets the header layout; any other viewType is inflated as a report row.
        if (viewType == ListItem.HEADER_TYPE) {
            val headerView = layoutInflater.inflate(R.layout.item_report_header, parent, false)
            return DateHeaderViewHolder(headerView)
        } else {
            val itemView = layoutInflater.inflate(R.layout.item_reports, parent, false)
           return ReportItemViewHolder(itemView)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns HEADER_TYPE or ITEM_TYPE, the values onCreateViewHolder and onBindViewHolder branch
     * on.
     */
    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder type and items[position] come from the same list, so these casts hold only
        // while items is never changed without notifying.
        if (holder.itemViewType == ListItem.HEADER_TYPE) {
            val headerViewHolder = holder as DateHeaderViewHolder
            val headerItem = items[position] as DateHeaderItem
            when(headerItem.dateEnum) {
                DateHeaderEnum.LAST_WEEK -> headerViewHolder.dateHeaderTextView.text =
                        context.getString(R.string.last_seven_days)
                DateHeaderEnum.LAST_MONTH -> headerViewHolder.dateHeaderTextView.text =
                        context.getString(R.string.last_thirty_days)
                DateHeaderEnum.LAST_YEAR -> headerViewHolder.dateHeaderTextView.text =
                        context.getString(R.string.last_year)
                else -> headerViewHolder.dateHeaderTextView.text =
                        context.getString(R.string.others)
            }
        } else {
            val itemHolder = holder as ReportItemViewHolder
            val item = items[position] as ReportItem
            itemHolder.licencePlateTextView.text = item.report.licencePlate
            itemHolder.customerTextView.text = item.report.customer ?: ""
            val now = Date()
            // Although named minute, this holds seconds elapsed; under 60 shows "just now", as
            // does any future date because its count is negative.
            val minute = TimeUnit.SECONDS.convert(
                    now.time - item.report.date.time,
                    TimeUnit.MILLISECONDS
            )
            if (minute < 60) {
                itemHolder.dateTextView.text = context.getString(R.string.just_now)
            } else {
                // Reports from the last seven days get a relative PrettyTime text; older ones show
                // the device's medium date followed by its time format.
                val calendar = Calendar.getInstance().apply {
                    add(Calendar.DATE, -7)
                }
                if (item.report.date.after(calendar.time)) {
                    itemHolder.dateTextView.text = PrettyTime().format(item.report.date)
                } else {
                    val dateFormat = DateFormat.getMediumDateFormat(context).format(item.report.date)
                    val timeFormat = DateFormat.getTimeFormat(context).format(item.report.date)
                    itemHolder.dateTextView.text = String.format(
                            "%s %s",
                            dateFormat,
                            timeFormat
                    )
                }
            }
            // Listeners are set again on every bind because holders are recycled, and each one
            // captures the report at this position.
            itemHolder.itemView.setOnClickListener {
                clickListener.onReportClick(item.report)
            }
            itemHolder.itemView.setOnLongClickListener {
                clickListener.onReportLongClick(item.report)
                // Returning true consumes the long press, so no click follows it.
                return@setOnLongClickListener true
            }
            itemHolder.pdfButton.setOnClickListener {
                clickListener.onReportPDFClick(item.report)
            }
        }
    }

    /**
     * Looks up the header text view once, when the holder is created.
     */
    class DateHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateHeaderTextView: TextView = itemView.findViewById(R.id.item_report_header_tv)
    }

    /**
     * Finds the report row's views once per holder so that binding does not search the layout
     * again.
     */
    class ReportItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val licencePlateTextView : TextView = itemView.findViewById(R.id.report_licence_plate_tv)
        val customerTextView : TextView = itemView.findViewById(R.id.report_customer_tv)
        val dateTextView : TextView = itemView.findViewById(R.id.report_date_tv)
        val pdfButton: ImageButton = itemView.findViewById(R.id.pdf_button_ib)
    }

}
