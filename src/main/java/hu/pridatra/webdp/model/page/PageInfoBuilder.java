/*
 * Fluent builder for PageInfo. Each setter stores one value and returns this so that calls chain,
 * and createPageInfo hands every value to the PageInfo constructor in its positional order.
 * Setters may be called in any order or skipped; a skipped value stays null, false or 0. The
 * builder keeps its state after building, so one builder can make several PageInfo objects that
 * share the same transition-id list reference.
 */
package hu.pridatra.webdp.model.page;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.util.List;

public class PageInfoBuilder {
	private BusinessEntityHolder entity;
	private Long userId;
	private String businessEntityDescriptorId;
	private boolean hasEntityAccessRight;
	private boolean hasRighToEntity;
	private List<String> enabledTransitionIds;
	private String businessIdentifierCapiton;
	private boolean hasRightToHumanTask;
	private boolean hasRightToHistory;
	private WebdpPageId pageId;
	private int humanTaskCountForEntity;
	/**
	 * Both counts default to 0 when their setters are never called.
	 */
	private int finishableHumanTaskCountForEntity;
	
	


	public PageInfoBuilder setEntity(final BusinessEntityHolder entity) {
		this.entity = entity;
		return this;
	}


	public PageInfoBuilder setUserId(final Long userId) {
		this.userId = userId;
		return this;
	}


	public PageInfoBuilder setBusinessEntityDescriptorId(final String businessEntityDescriptorId) {
		this.businessEntityDescriptorId = businessEntityDescriptorId;
		return this;
	}


	public PageInfoBuilder setHasEntityAccessRight(final boolean hasEntityAccessRight) {
		this.hasEntityAccessRight = hasEntityAccessRight;
		return this;
	}


	public PageInfoBuilder setHasRighToEntity(final boolean hasRighToEntity) {
		this.hasRighToEntity = hasRighToEntity;
		return this;
	}


	/**
	 * The reference is passed on unchanged to every PageInfo this builder creates.
	 */
	public PageInfoBuilder setEnabledTransitionIds(final List<String> enabledTransitionIds) {
		this.enabledTransitionIds = enabledTransitionIds;
		return this;
	}


	public PageInfoBuilder setBusinessIdentifierCapiton(final String businessIdentifierCapiton) {
		this.businessIdentifierCapiton = businessIdentifierCapiton;
		return this;
	}


	public PageInfoBuilder setHasRightToHumanTask(final boolean hasRightToHumanTask) {
		this.hasRightToHumanTask = hasRightToHumanTask;
		return this;
	}


	public PageInfoBuilder setHasRightToHistory(final boolean hasRightToHistory) {
		this.hasRightToHistory = hasRightToHistory;
		return this;
	}


	public PageInfoBuilder setPageId(final WebdpPageId pageId) {
		this.pageId = pageId;
		return this;
	}


	public PageInfoBuilder setHumanTaskCountForEntity(final int humanTaskCountForEntity) {
		this.humanTaskCountForEntity = humanTaskCountForEntity;
		return this;
	}


	public PageInfoBuilder setFinishableHumanTaskCountForEntity(final int finishableHumanTaskCountForEntity) {
		this.finishableHumanTaskCountForEntity = finishableHumanTaskCountForEntity;
		return this;
	}


	/**
	 * Example: new PageInfoBuilder().setUserId(7L).setHumanTaskCountForEntity(2).createPageInfo()
	 * gives userId 7 and a count of 2, with a null entity, a null pageId and all flags false.
	 */
	public PageInfo createPageInfo() {
		return new PageInfo(entity, userId, businessEntityDescriptorId, hasEntityAccessRight, hasRighToEntity, enabledTransitionIds, businessIdentifierCapiton, hasRightToHumanTask, hasRightToHistory, pageId, humanTaskCountForEntity, finishableHumanTaskCountForEntity);
	}
}
