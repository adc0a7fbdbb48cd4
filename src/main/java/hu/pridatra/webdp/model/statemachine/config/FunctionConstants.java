/*
 * Parameter key names for the related-entity creation function's parameter map.
 */
package hu.pridatra.webdp.model.statemachine.config;

public class FunctionConstants {

	public static final String CREATE_RELATED_ENTITY_PARAM_NUMBER_OF_ENTITY = "numberOfEntity";

	public static final String CREATE_RELATED_ENTITY_PARAM_ENTITY_TO_CREATE = "entityToCreate";

}
