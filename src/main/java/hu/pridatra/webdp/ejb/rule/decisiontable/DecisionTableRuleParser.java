/*
 * Parses a small decision table language with parboiled: optional "name = statement;"
 * declarations, then if / else if / else chains whose conditions are joined by "and" and whose
 * bodies hold one assignment. The grammar builds its result on the value stack, with a
 * DecisionTableModel pushed first at the bottom, each IfStatement pushed above it, and variables,
 * operators and operand values pushed and popped briefly while a condition is matched. parse runs
 * the grammar, throws ParsingException on the first reported error, then derives the input
 * variables and the single output variable into the model's config.
 */
package hu.pridatra.webdp.ejb.rule.decisiontable;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.DecisionTableConfig;
import hu.pridatra.webdp.model.rule.decisiontable.model.DecisionTableModel;
import hu.pridatra.webdp.model.rule.decisiontable.model.IfStatement;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.util.BaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.parboiled.BaseParser;
import org.parboiled.Parboiled;
import org.parboiled.Rule;
import org.parboiled.errors.ErrorUtils;
import org.parboiled.errors.ParseError;
import org.parboiled.errors.ParsingException;
import org.parboiled.parserunners.ReportingParseRunner;
import org.parboiled.support.ParsingResult;

public class DecisionTableRuleParser extends BaseParser<Object> {    	

    /**
     * Matches one character with optional whitespace on both sides.
     */
    Rule ChWS(char c) {
        return Sequence(WS(), Ch(c), WS());
    }
    
    /**
     * Only space, tab, form feed and newline count as whitespace here.
     */
    Rule WS() {
        return ZeroOrMore(AnyOf(" \t\f\n"));
    }
    
    Rule StringIgnoreCaseWS(String string) {
    	return Sequence(IgnoreCase(string), WS());
    }
    
    /**
     * Case-insensitive, so "IF", "If" and "if" all match, with whitespace allowed on both sides.
     */
    Rule Literal(String string) {
    	return Sequence(WS(), IgnoreCase(string), WS());
    }
    
    /**
     * Letters, digits and underscore in any order, so a term may begin with a digit.
     */
    Rule Term() {
    	return OneOrMore(FirstOf(CharRange('A', 'Z'), CharRange('a', 'z'), DIGIT(), "_"));
    }
    
    Rule DIGIT() {
    	return CharRange('0', '9');
    }
    
    /**
     * Pushes the digits as an Integer; a run beyond the int range makes Integer.valueOf throw.
     */
    Rule DIGITS() {
    	return Sequence(OneOrMore(DIGIT()), push(Integer.valueOf(match())));
    }
    
    /**
     * A doubled quote stands for one quote inside the constant; the pushed text is the raw match
     * including outer quotes, e.g. 'it''s' stays "'it''s'".
     */
    Rule Constant() {
    	return Sequence(
    			Sequence("'", ZeroOrMore(FirstOf(NoneOf("'"), "''")), "'"), 
    			push(match()));
    }
    
    Rule VariableDeclarations() {
    	return ZeroOrMore(VariableDeclaration());
    }
    
    /**
     * Neither Term nor Statement pushes anything, so declarations are consumed without changing
     * the model.
     */
    Rule VariableDeclaration() {
    	return Sequence(
    			Term(),
    			ChWS('='),
    			Statement(),
    			ChWS(';'));
    }
    
    /**
     * Each If and the final else push their own IfStatement, so "if ... else if ... else ..."
     * leaves three statements on the stack, the else one with an empty condition list.
     */
    Rule IfStatement() {
    	return Sequence(
    			If(), 
    			ZeroOrMore(Sequence(Literal("else"), If())), 
    			Optional(Sequence(Literal("else"), createIfStatement(), InCurlyBraces(Assignment()))));
    }
    
    /**
     * Pops every IfStatement above the model, inserting at index 0 to restore source order: stack
     * [model, s1, s2, s3] gives [s1, s2, s3]. The model stays on the stack and becomes the parse
     * result.
     */
    public boolean setIfStatementsToDecisionModel() {
    	List<IfStatement> ifStatements = Lists.newArrayList();
    	while (peek() instanceof IfStatement) {
    		ifStatements.add(0, (IfStatement) pop());
    	}
    	
    	DecisionTableModel decisionTableModel = (DecisionTableModel) peek();
    	decisionTableModel.setIfStatements(ifStatements);
    	
    	return true;
    }
    
