/*
 * Evaluates EvalEx expressions in two modes: conditions that yield a boolean, and arithmetic that
 * yields a double. For conditions, the public overloads normalise their input. They turn escaped
 * quotes into the DOUBLE_QUOTE placeholder, wrap a lone value under TARGET_VALUE, drop null or
 * empty values and work out which terms have no value. They then hand a plain string to the
 * private evaluator. That evaluator substitutes each %%key%% placeholder textually and registers
 * the EQUALS and MATCHES functions. For arithmetic, terms are bound as numeric variables, and
 * every term must have a value.
 */
package com.soltevo.oci.expression;

import com.google.common.collect.Sets;
import com.udojava.evalex.AbstractLazyFunction;
import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Evaluate an expression using the EvalEx library
 */
public class EvalExExpressionEvaluator
{
    public static final String EQUALS_FUNCTION = "EQUALS";
    public static final String MATCHES_FUNCTION = "MATCHES";

    public static final String VARIABLE_KEY = "TARGET_VALUE";
    /**
     * With TERM_DELIMITER "%%" this is "%%TARGET_VALUE%%", the placeholder the single-value
     * overload fills.
     */
    public static final String VARIABLE_PATTERN = String.format("%s%s%s", EvalExTerm.TERM_DELIMITER, VARIABLE_KEY, EvalExTerm.TERM_DELIMITER);

    /**
     * Evaluate the supplied expression passing in the supplied value to be evaluated
     *
     * @param expression  An expression to be evaluated. The expression should have terms with the expected format of "%%TARGET_VALUE%%"
     * @param targetValue A value to be evaluated
     * @return true if the expression evaluates to true; false otherwise
     * @throws EvalExExpressionException An unexpected exception
     */
    public static boolean evaluateEvalExExpression(final String expression, final Object targetValue) throws EvalExExpressionException
    {
        // Escaped double quotes are replaced with the DOUBLE_QUOTE placeholder
        final String escapedExpression = expression == null ? expression : expression.replace("\\\"", "DOUBLE_QUOTE");
        // Map.of rejects null values, so a null target passes a null map instead, which makes a
        // non-empty expression evaluate to false.
        return evaluateEvalExExpression(escapedExpression, targetValue == null ? null : Map.of(VARIABLE_KEY, targetValue));
    }

