/*
 * Runs Flyway database migrations while Hibernate builds its session factory, using the data
 * source behind Hibernate's connection provider. integrate starts up to two runs, one for the core
 * scripts and then one for the business-project scripts, each gated by its own enabled property.
 * runFlyway builds a Flyway instance, configureFlyway fills it from constants read once at class
 * load, and the execution-type property then selects repair, migrate or both. Exceptions are
 * logged rather than rethrown, so session-factory startup goes on whatever the migration outcome.
 */
package hu.pridatra.webdp.ejb;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.hibernate.boot.Metadata;
import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebdpFlywayIntegrator implements Integrator {

	private static final Logger logger = LoggerFactory.getLogger(WebdpFlywayIntegrator.class);

	private static final String PROPERTY_PREFIX = "flyway";
	/**
	 * All settings are read into static constants when the class loads, so later changes to the
	 * application properties are not seen here; the enabled flags default to "false" and
	 * validate-on-migrate to "true".
	 */
	private static final String FLYWAY_WEBDP_ENABLED_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_enabled", "false");
	private static final String FLYWAY_WEBDP_BASELINE_ON_MIGRATE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_baselineOnMigrate");
	private static final String FLYWAY_WEBDP_SCHEMAS_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_schemas");
	private static final String FLYWAY_WEBDP_EXECUTION_TYPE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_type");
	private static final String FLYWAY_WEBDP_VALIDATE_ON_MIGRATE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_validateOnMigrate", "true");
	private static final boolean FLYWAY_WEBDP_PLACEHOLDER_REPLACEMENT = Boolean.parseBoolean(ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_placeholder_replacement", "false"));
	private static final String FLYWAY_WEBDP_PLACEHOLDER_PREFIX = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_placeholder_prefix");
	private static final String FLYWAY_WEBDP_PLACEHOLDER_SUFFIX = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_webdp_placeholder_suffix");

	private static final String FLYWAY_BUSINESS_ENABLED_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_enabled", "false");
	private static final String FLYWAY_BUSINESS_BASELINE_ON_MIGRATE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_baselineOnMigrate");
	private static final String FLYWAY_BUSINESS_SCHEMAS_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_schemas");
	private static final String FLYWAY_BUSINESS_LOCATIONS_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_locations");
	private static final String FLYWAY_BUSINESS_EXECUTION_TYPE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_type");
	private static final String FLYWAY_BUSINESS_VALIDATE_ON_MIGRATE_PROPERTY = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_validateOnMigrate", "true");
	private static final boolean FLYWAY_BUSINESS_PLACEHOLDER_REPLACEMENT = Boolean.parseBoolean(ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_placeholder_replacement", "false"));
	private static final String FLYWAY_BUSINESS_PLACEHOLDER_PREFIX = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_placeholder_prefix");
	private static final String FLYWAY_BUSINESS_PLACEHOLDER_SUFFIX = ApplicationProperties.getPrefixedProperty(PROPERTY_PREFIX, "flyway_business_project_placeholder_suffix");

	/**
	 * Each run keeps its own history table, so the two script sets keep independent version
	 * sequences on the same data source.
	 */
	private static final String WEBDP_SCHEMA_VERSION_TABLE_NAME = "wdp_schema_version";
	private static final String BUSINESS_SCHEMA_VERSION_TABLE_NAME = "business_schema_version";

	private static final String[] WEBDP_LOCATIONS = new String[]{"classpath:flywaysql"};
	/**
	 * PROPERTY_PREFIX appears twice, so the literal key prefixes are
	 * "flyway_flyway_webdp_placeholders." and "flyway_flyway_business_project_placeholders.";
	 * getPlaceholders matches raw property keys against these strings exactly.
	 */
	private static final String WEBDP_PLACEHOLDERS_PREFIX = PROPERTY_PREFIX + "_" + PROPERTY_PREFIX + "_webdp_placeholders.";
	private static final String BUSINESS_PLACEHOLDERS_PREFIX = PROPERTY_PREFIX + "_" + PROPERTY_PREFIX + "_business_project_placeholders.";

	private enum FlywayType {
		WEBDP, BUSINESS
	}

	private enum FlywayExecutionType {
		MIGRATE, REPAIR, REPAIR_AND_MIGRATE;

		/**
		 * Appends ", " after every name and then cuts at the last separator, giving "MIGRATE,
		 * REPAIR, REPAIR_AND_MIGRATE" for the error message.
		 */
		public static String getTypesAsString() {
			String types = "";
			for (FlywayExecutionType flywayExecutionType : FlywayExecutionType.values()) {
				types += flywayExecutionType.name() + ", ";
			}
			return types.substring(0, types.lastIndexOf(", "));
		}
	}

	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
		try {
			ConnectionProvider connectionProvider = serviceRegistry.getService(ConnectionProvider.class);
			DataSource dataSource = null;
			if (connectionProvider != null) {
				// The cast expects a DatasourceConnectionProviderImpl; any other provider type
				// throws ClassCastException, which the catch below logs, and neither run happens.
				// With no provider or no data source, nothing runs.
				dataSource = ((DatasourceConnectionProviderImpl) connectionProvider).getDataSource();
			}

			if (dataSource != null) {
				// The core run comes first; a configuration failure inside it is logged within
				// runFlyway, but an exception thrown by repair or migrate reaches the catch below
				// and skips the business run.
				if (Boolean.valueOf(FLYWAY_WEBDP_ENABLED_PROPERTY)) {
					runFlyway(dataSource, FlywayType.WEBDP);
				}

				if (Boolean.valueOf(FLYWAY_BUSINESS_ENABLED_PROPERTY)) {
					runFlyway(dataSource, FlywayType.BUSINESS);
				}
			}
		} catch (Exception e) {
			logger.error("Couldn't integrate flyway", e);
		}
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
	}

	private static void runFlyway(DataSource dataSource, FlywayType flywayType) {
		final Flyway flyway = new Flyway();
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		flyway.setValidateOnMigrate(Boolean.valueOf((flywayType == FlywayType.WEBDP) ? FLYWAY_WEBDP_VALIDATE_ON_MIGRATE_PROPERTY : FLYWAY_BUSINESS_VALIDATE_ON_MIGRATE_PROPERTY));
		flyway.setDataSource(dataSource);
		// Out-of-order lets Flyway apply pending scripts whose version is lower than the highest
		// already applied.
		flyway.setOutOfOrder(true);

		try {
			// A missing required property stops this run here, before any repair or migrate.
			configureFlyway(flyway, flywayType);
		} catch (Exception e) {
			logger.error("Failed to configure flyway: ", e);
			return;
		}

		final String typeProperty;
		if (FlywayType.WEBDP == flywayType) {
			typeProperty = FLYWAY_WEBDP_EXECUTION_TYPE_PROPERTY;
		} else if (FlywayType.BUSINESS == flywayType) {
			typeProperty = FLYWAY_BUSINESS_EXECUTION_TYPE_PROPERTY;
		} else {
			logger.error("Illegal flyway type " + flywayType);
			return;
		}

		try {
			// A null or empty type falls back to MIGRATE, and upper-casing lets
			// "repair_and_migrate" match REPAIR_AND_MIGRATE. An unknown value makes valueOf throw
			// IllegalArgumentException; it is caught below and logged, and nothing is executed.
			FlywayExecutionType type = StringUtils.isNotEmpty(typeProperty) ? FlywayExecutionType.valueOf(typeProperty.toUpperCase()) : FlywayExecutionType.MIGRATE;
			switch (type) {
				case REPAIR:
					flyway.repair();
				break;
				case REPAIR_AND_MIGRATE:
					// Repair comes first so the history table is already repaired when migrate
					// reads it.
					flyway.repair();
					flyway.migrate();
				break;
				case MIGRATE:
					flyway.migrate();
				break;
			}
		} catch (IllegalArgumentException e) {
			logger.error("Illegal flyway execution type " + typeProperty + "! Legal types: " + FlywayExecutionType.getTypesAsString());
		}
	}

	/**
	 * Checks the settings of every enabled run, not only the one being configured, so a missing
	 * business setting also makes the core run's configuration fail.
	 */
	private static void validateProperties() throws Exception {
		if (Boolean.parseBoolean(FLYWAY_WEBDP_ENABLED_PROPERTY)) {
			validateProperty(FLYWAY_WEBDP_BASELINE_ON_MIGRATE_PROPERTY);
			validateProperty(FLYWAY_WEBDP_SCHEMAS_PROPERTY);
			validateProperty(FLYWAY_WEBDP_EXECUTION_TYPE_PROPERTY);

			if (FLYWAY_WEBDP_PLACEHOLDER_REPLACEMENT) {
				validateProperty(FLYWAY_WEBDP_PLACEHOLDER_PREFIX);
				validateProperty(FLYWAY_WEBDP_PLACEHOLDER_SUFFIX);
			}
		}
		if (Boolean.parseBoolean(FLYWAY_BUSINESS_ENABLED_PROPERTY)) {
			validateProperty(FLYWAY_BUSINESS_BASELINE_ON_MIGRATE_PROPERTY);
			validateProperty(FLYWAY_BUSINESS_SCHEMAS_PROPERTY);
			validateProperty(FLYWAY_BUSINESS_LOCATIONS_PROPERTY);
			validateProperty(FLYWAY_BUSINESS_EXECUTION_TYPE_PROPERTY);

			if (FLYWAY_BUSINESS_PLACEHOLDER_REPLACEMENT) {
				validateProperty(FLYWAY_BUSINESS_PLACEHOLDER_PREFIX);
				validateProperty(FLYWAY_BUSINESS_PLACEHOLDER_SUFFIX);
			}
		}
	}

	/**
	 * Receives the property's value, not its name, and throws when StringUtils.isEmpty reports it
	 * empty.
	 */
	private static void validateProperty(String propertyName) throws Exception {
		if (StringUtils.isEmpty(propertyName)) {
			throw new Exception("Missing property: " + propertyName);
		}
	}

	private static void configureFlyway(Flyway flyway, FlywayType flywayType) throws Exception {
		// Validation runs before any setter, so on failure the Flyway instance is left
		// unconfigured and runFlyway returns without using it.
		validateProperties();
		if (FlywayType.WEBDP == flywayType && Boolean.parseBoolean(FLYWAY_WEBDP_ENABLED_PROPERTY)) {
			flyway.setTable(WEBDP_SCHEMA_VERSION_TABLE_NAME);
			flyway.setBaselineOnMigrate(Boolean.parseBoolean(FLYWAY_WEBDP_BASELINE_ON_MIGRATE_PROPERTY));
			// The schema list is split on commas, so "core,audit" becomes two schemas. Core script
			// locations are fixed, while business locations come from a property below.
			flyway.setSchemas(org.flywaydb.core.internal.util.StringUtils.tokenizeToStringArray(FLYWAY_WEBDP_SCHEMAS_PROPERTY, ","));
			flyway.setLocations(WEBDP_LOCATIONS);

			if (FLYWAY_WEBDP_PLACEHOLDER_REPLACEMENT) {
				// The placeholder settings are applied only when replacement is enabled; otherwise
				// Flyway keeps its own defaults for them.
				flyway.setPlaceholderReplacement(FLYWAY_WEBDP_PLACEHOLDER_REPLACEMENT);
				flyway.setPlaceholderPrefix(FLYWAY_WEBDP_PLACEHOLDER_PREFIX);
				flyway.setPlaceholderSuffix(FLYWAY_WEBDP_PLACEHOLDER_SUFFIX);
				flyway.setPlaceholders(getPlaceholders(flywayType));
			}
		}
		if (FlywayType.BUSINESS == flywayType && Boolean.parseBoolean(FLYWAY_BUSINESS_ENABLED_PROPERTY)) {
			flyway.setTable(BUSINESS_SCHEMA_VERSION_TABLE_NAME);
			flyway.setBaselineOnMigrate(Boolean.parseBoolean(FLYWAY_BUSINESS_BASELINE_ON_MIGRATE_PROPERTY));
			flyway.setSchemas(org.flywaydb.core.internal.util.StringUtils.tokenizeToStringArray(FLYWAY_BUSINESS_SCHEMAS_PROPERTY, ","));
			flyway.setLocations(org.flywaydb.core.internal.util.StringUtils.tokenizeToStringArray(FLYWAY_BUSINESS_LOCATIONS_PROPERTY, ","));

			if (FLYWAY_BUSINESS_PLACEHOLDER_REPLACEMENT) {
				flyway.setPlaceholderReplacement(FLYWAY_BUSINESS_PLACEHOLDER_REPLACEMENT);
				flyway.setPlaceholderPrefix(FLYWAY_BUSINESS_PLACEHOLDER_PREFIX);
				flyway.setPlaceholderSuffix(FLYWAY_BUSINESS_PLACEHOLDER_SUFFIX);
				flyway.setPlaceholders(getPlaceholders(flywayType));
			}
		}
	}

	/**
	 * Scans every application property and skips keys that are not Strings. Two keys with the same
	 * name after the last dot collide in the HashMap, and the one iterated last wins.
	 */
	private static Map<String, String> getPlaceholders(FlywayType flywayType) {
		Map<String, String> placeholders = new HashMap<String, String>();
		Properties applicationProperties = ApplicationProperties.getApplicationProperties();
		Set<Object> propertyKeys = applicationProperties.keySet();
		for (Object propertyKey : propertyKeys) {
			if (propertyKey instanceof String) {
				final String key = (String) propertyKey;

				// the placeholder name is the part of the key after its last dot
				if ((FlywayType.WEBDP == flywayType && key.startsWith(WEBDP_PLACEHOLDERS_PREFIX)) || (FlywayType.BUSINESS == flywayType && key.startsWith(BUSINESS_PLACEHOLDERS_PREFIX))) {
					// For example, "flyway_flyway_webdp_placeholders.owner=app" yields owner ->
					// app, and "flyway_flyway_webdp_placeholders.db.owner" also yields the name
					// "owner".
					placeholders.put(key.substring(key.lastIndexOf(".") + 1), applicationProperties.getProperty(key));
				}
			}
		}

		// Returns an empty map when no key matches, so no placeholder values are set.
		return placeholders;
	}
}
