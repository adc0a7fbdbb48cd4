/*
 * Generates thumbnail images for stored documents. generateThumbnailForDocument loads the file
 * bytes by the document's storage key and picks a renderer from the file name extension: the first
 * PDF page, a JPEG or PNG image, or text turned into a PDF first. The image is scaled to fit 320
 * by 414 pixels as PNG and set on the file entity. Failures while building the image are logged
 * and yield no thumbnail instead of an exception.
 */
package hu.pridatra.webdp.ejb.document;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ThumbnailService {

    private static final Logger logger = LoggerFactory.getLogger(ThumbnailService.class);

    /**
     * This is the bounding box for thumbnails. With the aspect ratio kept, a 1280x960 image scales
     * by min(0.25, 0.43) to 320x240.
     */
    public static final int THUMBNAIL_WIDTH = 320;
    public static final int THUMBNAIL_HEIGHT = 414;

    @EJB
    private FileManager fileManager;


    private byte[] createThumbnailFromImage(BufferedImage image) {
        Assert.notNull(image, "image must be not null");
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Thumbnails.of(image).size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT).outputFormat("png").keepAspectRatio(true).toOutputStream(outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    private BufferedImage createImageFromPdf(byte[] pdfContent) throws IOException {

        // Renders only page 0 at 96 DPI, so an A4 page of 595x842 points becomes an image of about
        // 794x1123 pixels. The document is closed even when rendering throws.
        PDDocument document = PDDocument.load(pdfContent);
        try {
            PDFRenderer renderer = new PDFRenderer(document);
            return renderer.renderImageWithDPI(0, 96, ImageType.RGB);
        } finally {
            document.close();
        }
    }

    private byte[] createThumbnailFromDocument(DocumentEntity documentEntity, FileEntity file) {
        if (file == null) {
            return null;
        }
        try {
            BufferedImage image = null;
            String extension = "";
            // The extension is the text after the last dot, lowercased, so "Report.PDF" gives
            // "pdf". A name without a dot, or an unlisted extension, leaves image null and returns
            // null.
            if (documentEntity.getFileName().indexOf(".") > -1) {
                extension = documentEntity.getFileName().substring(documentEntity.getFileName().lastIndexOf(".") + 1).toLowerCase();
            }
            switch (extension) {

                case "pdf": {
                    image = createImageFromPdf(file.getFileBytes());
                    break;
                }
                case "jpg":
                case "jpeg":
                case "png": {
                    image = createImageFromBytes(file.getFileBytes());
                    break;
                }
                case "txt": {
                    image = createImageFromText(new String(file.getFileBytes(), "UTF-8"));
                    break;
                }
            }
            if (image == null) {
                return null;
            }

            return createThumbnailFromImage(image);

        } catch (Exception e) {
            // Exceptions from any renderer, including one from a null file name, are logged with
            // the storage key and end in a null thumbnail.
            logger.error("Couldn't create thumbnail from file {} ", documentEntity.getStorageKey());
        }
        return null;
    }

    private BufferedImage createImageFromBytes(byte[] imageData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            // ImageIO.read returns null for bytes that no installed reader understands, and the
            // caller turns that into no thumbnail.
            return ImageIO.read(bais);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The container runs this on its own thread and the caller does not wait. Documents without a
     * storage key or a stored file are skipped.
     */
    @Asynchronous
    public void generateThumbnailForDocument(DocumentEntity documentEntity) {


        if (documentEntity.getStorageKey() != null) {
            FileEntity file = fileManager.getFileByKey(documentEntity.getStorageKey());
            if (file != null) {
                byte[] thumbnail = createThumbnailFromDocument(documentEntity, file);
                if (thumbnail != null) {
                    logger.info("Thumbnail generated for document: " + documentEntity.getId());
                }
                // The thumbnail is set even when null, replacing any earlier value on the file
                // entity.
                file.setThumbnail(thumbnail);
            }
        }
    }

    private BufferedImage createImageFromText(String text) throws IOException, DocumentException {
        Document pdfDoc = new Document(PageSize.A4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter.getInstance(pdfDoc, out).setPdfVersion('7');
        pdfDoc.open();
        Font font = new Font();
        font.setStyle(0);
        font.setSize(12);

        int limit = 40;
        Iterable<String> lines = Iterables.limit(Splitter.on(Pattern.compile("\r?\n"))
                .limit(limit + 1)
                .split(text), limit
        );

        Paragraph paragraph = new Paragraph(Joiner.on("\n").join(lines));
        pdfDoc.add(paragraph);
        pdfDoc.close();
        // The generated PDF goes through the same rendering path as uploaded PDFs.
        return createImageFromPdf(out.toByteArray());


    }
}
