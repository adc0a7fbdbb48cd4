/*
 * Declares the operations and UI preconditions offered for User entities, which the framework
 * finds through the container annotations. Each annotated method builds a fresh anonymous
 * operation object whose key matches its methodKey. Save and delete hand the entity to the
 * UserManager EJB, while activate and inactivate only change the active flag on the object they
 * are given. The two rules decide when activate or inactivate applies, based on the current active
 * value.
 */
package hu.pridatra.webdp.ejb.user;

import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticLogicalRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * 
 * Methods modifying state of a user
 * 
 *
 */
@BusinessMethodContainer(businessEntityClass = User.class)
@UIRuleContainer(businessEntityClass = User.class)
public class UserBusinessMethods implements Serializable{
  
  /**
   * Saves the user
   * @return Save method for the user.
   */
  @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv="wdp/50")
  BaseSaveMethod<User, User> saveUser(){
    return new BaseSaveMethod<User, User>("saveBusinessEntityMethod"){
      @Override
      protected User doSave(User businessEntity) {
        // UserManager is looked up on each call. The operation's execution context is passed
        // through, and whatever UserManager saved is returned.
        return ((UserManager)EJBHelper.getInstance().getEjb(UserManager.class)).saveUser(businessEntity, getExecutionContext());
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION,
      nameUniv = "wdp/15501", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
  WebdpOperationMethod<Void, User> deleteUser(){
    return new WebdpOperationMethod<Void, User>("deleteBusinessEntityMethod") {
      @Override
      protected Void doProcess(User user) {
        ((UserManager)EJBHelper.getInstance().getEjb(UserManager.class)).deleteUser(user,getExecutionContext());
        // Delete produces no value, hence the Void type.
        return null;
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "activateUser", type = BusinessMethodType.OPERATION,
      nameUniv = "wdp/activate")
  WebdpOperationMethod<User, User> activateUser(){
    return new WebdpOperationMethod<User, User>("activateUser") {
      @Override
      protected User doProcess(User user) {
        // Activation also calls resetUserLoginAttempt for the login name. The user itself is not
        // saved here; the returned object carries the new flag.
        user.setActive(true);
        ((UserManager)EJBHelper.getInstance().getEjb(UserManager.class)).resetUserLoginAttempt(user.getLoginName());
        return user;
      }
    };
  }
  
  @BusinessMethodDescriptor(methodKey = "inactivateUser", type = BusinessMethodType.OPERATION,
      nameUniv = "wdp/inactivate")
  WebdpOperationMethod<User, User> inactivateUser(){
    return new WebdpOperationMethod<User, User>("inactivateUser") {
      @Override
      protected User doProcess(User user) {
        // Only the flag changes here. Unlike activation, nothing is reset.
        user.setActive(false);
        return user;
      }
    };
  }
  
  @UIRule(name = "activateUserPreCondition", univ = 1L)
    public WebdpRule<?> activateUserPreCondition() {
      return new StaticLogicalRule() {
    
        @Override
        public Boolean fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
          // Boolean.FALSE.equals makes a null active value yield false rather than throw. With
          // null, neither this rule nor the inactivate rule holds.
          return Boolean.FALSE.equals(((User)businessEntity).getActive());
        }
      };
    }
  
  @UIRule(name = "inactivateUserPreCondition", univ = 1L)
    public WebdpRule<?> inactivateUserPreCondition() {
      return new StaticLogicalRule() {
    
        @Override
        public Boolean fire(BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext context) {
          // Matches only an explicit TRUE; a null value yields false, as in the activate rule.
          return Boolean.TRUE.equals(((User)businessEntity).getActive());
        }
      };
    }
  
}
