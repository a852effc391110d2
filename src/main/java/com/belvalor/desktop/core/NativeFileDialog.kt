/*
 * Shows the Windows shell's open, folder and save dialogs by calling their COM methods directly
 * through JNA, and falls back to AWT's FileDialog when the COM path throws. Each public call hands
 * its work to runOnSta, which runs it on a fresh apartment-threaded thread and rethrows any error
 * on the caller's thread, where the wrapper's runCatching turns it into null. Every COM path
 * follows the same order: create the dialog, read and extend its options, set the title, types or
 * name, show it, then turn the chosen shell items into file system paths. Every COM object
 * obtained is released in a finally block.
 */
package com.belvalor.desktop.core

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.File
import kotlin.concurrent.thread

/**
 * Pick and save files through the Windows file dialogs (IFileOpenDialog /
 * IFileSaveDialog), with AWT's [FileDialog] as the fallback.
 */
object NativeFileDialog {

    /**
     * A named group of extensions shown in the dialog's type list.
     *
     * @param extensions like `["png", "jpg"]`, or `["*"]` for "all files".
     */
    data class Filter(val name: String, val extensions: List<String>) {
        /**
         * Each extension becomes a wildcard, joined by semicolons: ["png", "jpg"] gives
         * "*.png;*.jpg", and ["*"] gives "*.*".
         */
        val extensionsPattern get() = extensions.joinToString(";") { "*.$it" }
    }

    /**
     * Show a file open dialog over the active window. Falls back to AWT's [FileDialog] if the dialog fails.
     */
    fun pickFiles(title: String, filters: List<Filter>, multiSelection: Boolean): List<File> =
        runCatching { runOnSta { pickFilesCom(title, filters, multiSelection) } }
            .getOrNull()
            ?: pickFilesAwt(title, filters, multiSelection)

    /** The same open dialog, but as a folder picker. Returns null when they cancel or the dialog fails. */
    fun pickFile(title: String): File? =
        runCatching { runOnSta { pickFileCom(title) } }
            .getOrNull()
            ?.firstOrNull()

    /**
     * Show a save dialog pre-filled with [defaultName]. Returns null when they cancel. Falls back to AWT's [FileDialog] if the dialog fails.
     */
    fun pickSaveFile(title: String, defaultName: String): File? {
        // picked is null only when the COM path threw. A cancel gives an empty list, so cancelling
        // does not open the AWT dialog as well.
        val picked = runCatching { runOnSta { saveFileCom(title, defaultName) } }.getOrNull()

        // On the COM path, firstOrNull turns the cancel case (an empty list) into null.
        return if (picked == null) saveFileAwt(title, defaultName) else picked.firstOrNull()
    }

    /** Runs [selfTest] on an STA thread; any COM failure is thrown to the caller. */
    fun isAvailable(): Boolean =
        runOnSta { selfTest() } != null

    /**
     * Returns whatever block returns. Any Throwable from block is rethrown here on the calling
     * thread, not swallowed.
     */
    private fun runOnSta(block: () -> List<File>): List<File>? {
        // These locals are written by the worker thread and read only after join(), which makes
        // the worker's writes visible here.
        var result: List<File>? = null
        var thrown: Throwable? = null

        // A new thread per call keeps COM initialisation off the caller's thread, and join()
        // blocks the caller until the dialog closes.
        thread(isDaemon = true, name = "pickle-file-dialog") {
            val ole32 = Ole32.INSTANCE

            // The shell dialogs are created in a single-threaded apartment, so the worker thread
            // joins one before block runs.
            ole32.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)

            try {
                result = block()
            } catch (t: Throwable) {
                thrown = t
            } finally {
                // Runs whether block returned or threw, balancing CoInitializeEx on this thread.
                ole32.CoUninitialize()
            }
        }.join()

        // The exception is rethrown only after the worker has uninitialised COM and exited.
        thrown?.let { throw it }

