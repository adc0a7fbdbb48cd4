/*
 * Resolves list-export values for document entities. The documentType property is handled here,
 * and every other property is handed to BusinessEntityListExportPropertyValueResolver. For
 * documentType the code finds the owning entity's descriptor and looks up that descriptor's
 * document code base through CodeListManager. It then renders the matching code element as text;
 * if any step finds nothing, it exports the raw value's toString instead, typed String in both
 * outcomes.
 */
package hu.pridatra.webdp.api.document;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil;
import hu.pridatra.webdp.api.listcontentexport.BusinessEntityListExportPropertyValueResolver;
import hu.pridatra.webdp.api.listcontentexport.ExportContextIntf;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;

public class DocumentEntityListExportPropertyValueResolver extends BusinessEntityListExportPropertyValueResolver {

    public DocumentEntityListExportPropertyValueResolver(ExportContextIntf exportContext,
                                                         UniversalLanguageManager universalLanguageManager,
                                                         BusinessEntityManager businessEntityManager) {
        super(exportContext, universalLanguageManager, businessEntityManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ListExportPropertyValue getListExportValue(Object entity, String propertyId, Serializable propertyValue, BusinessEntityDescriptorItem item)
            throws ValueConversionException {
        // Only this exact, case-sensitive property id is handled here; a null propertyId falls to
        // the else branch.
        if ("documentType".equals(propertyId)) {
            // Throws BaseException when the entity is neither a DocumentEntity nor a QueryRow.
            BusinessEntityDescriptor descriptor = getParentEntityDescriptor(entity);
            if (descriptor != null && descriptor.getDocumentCodeBase() != null) {
                CodeListManager codeListManager = (CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class);
                // The code base is chosen by the reference name of the descriptor's document code
                // base together with the id of its business module entity.
                CodeBase codeBase = codeListManager.getCodeBaseByCode(descriptor.getDocumentCodeBase().getReferenceName(), descriptor.getBusinessModuleEntity().getId());
                if (codeBase != null) {
                    CodeElement element = BasicDescriptorItemUtil.getCodeElement(codeBase, propertyValue, codeListManager);
                    if (element != null) {
                        // The display mode comes from the item's descriptor only when it is a
                        // CodeBaseFieldDescriptor; otherwise null is passed. The text is rendered
                        // in the default language.
                        String value = BasicDescriptorItemUtil.convertCodeElementToString(element,
                                (Object) item.getDescriptor() instanceof CodeBaseFieldDescriptor ? ((CodeBaseFieldDescriptor) (Object) item.getDescriptor()).getListDisplayMode() : null,
                                new WebdpConversionContext(getDefaultLanguage()), getUniversalLanguageManager());
                        return new ListExportPropertyValue<>(value, String.class);
                    }
                }
            }
            // Fallback for a missing descriptor, no document code base, an unknown code base or no
            // matching element. For example, a value 5 exports as the string "5", and null stays
            // null.
            String value = propertyValue == null ? null : propertyValue.toString();
            return new ListExportPropertyValue<>(value, String.class);
        } else {
            return super.getListExportValue(entity, propertyId, propertyValue, item);
        }
    }

    /**
     * A DocumentEntity supplies its descriptor directly, while a QueryRow's
     * businessEntityDescriptor value is read and cast. A null entity matches neither branch and
     * throws.
     */
    protected BusinessEntityDescriptor getParentEntityDescriptor(Object entity) {
        if (entity instanceof DocumentEntity) {
            return ((DocumentEntity) entity).getBusinessEntityDescriptor();
        } else if (entity instanceof QueryRow) {
            return (BusinessEntityDescriptor) ((QueryRow) entity).getValue("businessEntityDescriptor");
        } else {
            throw new BaseException("DocumentEntityValueToStringConverter must convert only QueryRow or DocumentEntity instances!");
        }
    }
}
