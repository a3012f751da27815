/*
 * Registers a driver through a chain of steps that all act on one SignUpRequest, changing it in
 * place. signUpDriver uploads the profile image and swaps its path for the returned URL. uploadIds
 * does the same for document images, and signUp then posts the request as JSON to registerDriver.
 * Every step reports failure through the shared listener, and only signUp reports success.
 */
package com.talmeto.wagondriver.activity.signup

import android.util.Log
import com.google.gson.Gson
import com.talmeto.wagondriver.WagonApplication
import com.talmeto.wagondriver.services.SignUpRequest
import com.talmeto.wagondriver.services.WagonServices
import com.talmeto.wagondriver.utils.AmazonUploadTask
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.talmeto.wagondriver.utils.Constants

class SignUpInteractor(listener: ISignUpInteractorListener) : ISignUpInteractor {
    var listener: ISignUpInteractorListener = listener

    /**
     * Gson serializes the whole request into a string body. subscribeOn runs the call on the io
     * scheduler and observeOn delivers the result on the main thread, so listener callbacks may
     * touch views. If the error has no localized message, its toString is used.
     */
    override fun signUp(mSignUpRequest: SignUpRequest) {
        Log.d("driver_detail", ".....${Gson().toJson(mSignUpRequest)}")
        WagonServices
            .Factory
            .create(WagonApplication.instance)
            .registerDriver(Gson().toJson(mSignUpRequest))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                listener.onSuccess(it)
            }, {
                listener.onFailed(it.localizedMessage ?: it.toString())
            })
    }

    /**
     * Only the first image of each document is uploaded. If userDocs is null or empty, nothing is
     * uploaded and the driver is registered as is.
     */
    override fun uploadIds(mSignUpRequest: SignUpRequest) {
        if(!mSignUpRequest.userDocs.isNullOrEmpty()) {
            val imageList = ArrayList<String>()
            for(doc in mSignUpRequest.userDocs!!){
                // Documents with a null first image are skipped here, and uploadTaskSuccess skips
                // them the same way, so uploaded URLs map back to documents by order.
                if(doc.image[0]!=null){
                    imageList.add(doc.image[0]!!)
                }
            }
            AmazonUploadTask(imageList, object : AmazonUploadTask.AmazonUploadTaskListener {
                override fun uploadTaskFailed(mMessage: String) {
                    listener.onFailed(mMessage)
                }

                override fun uploadTaskSuccess(mUrlList: ArrayList<String>) {
                    // i walks the uploaded URLs, j walks the documents
                    var i=0
                    var j=0
                    // Example: documents A (image), B (null), C (image) give imageList [A, C] and
                    // URLs [u0, u1]; A gets u0 at i=0, j=0, and C gets u1 at i=1, j=2.
                    for(doc in mSignUpRequest.userDocs!!){
                        if(doc.image[0]!=null){
                            if(mUrlList.size>=i) {
                                // The document's image list is replaced by a one-element list
                                // holding only the URL.
                                mSignUpRequest.userDocs!![j].image= listOf(mUrlList[i])
                            }

                            ++i
                        }
                        ++j
                    }
                    Log.d("driver_response", ".......${Gson().toJson(mSignUpRequest)}")
                    // Registration starts only after the document upload has reported success.
                    signUp(mSignUpRequest)
                }

            }, Constants.Bucket.DRIVER_DOCS).execute()
        } else {
            signUp(mSignUpRequest)
        }

    }

    /**
     * The request's image must be non-null, since the !! on it throws otherwise.
     */
    override fun signUpDriver(mSignUpRequest: SignUpRequest) {
        Log.d("signUpDriver", ".....${Gson().toJson(mSignUpRequest)}")

        var imageList = arrayListOf(mSignUpRequest.image!!)
        AmazonUploadTask(imageList, object : AmazonUploadTask.AmazonUploadTaskListener {
            override fun uploadTaskFailed(mMessage: String) {
                listener.onFailed(mMessage)
            }

            override fun uploadTaskSuccess(mUrlList: ArrayList<String>) {
                // The first returned URL replaces the local profile image path before the
                // documents are handled.
                mSignUpRequest.image=mUrlList[0]
                uploadIds(mSignUpRequest)
            }

        },Constants.Bucket.DRIVER_FOLDER).execute()

    }



    override fun uploadLicences(mSignUpRequest: SignUpRequest) {
    }
    
}
