/*
 * Rule-language function container under the reference "wdp". Its static helpers cover string
 * case, zero checks, date arithmetic, localized text, value formatting, logging and online-user
 * lookups, and most of them delegate to managers fetched through EJBHelper. Its instance methods
 * read per-instance state that setVariableResolverFactory fills from the rule's resolver factory:
 * the current user's id, login name and language code, plus the EntityInfo of the entity being
 * processed. That setter must run before instantiateEntity, transition, existsEvent or the
 * field-verification methods, because they use those fields.
 */
package hu.pridatra.webdp.api.rule.functions;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.rule.RuleLogUtils;
import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAware;
import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAwareUtil;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionParameters;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionResult;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntityIntf;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterStringHolder;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;
import org.joda.time.Weeks;
import org.joda.time.Years;
import org.mvel2.integration.VariableResolverFactory;

/**
 * The instance carries user and entity fields between calls, which matches stateless = false.
 */
@RuleFunctionContainer( stateless = false, value = "wdp", instantiateOnlyWhenUsed = false )
public final class RuleUtil implements VariableResolverFactoryAware {

    /**
     * Identity of the rule's current user, copied from the factory's user variable. The login name
     * is passed on by instantiateEntity and transition, and the id and language build the query
     * context in existsEvent.
     */
    protected Long     userId;
    protected String   userLoginName;
    protected String   userlanguageCode;
    /**
     * Per-entity verification switches, null until a factory supplies them; while null, every
     * verification method fails its assert.
     */
    protected EntityInfo entityInfo;

    /**
     * Each part is filled only once: once the login name is set, later factories leave the user
     * fields alone, and a non-null entityInfo is kept. A null factory is ignored, and a user
     * without a login name fails the assert.
     */
    public void setVariableResolverFactory( VariableResolverFactory factory ) {
        if ( factory != null ) {
            if ( userLoginName == null ) {
                User user = VariableResolverFactoryAwareUtil.getUserVariableValue( factory );
                userId = user.getId( );
                userLoginName = user.getLoginName( );
                Assert.hasText( userLoginName, "userLoginName is null or has zero length!" );
                userlanguageCode = user.getLanguageCode( );
            }

            if ( entityInfo == null ) {
                entityInfo = VariableResolverFactoryAwareUtil.getEntityInfo( factory );
            }
        }
    }

    public static String toUpper( @Param( "string" )
    String string ) {
        // Null and empty strings come back unchanged; toUpperCase uses the default locale.
        return StringUtils.isEmpty( string ) ? string : string.toUpperCase( );
    }

    public static String toLower( @Param( "string" )
    String string ) {
        return StringUtils.isEmpty( string ) ? string : string.toLowerCase( );
    }

    public static Boolean isNotNullNumber( @Param( "param" )
    String param ) {
        // Null and the literal "0" return false without parsing. Any other text is parsed as a
        // BigDecimal, and unparsable text such as "abc" surfaces as a BaseException.
        if ( param == null || "0".equals( param ) ) {
            return false;
        } else {
            try {
                BigDecimal paramValue = new BigDecimal( param );
                // compareTo ignores scale, so "0.00" also counts as zero and yields false, while
                // "0.01" yields true.
                if ( BigDecimal.ZERO.compareTo( paramValue ) == 0 ) {
                    return Boolean.FALSE;
                } else {
                    return Boolean.TRUE;
                }

            } catch ( NullPointerException e ) {
                throw new BaseException( e );
            } catch ( NumberFormatException e ) {
                throw new BaseException( e );

            }
        }
    }

    public static Boolean isNotNullNumber( @Param( "param" )
    BigDecimal param ) {
        // Routed through the String overload, so a null BigDecimal gives false, as does a zero
        // such as 0E+2.
        return isNotNullNumber( param == null ? (String) null : param.toString( ) );
    }

    public static Date toDate( @Param( "dateString" )
    String dateString ) {
        return DateResolutionUtil.toDate( dateString );
    }

