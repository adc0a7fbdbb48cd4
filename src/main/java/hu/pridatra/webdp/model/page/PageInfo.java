/*
 * Bundles what is known about one entity for one user: the entity holder, descriptor id,
 * identifier caption, enabled transition ids, three right flags, two human-task counts and the
 * page id. Every value arrives through the twelve-argument constructor, usually from
 * PageInfoBuilder, and is then only read through getters. Nothing is validated, so nulls and any
 * count values are kept exactly as given. Java serialization succeeds only if the entity, the page
 * id and the list are serializable at runtime.
 */
package hu.pridatra.webdp.model.page;

import com.google.common.base.MoreObjects;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.Serializable;
import java.util.List;

public class PageInfo implements Serializable {
	private final BusinessEntityHolder entity;
	private final Long userId;
	private final String businessEntityDescriptorId;
	private final String businessIdentifierCapiton;
	/**
	 * Holds the caller's list reference itself, so later changes to that list show through
	 * getEnabledTransitionIds.
	 */
	private final List<String> enabledTransitionIds;
	private final boolean hasEntityAccessRight;
	private final boolean hasRighToEntity;
	private final boolean hasRightToHumanTask;

	/**
	 * Neither count is range-checked, and nothing ties the finishable count to
	 * humanTaskCountForEntity.
	 */
	private final int finishableHumanTaskCountForEntity;
	private boolean hasRightToHistory;
	private final WebdpPageId pageId;
	private final int humanTaskCountForEntity;

	
	
	/**
	 * The argument order differs from the field order. The two entity-right flags come before
	 * enabledTransitionIds and the caption, and the history flag comes before pageId. Adjacent
	 * booleans and ints can be swapped without a compile error, so PageInfoBuilder.createPageInfo
	 * must be kept in step with any change here.
	 */
	public PageInfo(final BusinessEntityHolder entity,
			final Long userId,
			final String businessEntityDescriptorId,
			final boolean hasEntityAccessRight,
			final boolean hasRighToEntity,
			final List<String> enabledTransitionIds,
			final String businessIdentifierCapiton,
			final boolean hasRightToHumanTask,
			final boolean hasRightToHistory,
			final WebdpPageId pageId,
			final int humanTaskCountForEntity,
			final int finishableHumanTaskCountForEntity) {
		super();
		this.entity = entity;
		this.userId = userId;
		this.businessEntityDescriptorId = businessEntityDescriptorId;
		this.businessIdentifierCapiton = businessIdentifierCapiton;
		this.enabledTransitionIds = enabledTransitionIds;
		this.hasEntityAccessRight = hasEntityAccessRight;
		this.hasRighToEntity = hasRighToEntity;
		this.hasRightToHumanTask = hasRightToHumanTask;
		this.hasRightToHistory = hasRightToHistory;
		this.pageId = pageId;
		this.humanTaskCountForEntity = humanTaskCountForEntity;
		this.finishableHumanTaskCountForEntity = finishableHumanTaskCountForEntity;
	}


	public BusinessEntityHolder getEntity() {
		return entity;
	}

	public String getBusinessEntityDescriptorId() {
		return businessEntityDescriptorId;
	}

	public String getBusinessIdentifierCapiton() {
		return businessIdentifierCapiton;
	}

	public List<String> getEnabledTransitionIds() {
		return enabledTransitionIds;
	}

	public boolean isHasEntityAccessRight() {
		return hasEntityAccessRight;
	}

	public boolean isHasRighToEntity() {
		return hasRighToEntity;
	}

	public WebdpPageId getPageId() {
		return pageId;
	}

	public Long getUserId() {
		return userId;
	}

	public boolean isHasRightToHumanTask() {
		return hasRightToHumanTask;
	}

	public boolean isHasRightToHistory() {
		return hasRightToHistory;
	}

	public int getHumanTaskCountForEntity() {
		return humanTaskCountForEntity;
	}

	public int getFinishableHumanTaskCountForEntity() {
		return finishableHumanTaskCountForEntity;
	}

	/**
	 * Uses Guava's helper, which gives output such as PageInfo{entity=..., userId=7, ...} in the
	 * order listed here, prints nulls as null and uses the list's own toString.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("entity", entity)
				.add("userId", userId)
				.add("businessEntityDescriptorId", businessEntityDescriptorId)
				.add("businessIdentifierCapiton", businessIdentifierCapiton)
				.add("enabledTransitionIds", enabledTransitionIds)
				.add("hasEntityAccessRight", hasEntityAccessRight)
				.add("hasRighToEntity", hasRighToEntity)
				.add("hasRightToHumanTask", hasRightToHumanTask)
				.add("finishableHumanTaskCountForEntity", finishableHumanTaskCountForEntity)
				.add("hasRightToHistory", hasRightToHistory)
				.add("pageId", pageId)
				.add("humanTaskCountForEntity", humanTaskCountForEntity)
				.toString();
	}
}
