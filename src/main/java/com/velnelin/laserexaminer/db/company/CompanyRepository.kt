/*
 * Process-wide singleton over CompanyDao, reached through getInstance. Inserting first clears the
 * table, so earlier company rows are dropped.
 */
package com.velnelin.laserexaminer.db.company

import android.util.Log

class CompanyRepository private constructor(private val dao: CompanyDao) {

    /**
     * This LiveData is built once, at construction, and tracks the company table from then on.
     */
    val company = dao.loadCompany()

    // Only one company is stored: the current one is replaced.
    fun insertCompany(company: Company) {
        dao.removeCurrentCompany()
        dao.insertCompany(company)
    }

    fun getCurrentCompany(): Company? {
        return dao.getCompany()
    }

    fun updateDevice(company: Company) {
        dao.updateCompany(company)
    }

    companion object {

        private val TAG = this::class.qualifiedName

        @Volatile
        private var instance: CompanyRepository? = null

        fun getInstance(dao: CompanyDao): CompanyRepository {
            // The volatile read skips the lock once an instance is set, and the check inside the
            // lock stops two racing threads from each building one. Later dao arguments are
            // ignored.
            return instance ?: synchronized(this) {
                instance ?: CompanyRepository(dao)
                    .also {
                        Log.d(TAG, "Created CompanyRepository instance")
                        instance = it
                    }
            }
        }
    }
}
