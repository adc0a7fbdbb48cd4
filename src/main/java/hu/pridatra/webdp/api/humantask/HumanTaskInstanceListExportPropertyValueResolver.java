/*
 * Adjusts list export values for human task instances. The attributes owner and createUser are
 * exported as the user's name, taken either from a User object or looked up by login name through
 * UserManager. The generated column taskName is found by matching the instance's humanTaskId
 * against the human tasks of its current state machine state, then translating that task's name.
 * Every other attribute and generator goes to BusinessEntityListExportPropertyValueResolver, and
 * rows arriving as QueryRow are first turned into a HumanTaskInstance by toHumanTaskInstance.
 */
package hu.pridatra.webdp.api.humantask;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.listcontentexport.BusinessEntityListExportPropertyValueResolver;
import hu.pridatra.webdp.api.listcontentexport.ExportContextIntf;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

public class HumanTaskInstanceListExportPropertyValueResolver extends BusinessEntityListExportPropertyValueResolver {

	public HumanTaskInstanceListExportPropertyValueResolver(ExportContextIntf exportContext, UniversalLanguageManager universalLanguageManager, BusinessEntityManager businessEntityManager) {
		super(exportContext,universalLanguageManager,businessEntityManager);
	}
	
	@Override
	protected ListExportPropertyValue getListExportValue(Object entity, String attributeName, Serializable value, BusinessEntityDescriptorItem bedi) throws ValueConversionException {
		if ("owner".equals(attributeName) || "createUser".equals(attributeName)) {
			// Stays null when the value is neither a User nor a String, or when no user has that
			// login name, so a null String value is exported.
			String valueToWrite = null;
			if (value instanceof User) {
				valueToWrite = ((User)value).getName();
			} else if (value instanceof String) {
				UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);
				User owner = userManager.findUserByLoginName((String)value);
				if (owner != null){
					valueToWrite = owner.getName();
				}
			}
			
			return new ListExportPropertyValue(valueToWrite, String.class);
		} else {
			return super.getListExportValue(entity, attributeName, value, bedi);
		}
	}

	@Override
	public ListExportPropertyValue createGeneratedListExportValue(Object entity, String generatorId) throws ValueConversionException {
		if ("taskName".equals(generatorId)) {
			HumanTaskInstance hti = toHumanTaskInstance(entity);
			StateMachineManager sm = EJBHelper.getInstance().getEjb(StateMachineManager.class);
			// The state machine is looked up for the instance's business entity descriptor with a
			// null second argument, and then the state named by the instance's entity state is
			// taken from it.
			StateMachineState smState = sm.getStateMachine(hti.getBusinessEntityDescriptorOfHTEntity(), null).getState(hti.getEntityState());
			String htTaskId = hti.getHumanTaskId();
			HumanTask humanTask = null;
			if (smState != null) {
				// The first task whose key equals the instance's humanTaskId wins.
				for (HumanTask ht : smState.getHumanTasks()) {
					if (ht.getKey().equals(htTaskId)) {
						humanTask = ht;
						break;
					}
				}
			}
			// A null state or no matching task both export a null String value.
			return new ListExportPropertyValue(humanTask != null ? getUniv(humanTask.getNameUniv()) : null, String.class);
		}

		return super.createGeneratedListExportValue(entity, generatorId);
	}

	protected HumanTaskInstance toHumanTaskInstance(Object entity) {
		if (entity instanceof QueryRow) {
			// A QueryRow is converted into a fresh instance on each call, so nothing is kept
			// between rows.
			HumanTaskInstance ht = new HumanTaskInstance();
			QueryRowUtil.convertQueryRowToEntity((QueryRow) entity, ht, getBusinessEntityManager());
			return ht;
		} else if (entity instanceof HumanTaskInstance) {
			return (HumanTaskInstance) entity;
		}
		// Any other type, null included, ends in a BaseException.
		throw new BaseException("HumanTaskInstancePropertyValueToStringConverter must convert only QueryRow or HumanTaskInstance instances!");
	}

}
