package hu.pridatra.webdp.ejb.configuration.version;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.pridatra.webdp.api.configuration.version.ActiveConfigVersionInfo;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionApiUtil;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManagerRemote;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionSaveType;
import hu.pridatra.webdp.api.configuration.version.PatchImportConflictException;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.configuration.transfer.ConfigTransferUtils;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.configuration.version.PatchImportConflict;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.persistence.NoResultException;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.AbortedByHookException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.util.FileUtils;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the {@link ConfigVersionManager} interface.
 */
@Singleton
@Local(ConfigVersionManager.class)
@Remote(ConfigVersionManagerRemote.class)
public class ConfigVersionManagerBean extends AbstractManager implements ConfigVersionManager {

	private static final Logger logger = LoggerFactory.getLogger(ConfigVersionManagerBean.class);

	@EJB private BusinessEntityManager businessEntityManager;
	@EJB private BusinessModuleManager businessModuleManager;
	@EJB private ConfigurationTransferManager configurationTransferManager;
	@EJB private UniversalLanguageManager universalLanguageManager;
	@EJB private SystemPropertyManager systemPropertyManager;
	@EJB private StateMachineManager stateMachineManager;

	@Override
	public ConfigVersion saveConfigVersion(ConfigVersion entity, MethodExecutionContext context) {
		Assert.notNull(entity, "entity must be not null!");
		Assert.notNull(context, "context must be not null!");

		ConfigVersionSaveType saveType = ConfigVersionApiUtil.getSaveType(context.getEntityInfo());

		// An upload's version is not known yet at this point; versionUpload reads it from the
		// archive. Every save type still goes through validate() in doSaveConfigVersion, so
		// uniqueness is always checked before persisting.
		if (!ConfigVersionSaveType.VERSION_UPLOAD.equals(saveType)) {
			validateVersionUniqueness(entity);
		}

		boolean clearCache = ConfigVersionApiUtil.mustClearCache(context.getEntityInfo());

		// Switching on a null save type throws NullPointerException. A save type not listed here
		// skips content handling and goes straight to doSaveConfigVersion.
		switch (saveType) {
			case CREATE_NEW_CONTENT:
				createNewContent(entity, context);
				break;
			case VERSION_ROLLBACK:
				versionRollback(entity, clearCache, context);
				break;
			case VERSION_UPLOAD:
				versionUpload(entity, clearCache, context);
				break;
			case PATCH_IMPORT:
				importConfigPatch(entity, clearCache, context);
				break;
		}

		return doSaveConfigVersion(entity, context);
	}

	protected void createNewContent(ConfigVersion entity, MethodExecutionContext context) {
		// An active new version snapshots the current configuration, so the "modified" flag is
		// cleared before the export.
		if (entity.isActive()) {
			// reset the "configurationModified" system property
			resetConfigurationModifiedSystemProperty();
		}

		byte[] newContent = exportConfiguration(entity.getVersion(), context.getEntityInfo());
		entity.setContent(newContent);
	}

	protected byte[] exportConfiguration(String version, EntityInfo entityInfo) {
		return exportConfiguration(version, ConfigVersionApiUtil.getManifestInfo(entityInfo));
	}

	/**
	 * The caller's manifest map is not changed; the version is added to a copy under
	 * "ConfigVersion".
	 */
	protected byte[] exportConfiguration(String version, Map<String, String> manifestInfo) {
		return configurationTransferManager.exportConfiguration(putConfigVersionInAttributes(manifestInfo, version));
	}

	protected void versionRollback(ConfigVersion entity, boolean clearCache, MethodExecutionContext context) {
		// The stored archive is imported without version validation. Its own version was already
		// checked when it was first saved.
		ConfigImportResult importResult = importConfig(entity.getContent(), false, clearCache);
		entity.setActive(true);

		setDescription(importResult.getMessages(), entity, context);
	}

