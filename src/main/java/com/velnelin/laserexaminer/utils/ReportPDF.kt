/*
 * Builds a JSON report request from a vehicle report, posts it to the remote reports API on a
 * background task, and saves the returned PDF in the app's external documents folder. Both
 * downloadReport overloads turn their input into a ReportRequest, serialise it with Gson, derive
 * the file name from plate and end date, and hand these to a new DownloadPDFAsyncTask. The task
 * fetches an auth token, posts the body and streams the response to disk. It reports start,
 * percentage progress and the final path, or null, to the optional delegate on the main thread.
 * getPDFPath and deleteReport rebuild the same name, so a saved PDF is found again only while
 * plate, end date and device time zone are unchanged.
 */
package com.velnelin.laserexaminer.utils

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.util.Log

import com.google.gson.GsonBuilder
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.MeasureDB
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.model.WearData
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.DateUtils
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.HttpUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object ReportPDF {

    private val TAG = ReportPDF::class.qualifiedName

    /**
     * Only the MEDIA_MOUNTED state counts as writable, so a read-only mount gives false.
     */
    fun isExternalStorageWritable(): Boolean =
        Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    private fun getDocumentsDir(context: Context): File? {
        // This is the app-specific external documents folder; getExternalFilesDir can return null
        // when shared storage is unavailable, and every caller here checks for that.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
    }

    /**
     * Gives a path only when a file with the derived name already exists; a missing file or an
     * unavailable folder both give null.
     */
    fun getPDFPath(context: Context, report: Report): String? {
        val pdfName = getPDFName(report.licencePlate, report.endDate)
        val documentsDir = getDocumentsDir(context)
        if (documentsDir != null) {
            val pdfFile = File(documentsDir, pdfName)
            if (pdfFile.exists()) {
                return pdfFile.path
            }
        }
        return null
    }

    fun getPDFName(licencePlate: String, date: Date): String {
        // The name has minute precision, so two reports for one plate that end in the same minute
        // share a file, and the later download replaces the earlier one.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK)
        // The name follows the device's current zone, so after a zone change getPDFPath no longer
        // finds a file saved earlier under the old local time.
        simpleDateFormat.timeZone = TimeZone.getDefault()
        return "$licencePlate ${simpleDateFormat.format(date)}.pdf"
    }

    fun downloadReport(context: Context,
                       completeReport: CompleteReport,
                       httpTexaService: HttpTexaService,
                       delegate: DownloadPDFDelegate?){
        // Stored-report variant: the wear entries and their notes come from the CompleteReport
        // itself.
        val reportRequest: ReportRequest = ReportRequest.fromReport(completeReport)
        val gson = GsonBuilder().create()
        val body: String = gson.toJson(reportRequest)
        val pdfName = getPDFName(completeReport.report.licencePlate, completeReport.report.endDate)
        val asyncTaskInput = AsyncTaskInput(context, body, pdfName)
        val downloadPdfAsyncTask = DownloadPDFAsyncTask(httpTexaService)
        downloadPdfAsyncTask.delegate = delegate
        // Each call builds a fresh task because an AsyncTask can be executed only once; execute
        // must be called from the main thread.
        downloadPdfAsyncTask.execute(asyncTaskInput)
    }

    fun downloadReport(context: Context,
                       report: Report,
                       wearData: LinkedHashMap<WearEstimateReference, WearEstimate>,
                       notes: HashMap<WearEstimateReference, String>,
                       httpTexaService: HttpTexaService,
                       delegate: DownloadPDFDelegate?) {
        // In-memory variant: notes are looked up per estimate key and may be absent.
        val reportRequest: ReportRequest = ReportRequest.fromReport(report, wearData, notes)
        val gson = GsonBuilder().create()
        val body: String = gson.toJson(reportRequest)
        val pdfName = getPDFName(report.licencePlate, report.endDate)
        val asyncTaskInput = AsyncTaskInput(context, body, pdfName)
        val downloadPdfAsyncTask = DownloadPDFAsyncTask(httpTexaService)
        downloadPdfAsyncTask.delegate = delegate
        downloadPdfAsyncTask.execute(asyncTaskInput)
    }

    fun deleteReport(context: Context, report: Report) {
        // Nothing happens when no saved file exists. File.delete signals failure through its
        // return value; the catch covers thrown errors such as a SecurityException.
        ReportPDF.getPDFPath(context, report)?.also {
            val file = File(it)
            try {
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Progress values are whole percentages and the result is the saved path or null. The task
     * also serves as the ProgressListener that the wrapped response body calls while it is read.
     */
    private class DownloadPDFAsyncTask(private val httpTexaService: HttpTexaService)
        : AsyncTask<AsyncTaskInput, Int, String?>(), ProgressListener {

        /**
         * Must be set before execute so that onPreExecute already sees it.
         */
        internal var delegate: DownloadPDFDelegate? = null

        override fun onPreExecute() {
            delegate?.onDownloadStarted()
        }

        /**
         * Only the first input is used; an empty call returns null without any network access. The
         * token is fetched synchronously on this background thread.
         */
        override fun doInBackground(vararg inputs: AsyncTaskInput): String? {
            if (inputs.isNotEmpty()) {
                val responseTokenOptional = httpTexaService.authToken
                if (responseTokenOptional.isSuccessful) {
                    // A successful token result is assumed to carry data.
                    val token: String = responseTokenOptional.data!!.token
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .addNetworkInterceptor(object : Interceptor {
                            @Throws(IOException::class)
                            override fun intercept(chain: Interceptor.Chain): Response {
                                val originalResponse = chain.proceed(chain.request())
                                val responseBody = originalResponse.body
                                return if (responseBody != null) {
                                    originalResponse.newBuilder()
                                        .body(ProgressResponseBody(responseBody, this@DownloadPDFAsyncTask))
                                        .build()
                                } else {
                                    originalResponse
                                }
                            }
                        })
                        .build()
                    val mLocale = Locale.getDefault()
                    // For example, locale it_IT gives "it-IT, it"; a locale with no country gives
                    // "it-, it".
                    val acceptLanguage = "${mLocale.language}-${mLocale.country}, ${mLocale.language}"
                    val url = "${httpTexaService.apiUrl}/v1/reports"
                    val request = Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", HttpUtils.getBearerToken(token))
                        .addHeader("Accept-language", acceptLanguage)
                        .post(RequestBody.create(HttpUtils.JSON_MEDIA_TYPE, inputs[0].requestBodyString))
                        .build()
                    // Kept in a var because a retry replaces it with a clone.
                    var call = client.newCall(request)
                    val documentsDir = getDocumentsDir(inputs[0].context)
                    val pdfName = inputs[0].pdfName
                    // The loop runs at most twice: the first attempt, and one more only after a
                    // 408 reply.
                    var retry = false
                    do {
                        try {
                            val response: Response = call.execute()
                            if (response.isSuccessful && response.body != null) {
                                if (documentsDir != null) {
                                    val pdfFile = File(documentsDir, pdfName)
                                    // Removing an existing file makes a new download replace the
                                    // old PDF instead of appending to it.
                                    if (pdfFile.exists()) {
                                        pdfFile.delete()
                                    }
                                    pdfFile.createNewFile()
                                    val pdfPath = pdfFile.path
                                    val body = response.body!!
                                    // Copies in 1 KB chunks until read returns -1; both use blocks
                                    // close the response stream and the file even if writing
                                    // throws.
                                    body.byteStream().use { stream ->
                                        FileOutputStream(pdfPath).use { output ->
                                            var read = 0
                                            do {
                                                val bytes = ByteArray(1024)
                                                read = stream.read(bytes)
                                                if (read >= 0)
                                                    output.write(bytes, 0, read)
                                            } while (read >= 0)
                                            output.flush()
                                        }
                                    }
                                    // Returning here ends the task with the path, which
                                    // onPostExecute passes to the delegate.
                                    return pdfPath
                                } else {
                                    Log.e(TAG, "App documents dir is null")
                                    // Closing the response releases its connection, since the body
                                    // is never read on this path.
                                    response.close()
                                }
                            } else if (!response.isSuccessful) {
                                Log.d(TAG, "The response to \"Report PDF\" API is not successful. Status code ${response.code} - ${response.message}")
                                response.close()
                                // Only a 408 triggers a retry, and only once, because retry is
                                // already true on the second attempt.
                                if (response.code == 408 && !retry) {
                                    Log.d(TAG, "The \"Report PDF\" request timed out. Try a second time")
                                    retry = true
                                    // An OkHttp call runs once: the retry runs a copy of it.
                                    call = call.clone()
                                    // In a do-while, continue jumps to the loop condition, and
                                    // retry is true, so the cloned call runs next.
                                    continue
                                }
                            } else if (response.body == null) {
                                // A successful reply without a body is not retried; the loop ends
                                // and the task returns null.
                                Log.d(TAG, "The response to \"Report PDF\" API is null")
                            }
                            // All the cases except time out fail
                            retry = false
                        } catch (e: Exception) {
                            // Any exception, including timeouts and write errors, deletes the
                            // partly written file so getPDFPath never returns a truncated PDF,
                            // then ends the task with null.
                            Log.e(TAG, e.localizedMessage ?: "")
                            if (documentsDir != null) {
                                val pdfFile = File(documentsDir, pdfName)
                                if (pdfFile.exists()) {
                                    pdfFile.delete()
                                }
                            }
                            return null
                        }
                    } while (retry)
                } else {
                    Log.d(TAG, "Could not call \"Report PDF\" API because authentication failed")
                }
            }
            // Reached for empty input, failed authentication, an unavailable folder, or a failed
            // request that is not retried.
            return null
        }

        override fun onProgressUpdate(vararg progress: Int?) {
            // Runs on the main thread; a null entry is skipped.
            progress[0]?.let { p -> delegate?.onDownloadProgress(p) }
        }

        /**
         * Called on the reading thread each time the body is read. An unknown length (-1) or zero
         * publishes nothing. Multiplying before dividing keeps precision: 51200 of 102400 bytes
         * gives 5120000 / 102400 = 50.
         */
        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
            if (contentLength > 0) {
                val progress = (bytesRead * 100 / contentLength).toInt()
                publishProgress(progress)
            }
        }

        override fun onPostExecute(result: String?) {
            // A null result means the download failed at some step.
            delegate?.onDownloadPDFCompleted(result)
        }
    }

    /**
     * AsyncTask invokes these callbacks on the main thread, in the order started, zero or more
     * progress updates, completed.
     */
    interface DownloadPDFDelegate {
        fun onDownloadStarted()
        fun onDownloadProgress(progress: Int)
        fun onDownloadPDFCompleted(pdfPath: String?)
    }

    /**
     * Gson uses these field names as JSON keys, so renaming a property changes the request sent to
     * the server.
     */
    private data class ReportRequest(val plate: String,
                                     val brand: String?,
                                     val model: String?,
                                     val date: String,
                                     val workshop: Workshop,
                                     val mileage: Double?,
                                     val customer: Customer,
                                     val details: List<Measure>) {
        companion object {
            fun fromReport(completeReport: CompleteReport): ReportRequest {
                val plate: String = completeReport.report.licencePlate
                // A missing maker or model is sent as an empty string, while a null mileage is
                // left out, because a default Gson instance skips null fields.
                val brand: String = completeReport.report.carMaker ?: ""
                val model: String = completeReport.report.carModel ?: ""
                val date: String = DateUtils.getDateString(completeReport.report.endDate, Locale.getDefault())
                val company = completeReport.report.company
                // With no company, every Workshop field is null and Gson serialises the workshop
                // as an empty object.
                val workshop = Workshop(company?.name, company?.email, company?.phone, company?.address)
                val mileage: Double? = completeReport.report.km?.toDouble()
                // The request carries only the customer's name; email and number are always empty
                // strings.
                val customer = Customer(completeReport.report.customer, "", "")
                // One Measure per stored wear entry, with that entry's own note.
                val details: List<Measure> = completeReport.wearData.map {
                    val isDisc = it.reportWear.type == WearType.DISC
                    val isFront = it.reportWear.position.isFront
                    val threshold: Float = getThreshold(completeReport.report, isDisc, isFront)
                    Measure.fromEstimationDB(threshold, it.reportWear.type, it.reportWear.position, it.measures, it.reportWear.note)
                }
                return ReportRequest(plate, brand, model, date, workshop, mileage, customer, details)
            }

            fun fromReport(report: Report,
                           wearData: LinkedHashMap<WearEstimateReference, WearEstimate>,
                           notes: HashMap<WearEstimateReference, String>): ReportRequest {
                val plate: String = report.licencePlate
                val brand: String = report.carMaker ?: ""
                val model: String = report.carModel ?: ""
                val date: String = DateUtils.getDateString(report.endDate, Locale.getDefault())
                val company = report.company
                val workshop = Workshop(company?.name, company?.email, company?.phone, company?.address)
                val mileage: Double? = report.km?.toDouble()
                val customer = Customer(report.customer, "", "")
                // A LinkedHashMap iterates in insertion order, so details keep the order in which
                // the estimates were added.
                val details: List<Measure> = wearData.map {
                    val type = it.key.wearType
                    val position = it.key.position
                    val estimations = it.value.estimations
                    val note = notes[it.key]
                    val isDisc = type == WearType.DISC
                    val isFront = position.isFront
                    val threshold: Float = getThreshold(report, isDisc, isFront)
                    Measure.fromEstimation(threshold, type, position, estimations, note)
                }
                return ReportRequest(plate, brand, model, date, workshop, mileage, customer, details)
            }

            /**
             * Discs use the front or rear disc limit by position; every other wear type uses the
             * single tire limit whatever its position.
             */
            private fun getThreshold(report: Report, isDisc: Boolean, isFront: Boolean): Float {
                return if (isDisc) {
                    if (isFront)
                        report.frontDiscLimit
                    else
                        report.rearDiscLimit
                } else
                    report.tireLimit
            }

        }
    }

    private data class Measure(val type: String,
                               val position: String,
                               val threshold: Float,
                               val note: String,
                               val wears: List<Wear>) {
        companion object {

            /**
             * Any type other than DISC is sent as "tire".
             */
            private fun stringFromWearType(wearType: WearType): String =
                when(wearType) {
                    WearType.DISC -> "disk"
                    else -> "tire"
                }


            /**
             * The when has no else branch, so it compiles only while these four cover every
             * WearPosition value; a new position needs its own string here.
             */
            private fun stringFromPosition(position: WearPosition): String =
                when (position) {
                    WearPosition.FRONT_LEFT -> "front_left"
                    WearPosition.FRONT_RIGHT -> "front_right"
                    WearPosition.REAR_LEFT -> "rear_left"
                    WearPosition.REAR_RIGHT -> "rear_right"
                }

            /**
             * A null note becomes an empty string, and each stored measure contributes its wear
             * value in list order.
             */
            fun fromEstimationDB(threshold: Float,
                                 wearType: WearType,
                                 position: WearPosition,
                                 estimations: List<MeasureDB>,
                                 note: String?): Measure {
                val type: String = stringFromWearType(wearType)
                val posStr: String = stringFromPosition(position)
                val wears: List<Wear> = estimations.map { Wear(it.wear) }
                return Measure(type, posStr, threshold, note ?: "", wears)
            }

            /**
             * Same mapping as fromEstimationDB, but reading the wear values from in-memory
             * estimates.
             */
            fun fromEstimation(threshold: Float,
                               wearType: WearType,
                               position: WearPosition,
                               estimations: List<WearData>,
                               note: String?): Measure {
                val type: String = stringFromWearType(wearType)
                val posStr: String = stringFromPosition(position)
                val wears: List<Wear> = estimations.map { Wear(it.wear) }
                return Measure(type, posStr, threshold, note ?: "", wears)
            }

        }
    }

    /**
     * Gson also serialises private fields, so name is sent; number carries the company's phone.
     */
    private data class Workshop(private val name: String?,
                                val email: String?,
                                val number: String?,
                                val address: String?)

    private data class Customer(private val name: String?,
                                val email: String,
                                val number: String)

    /**
     * Wrapping each value makes every wear item serialise as an object with a single "value" key.
     */
    private data class Wear(val value: Double)

    /**
     * The task holds this context until it finishes and uses it only to find the documents folder.
     */
    private data class AsyncTaskInput(val context: Context, val requestBodyString: String, val pdfName: String)
}
