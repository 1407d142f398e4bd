package com.soltevo.oci.expression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An expression generated from a valid math expression. Terms are the non-numeric parts between operators, parentheses and whitespace.
 */
public class EvalExMathExpression
{
    /**
     * Terms are split only on parentheses, + - * / and whitespace.
     */
    private static final String TERM_DELIMITERS = "[()+\\-*/\\s]";

    private final String expression;
    private Set<String> allTerms = null;
    private Map<String, String> termMap = null;
    private final String evalExpressionString;


    /**
     * Pass in an expression consisting of terms and the EvalEx math expression options.
     * Terms provide a convenient way of using dynamic values in your expressions.
     * @param expression A math expression with terms
     */
    public EvalExMathExpression(final String expression)
    {
        this.expression = expression;
        // Tokens that Double.parseDouble accepts, such as "2" or "1e3", are constants, not terms.
        // For example, "(cpu + 2) * mem" gives the terms {cpu, mem}. A null expression throws
        // here.
        this.allTerms = Arrays.stream(expression.split(TERM_DELIMITERS)).filter(s -> !s.isBlank() && !isNumeric(s)).collect(Collectors.toSet());
        // Numbers follow Set iteration order, so which term becomes term1 is fixed only within
        // this instance.
        this.termMap = mapTerms(this.allTerms);
        this.evalExpressionString = replaceExpressionTerms(this.termMap, expression);
    }

    /**
     * @return All the terms contained in the expression
     */
    public Set<String> getTerms()
    {
        return allTerms;
    }

    /**
     * @return The original expression
     */
    public String getExpression()
    {
        return expression;
    }

    /**
     * @return The expression with terms replaced with identifiers the EvalEx math expression parser understands
     */
    String getEvalExpressionString()
    {
        return evalExpressionString;
    }

    /**
     * Get the term as used in the EvalEx expression
     * @param term The term to lookup
     * @return The term used in the EvalEx expression
     */
    String getExpressionTerm(final String term)
    {
        return termMap.get(term);
    }

    /**
     * Map the terms from the expression for use as term var in the EvalEx expression in the format term<number>.
     * @param terms The terms to be mapped.
     * @return The resulting mapping of terms from the expression to EvalEx expression term var equivalent.
     */
    private Map<String, String> mapTerms(final Set<String> terms)
    {
        final Map<String, String> termMap = new HashMap<>(terms.size());
        int termNum = 1;
        for(final String term : terms)
        {
            termMap.put(term, "term" + termNum);
            termNum++;
        }

        return termMap;
    }

    /**
     * Replace the term identifiers in the expression with the term<number> identifiers
     * @param termMap Mapping of expression terms to the EvalEx equivalent terms
     * @param expression The expression to be used
     * @return The input expression with the expression terms replaced with the EvalEx equivalent term id (e.g. term1)
     */
    private String replaceExpressionTerms(final Map<String, String> termMap, final String expression)
    {
        final StringBuilder expressionString = new StringBuilder();
        for(final String token : expression.split("(?<=" + TERM_DELIMITERS + ")|(?=" + TERM_DELIMITERS + ")"))
        {
            // Only whole tokens are replaced, so a term never matches part of another term.
            expressionString.append(termMap.getOrDefault(token, token));
        }

        return expressionString.toString();
    }

    /**
     * Evaluate a mathematical expression.
     * @param targetValues The target values to be used when evaluating the expression
     * @return the result of the evaluation
     * @throws EvalExExpressionException An unexpected exception
     */
    public double evaluateEvalExExpression(final Map<String, Double> targetValues) throws EvalExExpressionException
    {
        return EvalExExpressionEvaluator.evaluateEvalExMathExpression(this, targetValues);
    }

    private boolean isNumeric(final String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(final NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        return expression;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        final EvalExMathExpression that = (EvalExMathExpression) other;
        // Equality uses only the original expression text.
        return Objects.equals(expression, that.getExpression());
    }

    @Override
    public int hashCode()
    {
        // expression is never null here, because the constructor already called split on it.
        return expression.hashCode();
    }
}