        return result
    }

    private fun checkHResult(result: Int, what: String) {
        // HRESULTs with the high bit set are negative as Int and count as failures. toHexString
        // prints the unsigned bits, so the cancel code would read "800704c7".
        check(result >= 0) { "$what failed: 0x${Integer.toHexString(result)}" }
    }

    /**
     * Throws IllegalStateException through check rather than IllegalArgumentException, and hides
     * Kotlin's require inside this object.
     */
    private fun require(condition: Boolean, what: String) {
        check(condition) { what }
    }

    private fun getActiveWindowHandle(): Pointer? =
        runCatching {
            // A missing active window, or any failure getting its native handle, yields null, and
            // the dialog is then shown with no owner window.
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .activeWindow
                ?.let(Native::getWindowPointer)
        }
            .getOrNull()

    /**
     * Start one of the shell's file dialog objects and return a view of it as a COM interface.
     */
    private fun createDialog(clsid: String, iid: String): ComInterface {
        val ptrViewReference = PointerByReference()
        // Creates the object in-process and asks for the given interface. On success the interface
        // pointer is written into ptrViewReference.
        val hr = Ole32.INSTANCE.CoCreateInstance(Guid.CLSID(clsid), null, WTypes.CLSCTX_INPROC_SERVER, Guid.IID(iid), ptrViewReference)

        checkHResult(hr.toInt(), "CoCreateInstance")

        // The caller owns this reference and must release it; each COM path does so in a finally
        // block.
        return ComInterface(ptrViewReference.value)
    }

    private fun setTitle(dialog: ComInterface, title: String) {
        // IFileDialog::SetTitle
        val hr = dialog.callMethod(IMODAL_WINDOW_SET_TITLE, WString(title))

        checkHResult(hr, "SetTitle")
    }

    /**
     * Fills the dialog's type list. The native strings and the pair table go into
     * [allottedTypes] so that they stay alive while the dialog uses them.
     */
    private fun setFileTypes(dialog: ComInterface, filters: List<Filter>, allottedTypes: MutableList<Any?>) {
        // With no filters SetFileTypes is never called, and the dialog keeps its default type
        // list.
        if (filters.isEmpty()) return

        // One pointer pair per filter, holding the name and then the pattern. Two filters on a
        // 64-bit JVM take 2 * 2 * 8 = 32 bytes.
        val pairs = Memory(filters.size * 2L * POINTER_SIZE)
        for ((index, filter) in filters.withIndex()) {
            val name = WString(filter.name)
            // UTF-16 uses two bytes per char, plus a terminator: "Pictures" has 8 chars and needs
            // (8 + 1) * 2 = 18 bytes.
            val nameMemory = Memory((name.length + 1L) * 2)

            nameMemory.setWideString(0, name.toString())

            val patternMemory = Memory((filter.extensionsPattern.length + 1L) * 2)

            patternMemory.setWideString(0, filter.extensionsPattern)

            allottedTypes += nameMemory
            allottedTypes += patternMemory

            // Filter i's name goes at slot 2i and its pattern at slot 2i+1. On 64-bit, filter 1
            // lands at offsets 16 and 24.
            pairs.setPointer(2L * index * POINTER_SIZE, nameMemory)
            pairs.setPointer((2L * index + 1) * POINTER_SIZE, patternMemory)
        }

        allottedTypes += pairs

        val hr = dialog.callMethod(IFILE_DIALOG_SET_FILE_TYPES, filters.size, pairs)

        checkHResult(hr, "SetFileTypes")
    }

    private fun getFilePath(item: ComInterface): File? {
        val pathReference = PointerByReference()
        // Asks the item for its file system path. Items with no such path fail here.
        val hr = item.callMethod(ISHELL_ITEM_GET_DISPLAY_NAME, SIGDN_FILESYSPATH, pathReference)

        // A failing item yields null, and callers skip it instead of failing the whole pick.
        if (hr < 0) return null

        val rawPath = pathReference.value.getWideString(0)

        // The shell allocated the string, so it is freed with CoTaskMemFree once its contents have
        // been copied into a Java String.
        Ole32.INSTANCE.CoTaskMemFree(pathReference.value)

        return File(rawPath)
    }

    /**
     * Returns `false` when the user cancels the dialog.
     */
    private fun showDialog(dialog: ComInterface): Boolean {
        // Blocks until the dialog closes. The active AWT window, if any, becomes its owner.
        val hr = dialog.callMethod(IMODAL_WINDOW_SHOW, getActiveWindowHandle())

        // A cancel arrives as a failure HRESULT, so it is checked before checkHResult, which would
        // otherwise throw.
        if (hr == HRESULT_FROM_WIN32_ERROR_CANCELLED) return false

        checkHResult(hr, "Show")

        return true
    }

    private fun pickFilesCom(title: String, filters: List<Filter>, multiSelection: Boolean): List<File> {
        val dialog = createDialog(CLSID_FILE_OPEN_DIALOG, IID_IFILE_OPEN_DIALOG)
        // Holds the native type-list memory until the finally block below, after the dialog has
        // been released.
        val allottedTypes = mutableListOf<Any?>() // keep the native memory alive

        try {
            val options = IntByReference()
            var hr = dialog.callMethod(IFILE_DIALOG_GET_OPTIONS, options)

            checkHResult(hr, "GetOptions")

            // The flags are ORed into the dialog's current options, so its defaults are kept.
            var optionsFlags = options.value or FOS_FORCEFILESYSTEM or FOS_FILEMUSTEXIST or FOS_PATHMUSTEXIST

            if (multiSelection) optionsFlags = optionsFlags or FOS_ALLOWMULTISELECT

            hr = dialog.callMethod(IFILE_DIALOG_SET_OPTIONS, optionsFlags)

            checkHResult(hr, "SetOptions")
            setTitle(dialog, title)
            setFileTypes(dialog, filters, allottedTypes)

            // A cancel returns an empty list, which pickFiles returns as is without falling back
            // to AWT.
            if (!showDialog(dialog)) return emptyList() // cancelled

            val resultsReference = PointerByReference()

            hr = dialog.callMethod(IFILE_OPEN_DIALOG_GET_RESULTS, resultsReference)

            checkHResult(hr, "GetResults")

            // Each COM object below is released in its own finally, innermost first: item, then
            // results, then dialog.
            val results = ComInterface(resultsReference.value)

            try {
                val count = IntByReference()
                hr = results.callMethod(ISHELL_ITEM_ARRAY_GET_COUNT, count)

                checkHResult(hr, "GetCount")

                return buildList {
                    // count.value is 0 when nothing was returned, which yields an empty list.
                    for (i in 0 until count.value) {
                        val itemReference = PointerByReference()
                        // An index that cannot be fetched is skipped. Nothing was obtained, so
                        // there is nothing to release.
                        if (results.callMethod(ISHELL_ITEM_ARRAY_GET_ITEM_AT, i, itemReference) < 0) continue

                        val item = ComInterface(itemReference.value)

                        try {
                            val path = getFilePath(item)
                            if (path != null) add(path)
                        } finally {
                            item.release()
                        }
                    }
                }
            } finally {
                results.release()
            }
        } finally {
            // The dialog is released before the memory references are dropped, so they outlive its
            // use of them.
            dialog.release()
            allottedTypes.clear()
        }
    }

    private fun pickFileCom(title: String): List<File> {
        val dialog = createDialog(CLSID_FILE_OPEN_DIALOG, IID_IFILE_OPEN_DIALOG)

        try {
            val options = IntByReference()
            var hr = dialog.callMethod(IFILE_DIALOG_GET_OPTIONS, options)

            checkHResult(hr, "GetOptions")

            // This path does not add FILEMUSTEXIST; it asks for folders only.
            val optionsFlags = options.value or FOS_PICKFOLDERS or FOS_FORCEFILESYSTEM or FOS_PATHMUSTEXIST

            hr = dialog.callMethod(IFILE_DIALOG_SET_OPTIONS, optionsFlags)

            checkHResult(hr, "SetOptions")
            setTitle(dialog, title)

            if (!showDialog(dialog)) return emptyList() // cancelled

            val resultReference = PointerByReference()

            hr = dialog.callMethod(IFILE_DIALOG_GET_RESULT, resultReference)

            checkHResult(hr, "GetResult")

            val result = ComInterface(resultReference.value)

            try {
                // An empty list here, from an unresolvable item or a cancel, becomes null in
                // pickFile.
                return listOfNotNull(getFilePath(result))
            } finally {
                result.release()
            }
        } finally {
            dialog.release()
        }
    }

    private fun saveFileCom(title: String, defaultName: String): List<File> {
        val dialog = createDialog(CLSID_FILE_SAVE_DIALOG, IID_IFILE_SAVE_DIALOG)

        try {
            val options = IntByReference()
            var hr = dialog.callMethod(IFILE_DIALOG_GET_OPTIONS, options)

            checkHResult(hr, "GetOptions")

            // OVERWRITEPROMPT makes the dialog ask before an existing file is chosen.
            val optionsFlags = options.value or FOS_FORCEFILESYSTEM or FOS_OVERWRITEPROMPT or FOS_PATHMUSTEXIST

            hr = dialog.callMethod(IFILE_DIALOG_SET_OPTIONS, optionsFlags)

            checkHResult(hr, "SetOptions")
            setTitle(dialog, title)

            hr = dialog.callMethod(IFILE_DIALOG_SET_FILE_NAME, WString(defaultName))

            checkHResult(hr, "SetFileName")

            // "photo.tar.gz" gives "gz". "README" gives "" and so null, and "a.verylongext" has 11
            // chars, over the limit of 8, and also gives null.
            val extension = defaultName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= MAX_EXTENSION_LENGTH }

            // The result is not checked, so a failure here does not stop the save dialog from
            // showing.
            if (extension != null) dialog.callMethod(IFILE_DIALOG_SET_DEFAULT_EXTENSION, WString(extension))

            if (!showDialog(dialog)) return emptyList() // cancelled

            val resultReference = PointerByReference()

            hr = dialog.callMethod(IFILE_DIALOG_GET_RESULT, resultReference)

            checkHResult(hr, "GetResult")

            val result = ComInterface(resultReference.value)

            try {
                return listOfNotNull(getFilePath(result))
            } finally {
                result.release()
            }
        } finally {
            dialog.release()
        }
    }

    private fun pickFilesAwt(title: String, filters: List<Filter>, multiSelection: Boolean): List<File> {
        // With no owner frame, this dialog is not tied to any window. LOAD mode picks existing
        // files.
        val fileDialog = FileDialog(null as Frame?, title, FileDialog.LOAD)

        fileDialog.isMultipleMode = multiSelection

        // AWT's dialog has no type list, so only the first filter's pattern is put into the name
        // field, such as "*.png;*.jpg".
        filters.firstOrNull()?.let { fileDialog.file = it.extensionsPattern }

        fileDialog.isVisible = true

        // A cancel leaves getFiles empty, so this returns an empty list.
        return fileDialog.getFiles().toList()
    }

    private fun saveFileAwt(title: String, defaultName: String): File? {
        val fileDialog = FileDialog(null as Frame?, title, FileDialog.SAVE)

        fileDialog.file = defaultName

        fileDialog.isVisible = true

        // A cancel gives an empty array, so this returns null.
        return fileDialog.getFiles().firstOrNull()
    }

    /**
     * A smoke test for [isAvailable] — walks both dialog kinds through the setters the
     * display paths use, and reads the saved name back. Any COM failure throws.
     */
    private fun selfTest(): List<File> {
        val allottedTypes = mutableListOf<Any?>()
        val openDialog = createDialog(CLSID_FILE_OPEN_DIALOG, IID_IFILE_OPEN_DIALOG)

        try {
            val options = IntByReference()
            var hr = openDialog.callMethod(IFILE_DIALOG_GET_OPTIONS, options)

            checkHResult(hr, "GetOptions")

            // Only the multi-select flag is read back below, to check that SetOptions took effect.
            hr = openDialog.callMethod(IFILE_DIALOG_SET_OPTIONS, options.value or FOS_FORCEFILESYSTEM or FOS_ALLOWMULTISELECT)

            checkHResult(hr, "SetOptions")
            hr = openDialog.callMethod(IFILE_DIALOG_GET_OPTIONS, options)
            checkHResult(hr, "GetOptions")

            // Throws IllegalStateException through the local require when the flag was not kept.
            require(options.value and FOS_ALLOWMULTISELECT != 0, "options did not stick")

            setTitle(openDialog, "Pickle")
            // Mirrors the setters the open paths use, with one real filter and one all-files
            // filter.
            setFileTypes(openDialog, listOf(Filter("Pictures", listOf("png", "jpg")), Filter("All", listOf("*"))), allottedTypes)
        } finally {
            openDialog.release()
        }

        val saveDialog = createDialog(CLSID_FILE_SAVE_DIALOG, IID_IFILE_SAVE_DIALOG)

        try {
            setTitle(saveDialog, "Pickle")

            var hr = saveDialog.callMethod(IFILE_DIALOG_SET_FILE_NAME, WString("example.png"))

            checkHResult(hr, "SetFileName")
            hr = saveDialog.callMethod(IFILE_DIALOG_SET_DEFAULT_EXTENSION, WString("png"))
            checkHResult(hr, "SetDefaultExtension")

            val nameReference = PointerByReference()
            hr = saveDialog.callMethod(IFILE_DIALOG_GET_FILE_NAME, nameReference)
            checkHResult(hr, "GetFileName")

            // Copies the name out before freeing the shell-allocated buffer on the next line.
            val name = nameReference.value.getWideString(0)

            Ole32.INSTANCE.CoTaskMemFree(nameReference.value)
            require(name == "example.png", "the name came back as $name")
        } finally {
            saveDialog.release()
        }

        // The result is non-null, so isAvailable returns true whenever no exception reaches it.
        return emptyList()
    }

    private const val FOS_PICKFOLDERS = 0x20
    private const val FOS_FORCEFILESYSTEM = 0x40
    private const val FOS_OVERWRITEPROMPT = 0x2
    private const val FOS_ALLOWMULTISELECT = 0x200
    private const val FOS_FILEMUSTEXIST = 0x1000
    private const val FOS_PATHMUSTEXIST = 0x800
    /**
     * Extensions longer than this are not passed to SetDefaultExtension.
     */
    private const val MAX_EXTENSION_LENGTH = 8

    /** `SIGDN_FILESYSPATH`: ask the shell item for its file system path. */
    private const val SIGDN_FILESYSPATH = 0x80058000.toInt()

    /** `HRESULT_FROM_WIN32(ERROR_CANCELLED)`: the user closed the dialog without picking. */
    private const val HRESULT_FROM_WIN32_ERROR_CANCELLED = 0x800704C7.toInt()

    // Pointer width: 4 on 32-bit JVMs, 8 on 64-bit; the vtable slots below are that wide.
    private val POINTER_SIZE = Native.POINTER_SIZE
    /**
     * Slot indices passed to callMethod. Each counts from the start of its interface's vtable, so
     * the IUnknown slots come first.
     */
    private const val IMODAL_WINDOW_SHOW = 3
    private const val IMODAL_WINDOW_SET_TITLE = 17
    private const val IFILE_DIALOG_SET_OPTIONS = 9
    private const val IFILE_DIALOG_GET_OPTIONS = 10
    private const val IFILE_DIALOG_SET_FILE_TYPES = 4
    private const val IFILE_DIALOG_SET_DEFAULT_EXTENSION = 22
    private const val IFILE_DIALOG_GET_FILE_NAME = 16
    private const val IFILE_DIALOG_SET_FILE_NAME = 15
    private const val IFILE_DIALOG_GET_RESULT = 20
    private const val IFILE_OPEN_DIALOG_GET_RESULTS = 27
    private const val ISHELL_ITEM_GET_DISPLAY_NAME = 5
    private const val ISHELL_ITEM_ARRAY_GET_COUNT = 7
    private const val ISHELL_ITEM_ARRAY_GET_ITEM_AT = 8

    /**
     * Class and interface ids, given as GUID strings to createDialog.
     */
    private val CLSID_FILE_OPEN_DIALOG = "DC1C5A9C-E88A-4DDE-A5A1-60F82A20AEF7"
    private val CLSID_FILE_SAVE_DIALOG = "C0B4E2F3-BA21-4773-8DBA-335EC946EB8B"
    private val IID_IFILE_OPEN_DIALOG = "D57C7288-D4AD-4768-BE02-9D969532D960"
    private val IID_IFILE_SAVE_DIALOG = "84BCCD23-5FDE-4CDB-AEA4-AF64B83D78AB"

    /**
     * A thin view of a COM object as IUnknown: the pointer's first `POINTER_SIZE` bytes are the
     * vptr, whose first method slots are the inherited IUnknown ones (release is slot 2). The
     * remaining slots must get calls matching each method's declared parameter types.
     */
    private class ComInterface(private val pointer: Pointer) {
        /**
         * Returns the method's HRESULT as an Int. The caller must pass arguments that match that
         * slot's signature.
         */
        fun callMethod(vtblIndex: Int, vararg arguments: Any?): Int {
            // The first pointer-sized field of a COM object is its vtable pointer.
            val vtbl = pointer.getPointer(0)

            // Slot n is at offset n * POINTER_SIZE; on a 64-bit JVM, slot 3 is at byte 24.
            val function = Function.getFunction(vtbl.getPointer(POINTER_SIZE.toLong() * vtblIndex), Function.ALT_CONVENTION)

            // The object pointer goes first as the implicit this argument, followed by the
            // caller's arguments.
            return function.invokeInt(arrayOf(pointer, *arguments))
        }

        fun release() {
            // Failures are swallowed so that a release in a finally block cannot replace an
            // exception already in flight.
            runCatching { callMethod(2) } // IUnknown::Release
        }
    }
}
