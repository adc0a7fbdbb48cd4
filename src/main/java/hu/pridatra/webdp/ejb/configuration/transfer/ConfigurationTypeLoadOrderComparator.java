/*
 * Orders entity classes for configuration loading by their position in one combined list: the
 * fixed core list first, then module-specific types found on the classpath when the class is
 * initialized. The static block fills the module list by scanning for walker annotations. Each
 * comparator instance snapshots the combined list once, when it is constructed, so compare only
 * looks up two indices. Any class missing from that list makes compare throw, so every type passed
 * to a sort must be listed here or declared by a walker.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigRuleBinding;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.FilterComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;
import hu.pridatra.webdp.model.component.kanban.KanbanComponentEntity;
import hu.pridatra.webdp.model.component.pivot.PivotComponentEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetComponentEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;
import hu.pridatra.webdp.model.configuration.transfer.ModuleSpecificConfigurationWalker;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ScannerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationTypeLoadOrderComparator implements Comparator<Class<?>> {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationTypeLoadOrderComparator.class);

    /**
     * Core load order, where a type's position is its sort key, so moving an entry changes when it
     * loads relative to the others. The 43 entries take indices 0 to 42, from BusinessModuleEntity
     * to EmailEntity.
     */
    private static final List<Class> TYPE_ORDER = new ArrayList<>(Arrays.asList(
        BusinessModuleEntity.class,
        UniversalLanguage.class,
        IconEntity.class,
        SystemPropertyEntity.class,
        CodeBase.class,
         BusinessEntityDescriptor.class,
        BusinessEntityDescriptorItem.class,
        // ELOKESZITO szakasz vege

        CodeElement.class,
        StateMachineEntity.class,
        EntityFilterEntity.class,
        DynamicEntityMapping.class,

        RuleEntity.class,
        EventDescriptor.class,
        WSRuleMapping.class,

        PageEntity.class,

        SpreadsheetTemplateTransferEntity.class,
        // komponenesek
        CustomComponentEntity.class,

        ListComponentEntity.class,
        GridComponentEntity.class,
        CardListComponentEntity.class,
        PivotComponentEntity.class,
        EditComponentEntity.class,
        HighlighterComponentEntity.class,
        ChartComponentEntity.class,
        SummarizedValueViewerComponentEntity.class,
        KanbanComponentEntity.class,

        FilterComponentEntity.class,
        SpreadsheetComponentEntity.class,

        // configurations
        TransitionConfigurationEntity.class,
        ComponentConfigurationEntity.class,

        EditComponentConfigurationEntity.class,

        EditComponentConfigurationItemEntity.class,
        Function.class,
        EditComponentConfigRuleBinding.class,

        ProgressBarEntity.class,
        // component end

        MenuItem.class,

        // autorizacio
        ModuleRole.class,
		Right.class,
        UserRole.class,
        RoleAssignment.class,
        RoleCondition.class,
        UserRoleMenuAssignment.class,

		// email
		EmailEntity.class
	));

    //azon tipusok betoltesi sorrendje, amelyek nem a core webdp modulban vannak
    private static final List<Class> MODULE_SPECIFIC_TYPES_IN_LOAD_ORDER  = new ArrayList<>();


    static {
        // Runs once at class initialization, after both list fields above exist, so every instance
        // built later sees the module types.
        registerModuleSpecificTypes();
    }

    private static void registerModuleSpecificTypes() {

        // Walkers are handled in the order the scanner returns them, and each walker's types are
        // appended after those of earlier walkers.
        List<Class<?>> walkerClasses = ScannerUtils.getClassesWithAnnotation(ModuleSpecificConfigurationWalker.class, ConfigurationTypeLoadOrderComparator.class.getClassLoader());
        for (Class<?> walkerClass : walkerClasses) {
            ModuleSpecificConfigurationWalker walker = walkerClass.getAnnotation(ModuleSpecificConfigurationWalker.class);

            for (Class<?> entityClass : Arrays.asList(walker.loadOrder())) {
                // The loadOrder array keeps its own order, but each listed class is replaced by
                // the result of EntityUtils.getModelImplementation, and that stored class is what
                // compare matches.
                MODULE_SPECIFIC_TYPES_IN_LOAD_ORDER.add(EntityUtils.getModelImplementation(entityClass));
            }
        }
    }

    /**
     * Per-instance snapshot taken at construction, so an existing comparator does not see module
     * types registered later.
     */
    private final List<Class> allTypeOrder = getAllTypesInLoadOrder();

    @Override
	public int compare(Class<?> class1, Class<?> class2) {
		// indexOf matches the exact Class by equals, so a subclass of a listed type is not found.
		// A class present in both lists keeps its first, core position. Example: CodeBase is at 4
		// and MenuItem at 35, so compare(CodeBase, MenuItem) is negative.
		Integer firstIndex = allTypeOrder.indexOf(class1);
		Integer secondIndex = allTypeOrder.indexOf(class2);
		if (firstIndex == -1 || secondIndex == -1) {
			// Only one missing class is named: class1 if it is absent, otherwise class2.
			IllegalStateException error = new IllegalStateException("Class " + (firstIndex == -1 ? class1.getName() : class2.getName()) + " must be listed in ConfigurationTypeLoadOrderComparator");
			logger.error("Invalid configuration:", error);
			throw error;
		}
		// The same class gives 0. Module types that are not also core types sort after every core
		// type, because their indices start at 43.
		return firstIndex.compareTo(secondIndex);
	}

	/**
	 * Returns the same unmodifiable snapshot that compare uses.
	 */
	public List<Class> getAllTypeOrder() {
        return allTypeOrder;
	}

    /**
     * Unmodifiable view over the static list, not a copy.
     */
    public static List<Class> getModuleSpecificTypesInLoadOrder() {
        return Collections.unmodifiableList(MODULE_SPECIFIC_TYPES_IN_LOAD_ORDER);
    }

    public static List<Class> getWebdpTypesInLoadOrder() {
        return Collections.unmodifiableList(TYPE_ORDER);
    }

    /**
     * A sorrend:
     *  1. core webdp tipusok betoltesi sorrendje
     *  2. modul specifikus tipusok betoltesi sorrendje
     */
    public static List<Class> getAllTypesInLoadOrder() {
        // Builds a fresh list on each call, so it reflects the registration state at the time of
        // the call.
        List<Class> allTypes = new ArrayList<>();
        allTypes.addAll(TYPE_ORDER);
        allTypes.addAll(MODULE_SPECIFIC_TYPES_IN_LOAD_ORDER);
        return Collections.unmodifiableList(allTypes);
    }
}
