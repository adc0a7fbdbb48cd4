/*
 * Converts field values between strings, typed Java values, localized display text and spreadsheet
 * export cells, and builds decision-table variables, for each of the basic field types. Every
 * public method branches on the FieldType passed to the constructor, so one instance serves
 * exactly one type. Manager beans (code lists, business entities, state machines, localized texts)
 * are fetched from EJBHelper on each call rather than held in fields. The default-value methods
 * form a pair: getDefaultValue parses the stored default string into a typed value, and
 * convertToDefaultValue turns a typed value back into that string. The display methods share the
 * getUniv and code-element helpers at the bottom.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConverter;
import hu.pridatra.webdp.api.entityFilter.EntityFilterValidatorValueConverter;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider;
import hu.pridatra.webdp.api.fieldtypeprovider.impl.AbstractBasicFieldTypeProvider;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext;
import hu.pridatra.webdp.api.listcontentexport.ListExportDateValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportNumberValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.systemproperty.DateResolutionUtil;
import hu.pridatra.webdp.api.systemproperty.SysDateUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.time.TimePrecisionUtil;
import hu.pridatra.webdp.api.univ.UniversalLanguageHelper;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.usernamefield.UsernameFieldManager;
import hu.pridatra.webdp.ejb.listcontentexport.XlsxExportUtil;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseCodeSettable;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor.CodeElementDisplayMode;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.pivot.CalculationType;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.CodeElementUtil;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.DateBusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.MultiselectBusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.model.rule.decisiontable.model.VariableType;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CodeElementMultiselectUtil;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

/**
 * {@link FieldTypeProvider} implementation for default behavior and basic field types
 */
public class BasicFieldTypeProvider extends AbstractBasicFieldTypeProvider implements FieldTypeProvider
{

	public BasicFieldTypeProvider( FieldType fieldType )
	{
		// The field type held by the superclass is what getFieldType() returns; every type check
		// in this class compares against it.
		super( fieldType );
	}

	protected CodeListManager getCodeListManager()
	{
		// Looked up through EJBHelper on every call instead of being cached. Being protected, a
		// subclass can supply a different manager.
		return (CodeListManager) EJBHelper.getInstance().getEjb( CodeListManager.class );
	}

	protected BusinessEntityManager getBusinessEntityManager()
	{
		return (BusinessEntityManager) EJBHelper.getInstance().getEjb( BusinessEntityManager.class );
	}

