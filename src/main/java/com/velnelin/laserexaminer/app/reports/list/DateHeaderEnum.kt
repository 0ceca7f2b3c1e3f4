/*
 * Age buckets for report headers; their declaration order decides when the adapter inserts a new
 * header.
 */
package com.velnelin.laserexaminer.app.reports.list

enum class DateHeaderEnum {
    LAST_WEEK,
    LAST_MONTH,
    LAST_YEAR,
    OTHER
}
