package hu.pridatra.webdp.ejb.mobile;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.mobile.api.model.CodeBaseDTO;
import hu.pridatra.webdp.mobile.api.model.CodeElementDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.UniversalLanguageDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.BooleanFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CalculatedFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CodeBaseFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CoordinateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateResolution;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateValidation;
import hu.pridatra.webdp.mobile.api.model.descriptor.DecimalFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.IntegerFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.ItemDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.LinkFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.MaskedFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.MultiSelectCodeBaseFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.NumberFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.PercentageFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.RegExpFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.RelationFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.StateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.StringFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.TimeFieldDescriptorDTO;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.BooleanFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CalculatedFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DecimalFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.LinkFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MaskedFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RegExpFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.util.BaseException;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ws.rs.QueryParam;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private UniversalLanguageManager universalLanguageManager;
    @EJB
    private CodeListManager codeListManager;
    // ------------------------------------------------------------------------ //
    // ItemDescriptors

    private ItemDescriptorDTO createDTODescriptor(ItemDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }

        // The first matching instanceof wins, so a descriptor class has to be tested before any
        // class it extends. Moving a branch below its superclass would silently send the subtype
        // as the parent's DTO and drop its extra settings.
        if (descriptor instanceof BooleanFieldDescriptor) {
            return new BooleanFieldDescriptorDTO(((BooleanFieldDescriptor) descriptor).isUseComboBox());
        } else if (descriptor instanceof CalculatedFieldDescriptor) {
            return new CalculatedFieldDescriptorDTO(((CalculatedFieldDescriptor) descriptor).getExpression());
        } else if (descriptor instanceof CodeBaseFieldDescriptor) {
            // Every model enum here is mapped to the DTO enum by constant name with valueOf, so
            // both enums must keep identical names. An unmatched name throws
            // IllegalArgumentException. The three display modes are optional and stay null, and
            // all three map into the same CodeElementDisplayMode type.
            return new CodeBaseFieldDescriptorDTO(((CodeBaseFieldDescriptor) descriptor).getCodeBaseCode(),
                    ((CodeBaseFieldDescriptor) descriptor).getListDisplayMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getListDisplayMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).getFormDisplayMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getFormDisplayMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).getAdditionalHintMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getAdditionalHintMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).isEnumBased());
        } else if (descriptor instanceof CoordinateFieldDescriptor) {
            CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) descriptor;
            return new CoordinateFieldDescriptorDTO(coordinateFieldDescriptor.getAddressGetterRuleId(),
                    coordinateFieldDescriptor.getAddressSetterRuleId(),
                    coordinateFieldDescriptor.getType() != null ? CoordinateFieldDescriptorDTO.Type.valueOf(coordinateFieldDescriptor.getType().name()) : null
            );
        } else if (descriptor instanceof DateFieldDescriptor) {
            // Resolution and additional validation are optional and become null. The year bounds
            // and format are passed through unchanged.
            return new DateFieldDescriptorDTO(((DateFieldDescriptor) descriptor).getFormat(),
                    ((DateFieldDescriptor) descriptor).getResolution() != null ? DateResolution.valueOf(((DateFieldDescriptor) descriptor).getResolution().name()) : null,
                    ((DateFieldDescriptor) descriptor).getYearMinimalValue(),
                    ((DateFieldDescriptor) descriptor).getYearMaximalValue(),
                    ((DateFieldDescriptor) descriptor).getAdditionalValidation() != null ? DateValidation.valueOf(((DateFieldDescriptor) descriptor).getAdditionalValidation().name()) : null,
                    ((DateFieldDescriptor) descriptor).isUseSysdateAsDefault()
            );
        } else if (descriptor instanceof DecimalFieldDescriptor) {
            // Decimal and state descriptors carry no settings to the client; only their DTO type
            // is sent.
            return new DecimalFieldDescriptorDTO();
        } else if (descriptor instanceof IntegerFieldDescriptor) {
            return new IntegerFieldDescriptorDTO(((IntegerFieldDescriptor) descriptor).getMinValue(),
                    ((IntegerFieldDescriptor) descriptor).getMaxValue(),
                    ((IntegerFieldDescriptor) descriptor).getDbLength(),
                    ((IntegerFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((IntegerFieldDescriptor) descriptor).getDivisors());
        } else if (descriptor instanceof LinkFieldDescriptor) {
            // Size is optional, but the target has no null check. A link descriptor without a
            // target makes getTarget().name() throw NullPointerException, and a target name
            // missing from LinkFieldTarget throws IllegalArgumentException.
            return new LinkFieldDescriptorDTO(((LinkFieldDescriptor) descriptor).getLength(),
                    ((LinkFieldDescriptor) descriptor).getDbLength(),
                    ((LinkFieldDescriptor) descriptor).getDefaultValue(),
                    ((LinkFieldDescriptor) descriptor).getFieldSize() != null ? StringFieldDescriptorDTO.StringFieldSize.valueOf(((LinkFieldDescriptor) descriptor).getFieldSize().name()) : null,
                    ((LinkFieldDescriptor) descriptor).getDynamicSize(),
                    ((LinkFieldDescriptor) descriptor).getMaxRows(),
                    ((LinkFieldDescriptor) descriptor).getShowSuggestions(),
                    ((LinkFieldDescriptor) descriptor).getLinkCaption(),
                    LinkFieldDescriptorDTO.LinkFieldTarget.valueOf(((LinkFieldDescriptor) descriptor).getTarget().name())
            );
        } else if (descriptor instanceof MaskedFieldDescriptor) {
            return new MaskedFieldDescriptorDTO(((MaskedFieldDescriptor) descriptor).getMask(),
                    ((MaskedFieldDescriptor) descriptor).getRegex(),
                    ((MaskedFieldDescriptor) descriptor).getValidationErrorMessage());
        } else if (descriptor instanceof MultiSelectCodeBaseFieldDescriptor) {
            return new MultiSelectCodeBaseFieldDescriptorDTO(((MultiSelectCodeBaseFieldDescriptor) descriptor).getCodeBaseCode(),
                    ((MultiSelectCodeBaseFieldDescriptor) descriptor).isEnumBased());
        } else if (descriptor instanceof PercentageFieldDescriptor) {
            return new PercentageFieldDescriptorDTO(((PercentageFieldDescriptor) descriptor).getMinValue(),
                    ((PercentageFieldDescriptor) descriptor).getMaxValue(),
                    ((PercentageFieldDescriptor) descriptor).getDbLength(),
                    ((PercentageFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((PercentageFieldDescriptor) descriptor).getDbScale(),
                    ((PercentageFieldDescriptor) descriptor).getDisplayScale());
        } else if (descriptor instanceof NumberFieldDescriptor) {
            return new NumberFieldDescriptorDTO(((NumberFieldDescriptor) descriptor).getMinValue(),
                    ((NumberFieldDescriptor) descriptor).getMaxValue(),
                    ((NumberFieldDescriptor) descriptor).getDbLength(),
                    ((NumberFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((NumberFieldDescriptor) descriptor).getDbScale(),
                    ((NumberFieldDescriptor) descriptor).getDisplayScale());
        } else if (descriptor instanceof RegExpFieldDescriptor) {
            return new RegExpFieldDescriptorDTO(((RegExpFieldDescriptor) descriptor).getRegExpPattern());
        } else if (descriptor instanceof RelationFieldDescriptor) {
            // Relation type and kind must be set, because name() is called on them without a
            // check. Field type and direction are optional and are passed as null when absent.
            return new RelationFieldDescriptorDTO( RelationFieldDescriptorDTO.BusinessEntityRelationType.valueOf(((RelationFieldDescriptor) descriptor).getRelationType().name()),
                RelationFieldDescriptorDTO.BusinessEntityRelationKind.valueOf(((RelationFieldDescriptor) descriptor).getRelationKind().name()),
                                                    ((RelationFieldDescriptor) descriptor).getRelationFieldType()!= null? RelationFieldDescriptorDTO.RelationFieldType.valueOf(((RelationFieldDescriptor) descriptor).getRelationFieldType().name()): null,
                                                    ((RelationFieldDescriptor) descriptor).getOrderByDescriptorItemId(),
                                                    ((RelationFieldDescriptor) descriptor).getRelationDirection() != null? RelationFieldDescriptorDTO.BusinessEntityRelationDirection.valueOf(((RelationFieldDescriptor) descriptor).getRelationDirection().name()):null,
                                                     ((RelationFieldDescriptor) descriptor).getTargetBusinessEntityId(),
                                                     ((RelationFieldDescriptor) descriptor).getTargetDescriptorItemIds(),
                                                     ((RelationFieldDescriptor) descriptor).getOverriddenRelation(),
                                                     ((RelationFieldDescriptor) descriptor).getTargetMappedBy(),
                                                     ((RelationFieldDescriptor) descriptor).getSelectorFilterId(),
                                                     ((RelationFieldDescriptor) descriptor).getEntityTypeSelectorRuleName(),
                                                    ((RelationFieldDescriptor) descriptor).getCustomFilterString(),
                                                    ((RelationFieldDescriptor) descriptor).getMinMultiplicity(),
                                                    ((RelationFieldDescriptor) descriptor).getMaxMultiplicity(),
                                                    ((RelationFieldDescriptor) descriptor).isHasJoinColumn(),
                                                    ((RelationFieldDescriptor) descriptor).isAllowAssociationHandling(),
                                                    ((RelationFieldDescriptor) descriptor).isAllowCreateButton());
        } else if (descriptor instanceof StateFieldDescriptor) {
            return new StateFieldDescriptorDTO();
        } else if (descriptor instanceof StringFieldDescriptor) {
            // The field size must be set here, since it is converted without a null check, unlike
            // the same value in the link branch.
            return new StringFieldDescriptorDTO(((StringFieldDescriptor) descriptor).getLength(),
                    ((StringFieldDescriptor) descriptor).getDbLength(),
                    ((StringFieldDescriptor) descriptor).getDefaultValue(),
                    StringFieldDescriptorDTO.StringFieldSize.valueOf(((StringFieldDescriptor) descriptor).getFieldSize().name()),
                    ((StringFieldDescriptor) descriptor).getDynamicSize(),
                    ((StringFieldDescriptor) descriptor).getMaxRows(),
                    ((StringFieldDescriptor) descriptor).getShowSuggestions());
        } else if (descriptor instanceof TimeFieldDescriptor) {
            // The precision must be set and its name must exist in TimePrecision, or the
            // conversion throws.
            return new TimeFieldDescriptorDTO(((TimeFieldDescriptor) descriptor).getMinValue(),
                    ((TimeFieldDescriptor) descriptor).getMaxValue(),
                    ((TimeFieldDescriptor) descriptor).getDbLength(),
                    ((TimeFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((TimeFieldDescriptor) descriptor).getDbScale(),
                    ((TimeFieldDescriptor) descriptor).getDisplayScale(),
                    TimeFieldDescriptorDTO.TimePrecision.valueOf(((TimeFieldDescriptor) descriptor).getPrecision().name())
            );
        } else {
            // The descriptor's toString() is appended straight after the text, with no separator.
            throw new BaseException("Invalid item descriptor type" + descriptor);
        }
    }


    // ------------------------------------------------------------------------ //
    // UniversalLanguage

    @Override
    public PagedResultDTO<UniversalLanguageDTO> getUnivs(Integer offset, Integer limit) {

        List<UniversalLanguageDTO> universalLanguageDTOList = new ArrayList<UniversalLanguageDTO>();

        for (UniversalLanguage universalLanguage : universalLanguageManager.findAllUniv()) {
            UniversalLanguageDTO universalLanguageDTO = convertUnivToDTO(universalLanguage);
            universalLanguageDTOList.add(universalLanguageDTO);
        }
        return MobilePageUtils.getPageResult(universalLanguageDTOList, offset, limit);
    }

    /**
     * Copies the id and every language column one to one. A missing module leaves moduleId unset
     * rather than failing.
     */
    private UniversalLanguageDTO convertUnivToDTO(UniversalLanguage universalLanguage) {
        UniversalLanguageDTO universalLanguageDTO = new UniversalLanguageDTO();
        universalLanguageDTO.setId(universalLanguage.getId());
        if (universalLanguage.getModule() != null)
            universalLanguageDTO.setModuleId(universalLanguage.getModule().getId());
        universalLanguageDTO.setHu(universalLanguage.getHu());
        universalLanguageDTO.setEn(universalLanguage.getEn());
        universalLanguageDTO.setBs(universalLanguage.getBs());
        universalLanguageDTO.setCz(universalLanguage.getCz());
        universalLanguageDTO.setDe(universalLanguage.getDe());
        universalLanguageDTO.setHr(universalLanguage.getHr());
        universalLanguageDTO.setRo(universalLanguage.getRo());
        universalLanguageDTO.setRu(universalLanguage.getRu());
        universalLanguageDTO.setSk(universalLanguage.getSk());
        universalLanguageDTO.setSl(universalLanguage.getSl());
        universalLanguageDTO.setSr(universalLanguage.getSr());
        universalLanguageDTO.setUa(universalLanguage.getUa());
        return universalLanguageDTO;
    }

    // ------------------------------------------------------------------------ //
    // CodeBase

    /*TODO implement filtering*/
    @Override
    public PagedResultDTO<CodeBaseDTO> getCodebases(@QueryParam("$offset") Integer offset, @QueryParam("$limit") Integer limit) {

        List<CodeBaseDTO> codeBaseDTOList = new ArrayList<CodeBaseDTO>();

        for (CodeBase codeBase : codeListManager.findAllCodeBase()) {
            CodeBaseDTO codeBaseDTO = new CodeBaseDTO();
            codeBaseDTO.setId(codeBase.getId());
            codeBaseDTO.setReferenceName(codeBase.getReferenceName());
            // The module is optional, and moduleId stays unset when it is missing.
            if (codeBase.getModule() != null)
                codeBaseDTO.setModuleId(codeBase.getModule().getId());
            codeBaseDTO.setDisplayNameUniv(codeBase.getDisplayNameUniv());
            codeBaseDTO.setDescription(codeBase.getDescription());
            // A fresh list is built per code base, so element lists are never shared between DTOs.
            List<CodeElementDTO> codeElementDTOList = new ArrayList<CodeElementDTO>();
            for (CodeElement codeElement : codeBase.getCodeElements()) {
                // Inactive elements are left out of the list sent to clients. A code base whose
                // elements are all inactive is still returned, with an empty element list.
                if (codeElement.getActive()) {
                    CodeElementDTO codeElementDTO = new CodeElementDTO();
                    codeElementDTO.setId(codeElement.getId());
                    codeElementDTO.setReferenceName(codeElement.getReferenceName());
                    codeElementDTO.setDisplayNameUniv(codeElement.getDisplayNameUniv());
                    codeElementDTO.setDescription(codeElement.getDescription());
                    codeElementDTOList.add(codeElementDTO);
                }
            }
            codeBaseDTO.setCodeElements(codeElementDTOList);
            codeBaseDTOList.add(codeBaseDTO);
        }
        // create synthetic codebases from the descriptors
        codeBaseDTOList.addAll(createDescriptorsCodeBases());
        codeBaseDTOList.addAll(createStateCodeBaseForSystemEntities());
        // Every code base is built in memory before the offset and limit are applied, so the cost
        // of a call does not depend on the page size.
        return MobilePageUtils.getPageResult(codeBaseDTOList, offset, limit);
    }

    /**
     * Builds one synthetic code base per root descriptor, so clients can pick an entity type from
     * a code list. For a root "Order" the code base id and reference name are "OrderDescriptors".
     * Each element id is "OrderDescriptors/<descriptor id>", so elements stay unique across code
     * bases.
     */
    private List<CodeBaseDTO> createDescriptorsCodeBases() {
        List<CodeBaseDTO> results = new ArrayList<CodeBaseDTO>();
        // one codebase per non-system root descriptor, listing it and all its child descriptors
        for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityManager.getRootBusinessEntityDescriptors()) {
            // System entities get no descriptor code base here.
            if (businessEntityDescriptor.getSystemEntity()) {
                continue;
            }
            CodeBaseDTO descriptorsCodeBase = new CodeBaseDTO();
            // Unlike real code bases, the module is read without a null check, so every non-system
            // root descriptor needs a business module entity.
            descriptorsCodeBase.setModuleId(businessEntityDescriptor.getBusinessModuleEntity().getId());
            // The description holds the root descriptor's id, not a readable text.
            descriptorsCodeBase.setDescription(businessEntityDescriptor.getId());
            descriptorsCodeBase.setId(businessEntityDescriptor.getId()+"Descriptors");
            descriptorsCodeBase.setReferenceName(businessEntityDescriptor.getId()+"Descriptors");
            List<CodeElementDTO> codeElements = new ArrayList<CodeElementDTO>();
            // The root itself comes first, followed by its descendants in the order the manager
            // returns them.
            List<BusinessEntityDescriptor> descriptorsInHierarchy = Lists.newArrayList(businessEntityDescriptor);
            descriptorsInHierarchy.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(businessEntityDescriptor));
            for (BusinessEntityDescriptor descriptor : descriptorsInHierarchy) {
                CodeElementDTO codeElementDTO = new CodeElementDTO();
                codeElementDTO.setId(descriptorsCodeBase.getId()+"/"+descriptor.getId());
                codeElementDTO.setDisplayNameUniv(descriptor.getDisplayNameUniv());
                // The element's reference name is the bare descriptor id, while its id carries the
                // code base prefix.
                codeElementDTO.setReferenceName(descriptor.getId());
                codeElementDTO.setDescription(descriptor.getDescription());
                codeElements.add(codeElementDTO);
            }
            descriptorsCodeBase.setCodeElements(codeElements);
            results.add(descriptorsCodeBase);
        }
        return results;
    }


}
