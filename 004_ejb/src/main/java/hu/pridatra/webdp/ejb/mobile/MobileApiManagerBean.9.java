package hu.pridatra.webdp.ejb.mobile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vividsolutions.jts.geom.Point;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.univ.LanguageConstansRepository;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.mobile.api.model.TransitionExecutionRequestDTO;
import hu.pridatra.webdp.mobile.api.model.TransitionResultDTO;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.ValidationResultDTO;
import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.CancelButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.SaveButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    /**
     * These paths are always added to converted entity maps. Relation fields get the same three
     * under their own prefix.
     */
    private static final List<String> MANDATORY_FIELDS = ImmutableList.of("id", "businessEntityDescriptorId", "state");
    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private HumanTaskManager humanTaskManager;

    private WorkflowEngineManager workflowEngineManager;

    @EJB
    private CrudManager crudManager;

    private ObjectMapper objectMapper;

    /**
     * Létrehozza a mentés és mégse gombokat a mobilos oldaldefiníció számára.
     * @param transition A kiinduló tranzició
     * @param businessEntityDescriptorId Az üzleti objektum azonosítója
     */
    private List<ButtonDTO> createSaveAndCancelButtons(StateMachineTransition transition, String businessEntityDescriptorId) {
        TransitionConfiguration configuration = transition.getConfiguration();
        TransitionButtonDTO saveButton = new SaveButtonDTO();
        //Készítünk a mobilos megjelenítéshez szükséges saveButtont
        saveButton.setBusinessEntityDescriptorId(businessEntityDescriptorId);
        saveButton.setTransitionId(transition.getId());
        // Without a configuration, the save button gets no display name, confirmation or success
        // text.
        if (configuration != null) {
            saveButton.setDisplayNameUniv(configuration.getSaveButtonNameUniv() != null ? configuration.getSaveButtonNameUniv() : LanguageConstansRepository.SAVE.getValue());
            saveButton.setConfirmationUniv(configuration.getConfirmationUniv());
            saveButton.setSuccessUniv(configuration.getSuccessUniv());
        }
        //Készítünk a mobilos megjelenítéshez szükséges cancelButtont
        CancelButtonDTO cancelButton = new CancelButtonDTO();
        // The cancel button carries the constant's name as its transition id, not a state machine
        // transition.
        cancelButton.setTransitionId(LanguageConstansRepository.CANCEL.name());
        cancelButton.setDisplayNameUniv(LanguageConstansRepository.CANCEL.getValue());
        return Lists.newArrayList(saveButton, cancelButton);
    }

    @Override
    public TransitionResultDTO finishTransition(String transitionId, Map<String, Object> entityMap, boolean composite, String pageId, String uiRuleChangedFieldName, String userName, DeviceType deviceType, String parentPageComponentName, String parentPageName) {
        // This overload always passes true for newTransactionEnabled.
        return finishTransition(transitionId, entityMap, composite, pageId, uiRuleChangedFieldName, userName, deviceType, parentPageComponentName, parentPageName, true);
    }


    @Override
    public TransitionResultDTO finishTransition(String transitionId, Map<String, Object> entityMap, boolean composite, String pageId, String uiRuleChangedFieldName, String userName, DeviceType deviceType, String parentPageComponentName, String parentPageName, boolean newTransactionEnabled) {
        Assert.notNull(entityMap, "Entity map must be not null");
        Assert.notNull(transitionId, "transitionId must be not null");

        // The caller's flush mode is read before anything changes, so that both the delete return
        // and the finally block can put it back.
        FlushModeType flushMode = crudManager.getEntityManager().getFlushMode();

        String businessEntityDescriptorId = (String) entityMap.get("businessEntityDescriptorId");

        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");

        User user = getUser(userName);

        // This runs before the user task check and removes the "wizardEntityInfo" key from
        // entityMap. That key is therefore never converted as an entity field and never becomes
        // part of the returned field set.
        List<WizardEntityInfo> wizardEntityInfo = getWizardEntityInfoFromEntityMap(entityMap, user);


        // User tasks return at this point, before any descriptor lookup, UI rule or validation,
        // with an empty result.
        if ("wdp/WebDPUserTask".equals(businessEntityDescriptorId)) {
            executeUserTaskTransition(entityMap, transitionId, userName);
            return new TransitionResultDTO();
        }

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        AuditedEntity entity;

        Serializable entityId = (Serializable) entityMap.get("id");
        // When an id is sent but no entity exists for it, an empty result is returned, with no
        // validation results and no data.
        if (entityId != null) {
            entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());
            if (entity == null) {
                return new TransitionResultDTO();
            }
        } else {
            entity = (AuditedEntity) businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
        }

        TransitionResultDTO transitionResult = new TransitionResultDTO();

        //Ha van oldal, akkor a UIRule-t lefuttatjuk
        UIRuleResultDTO uiRuleResultDTO = StringUtils.isNotEmpty(pageId) ? runUiRule(businessEntityDescriptor.getId(), entity.getId() != null ? entity.getId().toString() : null, pageId, null,
                transitionId, entityMap, uiRuleChangedFieldName, userName, deviceType, true, parentPageComponentName, parentPageName, false) : null;
        if (uiRuleResultDTO != null) {
            mergeEntityMaps(uiRuleResultDTO.getData(), entityMap);
        }

        // Delete transitions and "wdp/HumanTaskInstance" skip field validation. For these the
        // result list starts empty.
        List<ValidationResultDTO> validationResults = !transition.isDeleteTransition() && !"wdp/HumanTaskInstance".equals(businessEntityDescriptorId)
                ? validateFields(businessEntityDescriptor, entityMap, uiRuleResultDTO)
                : Lists.<ValidationResultDTO>newArrayList();
        transitionResult.setValidationResults(validationResults);

        // The transition runs only when field validation returned nothing. Otherwise the result
        // holds only the validation results.
        if (validationResults.isEmpty()) {
            try {
                // A "wdp/HumanTaskInstance" is not rebuilt from the map. The loaded or new entity
                // is used with a null modification list.
                Pair<AuditedEntity, List<AssociationModificationInfo>> entityAndModifications = !"wdp/HumanTaskInstance".equals(businessEntityDescriptorId)
                        ? convertToEntity(entityMap, businessEntityDescriptor, user)
                        : new Pair(entity, null);

                entity = entityAndModifications.getFirst();

                // For a comment, the "businessEntityDescriptor" value names the descriptor of the
                // entity it belongs to. An unknown id fails the assertion, while a non-string
                // value is ignored.
                if (entity instanceof CommentEntity) {
                    Object mainEntityDescriptorId = entityMap.get("businessEntityDescriptor");
                    if (mainEntityDescriptorId instanceof String) {
                        BusinessEntityDescriptor mainEntityDescriptor = businessEntityManager.getBusinessEntityById((String) mainEntityDescriptorId);
                        Assert.notNull(mainEntityDescriptor, "cannot find main business entity descriptor: " + mainEntityDescriptorId);
                        ((CommentEntity) entity).setBusinessEntityDescriptor(mainEntityDescriptor);
                    }
                }

                TransitionExecutionContext transitionExecutionContext = new TransitionExecutionContext(user.getId());
                transitionExecutionContext.setBusinessEntityDescriptorId(businessEntityDescriptorId);

                if (wizardEntityInfo != null) {
                    transitionExecutionContext.setWizardEntityInfo(wizardEntityInfo);
                }

                List<AssociationModificationInfo> modificationInfoList = entityAndModifications.getSecond();
                transitionExecutionContext.setAssociationModificationInfo(modificationInfoList);
                transitionExecutionContext.setComposite(composite);
                transitionExecutionContext.setTransitionId(transitionId);
                transitionExecutionContext.setNewTransactionEnabled(false);
                transitionExecutionContext.setDeviceType(deviceType);

                // Flush mode is switched to COMMIT only around the state machine calls. The
                // finally block restores the value captured earlier on every path, including a
                // ValidationException.
                crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

                StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(entity, stateMachine.getStatMachineEntityId(), transition.getId(), transitionExecutionContext, false);
                transitionInstance.setComment((String) entityMap.get("_special-comment_"));

                transitionInstance = stateMachineManager.finishTransition(transitionInstance, transitionExecutionContext);

                BusinessEntityHolder persistedEntity = crudManager.find(entity.getClass(), transitionInstance.getEntity().getId());

                // A delete transition returns an empty result with no data. The flush mode is
                // restored here and again by the finally block.
                if (transition.isDeleteTransition()) {
                    crudManager.getEntityManager().setFlushMode(flushMode);
                    return new TransitionResultDTO();
                }

                //Workflow transition request-ek eltárolása
                List<TransitionExecutionRequestDTO> transitionExecutionRequestDTOList = new ArrayList<>();
                for (TransitionExecutionRequest transitionExecutionRequest : transitionInstance.getTransitionExecutionRequests()) {
                    transitionExecutionRequestDTOList.add(convertToTransitionRequestDTO(transitionExecutionRequest));
                }
                transitionResult.setTransitionExecutionRequestDTO(transitionExecutionRequestDTOList);
                //A mentett entity map-elése
                Map<String, Object> entityData = convertEntityToMap(persistedEntity, Sets.union(new HashSet<>(MANDATORY_FIELDS), entityMap.keySet()), user.getLanguageCode());
                transitionResult.setData(entityData);
            } catch (ValidationException ve) {
                for (ValidationResult validationResult : ve.getValidationResults()) {
                    validationResults.add(convertToValidationResultDTO(validationResult, null));
                }
            } finally {
                crudManager.getEntityManager().setFlushMode(flushMode);
            }
        }
        return transitionResult;
    }

    private void mergeEntityMaps(Map<String, Object> fromMap, Map<String, Object> toMap) {
        // Nothing is merged when either map is empty. An empty target map is therefore never
        // filled.
        if (CollectionUtils.isEmpty(fromMap) || CollectionUtils.isEmpty(toMap)) { return; }
        toMap.putAll(fromMap);
    }

    private List<WizardEntityInfo> getWizardEntityInfoFromEntityMap(Map<String, Object> entityMap, User user) {
        if (entityMap.containsKey("wizardEntityInfo")) {
            List<Map<String, Object>> wizardEntityInfoDTOList = (List<Map<String, Object>>) entityMap.get("wizardEntityInfo");
            entityMap.remove("wizardEntityInfo");
            return convertWizardEntityInfoDTO(wizardEntityInfoDTOList, user);
        }
        return null;

    }

    private List<WizardEntityInfo> convertWizardEntityInfoDTO(List<Map<String, Object>> wizardEntityInfoDTOList, User user) {
        // An empty list gives null, the same as a missing key, so no wizard info is set on the
        // context.
        if (CollectionUtils.isEmpty(wizardEntityInfoDTOList)) { return null; }
        List<WizardEntityInfo> wizardEntityInfoList = new ArrayList<>();
        for (Map<String, Object> wizardEntityInfoDTO : wizardEntityInfoDTOList) {
            WizardEntityInfo wizardEntityInfo = new WizardEntityInfo();
            wizardEntityInfo.setComposite((Boolean) wizardEntityInfoDTO.get("composite"));
            Map<String, Object> wizardEntity = (Map<String, Object>) wizardEntityInfoDTO.get("entity");
            String businessEntityDescriptorId = (String) wizardEntity.get("businessEntityDescriptorId");
            // Every wizard entity must name its descriptor, because the conversion needs it.
            if (businessEntityDescriptorId == null) {
                throw new IllegalArgumentException("WizardEntity must have a businessEntityDescriptorId field");
            }

            Pair<AuditedEntity, List<AssociationModificationInfo>> entityAndmodificationList =
                    convertToEntity(wizardEntity, businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), user);

            wizardEntityInfo.setEntity(entityAndmodificationList.getFirst());

            wizardEntityInfo.setRelationFieldName((String) wizardEntityInfoDTO.get("relationFieldName"));

            wizardEntityInfoList.add(wizardEntityInfo);
        }
        return wizardEntityInfoList;
    }

    private void executeUserTaskTransition(Map<String, Object> taskData, String transitionId, String userName) {
        WorkflowType workflowType = humanTaskManager.getWorkflowType();
        // Only an EXTERNAL workflow type is handled. Only "claim" and "unclaim" are acted on; any
        // other transition id does nothing.
        if (workflowType == WorkflowType.EXTERNAL) {
            WebDPUserTask userTask = convertData(taskData, WebDPUserTask.class);
            if ("claim".equals(transitionId)) {
                workflowEngineManager.claimTaskByUsername(userTask, userName);
            } else if ("unclaim".equals(transitionId)) {
                workflowEngineManager.rejectTask(userTask, userName);
            }
        }
    }

    private <T> T convertData(Map<String, Object> data, Class<T> toClass) {
        try {
            // The map is written to JSON and read back, so Jackson can bind it to the target
            // class. IOException is wrapped in BaseException.
            return objectMapper.readValue(objectMapper.writeValueAsString(data), toClass);
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Entity objektumot map-eljük
     *
     * @param entity Mapelendő objektum
     * @param fields A mapelendő mezők útjai
     */
    @Override
    public Map<String, Object> convertEntityToMap(BusinessEntityHolder entity, Set<String> fields, String lang) {
        // A null entity gives null, not an empty map.
        if (entity == null) {
            return null;
        }
        Map<String, Object> entityData = new HashMap<>();
        // The mandatory fields are always read, whatever is requested.
        Set<String> fieldNames = new HashSet<>(MANDATORY_FIELDS);
        Map<String, CoordinateFieldDescriptor.Type> coordinateFieldNames = new HashMap<>();
        for (String field : fields) {
            String fieldName = field;
            BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), field);
            // A relation field is not returned itself, only its sub-paths. For "owner" with target
            // items "name,email" the paths are owner.id, owner.businessEntityDescriptorId,
            // owner.state, owner.name and owner.email. The item ids are split on commas as they
            // stand, without trimming.
            if (descriptorItem != null && Objects.equal(descriptorItem.getFieldType(), FieldType.RelationField.name())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) descriptorItem.getDescriptor();
                fieldNames.add(fieldName + "." + "id");
                fieldNames.add(fieldName + "." + "businessEntityDescriptorId");
                fieldNames.add(fieldName + "." + "state");
                if (StringUtils.isNotEmpty(relationFieldDescriptor.getTargetDescriptorItemIds())) {
                    for (String itemId : Splitter.on(",").split(relationFieldDescriptor.getTargetDescriptorItemIds())) {
                        fieldNames.add(fieldName + "." + itemId);
                    }
                }
            } else {
                fieldNames.add(fieldName);
            }
            if (descriptorItem != null && Objects.equal(descriptorItem.getFieldType(), FieldType.CoordinateField.name())) {
                CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) descriptorItem.getDescriptor();
                coordinateFieldNames.put(fieldName, coordinateFieldDescriptor.getType());
            }
        }
        for (String fieldName : fieldNames) {
            Object fieldValue = FilterUtil.getValue(entity, fieldName);
            CoordinateFieldDescriptor.Type coordinateFieldType = coordinateFieldNames.get(fieldName);
            // A POINT coordinate is returned as "x,y". For example, x 19.04 and y 47.5 give
            // "19.04,47.5".
            if (CoordinateFieldDescriptor.Type.POINT.equals(coordinateFieldType) && fieldValue != null){
                Point point = (Point)fieldValue;
                fieldValue = point.getX()+","+point.getY();
            }
            // Null values are left out of the map, so a missing key means the value was null.
            if (fieldValue != null) {
                // The lastTransition value is replaced by its display value in the given language.
                entityData.put(fieldName, "lastTransition".equals(fieldName) ? getUnivValueToTransitionId(entity.getBusinessEntityDescriptorId(), lang, (String) fieldValue) : fieldValue);
            }
        }
        return entityData;
    }

    /**
     * ValidationResult ->ValidationResultDTO
     */
    private ValidationResultDTO convertToValidationResultDTO(ValidationResult validationResult, String businessEntityId) {
        ValidationResultDTO validationResultDTO = new ValidationResultDTO();
        try {
            BeanUtils.copyProperties(validationResultDTO, validationResult);
        } catch (Exception e) {
            // Any copy failure is wrapped in BaseException.
            throw new BaseException(e);
        }
        validationResultDTO.setBusinessEntityDescriptorId(businessEntityId);
        return validationResultDTO;
    }

    /**
     * TransitionRequest->TransitionRequestDTO
     */
    private TransitionExecutionRequestDTO convertToTransitionRequestDTO(TransitionExecutionRequest transitionRequest) {
        TransitionExecutionRequestDTO transitionExecutionRequestDTO = new TransitionExecutionRequestDTO();
        try {
            BeanUtils.copyProperties(transitionExecutionRequestDTO, transitionRequest, "entityInfo");
            return transitionExecutionRequestDTO;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    public List<ValidationResultDTO> validateFields(String businessEntityDescriptorId, Map<String, Object> entityMap) {
        // No UI rule result is used here.
        return validateFields(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), entityMap);
    }

    private List<ValidationResultDTO> validateFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap) {
        return validateFields(businessEntityDescriptor, entityMap, null);
    }

}
