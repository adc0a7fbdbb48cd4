/*
 * Parses text filter conditions into Expression trees with a Parboiled grammar. parse is the entry
 * point: it trims the input and looks it up in a shared cache keyed by text and entity descriptor.
 * On a miss it builds a parser, runs FilterExpression and caches the tree. Grammar rules push
 * terminal and operator nodes onto Parboiled's value stack, and binary rules call swap before
 * popping so operands keep their source order. Precedence rises from OR, through AND and
 * comparisons, to addition and subtraction, with multiplication and division binding tightest.
 */
package hu.pridatra.webdp.api.authorization.filter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import hu.pridatra.webdp.api.authorization.filter.expression.AndOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.BooleanExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ConstantExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ContainsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExistsExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.IsNullExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LikeExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.LowerExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NotExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.NumberExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.OperationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Operator;
import hu.pridatra.webdp.api.authorization.filter.expression.OrOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ReferenceExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.UpperExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.function.FunctionExpressionFactory;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.Pair;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parboiled.BaseParser;
import org.parboiled.Parboiled;
import org.parboiled.Rule;
import org.parboiled.annotations.BuildParseTree;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.errors.ParseError;
import org.parboiled.errors.ParsingException;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;
import org.parboiled.support.Var;

/**
 * Rule methods are instrumented by Parboiled.createParser, which is how parse builds each
 * instance; BuildParseTree makes it keep a parse tree beside the value stack.
 */
@BuildParseTree
public class FilterExpressionParser extends BaseParser<Object> {

    /**
     * Shared by all callers and bounded at 1000 entries. The key pairs the trimmed text with the
     * descriptor, so the same text under another descriptor is parsed separately.
     */
    private static Cache<Pair<String, BusinessEntityDescriptor>, Expression> parsedExpressions =
            CacheBuilder.newBuilder().maximumSize(1000).build();

	private final BusinessEntityDescriptor entityDescriptor;

    FilterExpressionParser(BusinessEntityDescriptor entityDescriptor) {
        this.entityDescriptor = entityDescriptor;
    }

    Rule ChWS(char ch) {
		return Sequence(Ch(ch), WS());
	}

	/**
	 * Space, tab, form feed and newline only; a carriage return is not whitespace here.
	 */
	Rule WS() {
		return ZeroOrMore(AnyOf(" \t\f\n"));
	}

	Rule StringIgnoreCaseWS(String str) {
		return Sequence(IgnoreCase(str), WS());
	}

	/**
	 * Case-insensitive keyword or symbol with optional whitespace on both sides, so a==1 and a ==
	 * 1 parse alike. The text it matches includes that whitespace, which is why callers trim it.
	 */
	Rule Literal(String str) {
		return Sequence(WS(), IgnoreCase(str), WS());
	}

	/**
	 * Letters, digits and underscore in any order; a term may start with a digit.
	 */
	Rule Term() {
		return OneOrMore(FirstOf(CharRange('A', 'Z'), CharRange('a', 'z'), DIGIT(), "_"));
	}

	Rule DIGIT() {
		return CharRange('0', '9');
	}

	/**
	 * The negative lookahead stops a field such as true_flag from being read as the boolean true.
	 * match() here is the keyword alone, and Boolean.valueOf ignores case, so TRUE gives true.
	 */
	Rule TrueOrFalse() {
		return Sequence(Sequence(FirstOf(IgnoreCase("true"), IgnoreCase("false")),
				TestNot(FirstOf(CharRange('A', 'Z'), CharRange('a', 'z'), DIGIT(), "_"))), push(new BooleanExpression(Boolean
				.valueOf(match()))));
	}

	/**
	 * An optional minus, then digits, with a fraction only if digits follow the dot: -12.5 is one
	 * number, while 12. stops after 12. The text goes to NumberExpression unconverted.
	 */
	Rule NUMBER() {
		return Sequence(
				Sequence(Optional("-"), OneOrMore(DIGIT()), Optional(".", OneOrMore(DIGIT()))),
				push(new NumberExpression(match())));
	}