	protected StateMachineManager getStateMachineManager()
	{
		return (StateMachineManager) EJBHelper.getInstance().getEjb( StateMachineManager.class );
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#createItemDescriptorDescriptor(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor, hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem)
	 */
	@Override
	public ItemDescriptor createItemDescriptorDescriptor( BusinessEntityDescriptor entityDescriptor, BusinessEntityDescriptorItem item )
	{
		// The descriptor is built by the helper from the entity, the item and this provider's
		// field type.
		return BasicDescriptorItemUtil.createItemDescriptorDescriptor( entityDescriptor, item, getFieldType() );
	}
	
	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#canExistAsDynamicField(hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider.FieldOrigin)
	 */
	@Override
	public boolean canExistAsDynamicField( FieldOrigin fieldOrigin )
	{
		// Relation, state and coordinate fields can never be dynamic. A password field is refused
		// only when the origin is FIELD_DESCRIPTOR. For example, PasswordField with any other
		// origin gives true, and PasswordField with FIELD_DESCRIPTOR gives false.
		return ( !FieldType.RelationField.equals( getFieldType() ) && !FieldType.StateField.equals( getFieldType() ) && 
				 !FieldType.CoordinateField.equals( getFieldType() ) &&
				 ( !FieldType.PasswordField.equals( getFieldType() )  || !FieldOrigin.FIELD_DESCRIPTOR.equals( fieldOrigin ) ) );
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getValueConverter()
	 */
	@Override
	public ValueConverter getValueConverter()
	{
		// The factory picks the converter from the field type alone, so it ignores any descriptor
		// settings.
		return BasicValueConverterFactory.getValueConverter( getFieldType() );
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#isUseable()
	 */
	@Override
	public boolean isUseable()
	{
		return getFieldType().isUseable();
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#fieldValueFromString(java.lang.String, hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Object fieldValueFromString( String stringValue, BusinessEntityDescriptorItem item ) throws ValueConversionException
	{
		// An empty string becomes null before any type check, so no branch below sees an empty
		// value.
		if( StringUtils.isEmpty( stringValue ) )
		{
			return null;
		}
		if( FieldType.BooleanField.equals( getFieldType() ) )
		{
			// The match ignores case, so "TRUE" and "False" are accepted. Anything else, such as
			// "yes", throws.
			if( "true".equalsIgnoreCase( stringValue ) )
			{
				return true;
			}
			if( "false".equalsIgnoreCase( stringValue ) )
			{
				return false;
			}
			throw new ValueConversionException( "Cannot convert column value '" + stringValue + "' to boolean value! " + "The convertable values are 'true' and 'false'." );
		}
		if( FieldType.CodeBaseField.equals( getFieldType() ) )
		{
			// Only this branch trims. The trimmed value is what gets returned when the code base
			// is missing or neither enum-based nor numeric.
			stringValue = stringValue.trim();
			CodeBase codeBase = getCodeListManager().getCodeBaseByDescriptorItem( item );
			if( codeBase != null )
			{
				// For enum-based code bases the text must match an enum constant name exactly,
				// case included; otherwise the IllegalArgumentException from Enum.valueOf is
				// wrapped.
				if( codeBase.isEnumBased() && Enum.class.isAssignableFrom( codeBase.getEnumClass() ) )
				{
					try
					{
						return Enum.valueOf( codeBase.getEnumClass(), stringValue );
					}
					catch( IllegalArgumentException e )
					{
						throw new ValueConversionException( "Cannot convert string value to enum constant! The enum class "
								                            + codeBase.getEnumClass().getName() + " doesn't contain the enum constant '" + 
								                            stringValue + "'.", e );
					}
				}
				else if( codeBase.getFieldType() == CodeBase.CodeBaseFieldType.IntegerNumberField )
				{
					// For numeric code bases the value is parsed like a plain integer or number
					// field, with the same space and comma handling.
					return stringToInteger( stringValue );
				}
				else if( codeBase.getFieldType() == CodeBase.CodeBaseFieldType.NumberField )
				{
					return stringToBigDecimal( stringValue );
				}
			}
			return stringValue;
		}
		if( FieldType.MultiselectCodeBaseField.equals( getFieldType() ) )
		{
			// Ids are split on commas, trimmed, blank entries dropped, and each id wrapped in
			// double quotes. For example, " A, ,B" gives "\"A\",\"B\"". If no id remains, as with
			// " , ", the result is null.
			String[] codeElementIds = stringValue.split( "," );
			StringBuilder sb = new StringBuilder();
			int counter = 0;
			for( String id : codeElementIds )
			{
				if( id == null || !StringUtils.isNotEmpty( id = id.trim() ) )
				{
					continue;
				}
				if( counter > 0 )
				{
					sb.append( "," );
				}
				sb.append( "\"" ).append( id ).append( "\"" );
				++counter;
			}
			return ( sb.length() == 0 ) ? null : sb.toString();
		}
		if( FieldType.IdentityField.equals( getFieldType() ) )
		{
			try
			{
				// Unlike the integer and number helpers, spaces are not stripped here, so "1 000"
				// fails.
				return Long.parseLong( stringValue );
			}
			catch( NumberFormatException e )
			{
				throw new ValueConversionException( "Cannot convert column value '" + stringValue + "' to long value!", e );
			}
		}
		if( FieldType.DateField.equals( getFieldType() ) )
		{
			// The descriptor is cast without a type check. A missing descriptor or resolution
			// falls back to SEC.
			DateFieldDescriptor descriptor = (DateFieldDescriptor) item.getDescriptor();
			DateResolution resolution = ( descriptor == null || descriptor.getResolution() == null ) ? DateResolution.SEC : descriptor.getResolution();
			ValueConversionException e = null;
			try
			{
				// The resolution's default format is tried first, then its display format if the
				// two differ. The resulting message lists whichever formats were tried.
				return new SimpleDateFormat( resolution.getDefaultDateFormat() ).parse( stringValue );
			}
			catch( ParseException e1 )
			{
				if( !resolution.getDefaultDateFormat().equals( resolution.getDateFormat() ) )
				{
					try
					{
						return new SimpleDateFormat( resolution.getDateFormat() ).parse( stringValue );
					}
					catch( ParseException e2 )
					{
						e = new ValueConversionException( "Cannot convert column value '" + stringValue + "' to Date! The expected formats are '"
								+ resolution.getDefaultDateFormat() + "' and '" + resolution.getDateFormat() + "'.", e2 );
					}
				}
				else
				{
					e = new ValueConversionException( "Cannot convert column value '" + stringValue + "' to Date! The expected format is '" + resolution.getDefaultDateFormat() + "'.", e1 );
				}
				if( e != null )
				{
					throw e;
				}
			}
			return stringValue;
		}
		if( FieldType.NumberField.equals( getFieldType() ) || FieldType.PercentageField.equals( getFieldType() ) )
		{
			return stringToBigDecimal( stringValue );
		}
		if( FieldType.IntegerNumberField.equals( getFieldType() ) )
		{
			return stringToInteger( stringValue );
		}
		// A to-many relation cannot be set from a string, so it throws. Other relation kinds give
		// null. A relation field whose descriptor is not a RelationFieldDescriptor falls through
		// and returns the raw string.
		if( FieldType.RelationField.equals( getFieldType() ) && item.getDescriptor() instanceof RelationFieldDescriptor )
		{
			RelationFieldDescriptor descriptor = (RelationFieldDescriptor) item.getDescriptor();
			if( RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType( descriptor.getRelationType() ) )
			{
				throw new ValueConversionException( descriptor.getRelationType() + " relation is not supported!" );
			}
			return null;
		}
		// Every other field type returns the input unchanged and untrimmed.
		return stringValue;
	}

	private Object stringToInteger( String stringValue ) throws ValueConversionException
	{
		try
		{
			// Spaces are removed as grouping separators: "1 234" becomes 1234. Commas are kept, so
			// "1,234" fails, as does any value outside the int range.
			return Integer.parseInt( stringValue.replace( " ", "" ) );
		}
		catch( NumberFormatException e )
		{
			throw new ValueConversionException( "Cannot convert column value '" + stringValue + "' to Integer!", e );
		}
	}

	private Object stringToBigDecimal( String stringValue ) throws ValueConversionException
	{
		try
		{
			// Spaces are removed and a comma is treated as the decimal separator: "1 234,5"
			// becomes 1234.5. A value with both separators, such as "1,234.5", becomes "1.234.5"
			// and fails.
			return new BigDecimal( stringValue.replace( " ", "" ).replace( ",", "." ) );
		}
		catch( NumberFormatException e )
		{
			throw new ValueConversionException( "Cannot convert column value '" + stringValue + "' to BigDecimal!", e );
		}
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#convertPropertyValueToString(java.lang.Object, hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, java.lang.String, hu.pridatra.webdp.util.context.WebdpConversionContext)
	 */
	@Override
	public String convertPropertyValueToString( Object fieldValue, BusinessEntityDescriptorItem item, String mainEntityDescriptorId, WebdpConversionContext context ) throws ValueConversionException
	{
		// Null maps to null for every field type. Values of unexpected Java types skip their
		// branch and end at toString() below.
		if( fieldValue == null )
		{
			return null;
		}
		// Fetched once per call and passed into each helper, even for branches that do not
		// translate anything.
		UniversalLanguageManager univManager = (UniversalLanguageManager) EJBHelper.getInstance().getEjb( UniversalLanguageManager.class );
		if( FieldType.UnivField.equals( getFieldType() ) || FieldType.UnivLongField.equals( getFieldType() ) )
		{
			// A univ field may hold either a UniversalLanguage or its id as a string. Both are
			// resolved to text in the context's language.
			if( fieldValue instanceof UniversalLanguage )
			{
				return getUniv( ( (UniversalLanguage) fieldValue ).getId(), context.getLanguageCode(), univManager );
			}
			if( fieldValue instanceof String )
			{
				return getUniv( (String) fieldValue, context.getLanguageCode(), univManager );
			}
		}
		else if( FieldType.CodeBaseField.equals( getFieldType() ) )
		{
			// The element is resolved from either a CodeElement or a stored code. The display mode
			// comes from the descriptor and the context and can be null; it is passed on as is.
			CodeElement codeElement = getCodeElement( fieldValue, item );
			CodeElementDisplayMode codeElementDisplayMode = getCodeElementDisplayMode( fieldValue, item, context );
			return convertCodeElementToString( codeElement, codeElementDisplayMode, context, univManager );
		}
		else if( FieldType.MultiselectCodeBaseField.equals( getFieldType() ) )
		{
			List<CodeElement> codeElements = null;
			// Three input forms are accepted: an array, a collection (an unchecked cast, so its
			// elements are assumed to be CodeElements), or a stored string parsed against the
			// item's code base. The true flag is the one getDisplayName sets only when a value
			// contains a double quote.
			if( fieldValue instanceof CodeElement[] )
			{
				codeElements = Arrays.asList( (CodeElement[]) fieldValue );
			}
			else if( fieldValue instanceof Collection<?> )
			{
				codeElements = new ArrayList<>( (Collection<CodeElement>) fieldValue );
			}
			else if( fieldValue instanceof String && item.getDescriptor() instanceof MultiSelectCodeBaseFieldDescriptor )
			{
				CodeBase codeBase = getCodeListManager().getCodeBaseByDescriptorItem( item );
				if( codeBase != null )
				{
					codeElements = CodeElementUtil.getCodeElements( codeBase, (String) fieldValue, true );
				}
			}
			// Display names are joined with commas and no spaces, for example "Red,Blue". An empty
			// or unresolved list falls through to toString() at the end.
			if( codeElements != null && !codeElements.isEmpty() )
			{
				StringBuilder stringBuilder = new StringBuilder();
				for( Iterator<CodeElement> iterator = codeElements.iterator(); iterator.hasNext(); )
				{
					stringBuilder.append( getUniv( iterator.next().getDisplayNameUniv(), context.getLanguageCode(), univManager ) );
					if( iterator.hasNext() )
					{
						stringBuilder.append( "," );
					}
				}
				return stringBuilder.toString();
			}
		}
		else if( FieldType.BooleanField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof Boolean )
			{
				// True and false each map to their own fixed text id, translated into the context
				// language.
				return ( (Boolean) fieldValue ).booleanValue() ? getUniv( "wdp/1210", context.getLanguageCode(), univManager ) : getUniv( "wdp/1220", context.getLanguageCode(), univManager );
			}
		}
		else if( FieldType.BusinessEntityField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof String )
			{
				// The string is a business entity descriptor id. An unknown id falls through to
				// toString().
				BusinessEntityDescriptor descriptor = ( (BusinessEntityManager) EJBHelper.getInstance().getEjb( BusinessEntityManager.class ) ).getBusinessEntityById( (String) fieldValue );
				if( descriptor != null )
				{
					return getUniv( descriptor.getNameUniv(), context.getLanguageCode(), univManager );
				}
			}
		}
		else if( FieldType.DateField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof Date )
			{
				// Dates are formatted with the resolution's display format, falling back to SEC.
				// fieldValueFromString accepts both this format and the default format, so the
				// output can be read back in.
				DateResolution resolution = item.getDescriptor() == null ? null : ( (DateFieldDescriptor) item.getDescriptor() ).getResolution();
				if( resolution == null )
				{
					resolution = DateResolution.SEC;
				}
				return new SimpleDateFormat( resolution.getDateFormat() ).format( fieldValue );
			}
		}
		else if( FieldType.NumberField.equals( getFieldType() ) || FieldType.IntegerNumberField.equals( getFieldType() ) || FieldType.PercentageField.equals( getFieldType() ) )
		{
			// For percentage fields a BigDecimal is multiplied by
			// PercentageFieldDescriptor.MULTIPLICAND before formatting, and " %" is appended
			// afterwards. Integer and plain number fields go to the converter unchanged, with the
			// item's descriptor deciding the pattern.
			String valueAsString = (String) new NumberValueConverter().convert( ( FieldType.PercentageField.equals( getFieldType() ) && fieldValue instanceof BigDecimal ) ? ( (BigDecimal) fieldValue )
					.multiply( PercentageFieldDescriptor.MULTIPLICAND ) : fieldValue, fieldValue.getClass(), String.class, item.getDescriptor(), context );
			if( FieldType.PercentageField.equals( getFieldType() ) && fieldValue != null )
			{
				valueAsString = valueAsString + " %";
			}
			return valueAsString;
		}
		else if( FieldType.StateField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof String )
			{
				// States are searched among those of the main entity descriptor when one is given,
				// otherwise those of the item's own descriptor. The first element whose reference
				// name equals the value wins. An unknown name falls through to toString().
				StateMachineEntityDataManager manager = (StateMachineEntityDataManager) EJBHelper.getInstance().getEjb( StateMachineEntityDataManager.class );
				// look up the state's CodeElement by its reference name
				CodeElement state = null;
				for( CodeElement element : manager.getAllStateMachineStates( mainEntityDescriptorId == null ? item.getBusinessEntityDescriptor().getId() : mainEntityDescriptorId, null ) )
				{
					if( element.getReferenceName().equals( fieldValue ) )
					{
						state = element;
						break;
					}
				}
				if( state != null )
				{
					// The display mode is null when the descriptor is not a
					// CodeBaseFieldDescriptor or the context's display type is neither LIST nor
					// FORM. In that case state fields use icon plus display name.
					CodeElementDisplayMode codeElementDisplayMode = getCodeElementDisplayMode( fieldValue, item, context );
					if( codeElementDisplayMode == null )
					{
						codeElementDisplayMode = CodeElementDisplayMode.ICON_DISPLAY_NAME;
					}
					return convertCodeElementToString( state, codeElementDisplayMode, context, univManager );
				}
			}
		}
		else if( FieldType.TransitionField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof String )
			{
				// The transition is looked up by id in the state machine of the item's own
				// descriptor. A missing machine, transition or name text falls through to
				// toString().
				StateMachine stateMachine = ( (StateMachineManager) EJBHelper.getInstance().getEjb( StateMachineManager.class ) ).getStateMachine( item.getBusinessEntityDescriptor(), null );
				if( stateMachine != null )
				{
					StateMachineTransition transition = stateMachine.getTransition( (String) fieldValue );
					if( transition != null && transition.getNameUniv() != null )
					{
						return getUniv( transition.getNameUniv(), context.getLanguageCode(), univManager );
					}
				}
			}
		}
		else if( FieldType.TimeField.equals( getFieldType() ) )
		{
			if( fieldValue instanceof BigDecimal )
			{
				// The descriptor is cast to TimeFieldDescriptor, and its precision decides how the
				// BigDecimal is rendered as time text.
				return TimePrecisionUtil.getTimeString( (BigDecimal) fieldValue, ( (TimeFieldDescriptor) item.getDescriptor() ).getPrecision() );
			}
		}
		else if( FieldType.UsernameField.equals( getFieldType() ) )
		{
			// This branch returns whatever the username manager gives for the value's string form,
			// and does not fall back to toString().
			return ( (UsernameFieldManager) EJBHelper.getInstance().getEjb( UsernameFieldManager.class ) ).getUsernameFieldValue( fieldValue.toString(), context.getLanguageCode() );
		}
		// This is the fallback for every other type and for values whose type did not match their
		// branch.
		return fieldValue.toString();
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getListExportValue(java.io.Serializable, hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, java.lang.String, hu.pridatra.webdp.util.context.WebdpConversionContext, hu.pridatra.webdp.api.listcontentexport.AbstractExportContext.ExportType)
	 */
	@Override
	public ListExportPropertyValue getListExportValue( Serializable fieldValue, BusinessEntityDescriptorItem item, String mainEntityDescriptorId, WebdpConversionContext context, AbstractExportContext.ExportType exportType )
			throws ValueConversionException
	{
		// Typed cells are produced only for XLSX exports. Every other export type, and any XLSX
		// case that declines a typed cell, gets the localized string built at the end.
		if( AbstractExportContext.ExportType.XLSX_EXPORT.equals( exportType ) )
		{
			boolean useNumberValue = false;
			if( FieldType.NumberField.equals( getFieldType() ) || FieldType.IntegerNumberField.equals( getFieldType() ) )
			{
				// Integer fields always use a number cell. Number fields do so only when
				// XlsxExportUtil accepts the BigDecimal; otherwise the value is exported as text.
				useNumberValue = FieldType.IntegerNumberField.equals( getFieldType() ) || XlsxExportUtil.canUseNumberFormattedCell((BigDecimal) fieldValue);
				if( useNumberValue )
				{
					// With a pattern from the descriptor, the cell carries that number format.
					// Without one, it carries the raw value and its Java type.
					String numberFormat = NumberValueConverter.getPattern( item.getDescriptor() );
					if( numberFormat != null )
					{
						return new ListExportNumberValue( (Number) fieldValue, getFieldJavaType( item ), numberFormat );
					}
					return new ListExportPropertyValue( fieldValue, getFieldJavaType( item ) );
				}
			}
			else if( FieldType.PercentageField.equals( getFieldType() ) )
			{
				// A null percentage counts as numeric. The check uses the scaled value, but the
				// cell keeps the unscaled number, and the percent sign is added to the format
				// pattern rather than to the value.
				useNumberValue = fieldValue == null || XlsxExportUtil.canUseNumberFormattedCell(((BigDecimal)fieldValue).multiply( PercentageFieldDescriptor.MULTIPLICAND ));
				if( useNumberValue )
				{
					String numberFormat = NumberValueConverter.getPattern( item.getDescriptor() );
					if( numberFormat != null )
					{
						numberFormat +=" %";
						return new ListExportNumberValue( (Number) fieldValue, getFieldJavaType( item ), numberFormat );
					}
					return new ListExportPropertyValue( fieldValue, getFieldJavaType( item ) );
				}
			}
			else if( FieldType.IdentityField.equals( getFieldType() ) )
			{
				// The value is cast to Long. When it fits a number cell it is formatted with the
				// pattern from buildPattern(0, 0); otherwise it falls through to the string form.
				useNumberValue =XlsxExportUtil.canUseNumberFormattedCell(((Long)fieldValue));
				if( useNumberValue )
				{
					return new ListExportNumberValue( (Number) fieldValue, getFieldJavaType( item ), NumberValueConverter.buildPattern( 0, 0 ) );
				}
			}
			else if( FieldType.TimeField.equals( getFieldType() ) )
			{
			    // Time values always become number cells, with a format taken from the
			    // descriptor's precision and no range check.
			    String timeFormat = TimePrecisionUtil.getTimeFormat( ( (TimeFieldDescriptor) item.getDescriptor() ).getPrecision() );
                return new ListExportNumberValue( (Number) fieldValue, getFieldJavaType( item ), timeFormat );				
			}
			else if( FieldType.DateField.equals( getFieldType() ) )
			{
				// Uses the same SEC fallback and display format as convertPropertyValueToString,
				// so the text and XLSX exports show the same pattern.
				DateResolution resolution = item.getDescriptor() == null ? null : ( (DateFieldDescriptor) item.getDescriptor() ).getResolution();
				if( resolution == null )
				{
					resolution = DateResolution.SEC;
				}
				return new ListExportDateValue( (Date) fieldValue, resolution.getDateFormat() );
			}
			else if( FieldType.BooleanField.equals( getFieldType() ) )
			{
				return new ListExportPropertyValue( (Boolean) fieldValue, Boolean.class );
			}
			
			

		}
		// Covers non-XLSX exports, the remaining field types, and numbers rejected by
		// canUseNumberFormattedCell. The cell is always typed as String.
		return new ListExportPropertyValue( convertPropertyValueToString( fieldValue, item, mainEntityDescriptorId, context ), String.class );
	}

	protected final String getUniv( String univId, String language, UniversalLanguageManager univManager )
	{
		// A null text id gives null instead of reaching the manager. The method is final, so
		// subclasses share this lookup.
		if( univId == null )
		{
			return null;
		}
		return univManager.getValue( univId, language );
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getDefaultVariableTypeForFieldType(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem)
	 */
	@Override
	public VariableType getDefaultVariableTypeForFieldType( BusinessEntityDescriptorItem item )
	{
		// Delegates to the decision-table helper with this provider's field type.
		return BasicDecisionTableUtil.getDefaultVariableTypeForFieldType( getFieldType(), item );
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#createNewVariable(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem)
	 */
	@Override
	public BusinessEntityDescriptorItemVariable createNewVariable( BusinessEntityDescriptorItem item )
	{
		BusinessEntityDescriptorItemVariable result;
		if( FieldType.DateField.equals( getFieldType() ) )
		{
			// Date variables copy the descriptor's resolution, which may itself be null, and only
			// when the descriptor really is a DateFieldDescriptor. Every variable is keyed by the
			// id of the item's owning descriptor.
			result = new DateBusinessEntityDescriptorItemVariable( item.getBusinessEntityDescriptor().getId() );
			if( item.getDescriptor() instanceof DateFieldDescriptor )
			{
				( (DateBusinessEntityDescriptorItemVariable) result ).setResolution( ( (DateFieldDescriptor) item.getDescriptor() ).getResolution() );
			}
		}
		else if( FieldType.MultiselectCodeBaseField.equals( getFieldType() ) )
		{
			result = new MultiselectBusinessEntityDescriptorItemVariable( item.getBusinessEntityDescriptor().getId() );
		}
		else
		{
			result = new BusinessEntityDescriptorItemVariable( item.getBusinessEntityDescriptor().getId() );
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#isMultiSelectOperator(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, hu.pridatra.webdp.model.rule.decisiontable.model.Variable, hu.pridatra.webdp.model.rule.decisiontable.model.Operator)
	 */
	@Override
	public boolean isMultiSelectOperator( BusinessEntityDescriptorItem item, Variable variable, Operator operator )
	{
		// True only for the CONTAINS and NOT_CONTAINS operators on code base, state and business
		// entity fields. Item and variable play no part in the decision.
		return ( FieldType.CodeBaseField.equals( getFieldType() ) || FieldType.StateField.equals( getFieldType() ) ||
				 FieldType.BusinessEntityField.equals( getFieldType() ) ) && ( Operator.CONTAINS.equals( operator ) || Operator.NOT_CONTAINS.equals( operator ) );
	}
	
	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#createEntityFilterValidatorValueConverter()
	 */
	@Override
	public EntityFilterValidatorValueConverter createEntityFilterValidatorValueConverter()
	{
		// A new converter is created on each call.
		return new BasicEntityFilterValidatorValueConverter();
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#createFilterExpression(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, hu.pridatra.webdp.model.rule.decisiontable.model.Condition, java.lang.String)
	 */
	@Override
	public Pair<Expression, Map<String, Object>> createFilterExpression( BusinessEntityDescriptorItem item, Condition condition, String parameterPrefix )
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getDisplayName(java.lang.String, java.lang.Object, java.lang.String, hu.pridatra.webdp.model.common.BusinessEntityHolder)
	 */
	@Override
	public String getDisplayName( String propertyId, Object propertyValue, String langCode, BusinessEntityHolder<?> entityHolder )
	{
		// Null maps to null. Otherwise the item is resolved from the holder's descriptor (by id or
		// by class) and the property path. An unresolved item falls through to the raw string.
		if( propertyValue == null )
		{
			return null;
		}
		BusinessEntityManager manager = (BusinessEntityManager) EJBHelper.getInstance().getEjb( BusinessEntityManager.class );
		BusinessEntityDescriptor entity = manager.getBusinessEntityByIdOrClass( entityHolder.getBusinessEntityDescriptorId(), entityHolder.getClass() );
		BusinessEntityDescriptorItem item = manager.getBusinessEntityItemByPath( entity, propertyId );
		UniversalLanguageManager univManager = (UniversalLanguageManager) EJBHelper.getInstance().getEjb( UniversalLanguageManager.class );

		// The field type is compared by enum name, because the item stores it as a string. The
		// element is found by code base code, value and module id; if it is not found, later
		// checks still run.
		if( item != null && FieldType.CodeBaseField.name().equals( item.getFieldType() ) && item.getDescriptor() instanceof CodeBaseFieldDescriptor )
		{
			CodeBaseFieldDescriptor desc = (CodeBaseFieldDescriptor) item.getDescriptor();
			CodeElement codeElement = getCodeListManager().getCodeElementByCodeBaseCodeAndCodeElementCode( desc.getCodeBaseCode(), propertyValue.toString(), entity.getBusinessModuleEntity().getId() );
			if( codeElement != null )
			{
				return univManager.getValue( codeElement.getDisplayNameUniv(), langCode );
			}
		}
		if( item != null && FieldType.MultiselectCodeBaseField.name().equals( item.getFieldType() ) )
		{
			String value = propertyValue.toString();
			CodeBase codeBase = getCodeListManager().getCodeBaseByDescriptorItem( item );
			// The value is parsed as quoted ids only when it contains a double quote. The result
			// is returned even if no elements matched.
			List<CodeElement> codeElements = CodeElementUtil.getCodeElements( codeBase, value, value.contains( "\"" ) );
			return CodeElementMultiselectUtil.getDisplayValueInViewMode( codeElements, langCode, CodeBaseFieldDescriptor.CodeElementDisplayMode.DISPLAY_NAME, false );
		}
		if( item != null && FieldType.StateField.name().equals( item.getFieldType() ) )
		{
			// The state machine of the resolved entity is asked for the node named by the value. A
			// missing node falls through to the raw string.
			StateMachineNode state = ( (StateMachineManager) EJBHelper.getInstance().getEjb( StateMachineManager.class ) ).getStateMachine( entity, null ).getNode( propertyValue.toString() );
			if( state != null )
			{
				return univManager.getValue( state.getNameUniv(), langCode );
			}
		}
		else if( item != null && FieldType.BusinessEntityField.name().equals( item.getFieldType() ) )
		{
			// Uses the descriptor's display name text, while convertPropertyValueToString uses its
			// name text for the same field type.
			BusinessEntityDescriptor entityDescr = manager.getBusinessEntityById( propertyValue.toString() );
			if( entityDescr != null )
			{
				return univManager.getValue( entityDescr.getDisplayNameUniv(), langCode );
			}
		}
		// This is the fallback for other field types and for lookups that found nothing.
		return propertyValue.toString();
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getDefaultValue(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, hu.pridatra.webdp.util.context.WebdpConversionContext)
	 */
	@Override
	public Object getDefaultValue( BusinessEntityDescriptorItem item, WebdpConversionContext context ) throws ValueConversionException
	{
		Class<?> javaFieldType = getFieldJavaType( item );
		String originalValue = item.getDefaultValue();
		// A date field set to use the system date counts as having a default even when the stored
		// default string is empty. Its descriptor is cast without a type check.
		boolean hasDefaultValue = StringUtils.isNotEmpty( originalValue ) || ( FieldType.DateField.equals( getFieldType() ) && ( (DateFieldDescriptor) item.getDescriptor() ).isUseSysdateAsDefault() );
		Object convertedValue = null;
		if( item != null && hasDefaultValue )
		{
			switch( getFieldType() )
			{
				case NumberField:
				case IntegerNumberField:
				case PercentageField:
				case TimeField:
				case IdentityField:
					// Numeric types are built through the Java type's String constructor: for
					// example "12.5" with BigDecimal gives 12.5, and "12" with Integer gives 12. A
					// malformed string or a missing constructor is reported as a
					// ValueConversionException.
					if( Number.class.isAssignableFrom( javaFieldType ) )
					{
						try
						{
							convertedValue = javaFieldType.getConstructor( String.class ).newInstance( originalValue );
						}
						catch( Exception e )
						{
							throw new ValueConversionException( "Cannot invoke the String constructor of class " + javaFieldType.getName() );
						}
					}
					else
					{
						throw new ValueConversionException( "A subclass of java.lang.Number was expected as the class for field type " + getFieldType() );
					}
					break;
				case BooleanField:
					// Only "true", in any case, gives true. Any other text, such as "yes", gives
					// false.
					convertedValue = Boolean.valueOf( originalValue );
					break;
				case CodeBaseField:
					CodeBaseFieldDescriptor descr = (CodeBaseFieldDescriptor) item.getDescriptor();
					// Enum-backed fields convert by constant name. For Integer and BigDecimal
					// fields the default string is a code looked up in the item's module, and the
					// result is that element's integer or number value, or null if no element
					// matches. Any other Java type keeps the string.
					if( Enum.class.isAssignableFrom( javaFieldType ) )
					{
						convertedValue = getValueConverter().convert( originalValue, String.class, javaFieldType, item.getDescriptor(), context );
					}
					else if( Integer.class == javaFieldType )
					{
						CodeElement codeElement = getCodeListManager().getCodeElementByCodeBaseCodeAndCodeElementCode( descr.getCodeBaseCode(), originalValue, item.getBusinessEntityDescriptor()
								.getBusinessModuleEntity().getId() );
						if( codeElement != null )
						{
							convertedValue = codeElement.getIntegerValue();
						}
					}
					else if( BigDecimal.class.isAssignableFrom( javaFieldType ) )
					{
						CodeElement codeElement = getCodeListManager().getCodeElementByCodeBaseCodeAndCodeElementCode( descr.getCodeBaseCode(), originalValue, item.getBusinessEntityDescriptor()
								.getBusinessModuleEntity().getId() );
						if( codeElement != null )
						{
							convertedValue = codeElement.getNumberValue();
						}
					}
					else
					{
						convertedValue = originalValue;
					}
					break;
				case DateField:
					DateFieldDescriptor dateDescr = (DateFieldDescriptor) item.getDescriptor();
					if( dateDescr.isUseSysdateAsDefault() )
					{
						Date sysDate = SysDateUtil.getSysDate();
						DateResolution resolution = dateDescr.getResolution() == null ? DateResolution.SEC : dateDescr.getResolution();

						// For time-bearing resolutions, the JVM clock's current hour of day and
						// minute are added to the SysDateUtil date; seconds are not added. For
						// example, at 14:37 with resolution MIN the date gains 14 hours and 37
						// minutes.
						if( DateResolution.HOUR.equals( resolution ) || DateResolution.MIN.equals( resolution ) || DateResolution.SEC.equals( resolution ) )
						{
							Calendar systime = Calendar.getInstance();
							systime.setTime( new Date() );
							sysDate = DateUtils.addHours( sysDate, systime.get( Calendar.HOUR_OF_DAY ) );
							sysDate = DateUtils.addMinutes( sysDate, systime.get( Calendar.MINUTE ) );
						}
						// The date is turned into a string and parsed back at the chosen
						// resolution, so the default keeps only what that resolution's format
						// carries.
						convertedValue = DateResolutionUtil.toDate( SystemPropertyManagerUtil.convertDateValueToString( sysDate, resolution ), resolution );
					}
					else
					{
						try
						{
							// A stored default is parsed with the resolution's default format (SEC
							// when none is set), the same format convertToDefaultValue writes.
							convertedValue = getDefaultValueDateFormat( dateDescr ).parse( originalValue );
						}
						catch( ParseException e )
						{
							throw new ValueConversionException( "Cannot parse default date value!", e );
						}
					}
					break;
				default:
					// Every other field type keeps the raw default string.
					convertedValue = originalValue;
			}
		}
		return convertedValue;
	}

	private CodeElementDisplayMode getCodeElementDisplayMode( Object fieldValue, BusinessEntityDescriptorItem item, WebdpConversionContext context )
	{
		// A non-null mode is possible only for CodeBaseFieldDescriptor items. A missing or LIST
		// display type selects the list mode, FORM selects the form mode, and any other type
		// leaves null.
		CodeElementDisplayMode codeElementDisplayMode = null;
		if( item.getDescriptor() instanceof CodeBaseFieldDescriptor )
		{
			if( context.getCodeElementDisplayType() == null || WebdpConversionContext.CodeElementDisplayType.LIST.equals( context.getCodeElementDisplayType() ) )
			{
				codeElementDisplayMode = ( (CodeBaseFieldDescriptor) item.getDescriptor() ).getListDisplayMode();
			}
			else if( WebdpConversionContext.CodeElementDisplayType.FORM.equals( context.getCodeElementDisplayType() ) )
			{
				codeElementDisplayMode = ( (CodeBaseFieldDescriptor) item.getDescriptor() ).getFormDisplayMode();
			}
		}
		return codeElementDisplayMode;
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#convertToDefaultValue(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, hu.pridatra.webdp.util.context.WebdpConversionContext, java.lang.Object)
	 */
	@Override
	public String convertToDefaultValue( BusinessEntityDescriptorItem item, WebdpConversionContext context, Object defaultValue ) throws ValueConversionException
	{
		// This is the reverse of getDefaultValue. The value is first converted to the field's Java
		// type with this type's converter, then written as the string form that getDefaultValue
		// reads.
		Class<?> javaFieldType = getFieldJavaType( item );
		String convertedDefaultValue = null;
		if( defaultValue != null )
		{
			ValueConverter converter = getValueConverter();
			if( converter != null )
			{
				defaultValue = converter.convert( defaultValue, defaultValue.getClass(), javaFieldType, item.getDescriptor(), context );
			}
		}
		if( item != null && defaultValue != null )
		{
			switch( getFieldType() )
			{
				case NumberField:
				case IntegerNumberField:
				case PercentageField:
				case TimeField:
					if( Number.class.isAssignableFrom( javaFieldType ) )
					{
						// Numbers are stored as their toString() form, which the String
						// constructors in getDefaultValue parse back.
						convertedDefaultValue = defaultValue.toString();
					}
					else
					{
						throw new ValueConversionException( "A subclass of java.lang.Number was expected as the class for field type " + getFieldType() );
					}
					break;
				case CodeBaseField:
					// Enums are stored by constant name through the converter. A BigDecimal is
					// matched against element number values in the code base whose id is the
					// module id, a slash, and the code base code, and the element's reference name
					// is stored. No match leaves null.
					if( Enum.class.isAssignableFrom( defaultValue.getClass() ) )
					{
						convertedDefaultValue = (String) getValueConverter().convert( defaultValue, defaultValue.getClass(), String.class, item.getDescriptor(), context );
					}
					else if( BigDecimal.class.isAssignableFrom( defaultValue.getClass() ) )
					{
						CodeElement codeElement = getCodeListManager().getCodeElementByCodeBaseIdAndNumberValue( item.getBusinessEntityDescriptor().getBusinessModuleEntity().getId() + "/" + ( (CodeBaseFieldDescriptor) item.getDescriptor() ).getCodeBaseCode(), (BigDecimal) defaultValue );
						if( codeElement != null )
						{
							convertedDefaultValue = codeElement.getReferenceName();
						}
					}
					else if( Integer.class.isAssignableFrom( defaultValue.getClass() ) )
					{
						// The element whose integer value matches is stored by reference name. If
						// none matches, the result is null.
						CodeBase codeBase = getCodeListManager().getCodeBaseByDescriptorItem( item );
						if( codeBase != null )
						{
							for( CodeElement ce : codeBase.getOrderedCodeElements() )
							{
								if( defaultValue.equals( ce.getIntegerValue() ) )
								{
									convertedDefaultValue = ce.getReferenceName();
									break;
								}
							}
						}
					}
					else
					{
						convertedDefaultValue = defaultValue.toString();
					}
					break;
				case DateField:
					// Written with the same default format that getDefaultValue parses, with the
					// same SEC fallback. A non-Date value throws.
					if( defaultValue instanceof Date )
					{
						convertedDefaultValue = getDefaultValueDateFormat( (DateFieldDescriptor) item.getDescriptor() ).format( (Date) defaultValue );
					}
					else
					{
						throw new ValueConversionException( "The class java.util.Date or one of its subclasses was expected as the class for field type " + getFieldType() );
					}
					break;
				default:
					{
						// Remaining field types store their toString() form.
						convertedDefaultValue = defaultValue.toString();
					}

			}
		}
		return convertedDefaultValue;
	}

	/* (non-Javadoc)
	 * @see hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider#getAllPossibleValues(hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem, java.lang.String)
	 */
	@Override
	public List<Object> getAllPossibleValues( BusinessEntityDescriptorItem item, String language )
	{
		// Only code base, business entity and state fields list their values. Any other type
		// returns null rather than an empty list.
		List<Object> values = new ArrayList<>();
		switch( getFieldType() )
		{
			case CodeBaseField:
				// Values are taken only when the descriptor can carry a code base code, and come
				// in the code base's order. A missing code base gives an empty list.
				if( item.getDescriptor() instanceof CodeBaseCodeSettable )
				{
					CodeBase codeBase = getCodeListManager().getCodeBaseByDescriptorItem( item );
					if( codeBase != null )
					{
						for( CodeElement ce : codeBase.getOrderedCodeElements() )
						{
							values.add( ce.getReferenceName() );
						}
					}
				}
				break;
			case BusinessEntityField:
				List<BusinessEntityDescriptor> descrList = new ArrayList<>();
				// The item's own descriptor is included with all its child descriptors, sorted by
				// display name in the requested language.
				descrList.add( item.getBusinessEntityDescriptor() );
				descrList.addAll( getBusinessEntityManager().getAllChildBusinessEntityDescriptors( item.getBusinessEntityDescriptor() ) );
				UniversalLanguageHelper.listSort( descrList, "displayNameUniv", language, (UniversalLanguageManager) EJBHelper.getInstance().getEjb( UniversalLanguageManager.class ) );
				for( BusinessEntityDescriptor descr : descrList )
				{
					values.add( descr.getId() );
				}
				break;
			case StateField:
				// State reference names come in the order of the returned set. A null set gives an
				// empty list.
				Set<CodeElement> stateCodeElements = ( (StateMachineEntityDataManager) EJBHelper.getInstance().getEjb( StateMachineEntityDataManager.class ) ).getAllStateMachineStates( item
						.getBusinessEntityDescriptor().getId(), null );
				if( stateCodeElements != null )
				{
					for( CodeElement ce : stateCodeElements )
					{
						values.add( ce.getReferenceName() );
					}
				}
				break;
			default:
				return null;
		}
		return values;
	}

	@Override
	public String convertCalculatedPropertyValueToString( Object fieldValue, BusinessEntityDescriptorItem item, CalculationType calculationType, String mainEntityDescrId,
			WebdpConversionContext context ) throws ValueConversionException
	{
		// Adjusts how calculated results, such as pivot sums or averages, are displayed. Values
		// that are not BigDecimal are converted unchanged.
		if( fieldValue != null && fieldValue instanceof BigDecimal )
		{
			if( FieldType.IntegerNumberField.equals( getFieldType() ) || FieldType.IdentityField.equals( getFieldType() ) )
			{
				// A BigDecimal result on an integer or identity field is shown as a number field.
				// The work is done on a new item object carrying a fresh NumberFieldDescriptor and
				// no default value. Grouping is kept when the old descriptor supports it.
				ItemDescriptor oldDescr = item.getDescriptor();
				item = new BusinessEntityDescriptorItem( item );

				item.setFieldType( FieldType.NumberField.name() );
				item.setDefaultValue( null );
				NumberFieldDescriptor numberDescr = new NumberFieldDescriptor( null, null, 19, false, 1, 1 );

				if( oldDescr instanceof AbstractNumberFieldDescriptor )
				{
					numberDescr.setGroupingEnabled( ( (AbstractNumberFieldDescriptor) oldDescr ).isGroupingEnabled() );
				}

				item.setDescriptor( numberDescr );

			}
			else if( item.getDescriptor() instanceof NumberFieldDescriptor && CalculationType.AVG.equals( calculationType ) )
			{
				// For an average on a number field, length, scale and display scale each grow by
				// one, so a display scale of 2 becomes 3.
				item = new BusinessEntityDescriptorItem( item );
				NumberFieldDescriptor numberDescr = (NumberFieldDescriptor) item.getDescriptor();
				numberDescr.setDbLength( numberDescr.getDbLength() + 1 );
				numberDescr.setDbScale( numberDescr.getDbScale() + 1 );
				numberDescr.setDisplayScale( numberDescr.getDisplayScale() + 1 );
			}
		}
		return convertPropertyValueToString( fieldValue, item, mainEntityDescrId, context );
	}
	
	protected CodeElement getCodeElement( Object fieldValue, BusinessEntityDescriptorItem descriptorItem )
	{
		// The item must be non-null. A CodeElement value is returned as it is; anything else is
		// resolved through the item's code base.
		Assert.notNull( descriptorItem );
		if( fieldValue instanceof CodeElement )
		{
			return (CodeElement) fieldValue;
		}
		CodeListManager codeListManager = getCodeListManager();
		CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem( descriptorItem );
		return hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil.getCodeElement( codeBase, fieldValue, codeListManager );
	}
	
	protected String convertCodeElementToString( CodeElement codeElement, CodeElementDisplayMode codeElementDisplayMode, WebdpConversionContext context, UniversalLanguageManager univManager )
	{
		// Delegates to the shared helper, which decides how the element is shown for the given
		// display mode.
		return hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil.convertCodeElementToString( codeElement, codeElementDisplayMode, context, univManager );
	}
	
	private SimpleDateFormat getDefaultValueDateFormat( DateFieldDescriptor descr )
	{
		// The resolution's default format is used, with SEC's default format when there is no
		// resolution or the resolution has no format. A new formatter is created on each call.
		String format = descr.getResolution() == null ? null : descr.getResolution().getDefaultDateFormat();
		if( format == null )
		{
			format = DateResolution.SEC.getDefaultDateFormat();
		}
		return new SimpleDateFormat( format );
	}

}
