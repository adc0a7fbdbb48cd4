/*
 * Adds every menu item, icon and spreadsheet template transfer entity in the repository to the
 * base walker's result, whatever entity is passed in. In rule search only the base result is
 * returned.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class SystemConfigurationRelationWalker extends EntityRelationWalker<Object> {

	public SystemConfigurationRelationWalker(Repository repository, CallType callType) {
		// Uses the one-argument super constructor and sets the call type afterwards.
		super(repository);
		setCallType(callType);
	}

	@Override
	public Collection<Object> getRelatedEntities(Object e) {
		Collection<Object> relatedEntities = super.getRelatedEntities(e);

		// Rule search gets only the base walker's entities; the three system-wide lists are
		// skipped.
		if (!isRuleSearch()) {
			relatedEntities.addAll(getRepository().getAllMenuItem());
			relatedEntities.addAll(getRepository().getAllIcon());
			relatedEntities.addAll(getRepository().collectSpreadsheetTemplateTransferEntities());
		}

		return relatedEntities;
	}

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime,
                                                    Long configVersionRevNumber) throws EntityModifiedException {

        // Menu items and icons are checked as non-versioned entities and spreadsheet templates as
        // base entities; null is returned when no exception propagates.
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(MenuItem.class,
                activationTime, configVersionRevNumber);

        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(IconEntity.class,
                activationTime, configVersionRevNumber);

        ConfigModifiedSearchHelper.baseEntityModified(SpreadsheetTemplate.class,
                activationTime, configVersionRevNumber);

        return null;
    }
}
