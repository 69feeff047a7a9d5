package com.valnenor.app.core

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Print a rendered PDF via the Android print framework.
 */
object PdfPrint {

    /**
     * Writes the bytes to a new cache file for each job, so a second call before the first job has
     * finished leaves the first job's file alone; the adapter deletes it when the job finishes.
     */
    fun printPdf(ctx: Context, pdfBytes: ByteArray, jobName: String) {
        // Stage the PDF in the cache dir for the print adapter to read.
        val file = File.createTempFile("tl_print", ".pdf", ctx.cacheDir)
        file.writeBytes(pdfBytes)

        val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The adapter keeps only the File, not the bytes, so onWrite reads whatever is on disk
        // when the framework asks for output.
        pm.print(jobName, PdfAdapter(file, jobName), null)
    }

    private class PdfAdapter(
        private val file: File,
        private val name: String,
    ) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            // Honours a cancel that was raised before layout started; in that case
            // onLayoutFinished is never called.
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled(); return
            }
            val info = PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build()
            // changed=true so the framework always calls onWrite with our PDF.
            callback.onLayoutFinished(info, true)
        }

        override fun onFinish() { file.delete() }

        /**
         * The requested page ranges are ignored: the whole file is always copied and reported as
         * all pages.
         */
        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            try {
                FileInputStream(file).use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        input.copyTo(output)
                    }
                }
                // Report success only after both streams are closed, so the destination is flushed
                // first.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                // Any read or copy error, such as a missing staged file, fails the job with the
                // exception message, which may be null.
                callback.onWriteFailed(e.message)
            }
        }
    }
}
