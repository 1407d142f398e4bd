/*
 * Renders a single parsed Lucene query as EvalEx condition text with a %%field%% placeholder for
 * the later substitution. A term query becomes EQUALS("%%field%%","value"), and an automaton query
 * becomes MATCHES with its wildcards converted to regex. A range query becomes comparisons joined
 * by &&. isExact picks the function, getTerm supplies the field name, and getValue strips the
 * field prefix from the query's text form. Unsupported query types throw from getTerm.
 */
package com.soltevo.oci.expression;

import java.util.regex.Pattern;

import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

public class EvalExTerm
{
    /**
     * Matches the whole value case-insensitively, so "True" qualifies but "trueish" does not.
     */
    private static final Pattern VALID_BOOLEAN_PATTERN = Pattern.compile("(?i)(true|false)");
    public static final String TERM_DELIMITER = "%%";

    public static final String DOUBLE_QUOTE = "DOUBLE_QUOTE";
    /**
     * The placeholder is wrapped in quotes, so the substituted value lands inside a string
     * literal: "%%field%%".
     */
    private static final String TERM_DELIM_START = String.format("\"%s", EvalExTerm.TERM_DELIMITER);
    private static final String TERM_DELIM_END = String.format("%s\"", EvalExTerm.TERM_DELIMITER);

    private final Query query;

    public EvalExTerm(final Query query)
    {
        this.query = query;
    }

    public boolean isExact()
    {
        return query instanceof TermQuery || query instanceof TermRangeQuery;
    }

    public String getTerm()
    {
        if (query instanceof TermQuery)
        {
            return ((TermQuery) query).getTerm().field();
        }
        else if (query instanceof AutomatonQuery)
        {
            return ((AutomatonQuery) query).getField();
        }

        throw new RuntimeException("Unsupported query type: " + query.getClass().getSimpleName());
    }

    public String getValue()
    {
        return getValue(getTerm());
    }

    private String getValue(final String term)
    {
        // query.toString() yields text such as name:report, and removing the "name:" prefix leaves
        // report.
        String value = query.toString().replaceAll(term + ":", "");
        // Quotes become the placeholder so they cannot end the string literal the value is written
        // into.
        value = value.replaceAll("\"", DOUBLE_QUOTE);
        if (!isExact())
        {
            // Escape characters we need to escape
            value = value.replaceAll("([ +\\-&|!\\(\\){}\\[\\]^$\"~\\:\\\\\\/<>=])", "\\\\$1");

            // Turn wildcards into regex expressions
            value = value.replace("*", ".*");
            value = value.replace("?", ".");
        }

        return value;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        final String term = getTerm();

        // Bounds are written unquoted, with >= or > for the lower bound and <= or < for the upper,
        // joined by && when both exist. Example: size [10 TO 20] gives (%%size%% >= 10 && %%size%%
        // <= 20).
        if (query instanceof TermRangeQuery)
        {
            final TermRangeQuery rangeQuery = (TermRangeQuery) query;
            builder.append("(");

            if (rangeQuery.getLowerTerm() != null)
            {
                // Use the same term morphing used for EQUALS()
                builder.append(EvalExTerm.TERM_DELIMITER);
                builder.append(term);
                builder.append(EvalExTerm.TERM_DELIMITER);

                if (rangeQuery.includesLower())
                {
                    builder.append(" >= ");
                }
                else
                {
                    builder.append(" > ");
                }
                builder.append(rangeQuery.getLowerTerm().utf8ToString());
            }

            if (rangeQuery.getLowerTerm() != null && rangeQuery.getUpperTerm() != null)
            {
                builder.append(" && ");
            }

            if (rangeQuery.getUpperTerm() != null)
            {
                // Use the same term morphing used for EQUALS()
                builder.append(EvalExTerm.TERM_DELIMITER);
                builder.append(term);
                builder.append(EvalExTerm.TERM_DELIMITER);

                if (rangeQuery.includesUpper())
                {
                    builder.append(" <= ");
                }
                else
                {
                    builder.append(" < ");
                }
                builder.append(rangeQuery.getUpperTerm().utf8ToString());
            }
        }
        else
        {
            if (isExact())
            {
                builder.append(EvalExExpressionEvaluator.EQUALS_FUNCTION + "(");
            }
            else
            {
                builder.append(EvalExExpressionEvaluator.MATCHES_FUNCTION + "(");
            }

            builder.append(EvalExTerm.TERM_DELIM_START);
            builder.append(term);
            builder.append(EvalExTerm.TERM_DELIM_END);

            builder.append(",");

            String value = getValue(term);
            // A boolean value is written unquoted and upper-cased. Example: name:true gives
            // EQUALS("%%name%%",TRUE).
            final boolean isBool = VALID_BOOLEAN_PATTERN.matcher(value).matches();

            if(!isBool)
            {
                builder.append("\"");
            }

            builder.append(isBool ? value.toUpperCase() : value);

            if(!isBool)
            {
                builder.append("\"");
            }
        }

        // Closes either the range's opening parenthesis or the function call.
        builder.append(")");

        return builder.toString();
    }
}