	/**
	 * Single-quoted string in which two quotes stand for one. The matched text keeps the outer
	 * quotes and the doubled quote, so 'it''s' is passed on exactly as written.
	 */
	Rule Constant() {
		return Sequence(Sequence("'", ZeroOrMore(FirstOf(NoneOf("'"), "''")), "'"),
				push(new ConstantExpression(match())));
	}

	/**
	 * Requires the whole input to be consumed, so text trailing a valid condition is a parse
	 * error.
	 */
	public Rule FilterExpression() {
		return Sequence(ConditionalExpr(), WS(), EOI);
	}

	Rule BusinessEntityItem() {
		return Sequence(NestedProperty(), push(new FieldExpression(match())));
	}

	Rule NestedProperty() {
		return Sequence(Term(), ZeroOrMore(Sequence(".", Term())));
	}

	public Rule ConditionalExpr() {
		return ConditionalOrExpr();
	}

	/**
	 * OR has the lowest precedence: a == 1 and b == 2 or c == 3 becomes Or(And(a == 1, b == 2), c
	 * == 3). After the right operand is pushed, swap brings the left one to the top, so the first
	 * pop, evaluated first as a constructor argument, is the left operand.
	 */
	Rule ConditionalOrExpr() {
		return Sequence(ConditionalAndExpr(), ZeroOrMore(Sequence(Literal(Operator.OR.getOperator()),
				ConditionalAndExpr(), swap() && push(new OrOperation((Expression) pop(), (Expression) pop())))));
	}

	/**
	 * Same pattern as OR one level down, so AND binds tighter.
	 */
	Rule ConditionalAndExpr() {
		return Sequence(
				ConditionalPrimary(),
				ZeroOrMore(Sequence(Literal(Operator.AND.getOperator()), ConditionalPrimary(), swap()
				                && push(new AndOperation((Expression) pop(), (Expression) pop()))))
				);
	}

	Rule ConditionalPrimary() {
		return FirstOf(SimpleConditionalExpr(), BracketedExpr());
	}


    /**
     * Brackets inside arithmetic hold only arithmetic, so (a + 1) * 2 parses here, while (a == 1)
     * is left to BracketedExpr.
     */
    Rule BracketedArithmeticExpr() {
        return Sequence(Literal("("), ArithmeticAddSubExpr(), Literal(")"),
                push(new ParenthesisExpression((Expression) pop())));
    }

    Rule BracketedExpr() {
        return Sequence(Literal("("), ConditionalExpr(), Literal(")"),
                push(new ParenthesisExpression((Expression) pop())));
    }

	/**
	 * FirstOf keeps the first alternative that matches. LIKE comparisons are therefore tried
	 * before the other comparison operators, and NOT( and EXISTS( only after the operand-based
	 * forms fail.
	 */
	Rule SimpleConditionalExpr() {
		return FirstOf(ComparisonExpr(), ArithmeticComparisonExpr(), InExpression(), ContainsExpression(), NotExpression(), ExistsExpression());
	}

	/**
	 * op holds the matched operator trimmed and upper-cased, so like and LIKE give the same
	 * Operator.
	 */
	Rule ComparisonExpr() {
		Var<String> op = new Var<String>();
		return Sequence(
				BooleanExpr(),
				FirstOf(Literal(Operator.LIKE.getOperator()), Literal(Operator.NOT_LIKE.getOperator())),
				op.set(match().trim()),
				BooleanExpr(),
				swap() && addOperationExpression(Operator.of(op.get().toUpperCase()))
				);
	}

