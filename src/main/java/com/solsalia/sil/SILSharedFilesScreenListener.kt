/*
 * Receives a screen action together with the message id and attachment index it targets.
 */
package com.solsalia.sil

interface SILSharedFilesScreenListener {
    fun onAction(
        id: String,
        value: String,
        messageId: String,
        attachmentIndex: Int,
    )
}
