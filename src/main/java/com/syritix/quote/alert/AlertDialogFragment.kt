/*
 * Shows a modal alert with no title bar and a transparent background, and reports the user's
 * choice to the hosting activity with an integer id. newInstance packs the texts and id into the
 * arguments. onCreateView takes the activity as the listener, styles the window and inflates the
 * layout. It then calls bindViews, which reads the arguments, sets dialogId and wires the buttons.
 * onClick forwards button presses, and onCancel reports a cancel as a negative click. The host
 * activity must implement AlertClickListener, or the cast in onCreateView fails.
 */
package com.syritix.quote.alert

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.syritix.lovequotes.R

class AlertDialogFragment : DialogFragment(), View.OnClickListener {

    private var clickListener: AlertClickListener? = null
    /**
     * Stays -1 until bindViews reads "id" from the arguments; with no arguments it stays -1, which
     * is not 101, so the dialog is not cancelable.
     */
    private var dialogId = -1

    interface AlertClickListener {
        fun onPositiveClick(id: Int)
        fun onNegativeClick(id: Int)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The cast throws if the host activity does not implement AlertClickListener.
        clickListener = activity as AlertClickListener

        val dialog = dialog
        if (dialog != null) {
            // Window features must be requested before content is added, so this runs before the
            // inflated view is returned.
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCanceledOnTouchOutside(false)
        }

        val view = inflater.inflate(R.layout.fragment_alert, container, false)
        // Must run before the cancelable check below, because it is what sets dialogId.
        bindViews(view)
        // only the dialog with id 101 may be cancelled
        if (dialogId != 101) {
            isCancelable = false
        }
        return view
    }

    /**
     * Reached only when the dialog is cancelable (id 101), for example on back press, and reported
     * as a negative choice.
     */
    override fun onCancel(dialogInterface: DialogInterface) {
        super.onCancel(dialogInterface)
        if (clickListener != null) {
            clickListener!!.onNegativeClick(dialogId)
        }
    }

    override fun onClick(v: View) {
        dismiss()
        if (clickListener == null) {
            dismiss()
            return
        }
        // positive is the single-button layout's button and positiveButton is the two-button
        // row's, so both mean the same choice; any other view just dismisses.
        if (v.id == R.id.positiveButton || v.id == R.id.positive) {
            clickListener!!.onPositiveClick(dialogId)
        } else if (v.id == R.id.negativeButton) {
            clickListener!!.onNegativeClick(dialogId)
        }
    }

    override
    fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindViews(view: View) {

        val alertLayout= view.findViewById<LinearLayout>(R.id.alert)
        val title = view.findViewById<TextView>(R.id.alert_title)
        val body = view.findViewById<TextView>(R.id.alert_body)
        val positive = view.findViewById<TextView>(R.id.positive)


        val bundle = arguments
        if (bundle != null) {
            // getInt returns 0 when the key is absent.
            dialogId = bundle.getInt("id")
            title.text = bundle.getString("title")
            body.text = bundle.getString("body")
            val positiveMsg = bundle.getString("positive")
            val negativeMessage = bundle.getString("negative")

            // with a negative message, show the two-button row instead of the single button
            if(!TextUtils.isEmpty(negativeMessage)){
                val positiveBtn = view.findViewById<TextView>(R.id.positiveButton)
                val negative = view.findViewById<TextView>(R.id.negativeButton)
                val buttons = view.findViewById<LinearLayout>(R.id.alert_button_holder)

                negative.text= negativeMessage
                negative.setOnClickListener(this)

                positiveBtn.text= positiveMsg
                positiveBtn.setOnClickListener(this)

                positive.visibility= View.GONE
                buttons.visibility= View.VISIBLE
            }else{
                positive.text= positiveMsg
                positive.setOnClickListener(this)
            }
        }

    }

    companion object {

        /**
         * Pass "" as negativeMessage for one button; only id 101 lets the user cancel.
         */
        fun newInstance(title: String, body: String, positiveMessage: String, negativeMessage:String,  id: Int ): AlertDialogFragment {
            val alertDialog = AlertDialogFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("body", body)
            bundle.putString("positive", positiveMessage)
            bundle.putString("negative", negativeMessage)
            bundle.putInt("id", id)

            alertDialog.arguments = bundle

            return alertDialog
        }
    }
}
