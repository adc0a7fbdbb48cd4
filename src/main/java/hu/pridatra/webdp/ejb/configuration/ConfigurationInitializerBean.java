/*
 * Seeds and refreshes each module's configuration from classpath CSV files and icon folders. run
 * splits the comma-separated modules property, calls refreshModuleFromCsv for each name, then
 * clears the shared cache. When a module has no stored record, its module row is created from its
 * CSV first. Language texts, system properties, code bases and elements, icons, the admin user
 * (only for wdp) and entity descriptors then follow in that order. A stored module reloads the
 * same CSV kinds without the module row or admin user, with descriptors before icons. Most loader
 * steps flush the entity manager before the next one starts.
 */
package hu.pridatra.webdp.ejb.configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.ConfigurationInitializer;
import hu.pridatra.webdp.api.configuration.ConfigurationInitializerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Collection;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the module name list from the application properties and
 * uses module related csv and icon directories.
 */
@Stateless
@Local(ConfigurationInitializer.class)
@Remote(ConfigurationInitializerRemote.class)
public class ConfigurationInitializerBean implements ConfigurationInitializer {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationInitializerBean.class);
	
	/**
	 * Property holding the comma-separated module names; it is read afresh on every run call.
	 */
	private static final String MODULES_PROP = "modules";
	
	/**
	 * Read only when the wdp module is first created; if the property is absent, the admin user
	 * gets the built-in default.
	 */
	private static final String ADMIN_PASSWORD_PROP = "admin_initial_password";
	
	@EJB
	private UniversalLanguageManager universalLanguageManager;
	
	@EJB
	private BusinessModuleManager businessModuleManager;
	
	@EJB
	private BusinessEntityManager businessEntityManager;
	
	@EJB
	private UserManager userManager;
	
	@EJB
	private CrudManager crudManager;
	
	@EJB
	private WebdpCacheManager webdpCacheManager;

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void run() {
        try {
            // Splits, trims and drops empty entries, so "wdp, crm,,x " yields [wdp, crm, x]; a
            // missing property yields an empty list, and then only the cache clearing runs.
            Iterable<String> modules = FluentIterable.from(Splitter.on(",").omitEmptyStrings().trimResults()
                            .split(ApplicationProperties.getProperty(MODULES_PROP, ""))).
                            toList();

            MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);
            methodExecutionContext.setUseModifierUserAsCreatorIfNull(true);
            
            // Modules load in property order; because the whole loop sits in one try, any
            // exception stops the remaining modules and also skips the cache clearing below.
            for (String module : modules) {
                refreshModuleFromCsv(module);
            }
            
            // Cached data may predate the rows just written, so the whole cache is dropped once at
            // the end rather than per module.
            webdpCacheManager.clearAllCache();
            
        } catch (Exception e) {
            // The exception is logged, not rethrown, so callers of run see normal completion.
            logger.error("Error:", e);
        }
    }

    @Override
    public void refreshModuleFromCsv(String module) {
        // This one context is passed to every loader step for this module.
        MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);
        methodExecutionContext.setUseModifierUserAsCreatorIfNull(true);
        // A null result means the module has never been loaded, and it takes the full first-time
        // path below.
        BusinessModuleEntity businessModule = businessModuleManager.getByName(module);        
        
        if (businessModule == null) {
            BusinessModuleEntity businessModuleEntity = new BusinessModuleEntity();
            businessModuleEntity.setReferenceName(module);
            // Id and reference name are both the module name; the reference name builds the
            // csv/<module>-... file names and the icon/<module> folder, and the id is what the
            // lookup after the CSV load searches for.
            businessModuleEntity.setId(module);
            String moduleUniv = loadBusinessModuleCsv(businessModuleEntity, methodExecutionContext);
            // Re-read by id after the CSV load; if nothing was stored under the module name, the
            // rest of the first-time loading is skipped entirely.
            BusinessModuleEntity newBusinessModule = businessModuleManager.getBusinessModuleById(module);
            if (newBusinessModule != null) {
                // The display-name text key returned from the module CSV is set once the row
                // exists, then saved; the later loaders receive the saved instance.
                newBusinessModule.setDisplayNameUniv(moduleUniv);
                newBusinessModule =
                                businessModuleManager.saveBusinessModule(newBusinessModule, methodExecutionContext);

                loadUnivsFromCsv(newBusinessModule, methodExecutionContext);

                loadSystemPropertiesFromCsv(newBusinessModule, methodExecutionContext);

                loadCodeBaseAndCodeElementsFromCsv(newBusinessModule, methodExecutionContext);

                loadIcons(newBusinessModule, methodExecutionContext);

                // Create Admin user if the wdp module is loaded
                if ("wdp".equals(module)) {
                    // Reached only on the first load of wdp, so the admin user is created once;
                    // later starts take the else branch and do not recreate it.
                    User user = new User();
                    user.setState(DefaultStateMachine.Status.CREATED.toString());
                    user.setName("Admin User");
                    user.setLoginName("admin");
                    // The initial password is a setting, so an installation can choose its own.
                    String initialPassword = ApplicationProperties.getProperty(ADMIN_PASSWORD_PROP, "123");
                    user.setPassword(initialPassword);
                    user.setPassword2(initialPassword);
                    user.setActive(true);
                    user.setLanguageCode(universalLanguageManager.getSystemDefaultLanguage());
                    user.setBusinessEntityDescriptorId(user.getBusinessEntityDescriptorId());

                    // The user is saved with its own context, which carries a transition context
                    // set to the create transition, unlike the shared context used by the CSV
                    // loaders.
                    MethodExecutionContext userMethodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);
                    userMethodExecutionContext
                                    .setTransitionExecutionContext(new TransitionExecutionContext(User.SYSTEM_USER));
                    userMethodExecutionContext.getTransitionExecutionContext().setTransitionId("create");

                    userManager.saveUser(user, userMethodExecutionContext);
                }

                // On the first load, descriptors come last, after icons and the admin user.
                loadBusinessEntityDescriptorsFromCsv(newBusinessModule, methodExecutionContext);
            }
        } else {
            // Existing module: the module row itself is not reloaded and no user is created, and
            // descriptors load before icons here.
            loadUnivsFromCsv(businessModule, methodExecutionContext);

            loadSystemPropertiesFromCsv(businessModule, methodExecutionContext);

            loadCodeBaseAndCodeElementsFromCsv(businessModule, methodExecutionContext);

            loadBusinessEntityDescriptorsFromCsv(businessModule, methodExecutionContext);

            loadIcons(businessModule, methodExecutionContext);
        }
        
    }
	
	/**
	 * Loads the business entity descriptors and their items from csv.
	 * @param newBusinessModule
	 * @param methodExecutionContext
	 */
	private void loadBusinessEntityDescriptorsFromCsv(BusinessModuleEntity newBusinessModule,
			MethodExecutionContext methodExecutionContext) {
	    // Descriptors already stored for this module are fetched once and handed to both
	    // processors below.
	    Collection<BusinessEntityDescriptor> businessEntityDescriptors = crudManager
                .runJPQLQuery(
                        "SELECT distinct businessEntity FROM BusinessEntityDescriptor businessEntity WHERE businessEntity.businessModuleEntity = ?",
                        BusinessEntityDescriptor.class,
                        new Object[] {newBusinessModule});
	    
	    crudManager.findAll(UniversalLanguage.class);
	    
	    BusinessEntityDescriptorCsvProcessor businessEntityDescriptorProc
			= new BusinessEntityDescriptorCsvProcessor(newBusinessModule,businessEntityDescriptors, crudManager);

        businessEntityDescriptorProc.setExecutionContext(methodExecutionContext);
		// Descriptor rows are processed before descriptor item rows; both processors share the
		// collection fetched above and the same context.
		businessEntityDescriptorProc.run();
		
		CsvProcessor businessEntityDescriptorItemProc = new BusinessEntityDescriptorItemCsvProcessor(newBusinessModule,businessEntityDescriptors, crudManager,
	            businessEntityManager);
        businessEntityDescriptorItemProc.setExecutionContext(methodExecutionContext);
        businessEntityDescriptorItemProc.run();
	}
	
	
	
	/**
	 * Looks the module up by name and passes it, with a system-user context, to entity
	 * synchronisation; a name with no record passes null on.
	 */
	public void syncronizeModules(String module) {
        MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);
        BusinessModuleEntity businessModule = businessModuleManager.getByName(module);
        businessEntityManager.synchronizeBusinessEntities(businessModule, methodExecutionContext);
    }
	
	private void loadUnivsFromCsv(BusinessModuleEntity businessModule,
			MethodExecutionContext methodExecutionContext) {
		CsvProcessor univProcessor = new UniversalLanguageCsvProcessor(businessModule, universalLanguageManager);
		univProcessor.setExecutionContext(methodExecutionContext);
		univProcessor.run();
		// Flushed so the rows written by this step reach the database before the next step runs in
		// the same transaction.
		crudManager.getEntityManager().flush();
	}
	
	private void loadSystemPropertiesFromCsv(BusinessModuleEntity businessModule,
			MethodExecutionContext methodExecutionContext) {
		CsvProcessor processor = new SystemPropertyCsvProcessor(businessModule);
		processor.setExecutionContext(methodExecutionContext);
		processor.run();
		crudManager.getEntityManager().flush();
	}
	
	private void loadCodeBaseAndCodeElementsFromCsv(BusinessModuleEntity businessModule,
			MethodExecutionContext methodExecutionContext) {
		// CodeListManager is looked up through EJBHelper instead of being injected; one instance
		// serves both processors.
		CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
		CsvProcessor processor = new CodeBaseCsvProcessor(businessModule, codeListManager);
		processor.setExecutionContext(methodExecutionContext);
		processor.run();
		
		// Code elements load after code bases, reusing the same manager and context, and a single
		// flush follows both.
		processor = new CodeElementCsvProcessor(businessModule, codeListManager);
		processor.setExecutionContext(methodExecutionContext);
		processor.run();
		crudManager.getEntityManager().flush();
	}
	
	private String loadBusinessModuleCsv(BusinessModuleEntity businessModule,
			MethodExecutionContext methodExecutionContext) {
		BusinessModuleCsvProcessor bmProcessor = new BusinessModuleCsvProcessor(businessModule, businessModuleManager, crudManager);
		bmProcessor.setExecutionContext(methodExecutionContext);
		bmProcessor.run();
		crudManager.getEntityManager().flush();
		// Read after run, so it holds whatever the processor took from the module CSV;
		// refreshModuleFromCsv uses it as the display-name key.
		return bmProcessor.getModuleUniv();
	}
	
	private void loadIcons(BusinessModuleEntity businessModule,
			MethodExecutionContext methodExecutionContext) {
		// IconLoader reads icon/<module reference name> from the classpath and saves each image
		// under this context.
		IconLoader iconLoader = new IconLoader(businessModule, methodExecutionContext);
		iconLoader.loadImages();
		crudManager.getEntityManager().flush();
	}

}
