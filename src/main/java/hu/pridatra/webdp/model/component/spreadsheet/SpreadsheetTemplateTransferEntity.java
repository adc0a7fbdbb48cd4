/*
 * Bundles a spreadsheet template with its document and file pairs so they can be transferred
 * together. It acts as an audited entity by passing each audit, state and state-machine member
 * through to the wrapped template. The id is derived from the template's category and version and
 * cannot be set. The template must be set before any interface method is called.
 */
package hu.pridatra.webdp.model.component.spreadsheet;

import hu.pridatra.webdp.model.common.AuditedEntityIntf;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.util.Pair;

import java.util.Date;
import java.util.List;

/** Egy táblázat sablon és a kapcsolódó dokumentumok és fájlok összerendelése átvitelhez. */
public class SpreadsheetTemplateTransferEntity implements AuditedEntityIntf<String> {

	/**
	 * Every interface method reads or writes through this field, so while it is null they throw
	 * NullPointerException.
	 */
	private SpreadsheetTemplate template;

	/**
	 * Stored and returned as given; null until set.
	 */
	private List<Pair<DocumentEntity, FileEntity>> documentsAndFiles;

	public SpreadsheetTemplate getTemplate() {
		return template;
	}

	public void setTemplate(SpreadsheetTemplate template) {
		this.template = template;
	}

	public List<Pair<DocumentEntity, FileEntity>> getDocumentsAndFiles() {
		return documentsAndFiles;
	}

	public void setDocumentsAndFiles(List<Pair<DocumentEntity, FileEntity>> documentsAndFiles) {
		this.documentsAndFiles = documentsAndFiles;
	}

	@Override
	public String getBusinessEntityDescriptorId() {
		return getTemplate().getBusinessEntityDescriptorId();
	}

	/**
	 * Writes go straight to the template, so a change made through the wrapper is a change to the
	 * template itself.
	 */
	@Override
	public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
		getTemplate().setBusinessEntityDescriptorId(businessEntityDescriptorId);
	}

	@Override
	public StateMachine getStateMachine() {
		return getTemplate().getStateMachine();
	}

	@Override
	public String getState() {
		return getTemplate().getState();
	}

	@Override
	public void setState(String state) {
		getTemplate().setState(state);
	}

	@Override
	public Class<? extends BusinessEntityParameter> getParameterClass() {
		return getTemplate().getParameterClass();
	}

	@Override
	public Object getTemporaryId() {
		return getTemplate().getTemporaryId();
	}

	@Override
	public void setTemporaryId(Object temporaryId) {
		getTemplate().setTemporaryId(temporaryId);
	}

	/**
	 * Built from the same two columns as the template's unique constraint, e.g. category "BUDGET"
	 * and version 3 give "BUDGET/3".
	 */
	@Override
	public String getId() {
		return getTemplate().getTemplateCategory() + "/" + getTemplate().getVersion();
	}

	@Override
	public void setId(String id) {
		// The id exists only as a value derived from the template, so any attempt to set it throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastTime() {
		return getTemplate().getLastTime();
	}

	@Override
	public void setLastTime(Date lastTime) {
		getTemplate().setLastTime(lastTime);
	}

	@Override
	public String getLastTransition() {
		return getTemplate().getLastTransition();
	}

	@Override
	public void setLastTransition(String lastTransition) {
		getTemplate().setLastTransition(lastTransition);
	}

	@Override
	public String getLastUser() {
		return getTemplate().getLastUser();
	}

	@Override
	public void setLastUser(String lastUser) {
		getTemplate().setLastUser(lastUser);
	}

	@Override
	public Date getCreateTime() {
		return getTemplate().getCreateTime();
	}

	@Override
	public void setCreateTime(Date createTime) {
		getTemplate().setCreateTime(createTime);
	}

	@Override
	public String getCreateUser() {
		return getTemplate().getCreateUser();
	}

	@Override
	public void setCreateUser(String createUser) {
		getTemplate().setCreateUser(createUser);
	}

	@Override
	public Boolean getDeleted() {
		return getTemplate().getDeleted();
	}

	@Override
	public void setDeleted(Boolean isDeleted) {
		getTemplate().setDeleted(isDeleted);
	}

}
