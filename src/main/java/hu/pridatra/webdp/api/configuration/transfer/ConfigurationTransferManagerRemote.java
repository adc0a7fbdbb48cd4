package hu.pridatra.webdp.api.configuration.transfer;

import com.healthmarketscience.rmiio.RemoteInputStream;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.rule.search.RuleSearchResultItem;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Remote interface of ConfigurationTransferManager
 *
 */
public interface ConfigurationTransferManagerRemote extends Repository {

	/**
	 * Exports the content of the active configuration version into a zip file.
	 *
	 * @param inputParameters optional input parameters
	 * @return the config version export zip archive in form of a byte array
	 */
	public byte[] exportConfiguration(final Map<String, String> inputParameters);

	/**
	 * Processes a config zip archive.
	 *
	 * @param archive the config archive
	 * @param deleteEntries false: only insert, true: update and insert
	 * @param clearCache true: clear all applicable cache memories after import
	 * @param insertDefaultTransformations true: insert missing default transformations
	 *
	 * @return the result of the import process
	 */
	public ConfigImportResult processArchive(RemoteInputStream archive, boolean deleteEntries, boolean clearCache, boolean insertDefaultTransformations);

	/**
	 * Processes a config zip archive.
	 *
	 * @param archive the config archive
	 * @param deleteEntries false: only insert, true: update and insert
	 * @param clearCache true: clear all applicable cache memories after import
	 * @param insertDefaultTransformations true: insert missing default transformations
	 *
	 * @return the result of the import process
	 */
	public ConfigImportResult processArchive(byte[] archive, boolean deleteEntries, boolean clearCache, boolean insertDefaultTransformations);

	/**
	 * Reloads the rule search cache for the given rule.
	 *
	 * @param ruleId rule id
	 */
	public void reloadRuleSearchCache(String ruleId);

	/**
	 * Finds all expressions where the rule in the method parameter is used in a direct reference or indirectly as a referenced table.
	 *
	 * @param rule the given rule
	 * @param includeSelf the search method should include the given rule in the result's first row
	 * @return the result list
	 */
	Collection<RuleSearchResultItem> findRuleReferences(RuleEntity rule, boolean includeSelf);

	/**
	 * Searches for changes in the DB does not contained in the configuration
	 *
	 * @param since Date of the last configuration import. When 'null' there hasn't been any configuration import yet
	 * @param configVersionId Configuration Version ID. When 'null' a new record (no active version on the db yet)
	 * @return true if there are changes in the database which is not contained in the configuration
	 */
	public boolean searchForModifiedConfiguration(Date since, Long configVersionId);

}
