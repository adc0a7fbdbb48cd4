/*
 * Compiles an MVEL expression with java.math and java.util imported, then runs it against the
 * row's property map, so property names act as variables. Compilation happens inside every
 * fireMvelRule call. A compile failure is logged and rethrown as IllegalStateException.
 */
package hu.pridatra.webdp.api.rule.filebased;

import java.io.Serializable;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MVELRuleRunner
{
    private static final Logger LOG = LoggerFactory.getLogger( MVELRuleRunner.class );

    private String expression;
    private ExcelRowData excelRowData;
    private Serializable compiledExpression;

    public MVELRuleRunner( final String expression, final ExcelRowData excelRowData )
    {
        super();
        this.expression = expression;
        this.excelRowData = excelRowData;
        this.compiledExpression = null;
    }

    protected String getExpression()
    {
        return expression;
    }

    /**
     * Stores the expression and compiles it again on each call; the compiled form is not reused
     * across fireMvelRule calls.
     */
    private Serializable getCompiledExpression( final String expression )
    {
        this.expression = expression;
        this.compiledExpression = initMvel();
        return this.compiledExpression;
    }

    private Serializable initMvel()
    {
        // The package imports let expressions use classes such as BigDecimal or List without
        // qualifying them.
        final ParserContext context = new ParserContext();
        context.addPackageImport( "java.math" );
        context.addPackageImport( "java.util" );
        try
        {
            this.compiledExpression = MVEL.compileExpression( this.expression, context );
        }
        catch ( Exception e )
        {
            LOG.error( "Error compiling rule generator MVEL excpression", e );
            throw new IllegalStateException( "Error compiling rule generator MVEL expression", e );
        }
        return this.compiledExpression;
    }

    public Object fireMvelRule()
    {
        // With the map entry "currency" -> "HUF", the expression currency == "HUF" returns
        // Boolean.TRUE.
        return MVEL.executeExpression( getCompiledExpression( this.expression ), this.excelRowData.getExcelRowData() );
    }
}
