package hu.pridatra.webdp.ejb.systemstate;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.systemstate.SystemStateManager;
import hu.pridatra.webdp.api.systemstate.SystemStateManagerRemote;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.systemstate.SystemState;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Assert;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

/**
 * A rendszer allapotat manipulalo szolgaltatasok megvalositasa.
 * Lasd a {@link hu.pridatra.webdp.api.systemstate.SystemStateManager} ill. a {@link hu.pridatra.webdp.api.systemstate.SystemStateManagerRemote}
 * interfeszek ismertetoit.
 *
 * A rendszer allapotat a wdp modul wdp/systemState/systemState nevu rendszerparametereben taroljuk.
 */
@Stateless
@Local(SystemStateManager.class)
@Remote(SystemStateManagerRemote.class)
public class SystemStateManagerBean implements SystemStateManager {

	@EJB private SystemPropertyManager systemPropertyManager;

	@EJB private BusinessModuleManager businessModuleManager;

	@EJB private StateMachineManager stateMachineManager;

	@EJB private CrudManager crudManager;

    @Inject private Event<BroadcastMessage> event;

    public SystemStateManagerBean() {
	}

	public void changeSystemState(SystemState systemState, Long userId) {
		changeSystemState(systemState, userId, false);
	}

    @Override
	public void changeSystemState(SystemState systemState, Long userId, boolean force) {
		Assert.notNull(systemState, "systemState must be not null!");

		SystemPropertyEntity systemStateSysProp = getSystemStateSystemProperty();

		// The property is validated, and a null value is replaced with ONLINE, before this line,
		// so valueOf gets a valid constant name.
		SystemState originalSystemState = SystemState.valueOf(systemStateSysProp.getValue());

		boolean fireEvent = force;

		boolean hasRight = false;
		//Ha az allapot nem valtozott, de a force = true, akkor elo kell ralni inditan az esemenyt ahhoz,
		//hogy eljusson a kliensekhez es ott ujrairanyitas tortenjen
		if (originalSystemState != systemState) {
			hasRight = hasRightToChangeSystemState(userId, systemStateSysProp);
			if (hasRight) {
				systemStateSysProp.setValue(systemState.name());
				// The save runs as the system user; the caller's own permission is checked
				// separately through userId.
				systemPropertyManager.saveSystemProperty(systemStateSysProp, new MethodExecutionContext(User.SYSTEM_USER));
				fireEvent = true;
			}
		} else if (force) {
			hasRight = hasRightToChangeSystemState(userId, systemStateSysProp);
		}

		// Both flags are needed: force sets fireEvent even when the user lacks the right, and that
		// case must not broadcast.
		if (fireEvent && hasRight) {
			fireSystemStateChangeEvent(systemState);
		}
	}

	private void fireSystemStateChangeEvent(SystemState systemState) {
		// Under force, the message carries the current state even though it did not change.
		event.fire(new BroadcastMessage("systemStateChange", systemState));
	}

	/**
	 * A rendszer beallitasahoz tartozo SystemPropertyEntity-t adja vissza. Ha nem letezik ilyen rendszerparameter, akkor letrehozza.
	 * @return rendszerparameter, amiben tarolva van az allapot informacio
	 */
	protected SystemPropertyEntity getSystemStateSystemProperty(){
		SystemPropertyEntity sysProp;
		try {
			sysProp = systemPropertyManager.getSystemProperty("wdp", "systemState", "systemState");
			// Validation runs before the null check, so a wrong type, codebase or value throws
			// ValidationException instead of being overwritten.
			SystemStateManagerUtil.validateSystemStateSystemProperty(sysProp);
			if (sysProp.getValue() == null) {
				sysProp.setValue(SystemState.ONLINE.name());
				sysProp = systemPropertyManager.saveSystemProperty(sysProp, new MethodExecutionContext(User.SYSTEM_USER));
			}
		} catch (SystemPropertyNotFoundException e) {
			// The new property gets CodeBaseField type and an enum-based SystemState descriptor,
			// so it passes validateSystemStateSystemProperty on later reads.
			sysProp = new SystemPropertyEntity(businessModuleManager.getBusinessModuleById("wdp"),
					"wdp/SystemProperty_systemState",
					"systemState", null, FieldType.CodeBaseField, "systemState", SystemState.ONLINE.name());
			sysProp.setActualDate(false);
			sysProp.setEnvironmentSpecific(true);
			sysProp.setState(DefaultStateMachine.Status.CREATED.name());
			CodeBaseFieldDescriptor fieldDescriptor = new CodeBaseFieldDescriptor(BasicDescriptorItemUtil.getEnumCodeBaseId(SystemState.class)); 
	        fieldDescriptor.setEnumBased(true);
			sysProp.setDescriptor(fieldDescriptor);
			sysProp = systemPropertyManager.saveSystemProperty(sysProp, new MethodExecutionContext(User.SYSTEM_USER));
		}
		return sysProp;
	}

	/**
	 * A rendszer aktualis allapotat adja vissza.
	 * @return a rendszer aktualis allapota
	 * @throws ValidationException ha a rendszerhez tartozo beallitasban nem lehetseges ertek
	 */
	public SystemState getSystemState() throws ValidationException {
		//A systemState-hez tartozo rendszerparameter azonositojalban szerepel a modulazonosito es a referencianev --> ebbol eloelidhato a BE azonosito
		String sysPropId = "wdp/systemState/systemState";
		// This reads the value directly and does not create or validate the property, unlike
		// getSystemStateSystemProperty. A null value yields ONLINE.
		String value = (String) crudManager.runJPQLQueryWithSingleResult("select value from " + SystemPropertyEntity.class.getSimpleName() + " where id = ?1", sysPropId);
		try {
			return value==null?SystemState.ONLINE:SystemState.valueOf(value);
		} catch (IllegalArgumentException e) {
			// This uses the same validation key and parameters as SystemStateManagerUtil for an
			// unknown value.
			String codeBaseId = BasicDescriptorItemUtil.getEnumCodeBaseId(SystemState.class);
			throw new ValidationException("Invalid SystemState value in system property "+sysPropId+"!",
					new ValidationResult("wdp/SysStateSysParamInvalidValue", new Object[]{sysPropId, codeBaseId, new UnivParameter( SystemState.class.getAnnotation(CodeListBasedEnum.class).univId())}));
		}
	}

	/**
	 * This may create and save the property as a side effect if it does not exist yet.
	 */
	public boolean hasRightToChangeSystemState(Long userId) {
		Assert.notNull(userId, "userId must be not null!");
		return hasRightToChangeSystemState(userId, getSystemStateSystemProperty());
	}

	/**
	 * The right is the "modify" transition being enabled on the state property entity for this
	 * user.
	 */
	private boolean hasRightToChangeSystemState(Long userId, SystemPropertyEntity systemStateSysProp) {
		//A modify esemenyvezerles futtathatosagat allapotgep es szerep mentten kell vizsgalni: az utobbit egyelore kifelejteztem...
		return stateMachineManager.isTransitionEnabledOnEntity("modify", systemStateSysProp.getBusinessEntityDescriptorId(),
				systemStateSysProp.getId(), null, new RuleFiringContextImpl(userId));
	}
}
