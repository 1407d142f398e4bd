package com.soltevo.oci.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Generates an expression from a lucene query.
 */
public class LuceneQueryExpGenerator
{
    private static final Logger logger = LogManager.getLogger(LuceneQueryExpGenerator.class);

    /**
     * Generate a expression based on the given lucene query
     *
     * @param luceneQuery A lucene query
     * @return An expression equivalent to the supplied lucene query.
     * @throws EvalExExpressionException An expression cannot be created from the supplied lucene query.
     */
    public static EvalExExpression generateExpression(final String luceneQuery) throws EvalExExpressionException
    {
        // A null or blank query gives an expression with no parts.
        if (luceneQuery == null || luceneQuery.isBlank())
        {
            return new EvalExExpression(Collections.emptyList());
        }

        final StandardQueryParser parser = new StandardQueryParser();
        // Leading wildcards are allowed so that queries such as "*db" parse.
        parser.setAllowLeadingWildcard(true);
        try
        {
            // Terms with no field are taken as the "name" field.
            final Query qry = parser.parse(luceneQuery, "name");

            return getExpression(qry);
        }
        catch (final QueryNodeException e)
        {
            throw new EvalExExpressionException("Failed to parse lucene expression: " + luceneQuery, e);
        }
    }

    private static EvalExExpression getExpression(final Query qry)
    {
        // Boolean queries are walked recursively, and each clause keeps its Occur.
        if(qry instanceof BooleanQuery)
        {
            return getExpression((BooleanQuery) qry);
        }

        // Any non-boolean query becomes a single term; an unsupported type fails only when the
        // term is rendered.
        return new EvalExExpression(new EvalExTerm(qry));
    }

    private static EvalExExpression getExpression(final BooleanQuery qry)
    {
        final List<EvalExExpression> expressions = new ArrayList<>();
        for(final BooleanClause clause : qry)
        {
            expressions.add(new EvalExExpression(clause.getOccur(), getExpression(clause.getQuery())));
        }

        return new EvalExExpression(expressions);
    }
}
