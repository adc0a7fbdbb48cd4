/*
 * Links each imported menu item to its parent, then saves the whole batch with saveEntities. A
 * parent is taken from the same batch when an item there equals the referenced parent. Otherwise
 * it is looked up by id through crudManager. All parents are set before saveEntities runs.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.model.MenuItem;

import java.util.Collection;
import java.util.Objects;

public class MenuItemLoader extends BaseEntityLoader<MenuItem> {
	@Override
	public void doLoadEntities(Collection<MenuItem> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
		for (MenuItem menuItem : entities) {
			// Top-level items with a null parent are passed through unchanged.
			if (menuItem.getParent() != null) {
				// orElse evaluates its argument before the stream result is used, so
				// crudManager.find runs for every item with a parent, even when a batch item
				// matches.
				MenuItem parent = entities.stream()
						.filter((e) -> Objects.equals(e, menuItem.getParent()))
						.findFirst()
						.orElse(crudManager.find(MenuItem.class, menuItem.getParent().getId()));
				menuItem.setParent(parent);
			}
		}
		saveEntities(entities, mec, loadContext);
	}

	@Override
	public Class<MenuItem> getEntityClass() {
		return MenuItem.class;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
