/*
 * Exposes web-service operations, entity saving and helper functions to rule expressions under the
 * container name WSUtil. setVariableResolverFactory takes the current user from the rule's
 * variable resolver and stores its id, login name and language code in instance fields. The
 * instance methods read those fields: getEntity, getEntityList and transition send the login name,
 * transition also sends the language code, and saveEntity uses the id. The static helpers use no
 * user state, so they work even if the factory was never set.
 */
package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.rule.BusinessEntityWrapper;
import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAware;
import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAwareUtil;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionParameters;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionResult;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webservice.DynamicWSMessageUtil;
import hu.pridatra.webdp.ejb.webservice.WSMessageConverter;
import hu.pridatra.webdp.ejb.webservice.WsResultCreator;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.webservice.WSException;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.webservice.DynamicWSMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Instance methods depend on the user fields, so setVariableResolverFactory must have run with a
 * non-null factory before they are called.
 */
@RuleFunctionContainer(value="WSUtil", stateless=false, instantiateOnlyWhenUsed=false)
public class WSUtil implements VariableResolverFactoryAware {

	/**
	 * Used only to build the MethodExecutionContext in saveEntity.
	 */
	protected Long userId;
	
	/**
	 * Sent with every entity lookup and transition request, and also serves as the marker that the
	 * user fields are already filled in.
	 */
	protected String userLoginName;
	
	/**
	 * Used only by transition.
	 */
	protected String userLanguageCode;

	@Override
	public void setVariableResolverFactory(VariableResolverFactory factory) {
		// Only the first non-null factory takes effect, because the login name is non-null after a
		// successful fill. The asserts stop a user without an id or login name from being
		// captured.
		if (factory!=null && userLoginName==null) {
			User user = VariableResolverFactoryAwareUtil.getUserVariableValue(factory);
			userId = user.getId();
			Assert.notNull(userId, "userId must be not null!");
			this.userLoginName = user.getLoginName();
			Assert.hasText(this.userLoginName, "userLoginName is null or has zero length!");
			this.userLanguageCode = user.getLanguageCode();
		}
	}
	
	public static WSResult<?> sendRequest(@Param("systemId") String systemId, @Param("messageType") String messageType, @Param("user") String user, @Param("message") Object message) {
		WSRequest request = new WSRequest();

		request.setTargetSystemId(systemId);
		request.setMessageType(messageType);
		// The message object is serialised to JSON before sending, so any value WSMessageConverter
		// can convert is accepted as the body.
		request.setRequestBody(WSMessageConverter.convertWSMessageToJson(message));
		
		WSResponse wsResponse = ((WebdpWebServiceManager) EJBHelper.getInstance().getEjb(WebdpWebServiceManager.class)).sendRequest(request); 
		return WsResultCreator.toWSResult(wsResponse, true);		
	}

