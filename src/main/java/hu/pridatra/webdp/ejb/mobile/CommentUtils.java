/*
 * Builds the mobile page descriptions used to list and edit comment entities: a list component, an
 * edit component and an edit page. Field definitions come from the BusinessEntityManager's
 * descriptor items and are turned into FieldDTOs by ComponentDTOUtils. The list component is
 * rebuilt on every call. The edit component is built once and cached in a static field under the
 * class lock. The edit page points at the edit component only by its id, so the two ids must stay
 * in step.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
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
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;

import java.util.List;

/**
 * Commentekhez tartozó page elkészítését segítő FunctionUtil osztály
 */
public class CommentUtils {

    /**
     * Descriptor id used to look up the list component's fields by path.
     */
    public static final String COMMENT_ENTITY_DESCRIPTOR_ID = "wdp/CommentEntity";

    public static final String COMMENT_EDIT_COMPONENT = "wdp/CommentEntity/commentEdit";
    public static final String COMMENT_PAGE_ENTITY_NAME = "editPage";
    public static final String COMMENT_EDIT_PAGE = "wdp/CommentEntity/" + COMMENT_PAGE_ENTITY_NAME;

    /**
     * Lazily built edit component shared by all callers; it is set only after it is fully
     * assembled.
     */
    private static EditComponentDTO commentEdit;

    /**
     * A comment component object for the comment list pages
     */
    public static ListComponentDTO convertToCommentListComponent(CustomComponentEntity component, BusinessEntityManager businessEntityManager) {
        // Copies identity and display settings from the stored component, then builds the columns
        // from the comment descriptor.
        ListComponentDTO result = new ListComponentDTO();
        result.setId(component.getId());
        result.setReferenceName(component.getReferenceName());
        result.setDisplayNameUniv(component.getDisplayNameUniv());
        result.setBusinessEntityDescriptorId(component.getBusinessEntityDescriptor().getId());
        result.setDisplayTitle(component.getDisplayTitle());

        List<FieldDTO> fields = Lists.newArrayList();

        // Column order follows this list, and each name must resolve to a descriptor item.
        for (String fieldName : Lists.newArrayList("createTime", "createUser", "commentDescription", "comment")) {

            BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(COMMENT_ENTITY_DESCRIPTOR_ID, fieldName);
            FieldDTO fieldDTO = ComponentDTOUtils.convertBusinessEntityDescriptorItemToField(item);

            fields.add(fieldDTO);

        }
        result.setFields(fields);
        // Newest comments come first.
        result.setSorts(Lists.newArrayList(new ListComponentDTO.Sort("createTime", ListComponentDTO.SortDirection.DESC)));
        return result;
    }

    /**
     * Synchronized so that only one caller builds the cached component. Later calls return the
     * same instance and ignore the manager argument, so callers must not modify it.
     */
    public static synchronized EditComponentDTO getCommentEditComponent(BusinessEntityManager businessEntityManager) {
        if (commentEdit == null) {
            // This local shadows the static field inside the block, so the object stays private
            // until it is published below.
            EditComponentDTO commentEdit = new EditComponentDTO();

            // Unlike the list component, the descriptor here is resolved from the entity class.
            BusinessEntityDescriptor commentBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(CommentEntity.class);

            commentEdit.setId(COMMENT_EDIT_COMPONENT);
            commentEdit.setReferenceName("commentEdit");
            commentEdit.setBusinessEntityDescriptorId(commentBusinessEntityDescriptor.getId());
            commentEdit.setDisplayNameUniv("wdp/WebdpCommentEditComponent");
            commentEdit.setDisplayTitle(true);

            VerticalContainer root = new VerticalContainer();

            FormContainer form = new FormContainer();

            List<FieldDTO> fields = Lists.newArrayList();
            for (String fieldName : Lists.newArrayList("lastUser", "lastTime", "createTime", "createUser", "comment", "commentDescription")) {

                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(commentBusinessEntityDescriptor, fieldName);
                FieldDTO fieldDTO = ComponentDTOUtils.convertBusinessEntityDescriptorItemToField(item);
                // No field on the edit form is filterable.
                fieldDTO.setFilterable(false);
                fields.add(fieldDTO);
            }
            form.setContent(fields);

            root.setContent(Lists.<Container>newArrayList(form));
            commentEdit.setRoot(root);
            CommentUtils.commentEdit = commentEdit;
        }
        // Here commentEdit is the static field again, because the local is scoped to the if block.
        return commentEdit;
    }

    /**
     * Builds a new page object on each call, linked to the edit component only through
     * COMMENT_EDIT_COMPONENT.
     */
    public static PageDTO createCommentEditPage() {
        SimpleEditPageDTO commentEditPage = new SimpleEditPageDTO();
        commentEditPage.setId(COMMENT_EDIT_PAGE);
        commentEditPage.setPageComponentType(MobilePageComponentDTO.PageComponentType.EDIT);
        commentEditPage.setPageComponentId(COMMENT_EDIT_COMPONENT);
        return commentEditPage;
    }
}