    /**
     * Evaluate the supplied expression using data from the supplied target values.
     *
     * @param expression   The expression to be evaluated
     * @param targetValues Map of key/value pairs to be evaluated
     * @return true if the expression evaluates to true; false otherwise
     * @throws EvalExExpressionException An unexpected exception
     */
    public static boolean evaluateEvalExExpression(final EvalExExpression expression, final Map<String, Object> targetValues) throws EvalExExpressionException
    {
        // A null expression is routed to the String overload; the cast selects that private
        // overload instead of recursing, and it returns true because there is no condition.
        if (expression == null)
        {
            return evaluateEvalExExpression((String) null, targetValues);
        }

        // Null values and empty collections are dropped here, so their terms are reported as
        // missing below; this also keeps Collectors.toMap from receiving a null value.
        final Map<String, Object> filteredTargetValues = targetValues == null ? null : targetValues.entrySet().stream()
                .filter(e ->
                {
                    final Object val = e.getValue();
                    if (val == null)
                    {
                        return false;
                    }
                    else if (Collection.class.isAssignableFrom(val.getClass()))
                    {
                        return !((Collection<?>) val).isEmpty();
                    }

                    return true;
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Sets.difference is a live view, so it is copied. Example: terms {a, b} with values {a:
        // 1, b: []} give missing {b}. A null map gives no missing terms.
        final Set<String> missingTerms = filteredTargetValues == null ? Collections.emptySet()
                : Sets.newHashSet(Sets.difference(expression.getTerms(), filteredTargetValues.keySet()));

        // The expression text is built with the missing terms passed in; a null value map still
        // makes any non-empty result evaluate to false.
        return evaluateEvalExExpression(expression.generateExpression(missingTerms), filteredTargetValues);
    }

    public static double evaluateEvalExMathExpression(final String expression, final Map<String, Double> targetValues) throws EvalExExpressionException
    {
        return evaluateEvalExMathExpression(new EvalExMathExpression(expression), targetValues);
    }

    /**
     * Evaluate the supplied expression using data from the supplied target values.
     *
     * @param expression   The expression to be evaluated
     * @param targetValues Map of key/value pairs to be evaluated
     * @return a double value of the result
     * @throws EvalExExpressionException An unexpected exception
     */
    public static double evaluateEvalExMathExpression(final EvalExMathExpression expression, final Map<String, Double> targetValues) throws EvalExExpressionException
    {
        if(expression == null)
        {
            throw new EvalExExpressionException("Invalid expression: expression cannot be null");
        }

        // Only non-null values whose key is a term of the expression are kept, so extra keys in
        // the map are ignored rather than bound.
        final Map<String, Double> filteredTargetValues = targetValues == null ? null : targetValues.entrySet().stream()
                .filter(e ->
                {
                    final Object val = e.getValue();
                    if (val == null)
                    {
                        return false;
                    }

                    return expression.getTerms().contains(e.getKey());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        final Set<String> missingTerms = filteredTargetValues == null ? Collections.emptySet()
                : Sets.newHashSet(Sets.difference(expression.getTerms(), filteredTargetValues.keySet()));

        // Unlike the boolean path, arithmetic cannot proceed with an unbound term, so any missing
        // term fails fast with the names listed.
        if(!missingTerms.isEmpty())
        {
            throw new EvalExExpressionException("Failed to evaluate expression, terms missing: " + missingTerms);
        }

        Expression exp = new Expression(expression.getEvalExpressionString());
        for(final Map.Entry<String, Double> term : filteredTargetValues.entrySet())
        {
            // Each term is bound under its generated termN name. Example: "a + 2" becomes "term1 +
            // 2", and a=1.5 gives 3.5.
            exp = exp.with(expression.getExpressionTerm(term.getKey()), BigDecimal.valueOf(term.getValue()));
        }

        try
        {
            return exp.eval(true).doubleValue();
        }
        catch (final Exception cause)
        {
            // Parse and evaluation failures are wrapped with the original expression text and the
            // bound values to aid diagnosis.
            throw new EvalExExpressionException(String.format("Failed to evaluate expression: %s variables: %s", expression.getExpression(), filteredTargetValues), cause);
        }
    }

    /**
     * Null or empty text means "no condition" and passes. Otherwise a value map is required, and
     * each entry rewrites the running expression string in turn.
     */
    private static boolean evaluateEvalExExpression(final String originalExpression, final Map<String, Object> targetValues) throws EvalExExpressionException
    {
        if (originalExpression == null || originalExpression.isEmpty())
        {
            return true;
        }

        if (targetValues == null)
        {
            return false;
        }

        String expression = originalExpression;
        for (final Map.Entry<String, Object> entry : targetValues.entrySet())
        {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // A collection value makes one copy of the whole current expression per element,
            // joined by OR. Example: X(%%k%%) with k=[a,b] becomes "(X(a)) || (X(b))". A single
            // element gets no wrapping parentheses. Entries processed later substitute into every
            // copy.
            if (Collection.class.isAssignableFrom(value.getClass()))
            {
                final StringBuilder orExpression = new StringBuilder();
                int count = 0;
                for (final Object val : (Collection<?>) value)
                {
                    if (count > 0)
                    {
                        orExpression.append(") || (");
                    }

                    orExpression.append(replaceKeyWithValueInExpression(key, val, expression));
                    count++;
                }

                expression = orExpression.toString();

                if (count > 1)
                {
                    expression = "(" + expression + ")";
                }
            }
            else
            {
                expression = replaceKeyWithValueInExpression(key, value, expression);
            }
        }

        final Expression e = new Expression(expression);
        // Lazy functions receive the raw tokens, so string literals reach lazyEval through
        // getString() and are never parsed as numbers.
        e.addLazyFunction(new AbstractLazyFunction(EQUALS_FUNCTION, 2)
        {
            private Expression.LazyNumber ZERO = new Expression.LazyNumber()
            {
                public BigDecimal eval()
                {
                    return BigDecimal.ZERO;
                }

                public String getString()
                {
                    return "0";
                }
            };

            private Expression.LazyNumber ONE = new Expression.LazyNumber()
            {
                public BigDecimal eval()
                {
                    return BigDecimal.ONE;
                }

                public String getString()
                {
                    return null;
                }
            };

            public Expression.LazyNumber lazyEval(final List<Expression.LazyNumber> lazyParams)
            {

                // Comparison ignores case, so "Report" equals "report".
                if (lazyParams.get(0).getString().equalsIgnoreCase(lazyParams.get(1).getString()))
                {
                    return ONE;
                }

                return ZERO;
            }
        });

        e.addLazyFunction(new AbstractLazyFunction(MATCHES_FUNCTION, 2)
        {
            private Expression.LazyNumber ZERO = new Expression.LazyNumber()
            {
                public BigDecimal eval()
                {
                    return BigDecimal.ZERO;
                }

                public String getString()
                {
                    return "0";
                }
            };

            private Expression.LazyNumber ONE = new Expression.LazyNumber()
            {
                public BigDecimal eval()
                {
                    return BigDecimal.ONE;
                }

                public String getString()
                {
                    return null;
                }
            };

            public Expression.LazyNumber lazyEval(final List<Expression.LazyNumber> lazyParams)
            {
                // Both the value and the pattern are lower-cased, and String.matches must match
                // the whole value. Example: "Report.pdf" against "rep.*" yields ONE, but against
                // "rep" yields ZERO.
                if (lazyParams.get(0).getString().toLowerCase().matches(lazyParams.get(1).getString().toLowerCase()))
                {
                    return ONE;
                }

                return ZERO;
            }
        });

        // Arithmetic inside the expression uses a MathContext of 19 significant digits.
        e.setPrecision(19);

        try
        {
            // The condition holds only when the result equals one. Zero and any other number give
            // false, and every evaluation error becomes an EvalExExpressionException naming the
            // substituted expression.
            return BigDecimal.ONE.equals(e.eval());
        }
        catch (final Exception cause)
        {
            throw new EvalExExpressionException("Failed to evaluate the expression: " + expression, cause);
        }
    }

    /**
     * Turns the value into text that can sit inside a string literal. Quotes become the
     * DOUBLE_QUOTE placeholder, and newlines become spaces. Every %%key%% occurrence is then
     * replaced, with the key used as a regex.
     */
    private static String replaceKeyWithValueInExpression(final String key, final Object value, final String expression)
    {
        String updatedTargetValue = value.toString();
        if(updatedTargetValue.contains("\""))
        {
            updatedTargetValue = updatedTargetValue.replace("\"", EvalExTerm.DOUBLE_QUOTE);
        }

        // We don't support new lines
        updatedTargetValue = updatedTargetValue.replace("\n", " ");

        // The replacement text escapes $ and backslash so replaceAll inserts them literally.
        // Example: a$b is passed as a\$b and appears as a$b.
        return expression.replaceAll(String.format("%s%s%s", EvalExTerm.TERM_DELIMITER, key, EvalExTerm.TERM_DELIMITER),
                updatedTargetValue.replaceAll("([$\\\\])", "\\\\$1"));
    }

}
