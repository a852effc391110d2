/*
 * Lists the delivery states of an outgoing message: sent, in progress or failed.
 */
package com.belvalor.desktop.app.chat

enum class SendStatus {
    Sent,
    Sending,
    Failed,
}
