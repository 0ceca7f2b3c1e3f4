// Stand-in for MPAndroidChart (not served by any registry): orders chart entries by x.
package com.github.mikephil.charting.utils

import com.github.mikephil.charting.data.Entry

class EntryXComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = a.x.compareTo(b.x)
}
