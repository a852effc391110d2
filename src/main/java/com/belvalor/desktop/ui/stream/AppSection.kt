/*
 * Five fixed app sections, declared in order from Live to Stats.
 */
package com.belvalor.desktop.ui.stream

enum class AppSection { Live, Costream, Record, Library, Stats }
