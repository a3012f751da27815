/*
 * Shows a bottom sheet where a code is typed instead of scanned, and passes a six-character entry
 * to the host activity. onAttach stores the host as qrCodeListener before setupDialog inflates the
 * sheet. setupDialog then wires the confirm button to call onSuccess and adds a callback that
 * dismisses the fragment once the sheet is dragged fully hidden.
 */
package com.talmeto.wagondriver.activity.qrcode

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.talmeto.wagondriver.R

class EnterQrCodeManuallyFragment : BottomSheetDialogFragment() {
lateinit var qrCodeListener: QRCodeListener
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context,R.layout.fragment_enter_qr_code_manually,null)
        dialog.setContentView(contentView)

        // The inflated view sits in the sheet container, whose CoordinatorLayout params hold the
        // BottomSheetBehavior; the checks skip the callback if no such behavior is found.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback)
        }

        dialog.findViewById<AppCompatTextView>(R.id.buttonConfirmOTP).setOnClickListener {

           val pinView = dialog.findViewById<AppCompatEditText>(R.id.pinView)

         // only a full six-character code is passed on
         if (pinView.text.toString().length==6){
             // Other lengths, such as five digits, do nothing and leave the sheet open.
             Log.d("Enter_Manually","..code=."+ dialog.findViewById<AppCompatEditText>(R.id.pinView).text)
             qrCodeListener.onSuccess(dialog.findViewById<AppCompatEditText>(R.id.pinView).text.toString())
         }
        }

    }

    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if(newState == BottomSheetBehavior.STATE_HIDDEN){
                dismiss()
            }
        }
        override fun onSlide(bottomSheet: View, slideOffset: Float) {


        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be QRCodeScannerActivity; any other activity makes this cast throw.
        qrCodeListener = context as QRCodeScannerActivity
    }

}

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
