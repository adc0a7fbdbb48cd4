package hu.pridatra.webdp.ejb.workflow;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.api.workflow.WorkflowProcessNotFoundException;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.BPMNProcessDefinition;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Map;

/**
 * Folyamatmotor muveleteket tartalmazo szabaly fuggvenygyujtemeny.
 */
@RuleFunctionContainer("workflow")
public class WorkflowRuleFunctions {

  /**
   * These beans are resolved once, when the class loads. If a lookup fails here, the class fails
   * to initialise.
   */
  private static WorkflowEngineManager workflowEngineManager = ((WorkflowEngineManager) EJBHelper.getInstance().getEjb(WorkflowEngineManager.class));

  private static HumanTaskManager humanTaskManagerBean = ((HumanTaskManager) EJBHelper.getInstance().getEjb(HumanTaskManager.class));

  private static BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance()
                                                                                               .getEjb(BusinessEntityManager.class);
  /**
   * This user name is passed for the lookups and for variable access. Starting a process and
   * completing a task use the caller's login name instead.
   */
  private static final String SYSTEM_USER = "SYSTEM";

  /**
   * Uj folyamatpeldanyt indit el a megadott folyamatdefinicioval.
   *
   * @param process
   *          folyamatdefinicio
   * @param entity
   *          belso entitas aminek a megcimzesevel peldanyositjuk a folyamatot
   * @param user
   *          a felhasznalo aki inditja a folyamatot
   * @param variables
   *          a bevezeto allapot valtozoinak a listaja
   */
  public static void startProcess(@Param("process") String process, @Param("entity") BusinessEntityHolder entity, @Param("user") User user,
      @Param("variables") Map<String, Object> variables) {
    Assert.notNull(process, "Process must be not null");
    Assert.notNull(entity, "Entity must be not null");

    // When the check says disabled, the call returns silently and nothing is started.
    if (isWorkflowOperationDisabled(entity.getBusinessEntityDescriptorId())) {
      return;
    }

    // The description is built with the starting user's id before the process definition is
    // fetched.
    String entityDescription = humanTaskManagerBean.generateEntityDescription(entity, new MethodExecutionContext(user.getId()));

    BPMNProcessDefinition processDef = workflowEngineManager.getProcessDefinitionById(process);
    workflowEngineManager.startProcess(processDef, entity.getBusinessEntityDescriptorId(), entity.getId().toString(), entityDescription, user.getLoginName(),
        variables);
  }

