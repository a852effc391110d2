/*
 * Lists the three top-level home tabs: chats, communities and calls.
 */
package com.belvalor.desktop.app.chat

enum class HomeTab { Chats, Communities, Calls }
