package hu.pridatra.webdp.api.webservice;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionParameters;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionResult;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.webservice.ErrorMessageHolder;
import hu.pridatra.webdp.model.webservice.WSException;
import hu.pridatra.webdp.model.webservice.WSGetEntityListRequest;
import hu.pridatra.webdp.model.webservice.WSGetEntityRequest;
import hu.pridatra.webdp.model.webservice.WSGetUserMenuItemsRequest;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.model.webservice.WSTransitionExecutionRequest;

import java.io.Serializable;
import java.util.List;

/** Webservice kérések kezeléséért felelős bean.  */
public interface WebdpWebServiceManagerRemote extends CachingManager {

    /**
     * Elküldi a kérést a megfelelő webservice réteg felé.
     *
     * @param wsRequest
     * @return
     */
    WSResponse sendRequest(WSRequest wsRequest);

    /**
     * Kezeli az üzenetet.
     *
     * @return
     */
    WSResponse handleRequest(WSRequest wsRequest);

    /**
     * Lefuttatja a megadott üzenet kezelőt.
     *
     * @param handler
     * @param wsRequest
     * @return
     */
    WSResult<?> executeRequestHandler(WSRequestHandler<?> handler, WSRequest wsRequest);

    /**
     * Rule mappings registered for one request type, regardless of user.
     */
    List<WSRuleMapping> getWSRuleMappings(String wsRequestType);

    /**
     * Like getWSRuleMappings, but limited to the mappings the given user id is authorized for.
     */
    List<WSRuleMapping> getAuthorizedWSRuleMappings(String wsRequestType, Long userId);

    /**
     * Saves the mapping within the caller's execution context and returns a WSRuleMapping.
     */
    WSRuleMapping saveWsRuleMapping(WSRuleMapping ruleMapping, MethodExecutionContext executionContext);

    /**
     * Deletes the mapping within the caller's execution context.
     */
    void deleteWsRuleMapping(WSRuleMapping ruleMapping, MethodExecutionContext executionContext);

    /**
     * WebDP entitás rendszerbeli beolvasása.
     *
     * @param entityType
     * @param state
     * @param sourceSystemId
     * @param entityId
     * @return
     */
    WSResponse sendGetEntityRequest(final String entityType, final String state, final String sourceSystemId, final Serializable entityId, String userName);

    /**
     * WebDP entitás rendszerbeli beolvasás üzenet kezelése.
     *
     * @param wsRequest
     * @return
     */
    WSResponse handleGetEntityRequest(WSGetEntityRequest wsRequest);

    /**
     * WebDP entitás lista rendszerbeli beolvasás
     *
     * @param entityTypes
     * @return
     */
    WSResponse sendGetEntityListRequest(final String entityTypes, final String state, final String sourceSystemId, String userName);

    /**
     * WebDP entitás rendszerbeli beolvasás üzenet kezelése.
     *
     * @param wsGetEntityListRequest
     * @return
     */
    WSResponse handleGetEntityListRequest(WSGetEntityListRequest wsGetEntityListRequest);


    /**
     * WebDP entitáson állapotátmenet indítás
     *
     * @param entityType
     * @param state
     * @param sourceSystemId
     * @param entityId
     * @param transitionName
     * @param taskId
     * @return
     */
    WSResponse sendTransitionRequest(final String entityType, final String state, final String sourceSystemId, final Serializable entityId,
                                     final String transitionName, final String taskId, String userName, TransitionExecutionParameters parameters);

    /**
     * WebDP entitás állapotátmenet indítás üzenet kezelése.
     *
     * @param wsTransitionExecutionRequest
     * @return
     */
    WSResponse handleTransitionRequest(WSTransitionExecutionRequest wsTransitionExecutionRequest);

    /**
     * Állapotátmenet lefuttatása
     *
     * @param entityType
     * @param state
     * @param entityId
     * @param transitionName
     * @param taskId
     * @return
     */
    WSResult<TransitionExecutionResult> executeTransition(final String entityType, final String state, final Serializable entityId,
                                                          final String transitionName, final String taskId, String userName, TransitionExecutionParameters parameters);

    /**
     * Unlike the overload above, this one also takes sourceSystemId and returns the bare result.
     * It reports failure by throwing WSException instead of wrapping it in a WSResult.
     */
    TransitionExecutionResult executeTransition(final String entityType, final String state, final String sourceSystemId, final Serializable entityId,
                                            final String transitionName, final String taskId, String username,
                                            TransitionExecutionParameters parameters) throws WSException;

    /**
     * Létrehoz egy WSException-t a megadott {@link ValidationException}-ből.
     *
     * @param validationException
     * @return
     */
    WSException toWSException(ValidationException validationException, String userName, String errorCode);

    /**
     * Beállítja a {@link hu.pridatra.webdp.model.webservice.ErrorMessageHolder} példányt a megadott kivétel alapján.
     *
     * @param holder
     * @param wsException
     * @param <T>
     * @return
     */
    <T extends ErrorMessageHolder> T handleWSException(T holder, WSException wsException, String userName);

    /**
     * WebDP menü beolvasása.
     *
     * @param userName
     * @param language
     * @param sourceSystemId
     * @param container
     * @return
     */
    WSResponse sendGetUserMenuItemsRequest(final String userName, String language, final String sourceSystemId, boolean container);

    /**
     * WebDP menü rendszerbeli beolvasás üzenet kezelése.
     *
     * @param wsGetUserMenuRequest
     * @return
     */
    WSResponse handleGetUserMenuItemsRequest(WSGetUserMenuItemsRequest wsGetUserMenuRequest);

}
