/*
 * Turns a tree of Filter objects into one query string plus a map of named bind parameters. The
 * public entry point joins the top-level filters with AND, and transformFilter recurses through
 * the tree, appending text to one shared StringBuilder. Each literal value goes through
 * addParameter, which stores it in one shared map and writes a $paramN placeholder. Converters
 * registered per exact filter class take precedence over the built-in cases. canConvertFilters
 * mirrors the same rules, so callers can find a filter that would make the conversion throw before
 * they convert.
 */
package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FilterToStringConversion {
    
    public interface FilterToStringConverter {
        /**
         * @param filter can be safely cast to the classes type
         */
        String convertFilterToString(Filter filter, final Map<String, Object> parameters);
        /**
         * If this returns false for a filter whose class is registered, transformFilter ignores
         * the converter and uses its built-in handling for that filter's type.
         */
        boolean canConvertFilter(Filter filter);
    }
    
    /**
     * Holds the generated query text with the parameter map whose keys match the $-prefixed
     * placeholders in that text, without the leading dollar sign.
     */
    public static class FilterString {
        
        private final String filterString;
        private final Map<String, Object> parameters;

        public FilterString(String filterString, Map<String, Object> parameters) {
            this.filterString = filterString;
            this.parameters = parameters;
        }

        public String getFilterString() {
            return filterString;
        }

        public Map<String, Object> getParameters() {
            return parameters;
        }
    }

    /**
     * Static state shared by every conversion. Lookups use filter.getClass(), so a converter
     * registered for a class is not used for its subclasses.
     */
    private static final Map<Class<? extends Filter>, FilterToStringConverter> converters = new HashMap<Class<? extends Filter>, FilterToStringConversion.FilterToStringConverter>();

    private FilterToStringConversion() {
    }

    /**
     * Returns null for a null or empty collection. Otherwise it throws IllegalArgumentException as
     * soon as it meets a null element. All filters share one builder and one parameter map, so
     * placeholder numbers run across the whole result.
     */
    public static FilterString convertFilterToString(Collection<? extends Filter> filters) {
        if (filters != null && !filters.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> parameters = new HashMap<String, Object>();
            Iterator<? extends Filter> iter = filters.iterator();
            while (iter.hasNext()) {
                Filter filter = iter.next();
                if (filter == null) {
                    throw new IllegalArgumentException("At least one of the filters was null!");
                }
                transformFilter(filter, sb, parameters);
                // The separator is added only between filters, so a single filter gets no AND.
                if (iter.hasNext()) {
                    sb.append(" AND ");
                }
            }
            return new FilterString(sb.toString(), parameters);
        } else {
            return null;
        }
    }

    /**
     * Appends one filter's text to sb and its values to parameters, then returns the same builder.
     * The instanceof chain picks the first matching case in this order, so a class that fits
     * several types gets the earlier one. Any type not listed throws BaseException.
     */
    private static StringBuilder transformFilter(Filter filter, StringBuilder sb, Map<String, Object> parameters) {
        if (converters.containsKey(filter.getClass())) {
            FilterToStringConverter converter = converters.get(filter.getClass());
            // This is reached only when the map holds the key with a null value.
            if (converter == null) {
                throw new BaseException("FilterToStringConverter is missing for filter class " + filter.getClass().getName());
            } else if (converter.canConvertFilter(filter)) {
                sb.append(converter.convertFilterToString(filter, parameters));
                return sb;
            }
        }
        if (filter instanceof AbstractJunctionFilter) {
            sb.append("(");
            // Only And and Or are handled here; any other junction subclass ends up in the
            // exception below.
            String concatenationOperator = filter instanceof And ? " AND " : filter instanceof Or ? " OR " : null;
            if (concatenationOperator == null) {
                throw new BaseException("Unsupported Filter class: " + filter.getClass().getName());
            }
            Iterator<Filter> iter = ((AbstractJunctionFilter)filter).getFilters().iterator();
            while (iter.hasNext()) {
                transformFilter(iter.next(), sb, parameters);
                if (iter.hasNext()) {
                    sb.append(concatenationOperator);
                }
            }
            sb.append(")");
        } else if (filter instanceof Not) {
            Not notFilter = (Not)filter;
            // A negated IsNull is written directly as "prop != null" rather than wrapped as
            // NOT(prop == null).
            if (notFilter.getFilter() instanceof IsNull) {
                sb.append(((IsNull) notFilter.getFilter()).getPropertyId()).append(" != null");
            } else {
                sb.append("NOT(");
                transformFilter(notFilter.getFilter(), sb, parameters);
                sb.append(")");
            }
        } else if (filter instanceof Between) {
            Between betweenFilter = (Between) filter;
            // Both bounds are inclusive. With an empty map, property "age" and bounds 18 and 65
            // give "age >= $param1 AND age <= $param2".
            sb.append((String)betweenFilter.getPropertyId()).append(" >= ").append(addParameter(betweenFilter.getStartValue(), parameters))
                    .append(" AND ").append((String)betweenFilter.getPropertyId()).append(" <= ").append(addParameter(betweenFilter.getEndValue(), parameters));
        } else if (filter instanceof IsNull) {
            IsNull isNullFilter = (IsNull)filter;
            sb.append((String)isNullFilter.getPropertyId()).append(" == null");
        } else if (filter instanceof Compare) {
            Compare compareFilter = (Compare)filter;
            String operator = null;
            // Operations without a case leave operator null, which triggers the exception below.
            switch (compareFilter.getOperation()) {
                case EQUAL: operator = " == "; break;
                case GREATER: operator = " > "; break;
                case GREATER_OR_EQUAL: operator = " >= "; break;
                case LESS: operator = " < "; break;
                case LESS_OR_EQUAL: operator = " <= "; break;
            }
            if (operator == null) {
                throw new BaseException("Unsupported Filter class: " + filter.getClass().getName() + ". Operation "
                        + compareFilter.getOperation() + " is not supported!");
            }
            sb.append((String)compareFilter.getPropertyId()).append(operator).append(addParameter(compareFilter.getValue(), parameters));
        } else if (filter instanceof Like) {
            Like likeFilter = (Like) filter;
            // Only the bound value is lowercased; the property path is written as given.
            sb.append((String)likeFilter.getPropertyId())
                    .append(" LIKE ").append(addParameter(likeFilter.getValue().toLowerCase(), parameters));
        } else if (filter instanceof SimpleStringFilter) {
            SimpleStringFilter simpleStringFilter = (SimpleStringFilter) filter;
            // A prefix-only filter on "Ab" binds "ab%", and otherwise the value is "%ab%".
            String filterString = (simpleStringFilter.isOnlyMatchPrefix() ? "" : "%")
                    + simpleStringFilter.getFilterString().toLowerCase() + "%";
                sb.append((String)simpleStringFilter.getPropertyId())
                    .append(" LIKE ").append(addParameter(filterString, parameters));
        } else if (filter instanceof MultiselectFilter) {
            MultiselectFilter multiselectFilter = (MultiselectFilter) filter;
            // Any mode other than OR builds one pattern from all references in list order. For
            // references A and B the loop writes %"a", then %"b", then the closing %, giving
            // %"a"%"b"%. An empty list binds an empty pattern.
            if (!MultiSelectCodeBaseFieldDescriptor.MultiSelectFilterMode.OR.equals(multiselectFilter.getFilterMode())) {
                StringBuilder pattern = new StringBuilder();
                for (Iterator<String> iterator = multiselectFilter.getCodeElementReferences().iterator(); iterator.hasNext();) {
                    pattern.append("%\"").append(iterator.next().toLowerCase()).append("\"");
                    if (!iterator.hasNext()){
                        pattern.append("%");
                    }
                }
                sb.append((String)multiselectFilter.getPropertyId()).append(" LIKE ").append(addParameter(pattern.toString(), parameters));
            } else {
                // In OR mode each reference gets its own LIKE clause with its own parameter,
                // joined by OR. Parentheses are added only when there is at least one reference,
                // so an empty list appends nothing.
                boolean codeElementReferencesIsNotEmpty = CollectionUtils.isNotEmpty(multiselectFilter.getCodeElementReferences());
                if(codeElementReferencesIsNotEmpty ){
                    sb.append("(");
                }
                for (int i = 0; i < multiselectFilter.getCodeElementReferences().size(); i++) {
                    sb.append(multiselectFilter.getPropertyId()).append(" LIKE ")
                            .append(addParameter("%\"" + multiselectFilter.getCodeElementReferences().get(i).toLowerCase() + "\"%", parameters));
                    if(i < multiselectFilter.getCodeElementReferences().size() - 1){
                        sb.append(" OR ");
                    }
                }
                if(codeElementReferencesIsNotEmpty ){
                    sb.append(")");
                }
            }
        } else if (filter instanceof FilterStringHolder) {
            // The holder's text is inserted as is inside parentheses, and no parameters are added
            // for it.
            sb.append("(").append(((FilterStringHolder) filter).getFilterString()).append(")");
        } else if (filter instanceof SubQueryFilterStringHolder) {
            SubQueryFilterStringHolder subQueryHolder = (SubQueryFilterStringHolder) filter;
            if (subQueryHolder.getPrefix() != null) {
                sb.append(subQueryHolder.getPrefix());
            }
            // The subquery text is placed inside double quotes between the optional prefix and
            // postfix.
            sb.append(" subquery(\"").append(subQueryHolder.getSubQueryFilterString()).append("\") ");
            if (subQueryHolder.getPostfix() != null) {
                sb.append(subQueryHolder.getPostfix());
            }
            if (subQueryHolder.getSubQueryParameters() != null) {
                // The subquery's own parameters are merged into the shared map. This also raises
                // its size, which moves the numbering that addParameter uses next.
                parameters.putAll(subQueryHolder.getSubQueryParameters());
            }
        } else if (filter instanceof WebdpExtendedStringFilter) {
            WebdpExtendedStringFilter extendedStringFilter = (WebdpExtendedStringFilter) filter;
            switch(extendedStringFilter.getOperation()) {
                case CONTAIN:
                    sb.append(extendedStringFilter.getPropertyId()).append(" LIKE ")
                            .append(addParameter("%" + extendedStringFilter.getFilterString().toLowerCase() + "%", parameters));
                    break;
                case EQUAL:
                    // Equality lowercases both sides, the column through LOWER() and the value in
                    // Java, so the match ignores case.
                    sb.append("LOWER(").append(extendedStringFilter.getPropertyId()).append(") == ")
                            .append(addParameter(extendedStringFilter.getFilterString().toLowerCase(), parameters));
                    break;
                case START_WITH:
                    sb.append(extendedStringFilter.getPropertyId()).append(" LIKE ")
                            .append(addParameter(extendedStringFilter.getFilterString().toLowerCase() + "%", parameters));
                    break;
                case END_WITH:
                    sb.append(extendedStringFilter.getPropertyId()).append(" LIKE ")
                            .append(addParameter("%" + extendedStringFilter.getFilterString().toLowerCase(), parameters));
                    break;
                case START_END_WITH:
                    // START_END_WITH expects the start and the end joined by ",;,". For example
                    // "ab,;,yz" binds "ab%yz". Any input that does not split into exactly two
                    // parts appends nothing.
                    String[] filters = extendedStringFilter.getFilterString().split(",;,");
                    if (filters.length == 2) {
                        sb.append(extendedStringFilter.getPropertyId()).append(" LIKE ")
                                .append(addParameter(filters[0].toLowerCase() + "%" + filters[1].toLowerCase(), parameters));
                    }
                    break;
            }
        } else if (filter instanceof InFilter) {
            InFilter inFilter = (InFilter)filter;
            // The whole candidate list is bound as a single parameter, for example "status IN
            // ($param1)".
            sb.append(inFilter.getPropertyId()).append(inFilter.isNegated() ? " NOT IN (" : " IN (").append(addParameter(Arrays.asList(inFilter.getCandidates()), parameters)).append(")");
        } else if (filter instanceof ContainsFilter) {
            ContainsFilter containsFilter = (ContainsFilter)filter;
            // When the property id is flagged as a real value, the value is bound as a parameter.
            // Otherwise the property id is written into the text as a path.
            sb.append(containsFilter.getCollectionPropertyId()).append(containsFilter.isNegated() ? " NOT CONTAINS " : " CONTAINS ").append(containsFilter.isPropertyIdIsRealValue() ? addParameter(containsFilter.getPropertyValue(), parameters): containsFilter.getPropertyId());
        } else if (filter instanceof AbstractGeometryRelationFilter) {
            AbstractGeometryRelationFilter geometryRelationFilter = (AbstractGeometryRelationFilter)filter;
            String filterFunctionName = geometryRelationFilter.getFilterFunctionName();
            Assert.notNull(filterFunctionName, "Filter function name must be not null!");
            // Produces fn('prop1','prop2') == expected. The second argument is a bound geometry
            // parameter when no second property is set. The right-hand side is the literal true or
            // false unless an expected-result property is given.
            sb.append(filterFunctionName).append("('").append(geometryRelationFilter.getPropertyId1()).append("','").append(geometryRelationFilter.getPropertyId2() == null ? addParameter(geometryRelationFilter.getGeometry(), parameters) : geometryRelationFilter.getPropertyId2()).append("')")
                    .append(" == ").append(geometryRelationFilter.getExpectedResultPropertyId() == null ? Boolean.valueOf(((AbstractGeometryRelationFilter)filter).getExpectedResult()) : geometryRelationFilter.getExpectedResultPropertyId());
        } else if (filter instanceof ExistsFilter) {
            sb.append("EXISTS(");
            transformFilter(((ExistsFilter)filter).getFilter(), sb, parameters);
            sb.append(")");
        } else {
            throw new BaseException("Unsupported Filter class: " + filter.getClass().getName());
        }
        return sb;
    }
    
    /**
     * Names come from the current map size, so the first value added to an empty map is stored as
     * param1 and written as $param1, and the next one becomes $param2.
     */
    private static String addParameter(Object param, Map<String, Object> parameters) {
        String name = "param" + (parameters.size()+1);
        parameters.put(name, param);
        return "$" + name;
    }
    
    /**
     * Returns the first filter, searched depth-first, that transformFilter could not convert, or
     * null when all of them can be converted. A null collection counts as convertible, but a null
     * element throws. Junctions, Not and ExistsFilter count as supported only when their inner
     * filters are.
     */
    public static Filter canConvertFilters(Collection<? extends Filter> filters) {
        if (filters != null) {
            for (Filter filter : filters) {
                if (filter == null) {
                    throw new IllegalArgumentException("At least one of the filters was null!");
                } else {
                    FilterToStringConverter converter = converters.get(filter.getClass());
                    if (converter != null && converter.canConvertFilter(filter)) {
                        continue;
                    } else if (filter instanceof Between 
                            || filter instanceof IsNull
                            || filter instanceof Like
                            || filter instanceof SimpleStringFilter
                            || filter instanceof MultiselectFilter
                            || filter instanceof Compare
                            || filter instanceof FilterStringHolder
                            || filter instanceof SubQueryFilterStringHolder
                            || filter instanceof WebdpExtendedStringFilter
                            || filter instanceof InFilter
                            || filter instanceof ContainsFilter
                            || filter instanceof AbstractGeometryRelationFilter) {
                        continue;
                    } else {
                        Filter unsupportedFilter = null;
                        // Other junction subclasses fall to the else branch and are returned as
                        // unsupported, which matches transformFilter throwing for them.
                        if (filter instanceof And || filter instanceof Or) {
                            unsupportedFilter = canConvertFilters(((AbstractJunctionFilter)filter).getFilters());
                        } else if (filter instanceof Not) {
                            unsupportedFilter = canConvertFilters(Arrays.asList(((Not)filter).getFilter()));
                        } else if (filter instanceof ExistsFilter) {
                            unsupportedFilter = canConvertFilters(Arrays.asList(((ExistsFilter)filter).getFilter()));
                        } else {
                            unsupportedFilter = filter;
                        }
                        if (unsupportedFilter != null) {
                            return unsupportedFilter;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Registers a converter for exactly this class and replaces any earlier one. Both arguments
     * must be non-null.
     */
    public static void addFilterToStringConverter(Class<? extends Filter> type, FilterToStringConverter converter) {
        Assert.notNull(type, "type must be not null!");
        Assert.notNull(converter, "converter must be not null!");
        converters.put(type, converter);
    }
    
    public static void removeFilterToStringConverter(Class<? extends Filter> type) {
        Assert.notNull(type, "type must be not null!");
        converters.remove(type);
    }
}