	/**
	 * Both sides may be arithmetic. FirstOf takes the first operator that matches, so an operator
	 * whose text begins another one has to be listed after it.
	 */
	Rule ArithmeticComparisonExpr() {
		Var<String> op = new Var<String>();
		return Sequence(
				ArithmeticAddSubExpr(),
				FirstOf(Literal(Operator.LESS_EQUAL.getOperator()), Literal(Operator.GREATER_EQUAL.getOperator()),
						Literal(Operator.EQUAL.getOperator()), Literal(Operator.NOT_EQUAL.getOperator()), Literal(Operator.LESS_THAN.getOperator()),
						Literal(Operator.GREATER_THAN.getOperator())),
				op.set(match().trim()),
				ArithmeticAddSubExpr(),
				swap() && addOperationExpression(Operator.of(op.get().toUpperCase()))
				);
	}

    /**
     * The loop folds each new operand into the stack top, so a - b - c gives (a - b) - c. Operands
     * come from the multiplication level, which therefore binds tighter.
     */
    Rule ArithmeticAddSubExpr() {
        Var<String> op = new Var<String>();
        return Sequence(
                ArithmeticMultDivExpr(),
                ZeroOrMore(
                    FirstOf(Literal(Operator.ADDITION.getOperator()), Literal(Operator.SUBTRACTION.getOperator())),
                    op.set(match().trim()),
                    ArithmeticMultDivExpr(),
                    swap() && addOperationExpression(Operator.of(op.get().toUpperCase()))
                )
        );
    }

    /**
     * Operands come from BooleanArithmeticExpr, so a bracketed arithmetic group counts as one
     * operand.
     */
    Rule ArithmeticMultDivExpr() {
        Var<String> op = new Var<String>();
        return Sequence(
                BooleanArithmeticExpr(),
                ZeroOrMore(
                    FirstOf(Literal(Operator.MULTIPLICATION.getOperator()), Literal(Operator.DIVISION.getOperator())),
                    op.set(match().trim()),
                    BooleanArithmeticExpr(),
                    swap() && addOperationExpression(Operator.of(op.get().toUpperCase()))
                )
        );
    }

	/**
	 * The left operand is popped into a Var first, so the values InValue pushes and pops do not
	 * disturb it. status NOT IN ('A', 'B') yields an InExpression holding the status field, both
	 * constants and negated set to true.
	 */
	Rule InExpression() {
		// ListVar keeps one list across uses of the rule. clear runs after the InExpression is
		// pushed and swaps in a new list, so the next IN starts empty while the pushed node keeps
		// its values.
		ListVar inExpr = new ListVar();
		Var<TerminalExpression> left = new Var<TerminalExpression>();
		Var<Boolean> negated = new Var<Boolean>();
		return Sequence(
				BooleanExpr(),
				left.set((TerminalExpression) pop()),
				FirstOf(
						Sequence(
								Literal("IN"),
								negated.set(false)),
						Sequence(
								Literal("NOT"),
								Literal("IN"),
								negated.set(true)
								)
						),
				Literal("("),
				InValue(inExpr),
				ZeroOrMore(
						Sequence(
								Literal(","),
								InValue(inExpr)
								)
						),
				Literal(")"),
				push(new InExpression(left.get(), inExpr.get(), negated.get())),
				inExpr.clear()
				);
	}

	/**
	 * As in InExpression, the left operand is held in a Var. The right side is a single value, and
	 * NOT CONTAINS sets negated.
	 */
	Rule ContainsExpression() {
		Var<TerminalExpression> left = new Var<TerminalExpression>();
		Var<TerminalExpression> right = new Var<TerminalExpression>();
		Var<Boolean> negated = new Var<Boolean>();
		return Sequence(
				BooleanExpr(),
				left.set((TerminalExpression) pop()),
				FirstOf(
						Sequence(
								Literal(Operator.CONTAINS.getOperator()),
								negated.set(false)),
						Sequence(
								Literal("NOT"),
								Literal(Operator.CONTAINS.getOperator()),
								negated.set(true)
								)
						),
				BooleanExpr(),
				right.set((TerminalExpression) pop()),
				push(new ContainsExpression(left.get(), right.get(), negated.get())));
	}

