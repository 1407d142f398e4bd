/*
 * Represents a boolean expression tree whose nodes hold either child expressions or leaf terms,
 * each node tagged with a Lucene occurrence (MUST, SHOULD, MUST_NOT). generateExpression renders
 * the tree recursively into EvalEx text, optionally replacing chosen terms with FALSE, and caches
 * each rendering per exclusion set. getTerms and getRequiredTerms collect term names and cache
 * them after the first call. Evaluation is delegated to EvalExExpressionEvaluator.
 */
package com.soltevo.oci.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.shaded.com.google.common.base.Strings;
import org.apache.lucene.search.BooleanClause;

/**
 * This class used to represent EvalEx expression
 * 
 *
 */
public class EvalExExpression {

    private List<EvalExExpression> expressions = new ArrayList<>();

    private List<EvalExTerm> terms = new ArrayList<>();

    /**
     * Decides how this node is written: MUST_NOT wraps it in NOT(...), and SHOULD versus anything
     * else picks the conjunction its parent places in front of it.
     */
    private final BooleanClause.Occur occur;

    /**
     * The term caches are filled on first use and never cleared; children and terms are only added
     * in constructors, so the caches stay valid.
     */
    private Set<String> allTerms = null;

    private Set<String> requiredTerms = null;

    /**
     * Keyed by "FULL" when nothing is excluded, otherwise by the exclusion set's toString.
     */
    private Map<String, String> generatedExpressions = new ConcurrentHashMap<>();

    public EvalExExpression(List<EvalExExpression> expressions) {
        this(BooleanClause.Occur.MUST, expressions);
    }

    public EvalExExpression(BooleanClause.Occur occur, List<EvalExExpression> expressions) {
        this.occur = occur;
        for(EvalExExpression epression : expressions) {
            this.expressions.add(epression);
        }
    }


    public EvalExExpression(EvalExExpression... expressions) {
        this(BooleanClause.Occur.MUST, expressions);
    }
    public EvalExExpression(BooleanClause.Occur occur, EvalExExpression... expressions) {
        this.occur = occur;
        for(EvalExExpression exp : expressions) {
            this.expressions.add(exp);
        }
    }

    public EvalExExpression(EvalExTerm... terms) {
        this(BooleanClause.Occur.MUST, terms);
    }
    public EvalExExpression(BooleanClause.Occur occur, EvalExTerm... terms) {
        this.occur = occur;
        for(EvalExTerm term : terms) {
            this.terms.add(term);
        }
    }

    public Conjunction getConjunction() {
        // MUST_NOT falls to the default and also gives AND.
        switch(this.occur) {

        case SHOULD:
            return Conjunction.OR;
        case MUST:
        default:
            return Conjunction.AND;
        }
    }

    public boolean isNot() {
        return BooleanClause.Occur.MUST_NOT.equals(this.occur);
    }

    public Set<String> getTerms() {
        if(this.allTerms == null) {
            Set<String> allTerms = new HashSet<>();
            for(EvalExExpression exp : this.expressions) {
                allTerms.addAll(exp.getTerms());
            }

            for(EvalExTerm term : this.terms) {
                allTerms.add(term.getTerm());
            }

            this.allTerms = allTerms;
        }

        return this.allTerms;
    }

    /**
     * Terms under a MUST_NOT child are left out at every level; SHOULD children still contribute,
     * as do this node's own terms.
     */
    public Set<String> getRequiredTerms() {
        if(this.requiredTerms == null) {
            Set<String> requiredTerms = new HashSet<>();
            for(EvalExExpression exp : this.expressions) {
                if(!exp.isNot()){
                    requiredTerms.addAll(exp.getRequiredTerms());
                }
            }

            for(EvalExTerm term : this.terms) {
                requiredTerms.add(term.getTerm());
            }

            this.requiredTerms = requiredTerms;
        }

        return this.requiredTerms;
    }

    public String generateExpression() {
        return this.generateExpression(Collections.emptySet());
    }

    public String generateExpression(Set<String> excludeTerms) {
        final String key = excludeTerms.isEmpty()? "FULL" : excludeTerms.toString();

        return this.generatedExpressions.computeIfAbsent(key, k -> {
            final StringBuilder expression = new StringBuilder();
            int count = 0;

            // When child expressions exist, this node's own terms are not rendered, although
            // getTerms still includes them.
            final List<?> termsOrExpressions = this.expressions.isEmpty()? this.terms : this.expressions;
            if(!termsOrExpressions.isEmpty()) {

                final boolean addNot = this.isNot();
                final boolean moreThanOne = termsOrExpressions.size() > 1;
                // Example: a MUST_NOT node with one term renders as NOT(term); a node with several
                // items and no NOT gets plain parentheses.
                if(addNot){
                    expression.append("NOT(");
                }else if(moreThanOne){
                    expression.append("(");
                }

                for(Object tOrE : termsOrExpressions) {
                    final String exp;
                    if(tOrE instanceof EvalExExpression) {
                        if(count > 0){
                            // The operator comes from the child being appended, not from this
                            // node: children A (MUST) then B (SHOULD) render as (A || B). Terms
                            // get no separator from this method.
                            expression.append(((EvalExExpression)tOrE).getConjunction().name());
                        }
                        exp = ((EvalExExpression)tOrE).generateExpression(excludeTerms);
                    } else if(excludeTerms.contains(((EvalExTerm)tOrE).getTerm())) {
                        // An excluded term is replaced by FALSE rather than dropped, so it still
                        // fills its place between operators.
                        exp = " FALSE ";
                    } else {
                        exp = tOrE.toString();
                    }
                    // Empty child renderings are skipped and not counted.
                    if(!Strings.isNullOrEmpty(exp)) {
                        expression.append(exp);
                        count++;
                    }
                }

                if(moreThanOne || addNot){
                    expression.append(")");
                }
            }
            // If nothing was appended the result is empty, and any opening parenthesis already
            // written is discarded.
            return count > 0? expression.toString() : "";
        });
    }

    public boolean evaluateEvalExExpression(Map<String, Object> targetValues) throws EvalExExpressionException {
        return EvalExExpressionEvaluator.evaluateEvalExExpression(this, targetValues);
    }

    /**
     * Returns the live cache map, not a copy.
     */
    public Map<String, String> getGeneratedExpressions() {
        return generatedExpressions;
    }

    @Override
    public String toString() {
        return this.generateExpression();
    }
}