  /**
   * Lekerdezi egy adott felhasznalonak az adott taskId-jat az adott entity-n.
   *
   * @param process
   *          a lekérdezni kívánt folyamat ID-ja
   * @param taskId
   *          a lekérdezni kívánt task ID-ja
   * @param businessEntityDescriptorId
   *          üzleti entitás leírójának ID-ja
   * @param entityId
   *          üzleti entitás ID-ja
   * @param user
   *          a felhasználó, akit a keresési feltétel szerint lekérdezünk
   * @return a lekérdezett task
   */
  public static WebDPUserTask getTaskForUserAndEntity(@Param("process") String process, @Param("taskId") String taskId,
      @Param("businessEntityDescriptorId") String businessEntityDescriptorId, @Param("entityId") Object entityId, @Param("user") User user) {
    Assert.notNull(entityId, "BusinessEntityDescriptorId must be not null");
    Assert.notNull(entityId, "EntityId must be not null");
    Assert.notNull(user, "user must be not null");
    Assert.notNull(process, "Process must be not null");
    Assert.notNull(taskId, "TaskId must be not null");

    // The entity id is passed as its toString value, the same form used when the process was
    // started.
    WebDPUserTask task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), user.getLoginName(), taskId, process);
    return task;

  }

  /**
   * Beallitja az adott folyamatinstanciahoz a megfelelo mezoket a megfelelo ertekkre...
   *
   * @param process
   *          folyamatdefinicio
   * @param entity
   *          belso entitas aminek a megcimzesevel peldanyositjuk a folyamatot
   *
   * @param variables
   *          mentendo allapot valtozo
   */
  public static void setProcessVariables(@Param("process") String process, @Param("entity") BusinessEntityHolder entity,
      @Param("variables") Map<String, Object> variables) {
    Assert.notNull(process, "Process must be not null");
    Assert.notNull(entity, "Entity must be not null");

    if (isWorkflowOperationDisabled(entity.getBusinessEntityDescriptorId())) {
      return;
    }

    // The process instance is found from the definition together with the entity's descriptor id
    // and id.
    workflowEngineManager.setAllVariablesByProcessInstance(getProcessInstanceByIdAndEntity(process, entity), variables, SYSTEM_USER);
  }

  /**
   * Visszaadja az adott folyamatinstanciahoz tartozo folyamatallapotot.
   *
   * @param process
   *          folyamatdefinicio
   * @param entity
   *          belso entitas aminek a megcimzesevel peldanyositjuk a folyamatot
   * @return a folyamatallapot
   */
  public static Map getProcessVariables(@Param("process") String process, @Param("entity") BusinessEntityHolder entity) {
    Assert.notNull(process, "Process must be not null");
    Assert.notNull(entity, "Entity must be not null");

    return workflowEngineManager.getAllVariablesByProcessInstance(getProcessInstanceByIdAndEntity(process, entity), SYSTEM_USER);
  }

  /**
   * Egy folyamaton belul egy adott felhasznalohoz tartozo taskot befejez egy allapotvaltoztatassal.
   *
   * @param process
   *          folyamatdefinicio
   * @param taskId
   *          feladat aminek az allapotat modositani szeretnenk
   * @param businessEntityDescriptorId
   *          belso entitas leirojanak azonositoja
   * @param entityId
   *          az entitas azonosito aminel lefut a folyamat
   * @param user
   *          a folyamatban szereplo felhasznalo
   * @param variables
   *          folyamat allapot valtozok
   */
  public static void completeTask(@Param("process") String process, @Param("taskName") String taskId,
      @Param("businessEntityDescriptorId") String businessEntityDescriptorId, @Param("entityId") Object entityId, @Param("user") User user,
      @Param("variables") Map<String, Object> variables) {
    Assert.notNull(taskId, "taskId must be not null");
    Assert.notNull(user, "user must be not null");

    if (isWorkflowOperationDisabled(businessEntityDescriptorId)) {
      return;
    }

    // No matching task for this user and entity makes this a silent no-op.
    WebDPUserTask task = workflowEngineManager.getTaskForUserAndEntity(businessEntityDescriptorId, entityId.toString(), user.getLoginName(), taskId, process);
    if (task != null) {
      workflowEngineManager.completeTask(task, user.getLoginName(), variables);
    }
  }

  /**
   * Uzenetet kuld a folyamat szamara, megcimezve az entitas peldany alapjan.
   *
   * @param processId
   *          a folyamatdefinicio azonositoja
   * @param messageInfo
   *          a folyamat pontjanak az azonositoja amit az entitast reprezentalo uzenet megcimezhet
   * @param entity
   *          az entitas ami azonositja a folyamat peldanyt a belso nyilvantartasban
   * @param addVariables
   *          es allapot valtozo listak erteikkel
   */
  public static void messageEvent(@Param("processId") String processId, @Param("messageInfo") String messageInfo,
      @Param("entity") BusinessEntityHolder entity, @Param("addVariables") Map<String, Object> addVariables) {
    Assert.hasText(processId);
    Assert.hasText(messageInfo);
    Assert.notNull(entity);

    if (isWorkflowOperationDisabled(entity.getBusinessEntityDescriptorId())) {
      return;
    }

    String messageId = messageInfo;
    String messageReference = messageInfo;
    // "msg1:ref1" gives the node id "msg1" and the reference "ref1". Any parts after the second
    // are ignored. Without a colon, both values are the whole text.
    if (messageInfo.contains(":")) {
      String[] messageData = messageInfo.split(":", -1);
      messageId = messageData[0];
      messageReference = messageData[1];
    }

    // The execution waiting at the node messageId is addressed, and it receives messageReference.
    workflowEngineManager.messageEvent(getExecutionIdByIdAndEntity(processId, messageId, entity), messageReference, addVariables, SYSTEM_USER);
  }

  /**
   * Megnezi ha egy folyamatpeldany az adott entitasra meg fut.
   *
   * @param processId
   *          a folyamat definicio azonositoja
   * @param entity
   *          az entitas azonositoja
   * @return true ha a folyamat meg eletben van false ha nem.
   */
  public static boolean isProcessRunning(@Param("processId") String processId, @Param("entity") BusinessEntityHolder entity) {
    Assert.hasText(processId);
    Assert.notNull(entity);

    // No process instance, or an empty id, counts as not running.
    try {
      return StringUtils.isNotEmpty(getProcessInstanceByIdAndEntity(processId, entity));
    } catch (WorkflowProcessNotFoundException exception) {
      return false;
    }

  }

  private static String getProcessInstanceByIdAndEntity(String processId, BusinessEntityHolder entity) {
    Assert.hasText(processId);
    Assert.notNull(entity);

    return workflowEngineManager.getProcessInstanceIdByProcessDefinitionAndEntity(processId, entity.getBusinessEntityDescriptorId(),
        entity.getId().toString(), SYSTEM_USER);

  }

  private static String getExecutionIdByIdAndEntity(String processId, String messageId, BusinessEntityHolder entity) {
    Assert.hasText(processId);
    Assert.notNull(entity);

    return workflowEngineManager.getExecutionIdByProcessDefinitionAndNodeIdAndEntity(processId, messageId, entity.getBusinessEntityDescriptorId(),
        entity.getId().toString(), SYSTEM_USER);

  }

  /**
   * Operations are allowed only when an external workflow is configured and the entity's
   * descriptor is marked as a workflow entity. Otherwise every guarded call returns without doing
   * anything.
   */
  private static boolean isWorkflowOperationDisabled(String entityDescriptorId) {
    if (WorkflowUtils.isExternalWorkflow()) {
      BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
      return !descriptor.getWorkflowEntity();
    } else {
      return true;
    }
  }
}