    /**
     * push returns true, which lets this call act as an always-successful step inside a rule
     * sequence.
     */
    public boolean createIfStatement() {
    	return push(new IfStatement(Lists.<Condition>newArrayList(), null, null));
    }
    
    /**
     * The semicolon is optional, so "b = 17" just before a closing brace is accepted.
     */
    Rule Assignment() {
    	return Sequence(
    			RuleVariable(), 
    			AssignmentOperator(), 
    			Statement(), 
    			setIfStatementsOutputVariable(), 
    			Optional(ChWS(';')));
    }

	/**
	 * Pops the variable pushed by RuleVariable and fills the IfStatement beneath it. match() is
	 * the text of the preceding Statement, so "b = 16 ;" stores "16 " with its trailing space.
	 */
	public boolean setIfStatementsOutputVariable() {
		Variable outputVariable = (Variable) pop();
    	IfStatement ifStatement = (IfStatement) peek();
    	ifStatement.setOutputVariable(outputVariable);
    	ifStatement.setOutputValue(match());
    	return true;
	}
    
    Rule AssignmentOperator() {
    	return ChWS('=');
    }
    
    /**
     * Stops at semicolon, newline or brace, so such a character inside a quoted right-hand side
     * ends the statement early.
     */
    Rule Statement() {
    	return OneOrMore(NoneOf(";\n{}"));
    }
    
    /**
     * The IfStatement is pushed before the conditions so that addConditionToIfStatement can peek
     * it.
     */
    Rule If() {
    	return Sequence(
    			Literal("if"),
    			createIfStatement(),
    			InBraces(Conditions()),
    			InCurlyBraces(Assignment()));
    }
    
    Rule InBraces(Rule content) {
    	return Sequence(
    			ChWS('('), 
    			content, 
    			ChWS(')'));
    }
    
    Rule InCurlyBraces(Rule content) {
    	return Sequence(
    			ChWS('{'), 
    			content, 
    			ChWS('}'));
    }
       
    /**
     * The model is pushed first so it sits under everything else; EOI demands the whole input is
     * consumed, and the empty config is replaced later by processDecisionTableModel.
     */
    Rule DecisionTableRule() {
    	return Sequence(
    			push(new DecisionTableModel(new DecisionTableConfig(), Lists.<IfStatement>newArrayList())),
    			WS(),
    			VariableDeclarations(),
    			ZeroOrMore(IfStatement()),
                WS(), 
                EOI, 
                setIfStatementsToDecisionModel());
    }
    
    /**
     * "and" is the only connective between conditions.
     */
    Rule ConditionalOperator() {
    	return Literal("and");
    }
    
    Rule Conditions() {
    	return Sequence(
    			ConditionExpression(), 
    			ZeroOrMore(Sequence(ConditionalOperator(), ConditionExpression())));
    }

    /**
     * Java evaluates the arguments left to right, so the first pop takes the operator pushed last
     * and the second takes the variable below it. The variable is pushed back with its operator,
     * then the right operand lands above it.
     */
    Rule ConditionExpression() {
    	return Sequence(
    	        ConditionLeftOperand(), 
                ComparisonOperator(), 
                setOperatorInVariable((Operator) pop(), (Variable) pop()), 
                ConditionRightOperand(),
                addConditionToIfStatement());
    }
    
    /**
     * The variable's Java class follows the right operand: Integer for a == 3, String for b ==
     * 'x', the variable class for c == a, and Object.class for a null value.
     */
    public boolean addConditionToIfStatement() {
    	Object conditionValue = pop();
    	Variable variable = (Variable) pop();
    	Class<?> variableJavaType = conditionValue != null ? conditionValue.getClass() : Object.class;
        variable.setJavaClass(variableJavaType);
    	
    	Condition condition = new Condition(variable, conditionValue);
    	((IfStatement) peek()).getConditions().add(condition);
    	
    	return true;
    }
    
    public boolean setOperatorInVariable(Operator operator, Variable variable) {
    	variable.setOperator(operator);
    	return push(variable);
    }
    
    Rule ConditionLeftOperand() {
    	return RuleVariable();
    }
    
    /**
     * DIGITS is tried first, so an unquoted number becomes an Integer and never a variable name.
     */
    Rule ConditionRightOperand() {
    	return FirstOf(DIGITS(), Constant(), RuleVariable());
    }