	/**
	 * Negation needs brackets: NOT (a == 1) matches, NOT a == 1 does not.
	 */
	Rule NotExpression() {
		Var<Expression> expr = new Var<Expression>();
		return Sequence(
				Literal("NOT"),
				Literal("("),
				ConditionalExpr(),
				expr.set((Expression) pop()),
				Literal(")"),
				push(new NotExpression(expr.get()))
				);
	}

    /**
     * Wraps a single operand; a full condition is not accepted inside LOWER or UPPER.
     */
    Rule LowerExpression() {
        Var<Expression> terminalExpressionVar = new Var<Expression>();
        return Sequence(Literal("LOWER"), Literal("("), BooleanExpr(), terminalExpressionVar
                .set((Expression) pop()), Literal(")"),
                push(new LowerExpression(terminalExpressionVar.get())));
    }

    Rule UpperExpression() {
        Var<Expression> expressionVar = new Var<Expression>();
        return Sequence(
                Literal("UPPER"),
                Literal("("),
                BooleanExpr(),
                expressionVar.set((Expression) pop()),
                Literal(")"),
                push(new UpperExpression(expressionVar.get())));
    }

	/**
	 * Callers swap first because the first pop is taken as the left operand. A bare null parses as
	 * a field named null, so a != NULL becomes a negated IsNullExpression, while null == a stays
	 * an OperationExpression. The method returns push's result so it can end a rule with &&.
	 */
	@SuppressWarnings("rawtypes")
	boolean addOperationExpression(Operator op) {
		Expression left = (Expression)pop();
		Expression right = (Expression)pop();

		Expression ope = null;

		if (op==Operator.LIKE || op==Operator.NOT_LIKE) {
			ope = new LikeExpression(left, right,op==Operator.NOT_LIKE);
		} else if ((op==Operator.EQUAL || op==Operator.NOT_EQUAL) && right instanceof FieldExpression && "null".equalsIgnoreCase(((FieldExpression)right).getFieldName())){
			ope = new IsNullExpression(left, op==Operator.NOT_EQUAL);
		} else {
			ope = new OperationExpression(left, right, op);
		}

		return push(ope);
	}

	/**
	 * Moves each parsed operand off the value stack into the IN list.
	 */
	@SuppressWarnings("rawtypes")
	Rule InValue(ListVar inExpr) {
		return Sequence(BooleanExpr(), inExpr.add(pop()));
	}

	/**
	 * Order matters. Function forms are tried before plain terms. NUMBER comes before
	 * BusinessEntityItem, so 12 is a number, not a field, and TrueOrFalse comes before it, so true
	 * is a boolean. A $ followed by a dot or colon fails Parameter, leaving $.x and $:key.x to the
	 * reference rules.
	 */
	Rule BooleanExpr() {
        return FirstOf(
                UpperExpression(), LowerExpression(), SubQueryFunctionExpression(), FunctionExpression(), NUMBER(), Constant(), Parameter(), TrueOrFalse(), BusinessEntityItem(), Reference(), ReferenceWithKey());
	}

    Rule BooleanArithmeticExpr() {
        return FirstOf(BracketedArithmeticExpr(), BooleanExpr());
    }

	/**
	 * match() after NestedProperty is the path without the $, so $user.id gives
	 * ParameterExpression("user.id").
	 */
	Rule Parameter() {
		return Sequence("$", NestedProperty(), push(new ParameterExpression(match())));
	}

	Rule Reference() {
		return Sequence("$.", NestedProperty(), push(new ReferenceExpression(match())));
	}

	/**
	 * The first match() is the key term alone and the second is the path after the dot, so $:k.a.b
	 * gives key k and path a.b.
	 */
	Rule ReferenceWithKey() {
		Var<String> referenceKey = new Var<String>();
		return Sequence("$:", Term(), referenceKey.set(match()), Literal("."), NestedProperty(), push(new ReferenceExpression(referenceKey.get(), match())));
	}

