/*
 * Turns one rule template fragment into text for a single spreadsheet row.
 * FileBasedRuleParser.parse splits the fragment into sections, and MVELRuleRunner evaluates each
 * section's condition against the row's property map. Unconditional sections are copied as they
 * are. A conditional section adds its content when its condition yields true, or a comment line
 * naming the row and condition when it yields false. A compile or run failure, or a result that is
 * not a Boolean, becomes a ValidationException carrying the row number and the condition.
 */
package hu.pridatra.webdp.api.rule.filebased;

import hu.pridatra.webdp.model.validation.ValidationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule generation generator
 */
public final class FileBasedRuleGenerator {

    private static final Logger LOG = LoggerFactory.getLogger( FileBasedRuleGenerator.class );

    private FileBasedRuleGenerator()
    {

    }

    /**
     * Evaluate rule generation conditions
     * @param rulePart containing 1..n sections with conditional content
     * @param excelRowData properties for condition evaluation
     * @param rowNumber Excel row number for detailed error message
     * @return String generated from rulePart with conditions evaluated to true
     */
    public static String applyRuleGenConditions( final String rulePart, final ExcelRowData excelRowData, final int rowNumber )
    {
        final List<RuleGenExpression> parseResult = FileBasedRuleParser.parse( rulePart );
        // parse returns null only for null or empty input, so an empty template gives an empty
        // string.
        if ( parseResult == null )
        {
            return "";
        }
        final StringBuilder resultRulePart = new StringBuilder();

        for ( final RuleGenExpression ruleGenExpression : parseResult )
        {
            LOG.debug( "Rule generation parse result\n" + ruleGenExpression.toString() );

            if ( ruleGenExpression.hasCondition() )
            {
                LOG.debug( "Apply rule generator conditions for Excel row " + rowNumber + "\ncondition to evaluate:\n" +
                        ruleGenExpression.getCondition() + "\nparameters:\n" + excelRowData );
                // Any exception from compiling or running the condition, including the
                // IllegalStateException thrown on a compile error, is turned into a
                // ValidationException; the helper always throws, so a failed evaluation never
                // reaches the checks below.
                Object result = null;
                try
                {
                    result = new MVELRuleRunner( ruleGenExpression.getCondition(), excelRowData ).fireMvelRule();
                }
                catch ( final Exception e )
                {
                    throwValidationExceptionForCondition( rowNumber, ruleGenExpression.getCondition(), e );
                }

                // Only a Boolean result is accepted; a null result or a value of any other type,
                // such as a String, is reported as a validation error.
                if ( result != null && result instanceof Boolean )
                {
                    LOG.debug( "Rule generation condition result for Excel row " + rowNumber + " is: " + ( Boolean ) result );

                    if ( ( Boolean ) result )
                    {
                        resultRulePart.append( ruleGenExpression.getContent() );
                    }
                    else
                    {
                        // For row 5 this appends "// In row 5 condition evaluated to false: "
                        // followed by the condition text, in place of the content.
                        resultRulePart.append(
                                "// In row " + rowNumber + " condition evaluated to false: " + ruleGenExpression
                                        .getCondition() );
                    }
                    // Every conditional section ends with a newline, true or false, while
                    // unconditional content is appended without one.
                    resultRulePart.append( "\n" );
                }
                else
                {
                    throwValidationExceptionForCondition( rowNumber, ruleGenExpression.getCondition(),
                            new IllegalArgumentException() );
                }
            }
            else
            {
                resultRulePart.append( ruleGenExpression.getContent() );
            }
        }

        return resultRulePart.toString();
    }

    /**
     * Logs the cause and always throws; the two validation entries carry the row number and the
     * condition text as parameters of the two message keys.
     */
    private static void throwValidationExceptionForCondition( final int rowNumber, final String condition,
            final Exception e )
    {
        LOG.error( "Failed evaluation of generation condition for Excel row " + rowNumber, e );
        final ValidationException validationException = new ValidationException();
        validationException
                .addValidationResult( "wdp/generateRuleFromXlsFailedForRowPart1", false, Integer.toString( rowNumber ) );
        validationException.addValidationResult( "wdp/generateRuleFromXlsFailedForRowPart2", false, condition );
        throw validationException;
    }
}