    /**
     * FirstOf commits to the first alternative that matches, so this order decides which operator
     * wins when one operator text is a prefix of another. match() includes the surrounding
     * whitespace from Literal, hence the trim before lookup.
     */
    Rule ComparisonOperator() {
    	return Sequence(
    			FirstOf(
    					Literal(Operator.LESS_THEN_EQUALS.getMvelOperator()), 
    					Literal(Operator.GREATER_THEN_EQUALS.getMvelOperator()), 
    					Literal(Operator.NOT_EQUALS.getMvelOperator()), 
    					Literal(Operator.EQUALS.getMvelOperator()), 
    					Literal(Operator.LESS_THEN.getMvelOperator()),
    					Literal(Operator.GREATER_THEN.getMvelOperator())),
    					
    			push(Operator.getByMvelOperator(match().trim()))
    	);
    }
    
    /**
     * A dotted path such as loan.total becomes one variable whose name is the whole matched text;
     * a new object is pushed at every occurrence.
     */
    Rule RuleVariable() {
    	return Sequence(
    			Sequence(Term(), ZeroOrMore(Sequence(".", Term()))), 
    			push(new BusinessEntityDescriptorItemVariable(null, match(), null)));
    }
    
    /**
     * Parboiled.createParser is needed so that the action expressions inside the rule methods run
     * at match time. Only the first parse error is reported, and resultValue is the model left on
     * top of the stack.
     */
    public static DecisionTableModel parse(String expression) {
        DecisionTableRuleParser parser = Parboiled.createParser(DecisionTableRuleParser.class);
        ParsingResult<DecisionTableModel> result = new ReportingParseRunner(parser.DecisionTableRule()).run(expression);
        
        if (!result.parseErrors.isEmpty()) {
            throw new ParsingException(ErrorUtils.printParseError((ParseError) result.parseErrors.get(0)));
        }
        
        DecisionTableModel decisionTableModel = result.resultValue;
        processDecisionTableModel(decisionTableModel);
        
        return decisionTableModel;
    }
    
    /**
     * The first statement fixes the output variable by name; a later one assigning another name,
     * as in "if (a == 3) {b = 1} else {c = 2}", throws BaseException. Input variables are gathered
     * in encounter order, and with no if statements the output is null and the inputs are empty.
     */
    private static void processDecisionTableModel(DecisionTableModel decisionTableModel) {
    	Set<Variable> inputVariables = Sets.newLinkedHashSet();
		Variable outputVariable = null;
		
		for (IfStatement ifStatement : decisionTableModel.getIfStatements()) {
			if (outputVariable != null) {
				if (!outputVariable.getName().equals(ifStatement.getOutputVariable().getName())) {
					throw new BaseException("The rule must have only 1 output parameter");
				}
			} else {
				outputVariable = ifStatement.getOutputVariable();
			}
			
			for (  Condition condition : ifStatement.getConditions()) {
				inputVariables.add(condition.getVariable());
			}
		}
    	
    	DecisionTableConfig decisionTableConfig = new DecisionTableConfig();
    	decisionTableConfig.setInputVariables(new ArrayList<Variable>(inputVariables));
    	decisionTableConfig.setOutputVariable(outputVariable);
    	
    	decisionTableModel.setConfig(decisionTableConfig);
    }

    /**
     * Parses test2, two declarations and one if with three conditions assigning b, and prints the
     * resulting model.
     */
    public static void main(String ... args) {
    	String test = "if (a == 'b') {   a = 1} else if (a == 3) {a = 2}";
        String test2 = "\na = function('a','b');\nb = function2('a','b');\n\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}";  
        String test3 = "\na = function('a','b');\nb = function2('a','b');\n\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}\n\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}\n\n\n\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}\n\nif (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n}";        
        String ifStatetmentTest = "\nif (loan.id == 3 and loan.total <= 'asdf' and c >= 'a'){\n\tb = 16;\n} else if (a == 8){\n\tb = 16;\n} else {\n\tb = 17\n}\n";        
        String ifStatetmentTest2 = "if (a == 3 and b == 'asdf' and c == a){\n\tb = 16;\n} else if (a == 8){\n\tb = 16;\n} \n\n\t\n";        
        String ifStatetmentTest3 = "if (a == 3 and b == 'asdf' and c == a){a = 3;} else if(b == 1){ c = 3} else {c = 'sadasd';}";
        
        Object parseResult = parse(test2);
        System.out.println(parseResult);
    }
    
}