	public WSResult<DynamicWSMessage> getEntity(@Param("systemId") String systemId, @Param("entityDescriptorId") String entityDescriptorId, @Param("fieldName") String fieldName, @Param("fieldValue") Serializable fieldValue) {
		// Looks up one remote entity by a single field and value on behalf of the captured login
		// name, and maps the response body to a DynamicWSMessage.
		WSResponse wsResponse = ((WebdpWebServiceManager) EJBHelper.getInstance().getEjb(WebdpWebServiceManager.class)).sendGetEntityRequest(systemId, entityDescriptorId, fieldName, fieldValue, this.userLoginName); 
		return WsResultCreator.toWSResult(wsResponse, DynamicWSMessage.class);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public WSResult<List<DynamicWSMessage>> getEntityList(@Param("systemId") String systemId, @Param("entityDescriptorId") String entityDescriptorId, @Param("filter") String filter) {
		WSResponse wsResponse = ((WebdpWebServiceManager) EJBHelper.getInstance().getEjb(WebdpWebServiceManager.class)).sendGetEntityListRequest(systemId, entityDescriptorId, filter, this.userLoginName); 
		WSResult res = WsResultCreator.toWSResult(wsResponse, List.class);
		// Elements of the decoded list can arrive as JSON maps or as ready DynamicWSMessage
		// objects. Maps are converted, nulls are dropped, and any other type throws BaseException.
		// For example, [map, null, msg] becomes a list of two messages. An empty or non-collection
		// response is returned unchanged.
		if (res.getResponse() instanceof Collection) {
			Collection<Object> resList = (Collection<Object>) res.getResponse();
			if (!resList.isEmpty()) {
				List<DynamicWSMessage> msgList = new ArrayList<DynamicWSMessage>();
				for (Object o : resList) {
					if (o!=null) {
						DynamicWSMessage msg;
						if (o instanceof Map) {
							msg = DynamicWSMessageUtil.createDynamicWSMessageFromJsonMap((Map<String, Object>) o);
						} else if (o instanceof DynamicWSMessage) {
							msg = (DynamicWSMessage) o;
						} else {
							throw new BaseException("Cannot convert "+o.getClass().getSimpleName()+" value to "+DynamicWSMessage.class.getSimpleName());
						}
						msgList.add(msg);
					}
				}
				res.setResponse(msgList);
			}
		}
		return res;
	}

	public WSResult<TransitionExecutionResult> transition(@Param("systemId") String systemId, @Param("entityDescriptorId") String entityDescriptorId, @Param("fieldName") String fieldName, @Param("fieldValue") Serializable fieldValue, @Param("transition") String transition, @Param("fieldParameters") Map<String, Serializable> fieldParameters) {
		TransitionExecutionParameters params=new TransitionExecutionParameters();
		// A null fieldParameters map means the transition is sent with no extra field values.
		if (fieldParameters!=null) {
			params.getFieldValues().putAll(fieldParameters);
		}
		WSResponse response = ((WebdpWebServiceManager) EJBHelper.getInstance().getEjb(WebdpWebServiceManager.class)).sendTransitionRequest(systemId, entityDescriptorId, fieldName, fieldValue, transition, this.userLoginName, this.userLanguageCode, params); 
		return WsResultCreator.toWSResult(response, TransitionExecutionResult.class);
	}
	
	public static DynamicWSMessage createMessage() {
		return new DynamicWSMessage();
	}

	public AuditedEntity saveEntity(@Param("entity") AuditedEntity entity) {
		
		// Mutates the caller's entity, so the marker stays on the object after the save.
		entity.setLastTransition("wshandler");
		
		return ((CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class)).save(entity, new MethodExecutionContext(this.userId));

	}

	public AuditedEntity saveEntity(@Param("mainEntity") BusinessEntityWrapper mainEntity) {
		// Throws ClassCastException if the wrapped main entity is not an AuditedEntity.
		return this.saveEntity((AuditedEntity) mainEntity.getMainEntity());
	}
	
	public static String getDeepLink(@Param("environmentName") String environmentName, @Param("referenceName") String referenceName, @Param("value") Object value) {
		// The base URL is read from the property webdp_system_url_ followed by the environment
		// name. For example, with environment test, reference order and value 42, the result is
		// that URL followed by /deeplink/order/42, and the value is rendered with its toString.
		String environmentURL = ApplicationProperties.getProperty("webdp_system_url_"+environmentName);
		return environmentURL+"/deeplink/"+ referenceName +"/"+ value;
	}
	
	public static void throwError(@Param("errorCode") String errorCode, @Param("message") String message) {
		// Never returns normally, which lets a rule abort with a coded error.
		throw new WSException(errorCode, message);
	}

	public static void throwError(@Param("errorCode") String errorCode, @Param("messageUniv") String messageUniv, @Param("messageParameters") Object[] messageParameters) {
		// Variant that carries a message key plus parameters instead of a literal message.
		throw new WSException(errorCode, messageUniv, messageParameters);
	}

	/**
	 * Webszolgaltatasbol kapott JSON valtozok konverziojat valositja meg a vart tipusra.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convertJsonValue(@Param("value") Object value, @Param("expectedType") Class<T> expectedType) {
		// A null value, or one already assignable to the target type, is returned as-is. For
		// example, a Long with expectedType Number is not converted. A String bound for Date goes
		// through DateResolutionUtil, and everything else goes through commons-beanutils
		// ConvertUtils. Any failure is rethrown as a BaseException that names the source and
		// target classes.
		Assert.notNull(expectedType, "expectedType must be not null!");
		if (value != null && !expectedType.isAssignableFrom(value.getClass())) {
			try {
				// Datumok kezelesehez szukseges implementalni.
				if (value instanceof String && Date.class.equals(expectedType)) {
					return (T) DateResolutionUtil.toDate((String) value);
				} else {
					return (T) ConvertUtils.convert(value, expectedType);
				}
			} catch (final Exception ex) {
				throw new BaseException(String.format("Failed converting %s json value to %s!", value.getClass().getName(), expectedType.getName()), ex);
			}
		} else {
			return (T) value;
		}
	}
}
