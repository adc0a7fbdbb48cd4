/*
 * Supplies the operations and UI precondition rules for system property entities, registered for
 * SystemPropertyEntity through the container annotations. Each operation is an anonymous
 * WebdpOperationMethod whose doProcess looks up the SystemPropertyManager through EJBHelper every
 * time it runs; the class holds no fields. Saving also drives a system state change when the
 * system state property gets a new value. setNextDate advances the sysdate property by one
 * calendar day. The three rules return either a validation result or null, depending on whether
 * the property is sysdate or lacks a create user.
 */
package hu.pridatra.webdp.ejb.systemproperty;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.systemproperty.SysDateUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.systemstate.SystemStateManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.systemstate.SystemStateManagerUtil;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.systemstate.SystemState;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Business methods to {@link SystemPropertyEntity};
 */
@BusinessMethodContainer(businessEntityClass = SystemPropertyEntity.class)
@UIRuleContainer(businessEntityClass = SystemPropertyEntity.class )
public class SystemPropertyBusinessMethods implements Serializable {

    /**
     * Operation method implementation. It is saving the system property and handle the value
     * changes on the systemstate systemproperty
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<SystemPropertyEntity, SystemPropertyEntity> saveSystemProperty() {
        return new WebdpOperationMethod<SystemPropertyEntity, SystemPropertyEntity>("saveBusinessEntityMethod") {
            @Override
            protected SystemPropertyEntity doProcess(SystemPropertyEntity sysProp) {

                // Saving happens before any system state check, so the state change below runs
                // only after the property itself has been stored.
                sysProp = ((SystemPropertyManager)EJBHelper.getInstance().getEjb(SystemPropertyManager.class)).saveSystemProperty(sysProp, getExecutionContext());

                if (SystemStateManagerUtil.isSystemStateSystemProperty(sysProp)) {
                    SystemStateManagerUtil.validateSystemStateSystemProperty(sysProp);
                    // A null value skips the state change entirely; a non-null value must be a
                    // SystemState constant name, since valueOf throws IllegalArgumentException
                    // otherwise.
                    SystemState value = sysProp.getValue() == null? null : SystemState.valueOf(sysProp.getValue());

                    SystemPropertyEntity oldEntity = (SystemPropertyEntity)getExecutionContext().getTransitionExecutionContext().getEntityBeforeSave();

                    // The state changes only when the value is new: on a first save with no entity
                    // before save, or when the text differs; a stored value equal to the new one
                    // triggers nothing.
                    if (value != null && (oldEntity == null || !sysProp.getValue().equals(oldEntity.getValue()))) {
                        ((SystemStateManager)EJBHelper.getInstance().getEjb(SystemStateManager.class)).changeSystemState(value, getExecutionContext().getUserId(), true);
                        // Re-reads the property after the state change and returns that stored
                        // copy instead of the instance saved above.
                        sysProp = ((SystemPropertyManager)EJBHelper.getInstance().getEjb(SystemPropertyManager.class)).getSystemProperty(sysProp.getId());
                    }
                }
                return sysProp;
            }
        };
    }

    /**
     * Operation method implementation. It makes possible to delete custom SystemProperty.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, SystemPropertyEntity> deleteSystemProperty() {
        return new WebdpOperationMethod<Void, SystemPropertyEntity>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(SystemPropertyEntity input) {
                ((SystemPropertyManager)EJBHelper.getInstance().getEjb(SystemPropertyManager.class)).deleteSystemProperty(input, getExecutionContext());
                // Void operation whose result is always null; deletion goes straight to the
                // manager with the current execution context.
                return null;
            }
        };
    }

    /**
     * Check rule for sysdate
     */
    @UIRule(name = "sysDateModifyPreconditionRule", univ = 1L)
    public WebdpRule<?> sysDateModifyPreconditionRule() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
                // The cast requires the rule to fire only on SystemPropertyEntity holders; any
                // other type throws ClassCastException.
                SystemPropertyEntity systemProperty = (SystemPropertyEntity)businessEntity;

                // The inverse of the delete-and-modify rule: a result is reported for every
                // property except sysdate, and null only for sysdate.
                if (!SysDateUtil.SYSDATE_SYSPROP_ID.equals(systemProperty.getId())) {
                    return Lists.newArrayList(new ValidationResult(""));
                }

                return null;
            }
        };
    }


    /**
     * Check rule for modify actions
     */
    @UIRule(name = "systemPropertyModifyParamsPreconditionRule", univ = 1L)
    public WebdpRule<?> systemPropertyParamsPreconditionRule() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
                SystemPropertyEntity systemProperty = (SystemPropertyEntity)businessEntity;

                // Properties without a create user are not modifiable
                if (systemProperty.getCreateUser() == null) {
                    return Lists.newArrayList(new ValidationResult(""));
                }

                return null;
            }
        };
    }

    /**
     * Check rule for delete and modify actions
     */
    @UIRule(name = "systemPropertyDeleteAndModifyPreconditionRule", univ = 1L)
    public WebdpRule<?> systemPropertyDeleteAndModifyPreconditionRule() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
                SystemPropertyEntity systemProperty = (SystemPropertyEntity)businessEntity;

                // Reports a result only for the sysdate property, so sysdate is the one property
                // flagged for delete and modify; every other property gets null.
                if (SysDateUtil.SYSDATE_SYSPROP_ID.equals(systemProperty.getId())) {
                    return Lists.newArrayList(new ValidationResult(""));
                }

                return null;
            }
        };
    }

    /**
     * Set next day to "sysdate"!
     */
    @BusinessMethodDescriptor(methodKey = "setNextDate", type = BusinessMethodType.OPERATION, nameUniv = "wdp/setNextDate", confirmationRequired = false)
    WebdpOperationMethod<Void, SystemPropertyEntity> nextDay() {
        return new WebdpOperationMethod<Void, SystemPropertyEntity>("setNextDate") {
            @Override
            protected Void doProcess(SystemPropertyEntity input) {
                // The input entity is ignored; the operation always works on the sysdate property,
                // read fresh from the manager.
                SystemPropertyManager systemPropertyManager = (SystemPropertyManager)EJBHelper.getInstance().getEjb(SystemPropertyManager.class);

                SystemPropertyEntity sysDateSystemProperty = systemPropertyManager.getSystemProperty(SysDateUtil.SYSDATE_SYSPROP_ID);
                Date sysdate = SystemPropertyManagerUtil.getSystemPropertyValueAsDate(sysDateSystemProperty);

                Calendar cal = Calendar.getInstance();
                cal.setTime(sysdate);
                // Calendar.add rolls over month and year, so the last day of a month becomes the
                // first day of the next and the last day of the year moves into the next year; the
                // calendar uses the default time zone.
                cal.add(Calendar.DATE, 1);

                sysdate = cal.getTime();

                // Stored at day resolution, so only the date part of the advanced value is kept.
                sysDateSystemProperty.setValue(SystemPropertyManagerUtil.convertDateValueToString(sysdate, DateResolution.DAY));
                // Calls updateSystemProperty directly, so the system state handling in
                // saveSystemProperty above does not run for this change.
                systemPropertyManager.updateSystemProperty(sysDateSystemProperty, getExecutionContext());

                return null;
            }
        };
    }
}
