// Stand-in for Android's PDF renderer (android.graphics.pdf.PdfDocument), whose native part Robolectric lacks:
// a Robolectric shadow that gives each page a bitmap canvas and writes the pages as images in a minimal PDF.
// Register it with @Config(shadows = [PdfDocumentStandIn::class]).
package com.obnevio.mcinsight.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Each page is drawn into a bitmap, and writeTo saves every finished page as one RGB image object.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        // Unlike Android, which throws while a previous page is unfinished, this silently replaces
        // that page.
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The page argument is ignored here; Android rejects a page that is not the current one.
        pages += checkNotNull(current)
        current = null
    }

    @Implementation
    fun close() = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        val objects = mutableListOf<ByteArray>()
        fun add(text: String, stream: ByteArray? = null): Int {
            val body = ByteArrayOutputStream()
            body.write(text.toByteArray())
            stream?.let { body.write("stream\n".toByteArray()); body.write(it); body.write("\nendstream".toByteArray()) }
            objects += body.toByteArray()
            return objects.size
        }
        add("<< /Type /Catalog /Pages 2 0 R >>")
        add("") // the page tree, filled in once the pages are numbered
        val kids = pages.map { bitmap ->
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflated ->
                val row = IntArray(bitmap.width)
                for (y in 0 until bitmap.height) {
                    bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                    row.forEach { deflated.write(it shr 16); deflated.write(it shr 8); deflated.write(it) }
                }
            }
            val (w, h) = bitmap.width to bitmap.height
            val image = add("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size()} >>\n", rgb.toByteArray())
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray()
            val content = add("<< /Length ${draw.size} >>\n", draw)
            add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im $image 0 R >> >> /Contents $content 0 R >>")
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>".toByteArray()
        val file = ByteArrayOutputStream()
        file.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            file.size().also { file.write("${index + 1} 0 obj\n".toByteArray()); file.write(body); file.write("\nendobj\n".toByteArray()) }
        }
        val xref = file.size()
        file.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { file.write("%010d 00000 n \n".format(it).toByteArray()) }
        file.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(file.toByteArray())
    }
}
