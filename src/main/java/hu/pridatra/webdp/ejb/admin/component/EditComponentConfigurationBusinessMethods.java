/*
 * Supplies the save and delete operations for edit component configuration entities, each built as
 * an anonymous operation object by its factory method. Both look up the ScreenComponentManager
 * through EJBHelper on every call and pass the entity with the operation's execution context. Save
 * returns the manager's result cast back to the entity type, and delete returns null after the
 * manager call.
 */
package hu.pridatra.webdp.ejb.admin.component;

import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = EditComponentConfigurationEntity.class)
public class EditComponentConfigurationBusinessMethods implements Serializable {

	@BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
			type = BusinessMethodType.OPERATION,
			nameUniv = "wdp/16101")
	WebdpOperationMethod<EditComponentConfigurationEntity, EditComponentConfigurationEntity> saveEditComponentConfiguration() {
		return new WebdpOperationMethod<EditComponentConfigurationEntity, EditComponentConfigurationEntity>("saveBusinessEntityMethod") {
			@Override
			protected EditComponentConfigurationEntity doProcess(EditComponentConfigurationEntity input) {
				// The cast narrows the manager's result to the entity type; a result of any other
				// type would throw ClassCastException here rather than in the caller.
				return (EditComponentConfigurationEntity) ((ScreenComponentManager) EJBHelper.getInstance().getEjb(ScreenComponentManager.class)).
						saveComponentConfiguration(input, getExecutionContext());
			}
		};
	}


	/**
	 * Only delete asks for confirmation; the save descriptor above sets no confirmation flag or
	 * message.
	 */
	@BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
			type = BusinessMethodType.OPERATION,
			nameUniv = "wdp/15501",
			confirmationRequired = true,
			confirmationMessageUniv = "wdp/areYouSureDelete")
	WebdpOperationMethod<Void, EditComponentConfigurationEntity> deleteEditComponentConfiguration() {
		return new WebdpOperationMethod<Void, EditComponentConfigurationEntity>("deleteBusinessEntityMethod") {
			@Override
			protected Void doProcess(EditComponentConfigurationEntity input) {
				((ScreenComponentManager) EJBHelper.getInstance().getEjb(ScreenComponentManager.class)).
						deleteComponentConfiguration(input, getExecutionContext());
				// The Void result type leaves null as the only value delete can return.
				return null;
			}
		};
	}


}
