/*
 * Parboiled grammar that splits a rule template into RuleGenExpression sections. Plain text
 * becomes a section without a condition, and text of the form "<## condition ##>content<##>"
 * becomes a section holding both captured pieces. The capturing rules push matched text onto the
 * value stack, and the expression rules pop it into RuleGenExpression objects. parse runs the
 * grammar, rejects any parse error or failed match, and reverses the stack into template order.
 */
package hu.pridatra.webdp.api.rule.filebased;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parboiled.BaseParser;
import org.parboiled.Parboiled;
import org.parboiled.Rule;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.errors.ParseError;
import org.parboiled.errors.ParsingException;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;

public class FileBasedRuleParser extends BaseParser {

    // ####### token matchers ######

    // whitespace matcher
    Rule WS() {
        // Covers space, tab, form feed and newline after the markers, so "<##  x" yields a
        // condition starting at "x"; a carriage return is not consumed.
        return ZeroOrMore(AnyOf(" \t\f\n"));
    }

    Rule Hash()
    {
        return Ch('#');
    }

    // top level rule matcher
    Rule RuleGen()
    {
        // EOI forces the whole input to be consumed, so any leftover text that forms no expression
        // makes the match fail.
        return Sequence(ZeroOrMore( RuleGenExpression() ),EOI);
    }

    Rule RuleGenExpression()
    {
        // The conditional form is tried first; if it fails at a "<##", the plain form cannot start
        // there either, because NonRuleGenTerm refuses to begin at a marker, so an unclosed
        // section fails the whole parse.
        return FirstOf(
                RuleGenCondtionalExpression(),
                RuleGenNonCondtionalExpression()
                );
    }

    // nonconditional section of rule generation definition
    Rule RuleGenNonCondtionalExpression()
    {
        return Sequence(RuleContent(), push(new RuleGenExpression((String) pop(), null)));
    }

    // start condition section of rule generation definition <##
    Rule RuleGenStartConditionTerm()
    {
        return Sequence(Ch('<'), Hash(), Hash(), WS());
    }

    // end condition section of rule generation definition ##>
    Rule RuleGenEndConditionTerm()
    {
        return Sequence(Hash(), Hash(), Ch('>'), WS() );
    }

    // end of conditional section <##>
    Rule RuleGenEndTerm()
    {
        return Sequence(Ch('<'), Hash(), Hash(), Ch('>'), WS() );
    }

    // content which is neither condition section start nor condition section end nor end of conditional section
    Rule NonRuleGenTerm()
    {
        // Consumes at least one character and stops before the next "<##", "##>" or "<##>"; text
        // before a closing marker keeps its trailing spaces, so "<## a == 1 ##>" gives the
        // condition "a == 1 ".
        return OneOrMore(Sequence( TestNot(RuleGenStartConditionTerm()),
                TestNot(RuleGenEndConditionTerm()),
                TestNot(RuleGenEndTerm()),
                ANY ));
    }

    Rule RuleCondition()
    {
        // match() returns the text consumed by the preceding NonRuleGenTerm, pushed as a String.
        return Sequence(NonRuleGenTerm(), push(match() ) );
    }

    Rule RuleContentInCondition()
    {
        return Sequence(NonRuleGenTerm(), push(match() ) );
    }

    Rule RuleContent()
    {
        return Sequence(NonRuleGenTerm(), push(match() ) );
    }

    // content is on top of the value stack, condition below it
    Rule RuleGenCondtionalExpression()
    {
        // The first pop takes the content, which was pushed last, and the second takes the
        // condition, matching the constructor order (content, condition).
        return Sequence(RuleGenStartConditionTerm(),
                RuleCondition(),
                RuleGenEndConditionTerm(),
                RuleContentInCondition(),
                RuleGenEndTerm(),
                push(new RuleGenExpression((String) pop(), (String) pop() ) ));
    }

    /**
     * Demo entry point that prints the sections parsed from a sample template with one conditional
     * part.
     */
    public static void main(String[] args) {
        String input =
                "if ('{currency}' == currency && '{depositType}' == depositType) {\n" +
                "    depositPeriod = '{depositPeriod}'\n" +
                "}\n" +
                "else if ('{currency}' == currency && '{depositType}' == depositType) {\n" +
                "    <## currency != null && currency.equals(\"HUF\") ##>depositPeriod = '{depositPeriod}'<##>\n" +
                "}\n" +
                "else {\n" +
                "\tdepositPeriod = '{depositPeriod}'\n" +
                "}";

        System.out.println(parse(input));
    }

    private static List<RuleGenExpression> convertResultStackToList(ParsingResult<RuleGenExpression> result) {
        List<RuleGenExpression> ruleGenExpressionList = Lists.newArrayList();
        // Parboiled's value stack iterates from the top, so the last matched section comes first;
        // inserting each at index 0 restores source order, e.g. "a<## c ##>b<##>" gives [a, (c,
        // b)].
        for (RuleGenExpression ruleGenExpression : result.valueStack) {
            ruleGenExpressionList.add(0,ruleGenExpression);
        }
        return ruleGenExpressionList;
    }

    public static List<RuleGenExpression> parse(String expression) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (StringUtils.isEmpty(expression)) {
            return null;
        }

        // A fresh parser instance is created on every call; only the first reported parse error is
        // used in the exception message.
        ParsingResult<RuleGenExpression> result = new ReportingParseRunner(Parboiled.createParser(FileBasedRuleParser.class).RuleGen()).run(expression);
        if (!result.parseErrors.isEmpty()) {
            throw new ParsingException(ErrorUtils.printParseError((ParseError) result.parseErrors.get(0)));
        }
        // Covers a failed match that produced no recorded parse error.
        if (!result.matched) {
            throw new ParsingException("Rule template could not be parsed");
        }

        return convertResultStackToList(result);
    }
}
