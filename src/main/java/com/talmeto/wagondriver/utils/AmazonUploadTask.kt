package com.talmeto.wagondriver.utils

import android.net.Uri
import android.os.AsyncTask
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import java.io.File

/**
 * Uploads local files to the bucket under <folder>/<file name> and answers their public URLs
 * (Bucket.REGION + folder + "/" + name) in the order of the paths, or the first failure.
 * The bucket is the last path segment of Bucket.REGION.
 */
class AmazonUploadTask(
    private val filePaths: ArrayList<String>,
    private val listener: AmazonUploadTaskListener,
    private val folder: String
) : AsyncTask<Void, Void, String?>() {

    interface AmazonUploadTaskListener {
        fun uploadTaskSuccess(mUrlList: ArrayList<String>)
        fun uploadTaskFailed(mMessage: String)
    }

    /**
     * Filled on the worker thread and read in onPostExecute. An AsyncTask executes only once, so
     * the list never mixes two runs.
     */
    private val mUrlList = ArrayList<String>()

    override fun doInBackground(vararg params: Void?): String? {
        return try {
            // S3 (v2) signing sends the plain file bytes as the body.
            val s3 = AmazonS3Client(
                BasicAWSCredentials(ACCESS_KEY, SECRET_KEY),
                ClientConfiguration().withSignerOverride("S3SignerType")
            )
            s3.setEndpoint(Constants.Bucket.ENDPOINT)
            // Path-style access puts the bucket in the URL path instead of the host name, which a
            // custom endpoint needs.
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            val bucket = Uri.parse(Constants.Bucket.REGION).lastPathSegment
            for (path in filePaths) {
                val file = File(path)
                // A failure stops the loop there. Files already sent stay uploaded, but only the
                // error is reported.
                s3.putObject(bucket, folder + "/" + file.name, file)
                mUrlList.add(Constants.Bucket.REGION + folder + "/" + file.name)
            }
            null
        } catch (e: Exception) {
            // A null result means success, so the failure text must never be null. toString covers
            // exceptions that have no message.
            e.localizedMessage ?: e.toString()
        }
    }

    override fun onPostExecute(result: String?) {
        if (result == null) listener.uploadTaskSuccess(mUrlList) else listener.uploadTaskFailed(result)
    }

    companion object {
        private const val ACCESS_KEY = "wagon-driver-uploads"
        private const val SECRET_KEY = "wagon-driver-uploads-secret"
    }
}
