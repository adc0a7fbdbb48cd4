/*
 * Stores and looks up spreadsheet templates, which are versioned per category, together with their
 * per-language documents and files, and the spreadsheet contents attached to main entities. Reads
 * go from findTemplate through getTemplate to getDocument and then to fileManager for the bytes,
 * falling back to the newest version and to the system default language where allowed. Saving a
 * template validates required fields, the uniqueness of category plus version and of document
 * languages, then rescans workbook cell comments to refresh the nested property list before
 * persisting through crudManager. Export builds template, document and file bundles; import
 * matches them to existing rows, reusing ids and audit fields.
 */
package hu.pridatra.webdp.ejb.spreadsheet;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManagerRemote;
import hu.pridatra.webdp.api.spreadsheet.TemplateDocument;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.AuditedEntityIntf;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.spreadsheet.SpradsheetCommentUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.NonUniqueResultException;

import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(SpreadsheetTemplateManager.class)
@Remote(SpreadsheetTemplateManagerRemote.class)
public class SpreadsheetTemplateManagerBean
implements SpreadsheetTemplateManager
{
	private static final Logger logger =
		LoggerFactory.getLogger(SpreadsheetTemplateManagerBean.class);

	@EJB
	private CrudManager crudManager;
	@EJB
	private BusinessEntityManager businessEntityManager;
	@EJB
	private FileManager fileManager;
	@EJB
	private DocumentManager documentManager;
	@EJB
	private UniversalLanguageManager universalLanguageManager;
	@EJB
	private StateMachineManager stateMachineManager;

	/**
	 * Read once in init and used as the language when callers pass null and as the fallback
	 * language in getDocument; if it is null, getDocument never adds a fallback clause.
	 */
	private String defaultLanguage;


	/**
	 * Runs after injection, so universalLanguageManager is available when the default language is
	 * fetched.
	 */
	@PostConstruct
	public void init()
	{
		defaultLanguage = universalLanguageManager.getSystemDefaultLanguage();
	}

	/**
	 * Resolves the template (with optional version fallback), then its document in the requested
	 * language or the default one, then the stored file; each missing step raises its own
	 * BaseException naming the resolved template's category and version.
	 */
	public TemplateDocument getTemplateDocument(
			String templateCategory, Integer version, String language, boolean fallbackToNewestTemplateVersion)
	{
		if (language == null)
			language = defaultLanguage;
		// Fails only when both the argument and the system default language are null.
		Assert.notNull(language, "language must be not null!");

		SpreadsheetTemplate template = findTemplate(templateCategory, version, fallbackToNewestTemplateVersion);
		DocumentEntity doc;
		try
		{
			// Passing true lets a default-language document stand in for a missing
			// requested-language one; an ambiguous match is turned into the tooManyDocs message.
			doc = getDocument(template, language, true);
		}
		catch (NonUniqueResultException e)
		{
			throw new BaseException("wdp/tooManyDocsForSpreadsheetTemplate", new Object[] {
					new UnivParameter("wdp/SpreadsheetTemplate/templateCategory"), template.getTemplateCategory(),
					new UnivParameter("wdp/SpreadsheetTemplate/version"), template.getVersion() });
		}
		if (doc == null)
		{
			throw new BaseException("wdp/noDocForSpreadsheetTemplate", new Object[] {
					new UnivParameter("wdp/SpreadsheetTemplate/templateCategory"), template.getTemplateCategory(),
					new UnivParameter("wdp/SpreadsheetTemplate/version"), template.getVersion() });
		}
		// A document with no storage key is reported the same way as one whose file cannot be
		// found.
		FileEntity file = doc.getStorageKey() == null ? null : fileManager.getFileByKey(doc.getStorageKey());
		if (file == null)
		{
			throw new BaseException("wdp/noFileForSpreadsheetTemplate", new Object[] {
					new UnivParameter("wdp/SpreadsheetTemplate/templateCategory"), template.getTemplateCategory(),
					new UnivParameter("wdp/SpreadsheetTemplate/version"), template.getVersion() });
		}

		// Version and language come from the resolved template and document, so they can differ
		// from the request after a version or language fallback.
		TemplateDocument result = new TemplateDocument();
		result.setTemplateId(template.getId());
		result.setTemplateCategory(template.getTemplateCategory());
		result.setVersion(template.getVersion());
		result.setNestedProperties(template.getNestedProperties());
		result.setLanguage(doc.getLanguage());
		result.setDocumentId(doc.getId());
		result.setFileContent(file.getFileBytes());
		return result;
	}

	/**
	 * Returns the template (<code>SpreadsheetTemplate</code>) instance identified by
	 * <code>templateCategory</code> and <code>version</code>, optionally falling back
	 * to the newest version of the category.
	 *
	 * @throws BaseException
	 * 		    If no matching template can be found.
	 */
	private SpreadsheetTemplate findTemplate(String templateCategory, Integer version, boolean fallbackToNewestTemplateVersion)
	{
		// The exact version is tried first; the retry with null is only useful when a version was
		// given, because a null version already yields the newest one.
		SpreadsheetTemplate template = getTemplate(templateCategory, version);
		if (template == null && version != null && fallbackToNewestTemplateVersion)
		{
			logger.warn("Spreadsheet template instance (category={}, version={}) not found! Falling back to the newest template version.",
					templateCategory, version);
			template = getTemplate(templateCategory, null);
		}
		if (template == null)
		{
			String messageUnivId;
			Object[] univParams;
			// The message variant follows the requested version, so a failed fallback still
			// reports the version the caller asked for.
			if (version == null)
			{
				messageUnivId = "wdp/spreadsheetTemplateNotFound_1param";
				univParams = new Object[] {
						new UnivParameter("wdp/SpreadsheetTemplate/templateCategory"), templateCategory };
			}
			else
			{
				messageUnivId = "wdp/spreadsheetTemplateNotFound_2param";
				univParams = new Object[] {
						new UnivParameter("wdp/SpreadsheetTemplate/templateCategory"), templateCategory,
						new UnivParameter("wdp/SpreadsheetTemplate/version"), version };
			}
			throw new BaseException(messageUnivId, univParams);
		}
		return template;
	}

	/**
	 * Returns the template (<code>SpreadsheetTemplate</code>) instance identified by
	 * <code>templateCategory</code> and <code>version</code>.
	 */
	private SpreadsheetTemplate getTemplate(String templateCategory, Integer version)
	{
		Assert.notNull(templateCategory, "templateCategory must be not null!");

		// The entity name is taken from the class, so the query follows any rename of
		// SpreadsheetTemplate.
		StringBuilder sb = new StringBuilder()
			.append("select t from ").append(SpreadsheetTemplate.class.getSimpleName()).append(" t")
			.append(" where t.templateCategory = :templateCategory ");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templateCategory", templateCategory);
		SpreadsheetTemplate template = null;

		// With no version, rows are sorted by version descending and only the first is fetched
		// (offset 0, max 1); for versions 1, 2 and 3 this returns 3, and an empty result leaves
		// null.
		if (version == null)
		{
			sb.append("order by t.version desc");
			List<SpreadsheetTemplate> l =
				crudManager.runJPQLQuery(sb.toString(), SpreadsheetTemplate.class, params, 0, 1);
			if (CollectionUtils.isNotEmpty(l))
				template = l.get(0);
		}
		else
		{
			// save enforces uniqueness of category plus version, so an exact lookup is expected to
			// match at most one row.
			sb.append("and t.version = :version");
			params.put("version", version);
			template = crudManager.runJPQLQueryWithSingleResult(sb.toString(), SpreadsheetTemplate.class, params);
		}
		return template;
	}

	/**
	 * Returns the specified (and optionally the default language) version of the
	 * template document managed by this template.
	 */
	private DocumentEntity getDocument(SpreadsheetTemplate template, String language, boolean fallbackToDefaultLanguage)
	throws NonUniqueResultException
	{
		Map<String, Object> params = new HashMap<>();
		// Documents store the owning entity id as a string, so the template id is converted to
		// match.
		params.put("entityId", template.getId().toString());
		params.put("entityDescr", businessEntityManager.getBusinessEntityById(template.getBusinessEntityDescriptorId()));
		params.put("lang1", language);
		StringBuilder sb = new StringBuilder()
			.append("select d from ").append(DocumentEntity.class.getSimpleName()).append(" d where d.entityId = :entityId")
			.append(" and d.businessEntityDescriptor = :entityDescr and ");

		// The second language is queried only when fallback is requested, a default exists and it
		// differs from the requested language; otherwise a single-language query is run.
		boolean findDefaultLanguageDoc = fallbackToDefaultLanguage &&
				defaultLanguage != null && ! defaultLanguage.equals(language);
		if (findDefaultLanguageDoc)
		{
			sb.append("(d.language = :lang1 or d.language = :lang2)");
			params.put("lang2", defaultLanguage);
		}
		else
		{
			sb.append("d.language = :lang1");
		}

		DocumentEntity doc = null;
		List<DocumentEntity> docs = crudManager.runJPQLQuery(sb.toString(), DocumentEntity.class, params);
		// One row is returned as is, even if it is the default-language one; two rows under
		// fallback are resolved by language; any other count, or two rows without fallback, ends
		// in NonUniqueResultException, while no rows return null.
		if (CollectionUtils.isNotEmpty(docs))
		{
			if (docs.size() == 1)
			{
				doc = docs.get(0);
			}
			else if (findDefaultLanguageDoc && docs.size() == 2)
			{
				doc = docs.get(0);
				DocumentEntity otherDoc = docs.get(1);
				// Two rows of the same language are duplicates, so null is kept and the exception
				// follows; otherwise the requested language wins, e.g. request de with default en
				// and rows [en, de] picks the de row.
				if (doc.getLanguage().equals(otherDoc.getLanguage()))
					doc = null;
				else
				if (language.equals(otherDoc.getLanguage()))
					doc = otherDoc;
			}
			if (doc == null)
				throw new NonUniqueResultException();
		}
		return doc;
	}

	//=============================================================================

	public SpreadsheetContent findSpreadsheetContent(String entityDescriptorId, Serializable entityId, String contentId)
	{
		Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
		Assert.notNull(entityId, "entityId must be not null!");
		Assert.notNull(contentId, "contentId must be not null!");
		return (SpreadsheetContent) crudManager.runJPQLQueryWithSingleResult(
				"select c from " + SpreadsheetContent.class.getSimpleName() +
				" c where c.mainEntityDescrId = ? and c.mainEntityId = ? and c.contentId = ?",
				entityDescriptorId, entityId.toString(), contentId);
	}

	/**
	 * Here the content id doubles as the template category; with an entity id the stored content
	 * version selects the template, otherwise the newest version is used, and a vanished version
	 * falls back to the newest.
	 */
	public Set<String> getNestedProperties(String entityDescriptorId, Serializable entityId, String contentId)
	{
		Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
		Assert.notNull(contentId, "contentId must be not null!");

		SpreadsheetTemplate template = findTemplate(contentId, entityId == null ? null :
			getContentVersion(entityDescriptorId, entityId, contentId), true);
		// A new set is returned, so callers can change it without touching the template's own
		// list.
		return new HashSet<String>(template.getNestedProperties());
	}

	/**
	 * A null set of content ids yields an empty map; each id is resolved independently through the
	 * single-id overload.
	 */
	public Map<String, Set<String>> getNestedProperties(String entityDescriptorId, Serializable entityId, Set<String> contentIds)
	{
		Map<String, Set<String>> result =
			new HashMap<String, Set<String>>(contentIds == null ? 0 : contentIds.size());
		if (contentIds != null)
			for (String contentId : contentIds)
				result.put(contentId, getNestedProperties(entityDescriptorId, entityId, contentId));
		return result;
	}

	/**
	 * Returns the template version the stored content was built with; the result drives the
	 * version lookup in getNestedProperties.
	 */
	private Integer getContentVersion(String entityDescriptorId, Serializable entityId, String contentId)
	{
		return (Integer) crudManager.runJPQLQueryWithSingleResult(
				"select contentVersion from " + SpreadsheetContent.class.getSimpleName() +
				" where mainEntityDescrId = ? and mainEntityId = ? and contentId = ?",
				entityDescriptorId, entityId.toString(), contentId);
	}

	/**
	 * Returns every content of one main entity; used by deleteSpreadsheetContents.
	 */
	private List<SpreadsheetContent> findAllSpreadsheetContents(String entityDescriptorId, Serializable entityId)
	{
		Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
		Assert.notNull(entityId, "entityId must be not null!");
		return crudManager.runJPQLQuery(
				"select c from " + SpreadsheetContent.class.getSimpleName() +
				" c where c.mainEntityDescrId = ? and c.mainEntityId = ?", SpreadsheetContent.class,
				entityDescriptorId, entityId.toString());
	}

	/**
	 * Field checks are gathered into one ValidationException, so all missing fields are reported
	 * together before the uniqueness query runs.
	 */
	@Override
	public SpreadsheetContent save(SpreadsheetContent content, MethodExecutionContext executionContext)
	{
		Assert.notNull(content, "content must be not null!");
		ValidationException validationException = new ValidationException();

		if (content.getContentId() == null)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "contentId");
			validationException.addValidationResult("wdp/obligatory", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		if (content.getMainEntityId() == null)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "mainEntityId");
			validationException.addValidationResult("wdp/obligatory", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		if (content.getMainEntityDescrId() == null)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "mainEntityDescrId");
			validationException.addValidationResult("wdp/obligatory", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		// The version must be positive; null, 0 and negative values are all rejected.
		if (content.getContentVersion() == null || content.getContentVersion().intValue() <= 0)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "contentVersion");
			validationException.addValidationResult("wdp/mustBeGreaterThanZero", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		validationException.throwThis();

		// At most one content may exist per main entity descriptor, main entity id and content id.
		if (! isSpreadsheetContentIdAndMainEntityUnique(content))
		{
			BusinessEntityDescriptorItem mainEntityDescrItem = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "mainEntityDescrId");
			BusinessEntityDescriptorItem mainEntityItem = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "mainEntityId");
			BusinessEntityDescriptorItem contentIdItem = businessEntityManager.getBusinessEntityItemEntity(
					content.getBusinessEntityDescriptorId(), "contentId");
			throw new ValidationException("wdp/ssheetContentIdAndMainEntityNotUnique", false,
					new Object[] { new UnivParameter(mainEntityDescrItem.getDisplayNameUniv()),
								   new UnivParameter(mainEntityItem.getDisplayNameUniv()),
								   new UnivParameter(contentIdItem.getDisplayNameUniv()) });
		}
		return crudManager.save(content, executionContext);
	}

	private boolean isSpreadsheetContentIdAndMainEntityUnique(SpreadsheetContent content)
	{
		// The array is sized to the number of placeholders: three for a new row, four when the
		// row's own id must be excluded.
		Object[] params = new Object[content.getId() == null ? 3 : 4];
		params[0] = content.getMainEntityDescrId();
		params[1] = content.getMainEntityId();
		params[2] = content.getContentId();

		StringBuilder sb = new StringBuilder()
			.append("select count(id) from ").append(SpreadsheetContent.class.getSimpleName()).append(" where")
			.append(" mainEntityDescrId = ?1 and mainEntityId = ?2 and contentId = ?3");
		// Excluding the row's own id lets an existing content be saved again without counting
		// itself as a duplicate.
		if (content.getId() != null)
		{
			sb.append(" and id != ?4");
			params[3] = content.getId();
		}
		// The count value is converted through its string form, so the numeric type the query
		// returns does not matter.
		int count = new Integer(crudManager.runJPQLQuery(sb.toString(), params).get(0).toString());
		return count == 0;
	}

	//=============================================================================

	@Override
	public SpreadsheetTemplate save(SpreadsheetTemplate template, MethodExecutionContext executionContext)
	{
		Assert.notNull(template, "template must be not null!");
		ValidationException validationException = new ValidationException();

		if (template.getTemplateCategory() == null)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					template.getBusinessEntityDescriptorId(), "templateCategory");
			validationException.addValidationResult("wdp/obligatory", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		if (template.getVersion() == null || template.getVersion().intValue() <= 0)
		{
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(
					template.getBusinessEntityDescriptorId(), "version");
			validationException.addValidationResult("wdp/mustBeGreaterThanZero", false,
					new Object[] { new UnivParameter(item.getDisplayNameUniv()) });
		}
		validationException.throwThis();

		if (! isTemplateCategoryAndVersionUnique(template))
		{
			BusinessEntityDescriptorItem categoryItem = businessEntityManager.getBusinessEntityItemEntity(
					template.getBusinessEntityDescriptorId(), "templateCategory");
			BusinessEntityDescriptorItem versionItem = businessEntityManager.getBusinessEntityItemEntity(
					template.getBusinessEntityDescriptorId(), "version");
			throw new ValidationException("wdp/ssheetTemplateCategoryAndVersionNotUnique", false,
					new Object[] { new UnivParameter(categoryItem.getDisplayNameUniv()),
								   new UnivParameter(versionItem.getDisplayNameUniv()) });
		}
		if (! areDocumentLanguagesUnique(template, executionContext.getDocumentListHolder()))
		{
			throw new ValidationException("wdp/ssheetTemplateDocLanguagesNotUnique", false, new Object[0]);
		}

		updateNestedPropertiesField(template, executionContext);
		return crudManager.save(template, executionContext);
	}

	private boolean isTemplateCategoryAndVersionUnique(SpreadsheetTemplate template)
	{
		// Same pattern as the content check: two placeholders for a new template, three when the
		// template's own id is excluded.
		Object[] params = new Object[template.getId() == null ? 2 : 3];
		params[0] = template.getTemplateCategory();
		params[1] = template.getVersion();

		StringBuilder sb = new StringBuilder()
			.append("select count(id) from ").append(SpreadsheetTemplate.class.getSimpleName()).append(" where")
			.append(" templateCategory = ?1 and version = ?2");
		if (template.getId() != null)
		{
			sb.append(" and id != ?3");
			params[2] = template.getId();
		}
		int count = new Integer(crudManager.runJPQLQuery(sb.toString(), params).get(0).toString());
		return count == 0;
	}

	/**
	 * Builds a map of document id to language from the persisted documents, removes pending
	 * deletions and overlays pending edits, then fails on the first language seen twice.
	 */
	private boolean areDocumentLanguagesUnique(SpreadsheetTemplate template, DocumentListHolder documentListHolder)
	{
		Map<Long, String> docIdsAndLangs = new HashMap<Long, String>();
		if (template.getId() != null)
		{
			StringBuilder sb = new StringBuilder()
				.append("select id, language from ").append(DocumentEntity.class.getSimpleName()).append(" where")
				.append(" entityId = ? and businessEntityDescriptor.id = ?");

			List<Object[]> savedDocs;
			savedDocs = (List<Object[]>) crudManager.runJPQLQuery(sb.toString(),
					template.getId().toString(), template.getBusinessEntityDescriptorId());
			for (Object[] doc : savedDocs)
			{
				docIdsAndLangs.put((Long) doc[0], (String) doc[1]);
			}
		}
		if (documentListHolder != null)
		{
			// New documents have no id, so each gets a distinct negative key counting down from
			// this start, keeping several new documents as separate entries.
			int tmpId = -3556;

			for (DocumentEntity doc : documentListHolder.getDeletedDocuments())
			{
				docIdsAndLangs.remove(doc.getId());
			}
			for (DocumentEntity doc : documentListHolder.getDirtyDocuments())
			{
				// An edited persisted document replaces its stored language under the same id;
				// e.g. persisted {10: en, 11: de} plus a new de document gives two de entries and
				// returns false.
				docIdsAndLangs.put(doc.getId() == null ? tmpId-- : doc.getId(), doc.getLanguage());
			}
		}

		// Zero or one document cannot have a duplicate language.
		if (docIdsAndLangs.size() > 1)
		{
			Set<String> docLangs = new HashSet<String>(docIdsAndLangs.size());
			for (String lang : docIdsAndLangs.values())
			{
				if (docLangs.contains(lang))
					return false;
				docLangs.add(lang);
			}
		}
		return true;
	}

	/**
	 * Recomputes the set of nested property ids from cell comments of all the template's documents
	 * as they will be after this save, and writes it into the template before persisting.
	 */
	private void updateNestedPropertiesField(SpreadsheetTemplate template, MethodExecutionContext executionContext)
	{
		// The && binds tighter than ||, so this returns when there is no holder, or when it has
		// neither dirty nor deleted documents.
		if (executionContext.getDocumentListHolder() == null
				|| executionContext.getDocumentListHolder().getDirtyDocuments().isEmpty()
				&& executionContext.getDocumentListHolder().getDeletedDocuments().isEmpty())
			return;

		List<byte[]> unsavedFiles = new ArrayList<byte[]>();
		List<Long> changedDocs = new ArrayList<Long>();

		for (DocumentEntity dirtyDoc : executionContext.getDocumentListHolder().getDirtyDocuments())
			if (dirtyDoc.getUnsavedFile() != null)
			{
				unsavedFiles.add(dirtyDoc.getUnsavedFile());
				// Only positive ids count as persisted documents; new ones carry no id.
				if (dirtyDoc.getId() != null && dirtyDoc.getId() > 0)
				{
					// A persisted document is modified by this save operation:
					changedDocs.add(dirtyDoc.getId());
				}
			}
		for (DocumentEntity deletedDoc : executionContext.getDocumentListHolder().getDeletedDocuments())
			changedDocs.add(deletedDoc.getId());
		// Dirty documents without new file bytes and no deletions leave the stored files
		// unchanged, so nothing is rescanned.
		if (unsavedFiles.isEmpty() && changedDocs.isEmpty())
			return;

		Set<String> nestedProperties = new HashSet<String>();
		// When documents were only added, the old list stays valid and the new files just add to
		// it; once a persisted document changed or was removed, the set is rebuilt from scratch.
		if (changedDocs.isEmpty())
		{
			// No persisted document changed, so the previously collected properties are kept:
			nestedProperties.addAll(template.getNestedProperties());
		}
		for (byte[] file : unsavedFiles)
			collectNestedProperties(nestedProperties, file);

		// Rebuilding needs the files of the persisted documents that were not changed, which are
		// loaded by storage key excluding the changed ids.
		if (template.getId() != null && ! changedDocs.isEmpty())
		{
			StringBuilder sb = new StringBuilder()
				.append("select storageKey from ").append(DocumentEntity.class.getSimpleName()).append(" where")
				.append(" entityId = ? and businessEntityDescriptor.id = ? and id not in(?)");

			List<Object> unchangedPersistedDocs;
			unchangedPersistedDocs = (List<Object>) crudManager.runJPQLQuery(sb.toString(),
					template.getId().toString(), template.getBusinessEntityDescriptorId(), changedDocs);
			for (Object storageKey : unchangedPersistedDocs)
			{
				FileEntity fileEntity = storageKey == null ? null : fileManager.getFileByKey(storageKey.toString());
				if (fileEntity != null && fileEntity.getFileBytes() != null)
					collectNestedProperties(nestedProperties, fileEntity.getFileBytes());
			}
		}
		// The list is updated in place and then converted to its XML form so that the persisted
		// field matches the list.
		template.getNestedProperties().clear();
		template.getNestedProperties().addAll(nestedProperties);
		template.convertNestedPropertiesListToXml();
	}

	/**
	 * Opens the bytes as a workbook, walks every sheet's cell comments, extracts a field name from
	 * each comment text and keeps those accepted as nested property ids; an unreadable file raises
	 * BaseException, and the workbook is closed in every case, a close failure only being logged.
	 */
	private void collectNestedProperties(Set<String> nestedProperties, byte[] document)
	{
		Workbook workbook;
		try
		{
			workbook = WorkbookFactory.create(new ByteArrayInputStream(document));
		}
		catch (Exception e)
		{
			throw new BaseException("Cannot open document as excel workbook!", e);
		}
		try
		{
		for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++)
		{
			Sheet sheet = workbook.getSheetAt(sheetIndex);
			for (Comment comment : sheet.getCellComments().values())
			{
				String fieldName = SpradsheetCommentUtil.getEntityFieldName(comment == null ? null : comment.getString().getString());
				if (BusinessEntityDataSourceUtil.isNestedPropertyId(fieldName))
					nestedProperties.add(fieldName);
			}
		}
		}
		finally
		{
			try
			{
				workbook.close();
			}
			catch (IOException e)
			{
				logger.warn("Cannot close excel workbook!", e);
			}
		}
	}

	/**
	 * Deletes each content of the main entity one by one, each with a fresh execution context for
	 * the given user.
	 */
	@Override
	public void deleteSpreadsheetContents(String entityDescriptorId, Serializable entityId, Long userId)
	{
		Assert.notNull(userId, "userId must be not null!");
		List<SpreadsheetContent> contents = findAllSpreadsheetContents(entityDescriptorId, entityId);
		if (contents != null)
			for (SpreadsheetContent c : contents)
				crudManager.delete(c, new MethodExecutionContext(userId));
	}

	/**
	 * Counts contents built on a given template version, matching contentId against the category
	 * and contentVersion against the version.
	 */
	@Override
	public int countSpreadsheetContents(String templateCategory, Integer version)
	{
		Assert.notNull(templateCategory, "templateCategory must be not null!");
		Assert.notNull(version, "version must be not null!");
		StringBuilder sb = new StringBuilder()
			.append("select count(id) from ").append(SpreadsheetContent.class.getSimpleName()).append(" where")
			.append(" contentId = ?1 and contentVersion = ?2");
		return new Integer(crudManager.runJPQLQuery(sb.toString(), templateCategory, version).get(0).toString());
	}

	/**
	 * JPQL max over no rows yields null, so an unknown category returns null rather than a number.
	 */
	public Integer getGreatestVersion(String templateCategory)
	{
		Assert.notNull(templateCategory, "templateCategory must be not null!");
		StringBuilder sb = new StringBuilder()
			.append("select max(version) from ").append(SpreadsheetTemplate.class.getSimpleName())
			.append(" where templateCategory = ?");
		return (Integer) crudManager.runJPQLQuery(sb.toString(), templateCategory).get(0);
	}

	/**
	 * Produces one transfer entity per stored template, pairing each of its documents with the
	 * stored file, or with null when the document has no storage key.
	 */
	@Override
	public List<SpreadsheetTemplateTransferEntity> collectSpreadsheetTemplateTransferEntities()
	{
		List<SpreadsheetTemplateTransferEntity> result = new ArrayList<SpreadsheetTemplateTransferEntity>();

		for (SpreadsheetTemplate template : crudManager.findAll(SpreadsheetTemplate.class))
		{
			SpreadsheetTemplateTransferEntity transferEntity = new SpreadsheetTemplateTransferEntity();
			transferEntity.setTemplate(template);

			List<Pair<DocumentEntity, FileEntity>> docs = new ArrayList<Pair<DocumentEntity,FileEntity>>();
			for (DocumentEntity document : documentManager.findByEntity(template.getId().toString(), template.getBusinessEntityDescriptorId()))
			{
				FileEntity file = document.getStorageKey() == null ? null : fileManager.getFileByKey(document.getStorageKey());
				docs.add(new Pair(document, file));
			}
			// The documents field is left unset for a template that has no documents.
			if (! docs.isEmpty())
				transferEntity.setDocumentsAndFiles(docs);
			result.add(transferEntity);
		}
		return result;
	}

	/**
	 * Imports each bundle by category and version: an existing template keeps its id and audit
	 * fields, otherwise it is inserted; then each document is matched by exact language and its
	 * file saved, replaced or deleted.
	 */
	@Override
	public void loadSpreadsheetTemplateTransferEntities(Collection<SpreadsheetTemplateTransferEntity> transferEntities,
			MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult)
	{
		for (SpreadsheetTemplateTransferEntity transferEntity : transferEntities)
		{
			SpreadsheetTemplate newTemplate = transferEntity.getTemplate();
			SpreadsheetTemplate oldTemplate =
				getTemplate(newTemplate.getTemplateCategory(), newTemplate.getVersion());

			boolean isInsert = (oldTemplate == null);
			newTemplate.setId(isInsert ? null : oldTemplate.getId());
			if (! isInsert)
				copySystemFields(oldTemplate, newTemplate);
			// The saved instance is kept because its id is needed as the entity id of the imported
			// documents.
			newTemplate = crudManager.save(newTemplate, mec);

			if (transferEntity.getDocumentsAndFiles() != null)
				for (Pair<DocumentEntity, FileEntity> docAndFile : transferEntity.getDocumentsAndFiles())
				{
					DocumentEntity newDoc = docAndFile.getFirst();
					DocumentEntity oldDoc = null;
					try
					{
						// No language fallback, so only a document of the same language is
						// overwritten; an ambiguous match leaves oldDoc null and the document is
						// inserted as new.
						oldDoc = isInsert ? null : getDocument(newTemplate, newDoc.getLanguage(), false);
					}
					catch (NonUniqueResultException e)
					{}
					FileEntity newFile = docAndFile.getSecond();
					FileEntity oldFile = isInsert || oldDoc == null || oldDoc.getStorageKey() == null
						? null : fileManager.getFileByKey(oldDoc.getStorageKey());
					// A bundle file reuses the old file's id so the stored file is overwritten; a
					// bundle without a file removes the old one.
					if (newFile != null)
					{
						newFile.setId(oldFile == null ? null : oldFile.getId());
						if (oldFile != null)
							copySystemFields(oldFile, newFile);
						newFile = crudManager.save(newFile, mec);
					}
					else if (oldFile != null)
						crudManager.delete(oldFile, mec);

					newDoc.setId(oldDoc == null ? null : oldDoc.getId());
					// A newly inserted document starts at the initial transition of its state
					// machine, while an overwritten one keeps its audit fields and state.
					if (oldDoc == null)
						newDoc.setLastTransition(stateMachineManager.getStateMachine(newDoc.getBusinessEntityDescriptorId()).getInitialTransition().getId());
					else
						copySystemFields(oldDoc, newDoc);
					// Descriptor references are reloaded by id, so the document points to this
					// system's entities, not the imported instances.
					newDoc.setBusinessEntityDescriptor(
							businessEntityManager.getBusinessEntityById(newTemplate.getBusinessEntityDescriptorId()));
					newDoc.setEntityId(newTemplate.getId().toString());
					// The storage key is the saved file's id as a string, the same form
					// getFileByKey is called with elsewhere.
					newDoc.setStorageKey(newFile == null ? null : newFile.getId().toString());
					if (newDoc.getPartnerBusinessEntityDescriptor() != null)
						newDoc.setPartnerBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(
								newDoc.getPartnerBusinessEntityDescriptor().getId()));
					newDoc = crudManager.save(newDoc, mec);
				}
		}
	}

	/**
	 * Carries creation and last-change users, times and the last transition to the entity being
	 * saved, so an overwrite keeps the stored audit trail instead of the imported values.
	 */
	private void copySystemFields(AuditedEntityIntf<?> origin, AuditedEntityIntf<?> destination)
	{
		destination.setCreateUser(origin.getCreateUser());
		destination.setCreateTime(origin.getCreateTime());
		destination.setLastUser(origin.getLastUser());
		destination.setLastTime(origin.getLastTime());
		destination.setLastTransition(origin.getLastTransition());
	}
}
