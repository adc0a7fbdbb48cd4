/*
 * Works out which hot keys a state machine transition of a business entity may still use.
 * getUnavailableHotKeys collects the hot keys already set on transitions of the other entities in
 * the same business module, ignoring the entity itself and its parents and children. It also adds
 * the hot keys of the transitions the caller passes in. In both sources the hot key currently
 * being edited is skipped. getAvailableHotKeysAsString reads the code elements of the hot key code
 * base and keeps the reference names that are not in that set.
 */
package hu.pridatra.webdp.ejb.hotkey;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.hotkey.HotKeyManager;
import hu.pridatra.webdp.api.hotkey.HotKeyManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(HotKeyManager.class)
@Remote(HotKeyManagerRemote.class)
public class HotKeyManagerBean extends AbstractManager implements HotKeyManager {

	/**
	 * Code base whose code element reference names are the hot key candidates.
	 */
	public static final String HOT_KEY_CODE_BASE_ID = "wdp/hotkeys";

	@EJB
	private BusinessEntityManager businessEntityManager;

	@EJB
	private StateMachineManager stateMachineManager;

	@EJB
	private CodeListManager codeListManager;

	/**
	 * Because getUnavailableHotKeys never adds the current hot key, that key stays in this result.
	 * For example, with candidates A, B and C and B used elsewhere, the result is [A, C], in the
	 * order the code list lookup returns them.
	 */
	public List<String> getAvailableHotKeysAsString(String businessEntityDescriptorId, final String currentHotKeyAsString, Collection<StateMachineTransition> currentStateMachineTransitions) {
		CodeBase codeBase = codeListManager.getCodeBaseById(HOT_KEY_CODE_BASE_ID);
		// When the hot key code base cannot be found there are no candidates, so an empty list is
		// returned instead of failing.
		if (codeBase == null) {
			return Lists.newArrayList();
		}
		// Computed once here, then checked by the predicate for each code element.
		final Collection<String> unavailableHotKeys = getUnavailableHotKeys(businessEntityDescriptorId, currentHotKeyAsString, currentStateMachineTransitions);
		return FluentIterable.
				from(Iterables.filter(codeListManager.findCodeElementsByCodeBase(codeBase.getId(), true, true, null), new Predicate<CodeElement>() {
					@Override
					public boolean apply(CodeElement codeElement) {
						return !unavailableHotKeys.contains(codeElement.getReferenceName());
					}
				})).transform(new Function<CodeElement, String>() {
					@Override
					public String apply(CodeElement codeElement) {
						return codeElement.getReferenceName();
					}
				}).toList();
	}

	@Override
	public Collection<String> getUnavailableHotKeys(String businessEntityDescriptorId, final String currentHotKeyAsString, Collection<StateMachineTransition> currentStateMachineTransitions) {
		// A set, so a hot key used by several transitions appears only once.
		final Collection<String> result = Sets.newHashSet();
		// Precondition: the id must resolve to a descriptor that has a business module, because
		// that module is read directly on the next line.
		BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
		List<BusinessEntityDescriptor> businessEntityDescriptors = businessEntityManager.getByBusinessModule(businessEntity.getBusinessModuleEntity().getId());
		final List<String> allParentIds = businessEntityManager.getAllParentIds(businessEntity);
		final Set<String> allChildIds = businessEntityManager.getAllChildIds(businessEntity);
		// Keeps only the module's entities that are outside this entity's parent and child chain
		// and are not the entity itself. Hot keys shared along that hierarchy therefore do not
		// block each other.
		final Iterable<BusinessEntityDescriptor> filteredDescriptors = Iterables.filter(businessEntityDescriptors, new Predicate<BusinessEntityDescriptor>() {

			@Override
			public boolean apply(BusinessEntityDescriptor businessEntityDescriptor) {
				return !allParentIds.contains(businessEntityDescriptor.getId()) && !allChildIds.contains(businessEntityDescriptor.getId()) && !businessEntityDescriptor.getId().equals(businessEntity.getId());
			}
		});

		for (BusinessEntityDescriptor descriptor : filteredDescriptors) {
			for (StateMachine stateMachine : stateMachineManager.getStateMachines(descriptor.getId())) {
				// State machines that are null, or that have no transition list, add nothing.
				if (stateMachine == null || stateMachine.getAllTransitions() == null) {
					continue;
				}
				for (StateMachineTransition stateMachineTransition : stateMachine.getAllTransitions()) {
					// Empty hot keys and the hot key being edited are not counted. With current
					// key "F5" and transitions F5, F6 and "", only F6 is added.
					if (StringUtils.isNotEmpty(stateMachineTransition.getHotKey()) && !stateMachineTransition.getHotKey().equals(currentHotKeyAsString)) {
						result.add(stateMachineTransition.getHotKey());
					}
				}
			}
		}
		// The caller's own transitions go through the same rule. A null or empty collection adds
		// nothing.
		if (CollectionUtils.isNotEmpty(currentStateMachineTransitions)) {
			for (StateMachineTransition stateMachineTransition : currentStateMachineTransitions) {
				if (StringUtils.isNotEmpty(stateMachineTransition.getHotKey()) && !stateMachineTransition.getHotKey().equals(currentHotKeyAsString)) {
					result.add(stateMachineTransition.getHotKey());
				}
			}
		}
		return result;
	}

}
