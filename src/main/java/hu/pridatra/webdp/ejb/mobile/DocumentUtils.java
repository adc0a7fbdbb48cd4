/*
 * Supplies the mobile list and edit components and the edit page for document entities, and
 * produces half-size thumbnails of stored images. Both components are built once from the
 * DocumentEntity descriptor, with fields converted by ComponentDTOUtils. They are cached in static
 * fields behind synchronized getters. The edit page links to the edit component by id. Thumbnails
 * read the file bytes from the FileManager by the document's storage key, then decode, scale and
 * re-encode them in the format named by the file extension.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.mobile.api.model.page.Container;
import hu.pridatra.webdp.mobile.api.model.page.EditComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.FormContainer;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.VerticalContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.document.DocumentEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FilenameUtils;

public class DocumentUtils {

    /**
     * Descriptor id given to the upload pseudo-field on the edit form.
     */
    public static final String DOCUMENT_ENTITY_DESCRIPTOR_ID = "wdp/DocumentEntity";
    public static final String DOCUMENT_ENTITY_DOCUMENT_LIST = "wdp/DocumentEntity/documentList";
    public static final String DOCUMENT_ENTITY_DOCUMENT_EDIT = "wdp/DocumentEntity/documentEdit";
    public static final String DOCUMENT_ENTITY_DOCUMENT_PAGE_EDIT = "wdp/DocumentEntity/editPage";


    /**
     * Shared by the list columns and the edit form fields.
     */
    public static final String FIELD_FILE_NAME = "fileName";

    /**
     * Both cached components are shared by all callers after the first build, so they must be
     * treated as read-only.
     */
    private static ListComponentDTO documentList;

    private static EditComponentDTO documentEdit;

    public static synchronized ListComponentDTO getDocumentListComponent(BusinessEntityManager businessEntityManager) {
        if (documentList == null) {
            // Assigned before it is filled in; the synchronized getter keeps other callers of it
            // from seeing the half-built object.
            documentList = new ListComponentDTO();

            BusinessEntityDescriptor documentBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(DocumentEntity.class);

            documentList.setId(DOCUMENT_ENTITY_DOCUMENT_LIST);
            documentList.setReferenceName("WebdpEntityDocumentGridComponent");
            documentList.setDisplayNameUniv("wdp/WebdpEntityDocumentGridComponent");
            documentList.setDisplayTitle(true);
            documentList.setDefaultEmpty(false);

            List<FieldDTO> fields = Lists.newArrayList();
            // Column order follows this list, and each name must resolve to a descriptor item.
            for (String fieldName : Lists.newArrayList("id", "title", "documentType", FIELD_FILE_NAME, "createUser", "createTime")) {

                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(documentBusinessEntityDescriptor, fieldName);
                FieldDTO fieldDTO = ComponentDTOUtils.convertBusinessEntityDescriptorItemToField(item);

                fields.add(fieldDTO);
            }
            documentList.setFields(fields);

            // Highest id comes first.
            documentList.setSorts(Lists.newArrayList(new ListComponentDTO.Sort("id", ListComponentDTO.SortDirection.DESC)));
        }

        return documentList;
    }

    public static synchronized EditComponentDTO getDocumentEditComponent(BusinessEntityManager businessEntityManager) {
        if (documentEdit == null) {
            documentEdit = new EditComponentDTO();
            BusinessEntityDescriptor documentBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(DocumentEntity.class);

            documentEdit.setId(DOCUMENT_ENTITY_DOCUMENT_EDIT);
            documentEdit.setReferenceName("documentEdit");
            documentEdit.setBusinessEntityDescriptorId(documentBusinessEntityDescriptor.getId());
            documentEdit.setDisplayNameUniv("wdp/WebdpDocumentEditComponent");
            documentEdit.setDisplayTitle(true);

            VerticalContainer root = new VerticalContainer();

            FormContainer form = new FormContainer();

            List<FieldDTO> fields = Lists.newArrayList();

            // The upload field is not taken from the descriptor. It is built by hand, flagged as a
            // document field and put first on the form.
            FieldDTO fileUpload = new FieldDTO(DOCUMENT_ENTITY_DESCRIPTOR_ID, "fileUpload", "wdp/documentUpload", false, false);
            fileUpload.setDocument(true);
            fields.add(fileUpload);

            for (String fieldName : Lists.newArrayList("id", "documentType", "language", "title", DocumentUtils.FIELD_FILE_NAME, "description")) {

                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(documentBusinessEntityDescriptor, fieldName);
                FieldDTO fieldDTO = ComponentDTOUtils.convertBusinessEntityDescriptorItemToField(item);
                // No field on the edit form is filterable.
                fieldDTO.setFilterable(false);
                fields.add(fieldDTO);
            }
            form.setContent(fields);

            root.setContent(Lists.<Container>newArrayList(form));
            documentEdit.setRoot(root);
        }

        return documentEdit;
    }

    /**
     * Builds a fresh page on each call, tied to the edit component only by
     * DOCUMENT_ENTITY_DOCUMENT_EDIT.
     */
    public static PageDTO createDocumentEditPage() {
        SimpleEditPageDTO documentEditPage = new SimpleEditPageDTO();
        documentEditPage.setId(DOCUMENT_ENTITY_DOCUMENT_PAGE_EDIT);
        documentEditPage.setPageComponentType(MobilePageComponentDTO.PageComponentType.EDIT);
        documentEditPage.setPageComponentId(DOCUMENT_ENTITY_DOCUMENT_EDIT);
        return documentEditPage;
    }


    /**
     * A decoding failure surfaces as a RuntimeException from createImageFromBytes. An encoding
     * failure is printed and yields null.
     */
    public static byte[] getThumbnailImage(FileManager fileManager, DocumentEntity document) {

        byte[] file = fileManager.getFileByKey(document.getStorageKey()).getFileBytes();

        BufferedImage originalImage = createImageFromBytes(file);
        BufferedImage thumbnail = null;
        byte[] bytes = null;
        try {
            // scale(0.5) halves both sides, so an 800x600 image becomes 400x300.
            thumbnail = Thumbnails.of(originalImage).scale(0.5).asBufferedImage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The format name is the file extension, so report.png gives png. If ImageIO has no
            // writer for that name, write returns false and the result is an empty array.
            ImageIO.write(thumbnail, FilenameUtils.getExtension(document.getFileName()), baos);
            baos.flush();
            bytes = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Wraps IOException in an unchecked exception. ImageIO.read returns null rather than throwing
     * when no reader recognises the bytes.
     */
    private static BufferedImage createImageFromBytes(byte[] imageData) {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try {
            return ImageIO.read(bais);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