	/**
	 * Parameters must be quoted strings. Every quote is removed from the raw parameter text before
	 * it reaches the factory, so fn('a', "b") is created with a, b, and fn() with an empty string.
	 */
	Rule FunctionExpression() {
		Var<String> functionName = new Var<String>();
		Var<String> functionParameters = new Var<String>();
		return Sequence(
				Term(), functionName.set(match()),
				Literal("("),
				FunctionParameters(), functionParameters.set(match()),
				Literal(")"),
				push(FunctionExpressionFactory.create(functionName.get(), functionParameters.get().replaceAll("\"","").replaceAll("'",""))));
	}

	/**
	 * Takes exactly one double-quoted argument, which may span lines and hold single quotes. Only
	 * double quotes are removed, so single-quoted text inside survives.
	 */
	Rule SubQueryFunctionExpression() {
		Var<String> functionParameters = new Var<String>();
		return Sequence(
				Literal("subquery"),
				Literal("("),
				SubQueryFunctionParameter(), functionParameters.set(match()),
				Literal(")"),
				push(FunctionExpressionFactory.create("subquery", functionParameters.get().replaceAll("\"",""))));
	}

	Rule FunctionParameters() {
		return ZeroOrMore(Sequence(FunctionParameter(), ZeroOrMore(",", FunctionParameter())));
	}

	/**
	 * Either quote character may open or close a parameter, and the content cannot hold quotes,
	 * backslashes or line breaks.
	 */
	Rule FunctionParameter() {
		return Sequence(
				WS(),
				AnyOf("\"'"),
				ZeroOrMore(Sequence(TestNot(AnyOf("\r\n\"'\\")), ANY)),
				AnyOf("\"'"),
				WS()
		);
	}

	Rule SubQueryFunctionParameter() {
		return Sequence(
				WS(),
				Ch('"'),
				ZeroOrMore(Sequence(TestNot(Ch('"')), ANY)),
				Ch('"'),
				WS()
		);
	}

	Rule ExistsExpression() {
		Var<Expression> expr = new Var<Expression>();
		return Sequence(
				Literal("EXISTS"),
				Literal("("),
				ConditionalExpr(),
				expr.set((Expression) pop()),
				Literal(")"),
				push(new ExistsExpression(expr.get()))
		);
	}

	/**
	 * Sample run that parses a fixed string with no entity descriptor and prints the result.
	 */
	public static void main(String[] args) {
		String input = "(a.dfsf == 12 and a.ddf == aaa.s)";
        input = "LOWER(1) == AAAAA";
        System.out.println(parse(input, null));
	}

    /**
     * Blank or null input yields null rather than an error. Only the first parse error is
     * reported, wrapped in a ParsingException, and nothing is cached on failure. Every return, hit
     * or miss, is a deep clone, so callers may change the result without affecting the cache.
     */
    public static Expression parse(String expression, BusinessEntityDescriptor entityDescriptor) {
        String reformattedExpression = StringUtils.trim(expression);
        if (StringUtils.isBlank(reformattedExpression)) {
            return null;
        }
        Pair<String, BusinessEntityDescriptor> key = new Pair<String, BusinessEntityDescriptor>(reformattedExpression, entityDescriptor);
        Expression parsedExpression = parsedExpressions.getIfPresent(key);

        if (parsedExpression == null) {
            FilterExpressionParser parser = Parboiled.createParser(FilterExpressionParser.class, entityDescriptor);
            ParsingResult<Expression> result = new ReportingParseRunner<Expression>(parser.FilterExpression()).run(reformattedExpression);
            if (!result.parseErrors.isEmpty()) {
                throw new ParsingException(ErrorUtils.printParseError(result.parseErrors.get(0)));
            }
            parsedExpression = result.resultValue;
            parsedExpressions.put(key, parsedExpression);
        }

        return (Expression) BeanUtils.deepCloneBean(parsedExpression);
    }

}
