/*
 * Room type converters that turn each non-primitive column type into a String or Long and back
 * again. Each writer has a matching reader, and the pair must round-trip. Maps, companies and
 * point lists go through pretty-printed Gson JSON. Enums and firmware versions use toString with a
 * matching parser. Dates are stored as epoch milliseconds. A null Company or FirmwareVersion is
 * stored as an empty string and read back as null.
 */
package com.velnelin.laserexaminer.db

import androidx.room.TypeConverter
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import com.velnelin.laserexaminerlib.web.response.Point
import java.util.Date

/**
 * Object containing all the type converters required on Database to store object that
 * are not able to save directly to database.
 */
internal class Converters {

    @TypeConverter
    fun jsonFromWearEstimated(wearEstimated: LinkedHashMap<WearEstimateReference, WearEstimate>): String {
        // Gson writes each map key as a JSON object name, so wearEstimatedFromJSON has to parse
        // those names back into references.
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(wearEstimated)
    }

    @TypeConverter
    fun wearEstimatedFromJSON(jsonString: String): LinkedHashMap<WearEstimateReference, WearEstimate> {
        // Keys are read as plain strings and then mapped through getReferenceFromString. The !!
        // throws if a stored key no longer maps to a reference, so one bad key fails the whole
        // row.
        val type = object : TypeToken<Map<String, WearEstimate>>() {}.type
        val gson = GsonBuilder().setPrettyPrinting().create()
        val stringMap: Map<String, WearEstimate> = gson.fromJson(jsonString, type)
        val map = LinkedHashMap<WearEstimateReference, WearEstimate>()
        stringMap.forEach { map[WearEstimateReference.getReferenceFromString(it.key)!!] = it.value }
        return map
    }

    /**
     * A null column stays null; otherwise 0L becomes the epoch instant, and dateToTimestamp
     * inverts it exactly.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun stringFromWearProcedureType(wearProcedureType: WearProcedureType): String =
        wearProcedureType.toString()

    @TypeConverter
    fun wearProcedureTypeFromString(value: String): WearProcedureType {
        // This matches on toString, the same form the writer stored, so the round trip holds even
        // if toString differs from the constant name. Otherwise it falls back to valueOf, which
        // throws for an unknown string.
        WearProcedureType.values().forEach {
            if (it.toString() == value)
                return it
        }
        return WearProcedureType.valueOf(value)
    }

    @TypeConverter
    fun stringFromWearPosition(wearPosition: WearPosition): String =
        wearPosition.toString()

    @TypeConverter
    fun wearPositionFromString(value: String): WearPosition =
        WearPosition.getPosition(value)

    /**
     * The empty string marks null and is the only value firmwareVersionFromString maps back to
     * null, e.g. null becomes "" and "" becomes null.
     */
    @TypeConverter
    fun stringFromFirmwareVersion(firmwareVersion: FirmwareVersion?): String =
        firmwareVersion?.toString() ?: ""

    @TypeConverter
    fun firmwareVersionFromString(value: String): FirmwareVersion? =
        if (value != "") {
            FirmwareVersion.fromString(value)
        } else null

    @TypeConverter
    fun stringFromCompany(company: Company?): String {
        return if (company != null) {
            val gson = GsonBuilder().setPrettyPrinting().create()
            gson.toJson(company)
        } else ""
    }

    /**
     * Only the empty string means "no company"; any other text must be valid Company JSON or Gson
     * fails.
     */
    @TypeConverter
    fun companyFromString(value: String): Company? {
        return if (value != "") {
            val type = object : TypeToken<Company>() {}.type
            val gson = GsonBuilder().setPrettyPrinting().create()
            gson.fromJson(value, type)
        } else null
    }

    @TypeConverter
    fun stringFromPoints(points: List<Point>): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(points)
    }

    /**
     * Gson needs the TypeToken to rebuild List<Point> rather than a list of generic maps.
     */
    @TypeConverter
    fun pointsFromString(value: String): List<Point> {
        val type = object : TypeToken<List<Point>>() {}.type
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.fromJson(value, type)
    }

    @TypeConverter
    fun stringFromWearType(wearType: WearType): String =
        wearType.toString()

    @TypeConverter
    fun wearTypeFromString(value: String): WearType =
        WearType.getType(value)

    /**
     * The stored form is toString, but the reader uses valueOf, so both only agree while toString
     * returns the constant name.
     */
    @TypeConverter
    fun stringFromStatus(status: FinalWearResponse.Status): String =
        status.toString()

    @TypeConverter
    fun statusFromString(value: String): FinalWearResponse.Status =
        FinalWearResponse.Status.valueOf(value)

}
