// Stand-in for XPopup (com.lxj.xpopup): the confirm popup, on the framework's AlertDialog.
package com.lxj.xpopup

import android.app.AlertDialog
import android.content.Context
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class XPopup {
    class Builder(private val context: Context) {
        /**
         * Returns a framework AlertDialog where XPopup returns its ConfirmPopupView; both appear
         * only on show().
         */
        fun asConfirm(
            title: CharSequence?, content: CharSequence?, cancelBtnText: CharSequence?, confirmBtnText: CharSequence?,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean
        ): AlertDialog {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(confirmBtnText) { _, _ -> confirmListener?.onConfirm() }
            if (!isHideCancel) {
                builder.setNegativeButton(cancelBtnText) { _, _ -> cancelListener?.onCancel() }
            }
            return builder.create()
        }
    }
}
