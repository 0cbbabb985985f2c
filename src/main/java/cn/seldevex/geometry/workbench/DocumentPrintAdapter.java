/*
 * Prints a PNG snapshot as a one-page PDF. onLayout records the print attributes and reports a
 * single page. onWrite checks the request and hands rendering to the executor. render decodes the
 * image, fits it into the page's content area and writes the PDF to the descriptor. After onFinish
 * drops the image, writes fail.
 */
package cn.seldevex.geometry.workbench;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

final class DocumentPrintAdapter extends PrintDocumentAdapter {
    private final Context context; private final Executor executor; private final String name;
    private byte[] png; private PrintAttributes attributes;
    DocumentPrintAdapter(Context context, Executor executor, String name, byte[] png) {
        this.context = context; this.executor = executor; this.name = name; this.png = png;
    }
    @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) { callback.onLayoutCancelled(); return; }
        attributes = newAttrs;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(name + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build();
        // The second argument tells the framework whether content changed; it is true only when
        // the attributes differ.
        callback.onLayoutFinished(info, !newAttrs.equals(oldAttrs));
    }
    @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor output,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Fields are read into locals once, so onFinish clearing png or a later layout can't
        // change what a queued render uses.
        PrintAttributes attrs = attributes; byte[] bytes = png; boolean valid = false;
        // Only page 0 exists, so a request counts only if some range starts at 0. A request for
        // other pages alone finishes with no pages written.
        for (PageRange range : pages) if (range.getStart() == 0) { valid = true; break; }
        if (!valid || attrs == null || bytes == null || cancellationSignal.isCanceled()) {
            // The descriptor is closed here because render, which otherwise closes it, never runs
            // on this path.
            close(output);
            if (cancellationSignal.isCanceled()) callback.onWriteCancelled();
            else if (!valid) callback.onWriteFinished(new PageRange[0]);
            else callback.onWriteFailed("打印任务已关闭");
            return;
        }
        try { executor.execute(() -> render(output, attrs, cancellationSignal, callback, bytes)); }
        catch (RejectedExecutionException rejected) { close(output); callback.onWriteCancelled(); }
    }
    private void render(ParcelFileDescriptor descriptor, PrintAttributes attrs, CancellationSignal cancellation,
            WriteResultCallback callback, byte[] bytes) {
        // The auto-close stream owns the descriptor, so every exit from render closes it.
        try (ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
            cancellation.throwIfCanceled();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for undecodable bytes; throwing routes that case to the
            // failure callback.
            if (bitmap == null) throw new IOException();
            PrintedPdfDocument pdf = new PrintedPdfDocument(context, attrs);
            try {
                PdfDocument.Page page = pdf.startPage(0);
                try {
                    Rect area = page.getInfo().getContentRect();
                    // The smaller ratio fits the whole image with its aspect kept. A 1000x1000
                    // image in a 500x800 area scales by 0.5 and is drawn 500x500, 150 below the
                    // top, so it is centred.
                    float scale = Math.min(area.width() / (float) bitmap.getWidth(),
                            area.height() / (float) bitmap.getHeight());
                    float x = area.left + (area.width() - bitmap.getWidth() * scale) / 2;
                    float y = area.top + (area.height() - bitmap.getHeight() * scale) / 2;
                    RectF target = new RectF(
                            x, y, x + bitmap.getWidth() * scale, y + bitmap.getHeight() * scale);
                    page.getCanvas().drawBitmap(bitmap, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
                } finally { pdf.finishPage(page); }
                cancellation.throwIfCanceled();
                pdf.writeTo(out);
            } finally { pdf.close(); bitmap.recycle(); }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            if (cancellation.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFailed("无法生成打印文件");
            return;
        }
        if (cancellation.isCanceled()) callback.onWriteCancelled();
        else callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
    }
    private static void close(ParcelFileDescriptor output) {
        try { output.close(); } catch (IOException ignored) { }
    }
    @Override public void onFinish() { png = null; }
}
