package com.velnelin.laserexaminer.db.company

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "company")
data class Company(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    var name: String = "",
    var address: String = "",
    var province: String = "",
    var city: String = "",
    var phone: String = "",
    var email: String = ""
){
    companion object {
        /**
         * This is a getter, so each read builds a new instance.
         */
        val mockedCompany: Company
            get() = Company(name = "Example s.r.l", city = "Sample City")
    }
}
