/*
 * Renders the first page of an in-memory PDF to an RGB image at 400 DPI with PDFBox. It then
 * scales that image with Thumbnailator and returns it as PNG bytes that fit the requested width
 * and height. The document is closed before scaling, since only the rendered image is needed
 * afterwards. main runs the same path on a file read from disk, using the default 320 by 414 box.
 */
package hu.pridatra.webdp.ejb.document.thumbnail;

import hu.pridatra.webdp.util.Assert;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFThumbnailer {

    /**
     * Default box used by main; Thumbnailator's size keeps the aspect ratio, so the PNG fits
     * within 320 by 414 rather than always matching it exactly.
     */
    public static final int THUMBNAIL_WIDTH = 320;
    public static final int THUMBNAIL_HEIGHT = 414;

    /**
     * Generate thumbnail of the byte[] content of the pdf.
     * Only the first page is rendered.
     *
     * @param content
     * @param width
     * @param height
     * @return the thumbnail as png
     * @throws IOException
     */
    public byte[] generateThumbnail(byte[] content, int width, int height) throws IOException {
        Assert.notNull(content, "content must be not null");
        PDDocument document = PDDocument.load(content);
        BufferedImage image;
        try {
            PDFRenderer renderer = new PDFRenderer(document);
            // Page index 0 is the first page; 400 DPI gives a large source image that the scaling
            // step below reduces to thumbnail size.
            image = renderer.renderImageWithDPI(0, 400, ImageType.RGB);
        } finally {
            // Runs even when rendering throws, so the loaded document is always closed before the
            // method leaves.
            document.close();
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Thumbnails.of(image).size(width, height).outputFormat("png").toOutputStream(outputStream);

        return outputStream.toByteArray();
    }


    public static void main(String[] args) throws IOException {
        byte[] content = FileUtils.readFileToByteArray(new File("c:\\\\temp\\\\java\\\\jmeter_tutorial.pdf"));
        PDFThumbnailer pdfThumbnailer = new PDFThumbnailer();
        byte[] thumbnail = pdfThumbnailer.generateThumbnail(content, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        FileUtils.writeByteArrayToFile(new File("c:\\temp\\java\\jmeter_tutorial_tn.png"), thumbnail);
    }
}