	protected void versionUpload(ConfigVersion entity, boolean clearCache, MethodExecutionContext context) {
		final InputStream configFileContent = ConfigVersionApiUtil.getConfigFileContent(context.getEntityInfo());
		Assert.notNull(configFileContent, "configFileContent must be not null!");
		try {
			// The whole upload is read into memory; an IOException is wrapped in BaseException.
			entity.setContent(IOUtils.toByteArray(configFileContent));
		} catch (IOException e) {
			throw new BaseException(e);
		}

		// An active upload is imported and takes its version from the import result. An inactive
		// upload is not imported, and its version is read only from the archive's version info.
		if (entity.isActive()) {
			// activate the archive
			ConfigImportResult importResult = importConfig(entity.getContent(), true, clearCache);
			entity.setVersion(importResult.getVersion());
			setDescription(importResult.getMessages(), entity, context);
		} else {
			// get the version from zip
			try {
				entity.setVersion(ConfigTransferUtils.getVersionFromVersionInfo(new ByteArrayInputStream(entity.getContent())));
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
	}

	protected ConfigImportResult importConfig(byte[] content, boolean validateVersion, boolean clearCache) {
		return configurationTransferManager.processArchive(content, true, validateVersion, clearCache);
	}

	/**
	 * Null or empty messages clear any earlier description. Otherwise the translated messages are
	 * joined with "\n" and no trailing newline, for example two messages give "A\nB". Each message
	 * is also added to the context as an information message.
	 */
	protected void setDescription(List<UnivParameter> messages, ConfigVersion entity, MethodExecutionContext context) {
		String description = null;
		if (messages != null && !messages.isEmpty()) {
			String defaultLanguage = universalLanguageManager.getSystemDefaultLanguage();
			StringBuilder sb = new StringBuilder();
			for (Iterator<UnivParameter> iter = messages.iterator(); iter.hasNext();) {
				UnivParameter univParam = iter.next();
				sb.append(universalLanguageManager.getValue(univParam.getUnivId(), defaultLanguage, univParam.getParameters()));
				if (iter.hasNext()) {
					sb.append("\n");
				}

				// put the messages into the context to return them as informational messages
				context.getInformationMessages().add(new InformationMessage(univParam.getUnivId(), univParam.getParameters(), Boolean.TRUE));
			}
			description = sb.toString();
		}
		entity.setDescription(description);
	}

	/**
	 * Saves the specified entity to the database.
	 *
	 * @param entity the entity to be saved
	 * @param context the method execution context
	 * @return the JPA entity object
	 */
	protected ConfigVersion doSaveConfigVersion(ConfigVersion entity, MethodExecutionContext context) {
		validate(entity);

		// This is computed before save(), because saving assigns the id.
		boolean isNewEntity = entity.getId() == null;
		entity = save(entity, context);

		if (entity.isActive()) {
			// deactivate the currently active ConfigVersion
			int numberOfInactivated = getCrudManager().executeUpdate("update " + ConfigVersion.class.getSimpleName()
					+ " set active = false where active = true and id != ?1", entity.getId());

			// The flag is reset only when the active state really changed. Re-saving an already
			// active version does not clear it, unless the save comes from the rollback
			// transition.
			if (isNewEntity || numberOfInactivated > 0
					|| "transition_VersionRollback".equals(context.getTransitionExecutionContext().getTransitionId())) {
				// a new config version is created or activated, or a version rollback restored the previous config
				// => reset configurationModified
				resetConfigurationModifiedSystemProperty();

				// ensure that the activity time is set before the new configuration is created,
				// otherwise the activation time might be set earlier than the system property modification
				getEntityManager().flush();
				// hasUnversionedConfigurationElements looks up the audit revision whose
				// activationTime equals this value, so the activation time and the version must
				// stay as stored here.
				entity.setActivationTime(new Date());
			}
		}

		return entity;
	}

	private void resetConfigurationModifiedSystemProperty() {
		SystemPropertyEntity sysProp = getConfigurationModifiedSystemProperty();
		// A null value is treated like TRUE, so an unset or unreadable property is also written
		// back as false.
		if (!Boolean.FALSE.equals(SystemPropertyManagerUtil.getSystemPropertyValueAsBoolean(sysProp))) {
			// invoke setSystemProperty of the systemPropertyManager only if it really changes something
			sysProp.setValue(SystemPropertyManagerUtil.convertBooleanValueToString(false));
			systemPropertyManager.saveSystemProperty(sysProp, new MethodExecutionContext(User.SYSTEM_USER));
		}
	}

	/**
	 * Validates a config version entity.
	 *
	 * @param entity the config version to be validated
	 * @throws ValidationException if the validation failed
	 */
	protected void validate(ConfigVersion entity) throws ValidationException {
		// validate the version field
		validateVersionUniqueness(entity);

		// validate the content field
		if (entity.getContent() == null || entity.getContent().length == 0) {
			// Both null and zero-length content are rejected.
			throw new ValidationException("wdp/obligatory", false, new Object[] {new UnivParameter("wdp/ConfigVersionContent")});
		}
	}

	private void validateVersionUniqueness(ConfigVersion entity) throws ValidationException {
		validateVersionUniqueness(entity.getId(), entity.getVersion());
	}

	@Override
	public void validateVersionUniqueness(String version) throws ValidationException {
		validateVersionUniqueness(null, version);
	}

	/**
	 * A null id means a new entity and gives one query parameter. With an id the entity's own row
	 * is excluded, so re-saving the same version passes. For example, id 5 gives "where version =
	 * ?1 and id != ?2" with params [version, 5].
	 */
	private void validateVersionUniqueness(Long id, String version) throws ValidationException {
		String entityDescrId = "wdp/" + ConfigVersion.class.getSimpleName();

		// The emptiness check runs before the regex check, so an empty version always reports
		// "wdp/obligatory" with the field's display name.
		if (StringUtils.isEmpty(version)) {
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(entityDescrId, "version");
			throw new ValidationException("wdp/obligatory", false, new Object[] {new UnivParameter(item.getDisplayNameUniv())});
		}

		ValidationResult regexValidationResult = ConfigVersionApiUtil.runRegexValidationForVersionField(version);
		if (regexValidationResult != null) {
			regexValidationResult.setFieldName("version");
			throw new ValidationException(regexValidationResult);
		}

		Object[] params = new Object[id == null ? 1 : 2];
		params[0] = version;

		StringBuilder sb = new StringBuilder()
			.append("select count(id) from ").append(ConfigVersion.class.getSimpleName())
			.append(" where version = ?1");

		if (id != null) {
			sb.append(" and id != ?2");
			params[1] = id;
		}

		// JPQL count returns a Long.
		int count = new Integer(((Long)getCrudManager().runJPQLQuery(sb.toString(), params).get(0)).toString());
		if (count > 0) {
			// the version is not unique
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemEntity(entityDescrId, "version");
			throw new ValidationException("wdp/ruleKeyNotUnique", false, new Object[] {new UnivParameter(item.getDisplayNameUniv()), version});
		}
	}

	/**
	 * An existing "ConfigVersion" key is overwritten. A null version is stored as a null value,
	 * which HashMap allows. A null map fails the assertion.
	 */
	private Map<String, String> putConfigVersionInAttributes(Map<String, String> map, String version) {
		Assert.notNull(map, "map must be not null!");

		Map<String, String> copiedMap = new HashMap<>(map);
		copiedMap.put("ConfigVersion", version);
		return copiedMap;
	}

	/**
	 * Loads the content of the specified version.
	 *
	 * @param version the version whose content should be loaded
	 * @return the content of the specified version; <code>null</code> if a version cannot be found
	 */
	@SuppressWarnings("unchecked")
	public byte[] getVersionContent(String version) {
		// Only the first matching row is returned, or null when there is none.
		Assert.hasText(version, "version is null or has zero length!");

		Map<String, Object> params = new HashMap<>(1);
		params.put("versionParam", version);

		StringBuilder sb = new StringBuilder()
			.append("select content from ").append(ConfigVersion.class.getSimpleName())
			.append(" where version = :versionParam");

		List<byte[]> result = (List<byte[]>) getCrudManager().runJPQLQuery(sb.toString(), params);

		return result == null || result.isEmpty() ? null : result.get(0);
	}

	/**
	 * @return <code>true</code> if the database has unversioned configuration elements compared to the active version;
	 * <code>false</code> otherwise.
	 */
    public boolean hasUnversionedConfigurationElements() {
		// A stored TRUE is returned without comparing anything. A missing active version counts as
		// modified. Only a positive result is written back; a FALSE is never stored here and is
		// cleared only by resetConfigurationModifiedSystemProperty.
		SystemPropertyEntity sysProp = getConfigurationModifiedSystemProperty();

		// Check the system property
		if (Boolean.TRUE.equals(SystemPropertyManagerUtil.getSystemPropertyValueAsBoolean(sysProp))) {
			// the configuration has already been modified
			return true;
		}

		// Ask to do a comparison
		ConfigVersion activeVersion = getActiveConfigVersion();

		boolean modifiedConfigFound = activeVersion == null;

		if (!modifiedConfigFound) {
			// get the latest configVersion revision number after the activation of the active version
			Long configVersionRevNumber = null;

			// The revision number stays null when history is disabled, when ConfigVersion is not
			// audited, or when no matching revision exists. The comparison then runs with only the
			// activation time.
			if (businessEntityManager.isHistoryEnabled()
					&& businessEntityManager.isEntityClassAudited(ConfigVersion.class)) {

				AuditProperty<Number> revNumProp = AuditEntity.revisionNumber();
				try {
					// This takes the earliest revision (ascending order, max 1) in which both
					// activationTime and version match the active version.
					configVersionRevNumber = (Long) AuditReaderFactory.get(getEntityManager()).createQuery()
							.forRevisionsOfEntity(ConfigVersion.class, false, false)
							.add(AuditEntity.property("activationTime").eq(activeVersion.getActivationTime()))
							.add(AuditEntity.property("version").eq(activeVersion.getVersion()))
							.addProjection(revNumProp)
							.addOrder(revNumProp.asc())
							.setMaxResults(1)
							.getSingleResult();
				} catch (NoResultException e) {
					logger.warn("Cannot find revision for the active configuration!");
				}
			}

			// do a comparison between the current database contents and the active version
			modifiedConfigFound = configurationTransferManager.searchForModifiedConfiguration(activeVersion.getActivationTime(), configVersionRevNumber);
		}

		if (modifiedConfigFound) {
			// store the result in the system property
			// invoke setSystemProperty of the systemPropertyManager only if it really changes something
			sysProp.setValue(SystemPropertyManagerUtil.convertBooleanValueToString(modifiedConfigFound));
			systemPropertyManager.saveSystemProperty(sysProp, new MethodExecutionContext(User.SYSTEM_USER));
		}

		return modifiedConfigFound;
	}

	/**
	 * The property is created on first use with the value false, marked environment-specific and
	 * put in the CREATED state, then saved as the system user. Callers therefore always receive a
	 * property.
	 */
	protected SystemPropertyEntity getConfigurationModifiedSystemProperty() {
		SystemPropertyEntity sysProp;
		try {
            sysProp = systemPropertyManager.getSystemProperty("wdp", "configVersion", "configModified");
		} catch (SystemPropertyNotFoundException e) {
			// Create the system property
			sysProp = new SystemPropertyEntity(businessModuleManager.getBusinessModuleById("wdp"),
					"wdp/SystemProperty_configModified", "configVersion", null,
					FieldType.BooleanField, "configModified",
					SystemPropertyManagerUtil.convertBooleanValueToString(false));
			sysProp.setActualDate(false);
			sysProp.setEnvironmentSpecific(true);

			sysProp.setState(DefaultStateMachine.Status.CREATED.name());

			sysProp = systemPropertyManager.saveSystemProperty(sysProp, new MethodExecutionContext(User.SYSTEM_USER));
		}
		return sysProp;
	}

	/**
	 * Loads a {@link ConfigVersion} object with the specified version.
	 *
	 * @param version the version number of the config version
	 * @return a {@link ConfigVersion} object whose version is equals to the specified one; <code>null</code> if such object cannot be found
	 */
	public ConfigVersion getConfigVersion(String version) {
		Assert.hasText(version, "version is null or has zero length!");

		// This returns null when no row has this version. A missing initial version for a patch is
		// detected this way.
		return getCrudManager().runJPQLQueryWithSingleResult("select cv from " + ConfigVersion.class.getSimpleName() + " cv"
				+ " where cv.version = ?", ConfigVersion.class, version);
	}

	/**
	 * The active Config Version is collected by this method,
	 * if there is no active ConfigVersion, this method return with null
	 * @return the active ConfigVersion or null
	 */
	@Override
	public ConfigVersion getActiveConfigVersion() {
		// This returns null when no version is active.
		return getCrudManager().runJPQLQueryWithSingleResult("select cv from " + ConfigVersion.class.getSimpleName() + " cv"
				+ " where cv.active = true", ConfigVersion.class);
	}

	@Override
	public ActiveConfigVersionInfo getActiveConfigVersionInfo() {
		ConfigVersion activeVersion = getActiveConfigVersion();

		// This call may write the system property, so reading this info can also persist the
		// "modified" flag.
		boolean configModified = hasUnversionedConfigurationElements();

		return new ActiveConfigVersionInfo(activeVersion == null ? null : activeVersion.getVersion(), configModified);
	}

	/**
	 * The old side is the stored content of the given version, and an unknown version fails the
	 * assertion. The new side is the current database export tagged with the active version, or
	 * with null when none is active. The result is null when the two are equal.
	 */
	public byte[] createConfigPatch(String version, Map<String, String> manifestInfo) {
		// create a content zip file from the specified version
		byte[] versionContent = getVersionContent(version);
		Assert.notNull(versionContent, "versionContent must be not null!");

		// create a content zip file from the current configuration
		ConfigVersion activeConfigVersion = getActiveConfigVersion();
		byte[] configContent = exportConfiguration(activeConfigVersion == null ? null : activeConfigVersion.getVersion(), manifestInfo);
		Assert.notNull(configContent, "configContent must be not null!");
		logger.debug("Content zip file from current configuration created successfully");

		return createConfigPatch(versionContent, configContent, version, null);
	}

	/**
	 * Creates a patch file in ZIP format, which contains the patch and patch info files.<br/>
	 * The {@code oldContent} specifies the old version of the configuration, while the {@code newContent}
	 * specifies the new version of the configuration.<br/>
	 * Returned value is necessary if and only if the {@code newContent} differs from {@code oldContent}, otherwise
	 * method returns with {@code null} value.
	 *
	 * @param oldContent The old version configuration in ZIP format. Cannot be {@code null}.
	 * @param newContent The new version configuration in ZIP format. Cannot be {@code null}.
	 * @param oldVersion The old version. Cannot be {@code null}.
	 * @param newVersion The new version. Can be {@code null}.
	 *
	 * @return The resulting ZIP dto from the diff between {@code oldContent} and {@code newContent}.<br/>
	 *         {@code null} value is returned if there is not any difference between the contents.
	 */
	protected byte[] createConfigPatch(byte[] oldContent, byte[] newContent, String oldVersion, String newVersion){
		File repositoryPath = null;
		ByteArrayOutputStream result = null;
		ZipOutputStream zos = null;
		Git git = null;
		boolean differencesFound = false;
		try {
			// create temp dir for the repository
			String parentDir = ApplicationProperties.getProperty("config_patch_repo_parent_dir");
			// With no configured parent directory, the temp directory goes to the default temp
			// location. The directory is deleted recursively in the finally block in every case.
			repositoryPath = FileUtils.createTempDir("createConfigPatch", "", parentDir == null ? null : new File(parentDir));
			logger.debug("Repository directory " + repositoryPath.getAbsolutePath() + " created");

			// create the repository
			git = initRepository(repositoryPath);

			//
			// unzip the old content to the repository
			//
			logger.debug("Unzipping the old content zip file to the repository");
			ConfigPatchUtil.unzipContentToRepository(oldContent, git);

			// add all the untracked and modified files to index
			// this is necessary to get proper difference between the index and the HEAD
			logger.debug("Adding all untracked repository files to index. The appropriate git command: git add .");
			// The first commit needs the files staged; commit's "all" option only picks up tracked
			// files.
			git.add().addFilepattern(".").call();
			logStatus(git);

			// store the old state of the repository
			commit(git, "old config content");

			//
			// delete old files from repository
			//
			logger.debug("Deleting all files from repository");
			ConfigPatchUtil.deleteContentFromRepository(git);

			//
			// unzip the new content to the repository
			//
			logger.debug("Unzipping the new content zip file to the repository");
			ConfigPatchUtil.unzipContentToRepository(newContent, git);

			// drop all the changes of the version_info.txt file
			logger.debug("Checking out version_info.txt to drop all changes of the file. The appropriate git command: git checkout version_info.txt");
			// This restores version_info.txt from the index, which holds the old content's copy,
			// so the version change alone never shows up in the patch and never makes two equal
			// configurations look different.
			git.checkout().addPath("version_info.txt").call();
			logStatus(git);

			// This stages additions, changes and deletions so "diff --cached" sees every
			// difference from the old commit.
			refreshIndex(git);

			//
			// create the patch file from the difference between the HEAD and index
			//
			result = new ByteArrayOutputStream();
			zos = new ZipOutputStream(result);
			ZipEntry zipEntry = new ZipEntry(new StringBuilder().append(oldVersion).append(".").append("patch").toString());
			zos.putNextEntry(zipEntry);

			logger.debug("Creating difference file between index and HEAD. The appropriate git command: git diff --cached");
			List<DiffEntry> differences = git.diff().setCached(true).setOutputStream(zos).call();
			differencesFound = differences != null && !differences.isEmpty();

			zos.closeEntry();
			logDifferenceEntries(differences);
			//
			// create the patch info file
			//
			if (differencesFound) {
				// add the patch_info.txt file to the zip only if there is at least one difference will be written to the patch file
				logger.debug("Creating patch_info.txt");
				ConfigPatchUtil.addPatchInfoToZip(zos, oldVersion, newVersion);
			}
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			try {
				if(zos != null){
					zos.close();
				}
				if(result != null){
					result.close();
				}
				if (git != null) {
					git.getRepository().close();
				}
				if (repositoryPath != null) {
					logger.debug("Deleting repository directory " + repositoryPath.getAbsolutePath());
					FileUtils.delete(repositoryPath, FileUtils.RECURSIVE);
				}
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
		// The buffer is read only after the finally block has closed the ZipOutputStream, so the
		// returned bytes hold a complete zip with its central directory. The "<oldVersion>.patch"
		// entry is always written, but the zip is returned only when the diff found a difference;
		// otherwise this returns null.
		return differencesFound ? result.toByteArray() : null;
	}

	protected void importConfigPatch(ConfigVersion entity, boolean clearCache, MethodExecutionContext context) throws PatchImportConflictException {
		// The patch result replaces the entity content before the import, so the content is stored
		// together with the entity.
		entity.setContent(importConfigPatch(entity.getVersion(), context));

		// clear entity manager to get the result of the importConfigPatch
		getEntityManager().flush();
		getEntityManager().clear();

		// import the result as any configuration
		ConfigImportResult importResult = importConfig(entity.getContent(), false, clearCache);
		entity.setActive(true);

		// set the informational messages returned by the import operation
		setDescription(importResult.getMessages(), entity, context);
	}

	/**
	 * This performs a three-way merge. The base commit is the initial version named in the patch.
	 * 'master' receives the current database export, and 'patch' receives the base with the patch
	 * applied. Merging 'patch' into 'master' carries the patch's changes onto the current
	 * configuration. The temp layout is root/repository and root/patch, and the whole root is
	 * deleted in the finally block on success and on failure.
	 */
	protected byte[] importConfigPatch(String finalVersion, MethodExecutionContext context) throws PatchImportConflictException {
		File root = null;
		File repositoryPath = null;
		File differenceDirPath = null;
		ByteArrayOutputStream result = null;
		ZipOutputStream zos = null;
		Git git = null;
		try {
			//
			// Create temp dir for the repository
			//
			String parentDir = ApplicationProperties.getProperty("config_patch_repo_parent_dir");
			root = FileUtils.createTempDir("importConfigPatch", "", parentDir == null ? null : new File(parentDir));
			logger.debug("Root directory " + root.getAbsolutePath() + " created");

			//
			// Create repository directory
			//
			repositoryPath = new File(root, "repository");
			if (!repositoryPath.mkdir()) {
				throw new BaseException("Cannot create repository directory for patch import!");
			}
			logger.debug("Repository directory " + repositoryPath.getAbsolutePath() + " created");

			//
			// Create patch directory
			//
			differenceDirPath = new File(root, "patch");
			if (!differenceDirPath.mkdir()) {
				throw new BaseException("Cannot create patch directory for patch import!");
			}
			logger.debug("Patch directory " + differenceDirPath.getAbsolutePath() + " created");

			//
			// Unzip the patch file
			//
			logger.debug("Unzipping the patch zip file to the patch directory");
			// The patch archive comes from the entity info of the current request, not from the
			// entity.
			ConfigPatchUtil.unzipPatch(differenceDirPath, context.getEntityInfo());

			PatchContent patchContent = ConfigPatchUtil.getPatchContent(differenceDirPath);

			ConfigVersion initialVersion = getConfigVersion(patchContent.getOldVersion());
			// The patch can only be applied on top of a version that exists in this database.
			if (initialVersion == null) {
				throw new ValidationException("wdp/initialConfigVersionNotFound", false);
			}

			//
			// Create repository
			//
			git = initRepository(repositoryPath);

			//
			// Unzip the old content to the repository
			//
			logger.debug("Unzipping the content zip file of the initial config version to the repository");
			ConfigPatchUtil.unzipContentToRepository(initialVersion.getContent(), git);

			// Add all the untracked and modified files to index
			// this is necessary to get proper difference between the index and the HEAD
			logger.debug("Adding all untracked repository files to index. The appropriate git command: git add .");
			git.add().addFilepattern(".").call();
			logStatus(git);

			// Store the old state of the repository
			commit(git, "initial version");

			// Create 'client' branch
			String clientBranchName = "patch";
			logger.debug("Creating branch 'patch'. The appropriate git command: git branch patch");
			// The branch is created while HEAD is still the initial-version commit, so 'patch'
			// starts from the base that the patch was diffed against. It must be created before
			// master moves on.
			git.branchCreate().setName("patch").call();

			//
			// delete old files from repository
			//
			logger.debug("Deleting all files from repository");
			ConfigPatchUtil.deleteContentFromRepository(git);

			//
			// Create configuration from the db
			//
			logger.debug("Creating content zip file from current configuration");
			byte[] currentConfigContent = exportConfiguration(finalVersion, context.getEntityInfo());
			Assert.notNull(currentConfigContent, "configContent must be not null!");

			//
			// unzip the new content to the repository
			//
			logger.debug("Unzipping the content zip file of the current configuration to the repository");
			ConfigPatchUtil.unzipContentToRepository(currentConfigContent, git);

			refreshIndex(git);

			Status status = git.status().call();
			// The master commit is made only when the current export differs from the initial
			// version; otherwise master stays at the base commit.
			if (status.hasUncommittedChanges()) {
				// Store master repository state
				commit(git, "master config");
			}

			// Apply patch directly to the branch
			logger.debug("Checking out branch 'patch'. The appropriate git command: git checkout patch");
			git.checkout().setName("patch").call();
			logger.debug("applying patch " + patchContent.getPatch().getName() + ". The appropriate git command: git apply " + patchContent.getPatch().getName());
			new WebdpApplyCommand(git.getRepository()).setPatch(new FileInputStream(patchContent.getPatch())).call();

			// drop all the changes of the version_info.txt file
			logger.debug("Checking out version_info.txt to drop all changes of the file. The appropriate git command: git checkout version_info.txt");
			// Reverting version_info.txt on the 'patch' branch keeps the patch from touching it.
			// The merge then keeps the master copy, which comes from the export tagged with
			// finalVersion, and does not conflict on this file.
			git.checkout().addPath("version_info.txt").call();

			refreshIndex(git);

			// store patch repository state
			commit(git, "patch config");

			// merge 'client' (patch) branch into 'master' branch
			logger.debug("Checking out branch 'master'. The appropriate git command: git checkout master");
			git.checkout().setName("master").call();
			logger.debug("Merging branch 'patch' into branch 'master'. The appropriate git command: git merge patch");
			// The merge uses the 'patch' ref created above, so the branch name here must match the
			// one created earlier.
			MergeResult mergeResult = git.merge().include(git.getRepository().getRef("patch")).call();
			boolean mergeIsSuccessful = mergeResult.getMergeStatus().isSuccessful();

			// On conflict the conflicted repository is zipped and stored as a PatchImportConflict.
			// Only that entity's id travels in the exception, so the content must be fetched later
			// with getPatchImportConflictContent.
			if (!mergeIsSuccessful) {
				// store conflicting files
				List<String> conflictedFileNames = new ArrayList<>(mergeResult.getConflicts().keySet());
				logger.debug("Files with conflicts: " + conflictedFileNames);

				// create conflict info and source files
				File conflictsInfo = ConfigPatchUtil.createConflictsInfo(root, conflictedFileNames);
				logger.debug(conflictsInfo.getName() + " created in root directory");

				byte[] content = ConfigPatchUtil.zipConflictedRepository(git);

				// create a new PatchImportConflict entity
				PatchImportConflict conflictEntity = persistPatchImportConflictEntity(initialVersion.getVersion(), finalVersion, content, conflictedFileNames, context.getUserId());
				throw new PatchImportConflictException(conflictEntity.getId());
			}

			// create the final content zip file from the repository
			return ConfigPatchUtil.zipRepository(git, false);
		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}

				if (result != null) {
					result.close();
				}

				if (git != null) {
					git.getRepository().close();
				}

				if (root != null) {
					logger.debug("Deleting root directory " + root.getAbsolutePath());
					FileUtils.delete(root, FileUtils.RECURSIVE);
				}
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
	}

	/**
	 * The description is a translated header followed by one conflicted file name per line; it is
	 * left unset when the list is null or empty. The entity is persisted by running its state
	 * machine's initial transition with an empty EntityInfo, and the returned entity is the one
	 * that carries the id.
	 */
	private PatchImportConflict persistPatchImportConflictEntity(String initialVersion, String finalVersion, byte[] content,
			Collection<String> conflictedFileNames, Long userId) {

		PatchImportConflict conflictEntity = new PatchImportConflict();
		conflictEntity.setBusinessEntityDescriptorId(businessEntityManager.getBusinessEntity(PatchImportConflict.class).getId());
		conflictEntity.setInitialVersion(initialVersion);
		conflictEntity.setFinalVersion(finalVersion);
		conflictEntity.setContent(content);
		if (conflictedFileNames != null && !conflictedFileNames.isEmpty()) {
			String defaultLanguage = universalLanguageManager.getSystemDefaultLanguage();
			StringBuilder sb = new StringBuilder().append(universalLanguageManager.getValue("wdp/patchImportConflicts", defaultLanguage)).append(":\n");
			for (Iterator<String> iter = conflictedFileNames.iterator(); iter.hasNext();) {
				sb.append(iter.next());
				if (iter.hasNext()) {
					sb.append("\n");
				}
			}
			conflictEntity.setDescription(sb.toString());
		}

		// start the initial transition
		StateMachineTransition initialTransition = stateMachineManager.getStateMachine(conflictEntity, null).getInitialTransition();
		TransitionExecutionContext context = new TransitionExecutionContext(userId);
		context.setBusinessEntityDescriptorId(conflictEntity.getBusinessEntityDescriptorId());
		context.setTransitionId(initialTransition.getId());

		StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(conflictEntity, null,
				initialTransition.getId(), context, false);

		// set an empty entity info and execute the change state
		transitionInstance.setEntityInfo(new EntityInfo());
		transitionInstance = stateMachineManager.finishTransition(transitionInstance, context);

		return (PatchImportConflict)transitionInstance.getEntity();
	}

	/**
	 * Runs the {@link Git} repository initialization with the specified {@code repositoryDirectory} parameter.<br/>
	 * The only one important thing in this method that sets the core.autocrlf {@link Git} config to {@code input}.
	 * @param repositoryDirectory Any directory in file system. Cannot be {@code null}.
	 * @return The initialized {@link Git} repository.
	 * @throws IllegalStateException
	 * @throws GitAPIException
	 */
	private Git initRepository(File repositoryDirectory) throws IllegalStateException, GitAPIException {
		// The autocrlf setting goes into the repository's config object right after init, before
		// any file is added.
		logger.debug("Initializing git repository");
		Git git = Git.init().setDirectory(repositoryDirectory).call();

		// setting the autocrlf config to input due to avoid line ending conversions to be performed when adding files to the repository
		git.getRepository().getConfig().setEnum("core", null, "autocrlf", CoreConfig.AutoCRLF.INPUT);
		return git;
	}

	/**
	 * Same as {@code git rm <files>} command in the console.
	 * @param git The {@link Git} repository.
	 * @param files The files that will be removed from working directory of the repository.
	 * @throws NoFilepatternException
	 * @throws GitAPIException
	 */
	private void rmFiles(Git git, Set<String> files) throws NoFilepatternException, GitAPIException {
		// A null or empty set is a no-op. The guard is needed because JGit's RmCommand throws
		// NoFilepatternException when it is called with no pattern.
		if (files != null && !files.isEmpty()) {
			RmCommand command = git.rm();
			StringBuilder sb = new StringBuilder();
			for (Iterator<String> iter = files.iterator(); iter.hasNext();) {
				String fileName = iter.next();
				command.addFilepattern(fileName);
				if (logger.isDebugEnabled()) {
					sb.append(fileName);
					if (iter.hasNext()) {
						sb.append(" ");
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Removing repository files from the index. The appropriate git command: git rm " + sb.toString());
				logStatus(git);
			}
			command.call();
		}
	}

	/**
	 * Same as {@code git add .} command in the console.
	 * @param git The {@link Git} repository.
	 * @throws NoFilepatternException
	 * @throws GitAPIException
	 */
	private void refreshIndex(Git git) throws NoFilepatternException, GitAPIException {
		// add all the untracked and modified files to index (1st call)
		// this is necessary to get proper difference between the index and the HEAD
		logger.debug("Adding all modified and untracked repository files to index. The appropriate git command: git add .");
		// JGit's "git add ." stages new and modified files but not deletions, so missing files are
		// removed separately. Without that step, files deleted between the two unzips would not
		// show up in the cached diff.
		git.add().addFilepattern(".").call();

		// removing all files from the repository, which does not exists anymore in the file system
		// necessary to run for getting proper difference between the index and the HEAD
		Status status = git.status().call();
		logStatus(status);
		rmFiles(git, status.getMissing());
	}

	/**
	 * Commits the current state of the repository to the specified {@code git} instance.
	 * @param git The {@link Git} repository, which should be committed.
	 * @param commitMessage The commit message.
	 * @throws NoHeadException
	 * @throws NoMessageException
	 * @throws UnmergedPathsException
	 * @throws ConcurrentRefUpdateException
	 * @throws WrongRepositoryStateException
	 * @throws AbortedByHookException
	 * @throws GitAPIException
	 */
	private void commit(Git git, String commitMessage) throws NoHeadException, NoMessageException, UnmergedPathsException, ConcurrentRefUpdateException, WrongRepositoryStateException, AbortedByHookException, GitAPIException {
		// commit the old status
		logger.debug("Committing. The appropriate git command: git commit -am \"" + commitMessage + "\"");
		// setAll(true) works like "commit -a", so tracked files that were modified or deleted are
		// committed even if they were not staged.
		git.commit().setAll(true).setMessage(commitMessage).call();
	}

	/**
	 * Collects the {@code git} {@link org.eclipse.jgit.api.Git#status() status} information and
	 * if the debug level is activated it logs these information by {@link #logger logger}.
	 * @param git The {@link Git} repository.
	 * @throws NoWorkTreeException
	 * @throws GitAPIException
	 *
	 * @see hu.pridatra.webdp.ejb.configuration.version.ConfigPatchUtil#getStatusInfoMessage(Status)
	 * @see org.eclipse.jgit.api.Git#status()
	 */
	private void logStatus(Git git) throws NoWorkTreeException, GitAPIException {
		if (logger.isDebugEnabled()) {
			logger.debug(ConfigPatchUtil.getStatusInfoMessage(git.status().call()));
		}
	}

	/**
	 * Collects the {@code status} information for {@code git} and if the debug level is activated it logs these information by {@link #logger logger}.
	 * @param status A branch or working tree status of {@link org.eclipse.jgit.api.Git Git repository}.
	 *
	 * @see hu.pridatra.webdp.ejb.configuration.version.ConfigPatchUtil#getStatusInfoMessage(Status)
	 * @see org.eclipse.jgit.api.Git#status()
	 */
	private void logStatus(Status status) {
		if (logger.isDebugEnabled()) {
			logger.debug(ConfigPatchUtil.getStatusInfoMessage(status));
		}
	}

	/**
	 * Collects the {@code differenceEntries} information and if debug level is activated logs the collected information by {@link #logger logger}.
	 * @param differences List of changes between two commits or between a {@link org.eclipse.jgit.lib.Repository#getIndexFile() Repository index} and a {@link org.eclipse.jgit.lib.Repository#getWorkTree() Repository working tree}.
	 *
	 * @see hu.pridatra.webdp.ejb.configuration.version.ConfigPatchUtil#getDifferenceMessage(java.util.List)
	 */
	private void logDifferenceEntries(List<DiffEntry> differences){
		if(logger.isDebugEnabled()){
			logger.debug(ConfigPatchUtil.getDifferenceMessage(differences));
		}
	}

	/**
	 * Loads the content of a {@link PatchImportConflict} with the specified ID.
	 *
	 * @param patchImportConflictId the ID of the {@link PatchImportConflict} whose content should be loaded
	 * @return the content of the specified {@link PatchImportConflict}; <code>null</code> if an object cannot be found
	 */
	@SuppressWarnings("unchecked")
	public byte[] getPatchImportConflictContent(Long patchImportConflictId) {
		// Only the first row is returned, or null when no conflict has this id.
		Assert.notNull(patchImportConflictId, "patchImportConflictId must be not null!");

		Map<String, Object> params = new HashMap<>(1);
		params.put("idParam", patchImportConflictId);

		StringBuilder sb = new StringBuilder()
			.append("select content from ").append(PatchImportConflict.class.getSimpleName())
			.append(" where id = :idParam");

		List<byte[]> result = (List<byte[]>) getCrudManager().runJPQLQuery(sb.toString(), params);

		return result == null || result.isEmpty() ? null : result.get(0);
	}
}
