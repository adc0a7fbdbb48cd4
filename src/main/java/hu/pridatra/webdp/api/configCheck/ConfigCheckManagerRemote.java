package hu.pridatra.webdp.api.configCheck;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.configCheck.ConfigCheckEntity;

/**
 * Remote Interface for the Config Check Manager 
 *
 */
public interface ConfigCheckManagerRemote {


	/**
	 * Runs the config check functions
	 * @param model
	 * @param context
	 */
	public ConfigCheckEntity execute(ConfigCheckEntity model, MethodExecutionContext context);
	
	
}
