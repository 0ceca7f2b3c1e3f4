/*
 * Room data access for the company table: blocking read, insert, update and delete-all, plus an
 * observable LiveData read.
 */
package com.velnelin.laserexaminer.db.company

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface CompanyDao {
    /**
     * Null when the table has no row.
     */
    @Query("SELECT * FROM company")
    fun getCompany(): Company?

    @Insert
    fun insertCompany(company: Company)

    @Query("DELETE FROM company")
    fun removeCurrentCompany()

    @Update
    fun updateCompany(company: Company)

    @Query("SELECT * from company")
    fun loadCompany(): LiveData<Company>
}
