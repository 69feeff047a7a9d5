package com.valnenor.app.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric has no pdfium, so android.graphics.pdf.PdfRenderer cannot open a PDF there. These two
 * shadows stand in for its native part with PDFBox (the library the shop stand-in writes its PDFs with):
 * page count, page size in points, and the page drawn into the caller's bitmap. Everything around
 * them (ThermalPrint's bitmaps, PNG and ESC/POS raster, the transports) is the app's own code.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        // The whole file is read into memory, so the page shadows can reopen pages from the same
        // PDDocument.
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }
    @Implementation fun getPageCount(): Int = doc.numberOfPages
    /**
     * A real Page is built through its constructor so that ShadowPdfPage's __constructor__
     * receives this renderer and the index.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.java, index))
    @Implementation fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private var index = 0
    private val box get() = doc.getPage(index).mediaBox

    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
        // The page shares the renderer's document, so its close does nothing and the renderer's
        // close frees it.
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc; this.index = index
    }
    /**
     * Page size is in points, truncated: A5's 419.53 pt width gives 419.
     */
    @Implementation fun getWidth(): Int = box.width.toInt()
    @Implementation fun getHeight(): Int = box.height.toInt()
    @Implementation fun render(bmp: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The scale makes the page fill the bitmap's width. A 58 mm page is about 164.4 pt wide,
        // so a 384-px bitmap gives a scale of about 2.34. The clip, transform and mode are
        // ignored, and the page is re-rendered on every call.
        val img = PDFRenderer(doc).renderImage(index, bmp.width / box.width, ImageType.RGB)
        // Only the overlap of the image and the bitmap is copied; bitmap pixels outside it keep
        // their old values.
        val w = minOf(bmp.width, img.width); val row = IntArray(w)
        for (y in 0 until minOf(bmp.height, img.height)) {
            img.getRGB(0, y, w, 1, row, 0, w)
            bmp.setPixels(row, 0, w, 0, y, w, 1)
        }
    }
    @Implementation fun close() {}
}