    public static int yearsBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        // Joda counts whole years between the two instants in the default zone, so one day short
        // of a full year gives 0, and the result is negative when last precedes first. Joda treats
        // a null date as the current time.
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Years.yearsBetween( d1, d2 ).getYears( );
    }

    public static int monthsBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        // Partial months are dropped, and the result is negative when last is before first.
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Months.monthsBetween( d1, d2 ).getMonths( );
    }

    public static int daysBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        // Whole days only: two instants 23 hours apart give 0.
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Days.daysBetween( d1, d2 ).getDays( );
    }

    public static int weeksBetween( @Param( "first" )
    Date first, @Param( "last" )
    Date last ) {
        // Whole weeks only: 13 days apart gives 1, and 14 days apart gives 2.
        DateTime d1 = new DateTime( first );
        DateTime d2 = new DateTime( last );
        return Weeks.weeksBetween( d1, d2 ).getWeeks( );
    }

    public static String univ( @Param( "id" )
    String id, @Param( "languageCode" )
    String languageCode ) {
        // Resolves the universal-language id to its text in the given language.
        return EJBHelper.getInstance( ).getEjb( UniversalLanguageManager.class ).getValue( id, languageCode );
    }

    public static UnivParameter univParam( @Param( "univId" )
    String univId ) {
        // Same as the two-argument form with a null parameter array.
        return univParam( univId, null );
    }

    public static UnivParameter univParam( @Param( "univId" )
    String univId, @Param( "parameters" )
    Object[] parameters ) {
        // Only packs the id and parameters into a UnivParameter; no text is looked up here.
        return new UnivParameter( univId, parameters );
    }

    public static String displayName( @Param( "propertyId" )
    String propertyId, @Param( "propertyValue" )
    Object propertyValue, @Param( "langCode" )
    String langCode, @Param( "entityHolder" )
    BusinessEntityHolder< ? > entityHolder ) {
        // The manager resolves the display text of the property's value for that language and
        // entity.
        FieldTypeProviderManager manager = EJBHelper.getInstance( ).getEjb( FieldTypeProviderManager.class );
        return manager.getDisplayName( propertyId, propertyValue, langCode, entityHolder );
    }

    public static String formattedString( @Param( "propertyId" )
    String propertyId, @Param( "value" )
    Object value, @Param( "langCode" )
    String langCode, 
    @Param( "entityDescriptorId" )
    String entityDescriptorId ) throws ValueConversionException {
        // A null value returns null before any argument check, so propertyId and langCode are only
        // validated when there is a value to format.
        if ( value == null ) {
            return null;
        }

        Assert.notNull( propertyId, "propertyId must be not null!" );

        Assert.hasText( langCode, "langCode is null or has zero length!" );

        // propertyId is resolved as a path inside the descriptor named by entityDescriptorId; the
        // item's own id, not the path, is what conversion receives.
        BusinessEntityDescriptorItem item = EJBHelper.getInstance( ).getEjb( BusinessEntityManager.class )
                .getBusinessEntityItemByPath( entityDescriptorId, propertyId );

        Assert.notNull( item, "item descriptor '" + propertyId + "' not found!" );

        // Conversion runs in a WebdpConversionContext built from langCode, and a
        // ValueConversionException propagates to the rule.
        return EJBHelper.getInstance( ).getEjb( FieldTypeProviderManager.class )
                .convertPropertyValueToString( value, item.getId( ), entityDescriptorId, new WebdpConversionContext( langCode ) );
    }

    public static void throwError( @Param( "messageUnivId" )
    String messageUnivId, @Param( "messageParameters" )
    Object[] messageParameters ) {
        // Always throws: the univ id and its parameters become a failed ValidationResult carried
        // by a ValidationException.
        throw new ValidationException( new ValidationResult( messageUnivId, false, messageParameters ) );
    }

    public static void log( @Param( "logMsg" )
    String logMsg ) {
        RuleLogUtils.getRuleLogger( ).log( logMsg );
    }

    public static void log( @Param( "logMsg" )
    String logMsg, @Param( "logParameter" )
    Object logParameter ) {
        // Wraps the single parameter in a one-element array so it reaches the same logger call as
        // the array overload.
        log( logMsg, new Object[] { logParameter } );
    }

    public static void log( @Param( "logMsg" )
    String logMsg, @Param( "logParameters" )
    Object[] logParameters ) {
        RuleLogUtils.getRuleLogger( ).log( logMsg, logParameters );
    }
    
    public <T extends BusinessEntityHolder<?>> T instantiateEntity(@Param( "entityDescriptorId" ) String entityDescriptorId,
    		@Param( "fillStateAndTransitionFields") boolean fillStateAndTransitionFields) {
    	
    	// The entity is created with the stored userLoginName, so the resolver factory must have
    	// been applied first.
    	BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    	
    	BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
    	T entity = BusinessEntityUtils.createEntity( entityDescriptor, userLoginName );
        
    	// When requested, the state is set to the final node of the state machine's initial
    	// transition, and audited entities also record that transition as their last one. A
    	// missing machine or initial transition fails the asserts.
    	if (fillStateAndTransitionFields ) {
    		StateMachineManager smManager = EJBHelper.getInstance( ).getEjb( StateMachineManager.class );
            StateMachine sm = smManager.getStateMachine( entityDescriptor );
            Assert.notNull( sm, "Cannot find state machine for entity descriptor "+entityDescriptorId);
            Assert.notNull( sm.getInitialTransition( ), "Initial transition is not created in state machine "+sm.getReferenceName());
            
            entity.setState( sm.getInitialTransition().getFinalNode().getId() );
            
            if (entity instanceof AuditedEntityIntf) {
            	((AuditedEntityIntf)entity).setLastTransition( sm.getInitialTransition().getId() );            	
            }                    		
    	}
    	
    	return entity;    
        
    }
    
    public WSResult<TransitionExecutionResult> transition(
    		@Param( "entityDescriptorId" ) String entityDescriptorId,
    		@Param( "fieldName" ) String fieldName,
    		@Param( "fieldValue" ) Serializable fieldValue,
    		@Param( "transition" ) String transition,
    		@Param( "fieldParameters") Map<String,Serializable> fieldParameters) {
    	
    	
    	// A null fieldParameters map leaves the parameters empty; otherwise all its entries are
    	// copied into the parameters' field values. The transition runs under the stored login
    	// name and language code.
    	TransitionExecutionParameters params = new TransitionExecutionParameters(); 
    	
    	if (fieldParameters != null ) {
    		params.getFieldValues().putAll( fieldParameters );
    	}
    	
    	return  EJBHelper.getInstance( ).getEjb( WebdpWebServiceManager.class ).executeTransition( entityDescriptorId, fieldName, fieldValue, transition, userLoginName,userlanguageCode,params ); 
    	 
    }
    
    public static CodeElement getCodeElementData( @Param( "propertyId" )
    String propertyId, @Param( "entityHolder" )
    BusinessEntityHolder< ? > entityHolder ) {
        // The holder is required; its descriptor id and class select the descriptor.
        Assert.notNull( entityHolder );

        CodeListManager codeListManager = EJBHelper.getInstance( ).getEjb( CodeListManager.class );
        BusinessEntityManager businessEntityManager = EJBHelper.getInstance( ).getEjb( BusinessEntityManager.class );

        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityByIdOrClass( entityHolder.getBusinessEntityDescriptorId( ), entityHolder.getClass( ) );
        Assert.notNull( entityDescriptor, "entityDescriptor descriptor '" + entityDescriptor + "' not found!" );

        // propertyId is treated as a path inside that descriptor, and an unknown path fails the
        // assert.
        BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath( entityDescriptor, propertyId );

        Assert.notNull( item, "item descriptor '" + propertyId + "' not found!" );

        try {
            // The property is read by path, and any exception from here to the lookup is wrapped
            // in a BaseException.
            Object propertyValue = BeanUtils.getProperty( entityHolder, propertyId, true );

            if ( propertyValue != null ) {
                // Only code-base fields with a CodeBaseFieldDescriptor produce a code element;
                // other field types and null values return null. The element is found by the code
                // base code, the value's string form and the entity's business module id, and is
                // returned through BeanUtils.deepCloneBean.
                if ( FieldType.CodeBaseField.name( ).equals( item.getFieldType( ) ) && item.getDescriptor( ) instanceof CodeBaseFieldDescriptor ) {
                    CodeBaseFieldDescriptor desc = (CodeBaseFieldDescriptor) item.getDescriptor( );
                    CodeElement codeElement = codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode( desc.getCodeBaseCode( ), propertyValue.toString( ),
                    		entityDescriptor.getBusinessModuleEntity().getId());

                    return (CodeElement) BeanUtils.deepCloneBean( codeElement );
                }
                return null;
            } else {
                return null;
            }
        } catch ( Exception e ) {
            throw new BaseException( e );
        }
    }

    public static Collection< User > getOnlineUsers() {
        return EJBHelper.getInstance( ).getEjb( UserManager.class ).getOnlineUsers( );
    }

    /**
     * Asks the user manager whether the given login name is currently online.
     */
    public static boolean isOnlineUser( @Param( "loginName" )
    String loginName ) {
        return EJBHelper.getInstance( ).getEjb( UserManager.class ).isOnline( loginName );
    }
    
    /**
     * Field-verification switches live per property in entityInfo; this method and the next two
     * read or set them, and disabling stores false.
     */
    public boolean isFieldVerificationDisabled(String propertyId){
    	Assert.notNull(entityInfo , "entityInfo must be not null!");
    	
    	return entityInfo.isFieldVerificationDisabled( propertyId );
    }
    
    public void disableFieldVerification(String propertyId){
    	Assert.notNull( entityInfo, "entityInfo must be not null!" );
    	
    	entityInfo.setFieldVerificationState( propertyId, false );
    }
    
    public void enableFieldVerification(String propertyId){
    	Assert.notNull( entityInfo, "entityInfo must be not null!" );

    	entityInfo.setFieldVerificationState( propertyId, true );
    }

    /**
     * Same as the field switches above, but for the separate event-field switches kept in
     * entityInfo.
     */
    public boolean isEventFieldVerificationDisabled(String propertyId){
    	Assert.notNull(entityInfo , "entityInfo must be not null!");
    	
    	return entityInfo.isEventFieldVerificationDisabled( propertyId );
    }
    
    public void disableEventFieldVerification(String propertyId){
    	Assert.notNull( entityInfo, "entityInfo must be not null!" );
    	
    	entityInfo.setEventFieldVerificationState( propertyId, false );
    }
    
    public void enableEventFieldVerification(String propertyId){
    	Assert.notNull( entityInfo, "entityInfo must be not null!" );

    	entityInfo.setEventFieldVerificationState( propertyId, true );
    }
    
    /**
     * An entity without an id returns false without a query. Otherwise the method counts events
     * that point back to this entity and match the optional filter text; any count above zero
     * means true.
     */
    public boolean existsEvent(@Param("entity") BusinessEntityHolder<?> entity, @Param("filterString") String filterString) {
    	Assert.notNull(entity, "entity must be not null!");
    	Assert.notNull(entity.getBusinessEntityDescriptorId(), "entity descriptor id must be not null!");
    	
    	if (entity.getId() == null) {
    		return false;
    	}
    	
    	BusinessEntityManager businessEntityService = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    	// Events are queried under the descriptor registered for EventEntity, not the caller's
    	// entity descriptor.
    	String eventDescriptorId = businessEntityService.getBusinessEntity(EventEntity.class).getId();

    	List<Filter> eventFilters = createEventFilters(filterString, entity.getId(), entity.getBusinessEntityDescriptorId());

    	// The count runs in the current user's context, built from the fields set by
    	// setVariableResolverFactory.
    	DataSourceContext context = new DataSourceContext(userId, userlanguageCode);
    	int eventCounter = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).count(
    			"id", eventDescriptorId, eventFilters, null, null, context
    			);
    	
    	return eventCounter > 0;
	}
    
    /**
     * The id and descriptor equality filters are always present; a non-empty filterString adds a
     * third filter, hence the initial capacity of 3. The id is compared in its string form.
     */
    private List<Filter> createEventFilters(String filterString, Object mainEntityId, String mainEntityDescriptorId) {    	
    	List<Filter> filters = new ArrayList<Filter>(3);
    	
    	filters.add(new Compare.Equal("mainEntityId", mainEntityId.toString() ));
    	filters.add(new Compare.Equal("mainEntityDescrId", mainEntityDescriptorId ));
    	
    	if (StringUtils.isNotEmpty( filterString )) {
    		filters.add(new FilterStringHolder(filterString));
    	}

    	return filters;
    }
    
    /**
     * A new SimpleDateFormat is built for each call, using the default locale and zone; an invalid
     * pattern makes its constructor throw IllegalArgumentException.
     */
    public static String formatDate(@Param("date") Date date, @Param("pattern") String pattern) {
    	Assert.notNull(pattern, "pattern must be not null!");
    	Assert.notNull(date, "date must be not null!");
    	
    	return new SimpleDateFormat(pattern).format(date);
    }
}
