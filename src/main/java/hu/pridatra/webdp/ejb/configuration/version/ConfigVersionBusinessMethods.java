/*
 * Registers two pieces of logic for ConfigVersion entities: the save operation and a UI decision
 * rule. The save operation tags rollback transitions in the entity info's custom parameters. It
 * then hands the entity and execution context to the ConfigVersionManager EJB. The page chooser
 * reads the save type from the entity info and returns a page name for uploads and patch imports.
 */
package hu.pridatra.webdp.ejb.configuration.version;

import hu.pridatra.webdp.api.configuration.version.ConfigVersionApiUtil;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionSaveType;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticDecisionRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = ConfigVersion.class)
@UIRuleContainer(businessEntityClass = ConfigVersion.class)
public class ConfigVersionBusinessMethods {

  @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
      type = BusinessMethodType.OPERATION,
      nameUniv = "wdp/50")
  WebdpOperationMethod<ConfigVersion, ConfigVersion> saveConfigVersion() {
    return new WebdpOperationMethod<ConfigVersion, ConfigVersion>("saveBusinessEntityMethod") {
      @Override
      protected ConfigVersion doProcess(ConfigVersion input) {
        //Version rollback esetén a save_type paramétert változtatjuk
        String transitionId = getExecutionContext().getTransitionExecutionContext().getTransitionId();

        // Only this transition writes a save type here; other transitions keep whatever save type
        // the custom parameters already hold.
        if ("transition_VersionRollback".equals(transitionId)) {
          // The key is the simple class name, "ConfigVersionSaveType". It is written before the
          // manager call, so it is already in the execution context the manager receives.
          getExecutionContext().getEntityInfo().getCustomParameters().put(ConfigVersionSaveType.class.getSimpleName(), ConfigVersionSaveType.VERSION_ROLLBACK);
        }

        // The manager EJB is looked up on every call, and its returned entity becomes the
        // operation's result.
        return EJBHelper.getInstance().getEjb(ConfigVersionManager.class).saveConfigVersion(input,getExecutionContext());
      }
    };
  }

  @UIRule(name = "VersionCreatePageChooser", univ = 1)
  public WebdpRule<?> configVersionCreatePageChooser() {
    return new StaticDecisionRule() {
      @Override
      public String fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
        // For example, a PATCH_IMPORT save type yields "PatchImportPage".
        ConfigVersionSaveType saveType = ConfigVersionApiUtil.getSaveType(context.getEntityInfo());

        if (ConfigVersionSaveType.VERSION_UPLOAD.equals(saveType)) {
          return "ConfigVersionUploadPage";
        }
        if (ConfigVersionSaveType.PATCH_IMPORT.equals(saveType)) {
          return "PatchImportPage";
        }

        // Any other save type, including a missing one, chooses no page.
        return null;
      }
    };
  }
}
