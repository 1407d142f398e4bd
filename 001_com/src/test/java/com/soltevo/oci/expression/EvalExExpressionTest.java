/*
 * Exercises the expression layer end to end: Lucene queries become EvalEx expression objects,
 * which are checked for their terms, their generated text and their results against term-value
 * maps. Single-value filter strings and math expressions go through the static evaluator and
 * generator. Placeholders take the form %%term%%, or %%TARGET_VALUE%% for one-value filters, and
 * are filled in at evaluation time. Failures at every stage surface as EvalExExpressionException,
 * so each negative case asserts that one type.
 */
package com.soltevo.oci.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EvalExExpressionTest {

    @Test
    void luceneQueryBecomesEvalExExpression() throws Exception {
        final EvalExExpression exp = LuceneQueryExpGenerator.generateExpression(
                "name:web* AND NOT status:down AND size:[10 TO 20]");

        assertEquals(Set.of("name", "status", "size"), exp.getTerms());
        // a NOT term is not required
        assertEquals(Set.of("name", "size"), exp.getRequiredTerms());
        // Wildcard web* becomes a MATCHES regex, NOT becomes NOT(EQUALS(...)) and the inclusive
        // range becomes a pair of comparisons, all joined with &&.
        assertEquals("(MATCHES(\"%%name%%\",\"web.*\") && NOT(EQUALS(\"%%status%%\",\"down\"))"
                + " && (%%size%% >= 10 && %%size%% <= 20))", exp.generateExpression());

        // WebServer matches web.* although the case differs, status up is not down, and 15 lies in
        // 10..20, so all three clauses hold; each following case breaks exactly one clause.
        assertTrue(exp.evaluateEvalExExpression(Map.of("name", "WebServer", "status", "up", "size", 15)));
        assertFalse(exp.evaluateEvalExExpression(Map.of("name", "WebServer", "status", "down", "size", 15)));
        assertFalse(exp.evaluateEvalExExpression(Map.of("name", "WebServer", "status", "up", "size", 25)));
        assertFalse(exp.evaluateEvalExExpression(Map.of("name", "db1", "status", "up", "size", 15)));
    }

    @Test
    void collectionsAreOredAndMissingValuesAreFalse() throws Exception {
        final EvalExExpression exp = LuceneQueryExpGenerator.generateExpression("name:web* OR status:up");

        // A list value counts as a match when any element does: web2 satisfies web*.
        assertTrue(exp.evaluateEvalExExpression(Map.of("name", List.of("db1", "web2"))));
        // Neither db name matches and the empty list gives no element to compare, so both sides of
        // the OR are false.
        assertFalse(exp.evaluateEvalExExpression(Map.of("name", List.of("db1", "db2"), "status", List.of())));
        // Only the status side can hold here, and UP is accepted for up, so EQUALS ignores case.
        assertTrue(exp.evaluateEvalExExpression(Map.of("name", List.of("db1"), "status", List.of("down", "UP"))));
        // Terms passed in are written as FALSE instead of a placeholder, which is how a term
        // absent from the values is treated.
        assertEquals("( FALSE  || EQUALS(\"%%status%%\",\"up\"))", exp.generateExpression(Set.of("name")));
        // the missing term is FALSE, so NOT(missing) holds
        assertTrue(LuceneQueryExpGenerator.generateExpression("NOT status:down").evaluateEvalExExpression(Map.of()));
        // no values at all: nothing can match; no query: everything matches
        assertFalse(exp.evaluateEvalExExpression(null));
        assertTrue(LuceneQueryExpGenerator.generateExpression(" ").evaluateEvalExExpression(Map.of("name", "x")));
    }

    @Test
    void invalidLuceneQueryThrows() {
        // The unclosed parenthesis makes the Lucene parse fail, and that failure is reported as
        // EvalExExpressionException.
        assertThrows(EvalExExpressionException.class, () -> LuceneQueryExpGenerator.generateExpression("name:(web"));
    }

    @Test
    void evaluatorOnOneValueAndMathExpressions() throws Exception {
        // %%TARGET_VALUE%% is replaced by the single value passed; MATCHES ignores case, while
        // EQUALS on webhost against web fails because the whole value differs.
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression("MATCHES(\"%%TARGET_VALUE%%\",\"web.*\")", "WebHost"));
        assertFalse(EvalExExpressionEvaluator.evaluateEvalExExpression("EQUALS(\"%%TARGET_VALUE%%\",\"web\")", "webhost"));
        // A null value yields false rather than an exception, even for a numeric comparison.
        assertFalse(EvalExExpressionEvaluator.evaluateEvalExExpression("%%TARGET_VALUE%% > 1", null));
        // A truncated expression is refused with the same exception type.
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpressionEvaluator.evaluateEvalExExpression("EQUALS(\"%%TARGET_VALUE%%\"", "x"));

        final EvalExMathExpression math = new EvalExMathExpression("(cpu.used + 2) * mem / 1e1");
        // Dotted names such as cpu.used are single terms, and the literal 1e1 is not a term.
        assertEquals(Set.of("cpu.used", "mem"), math.getTerms());
        // (3 + 2) * 4 / 10 = 2.0; the unused entry other is ignored.
        assertEquals(2.0, math.evaluateEvalExExpression(Map.of("cpu.used", 3.0, "mem", 4.0, "other", 9.0)));
        // Every term needs a value: mem is missing, so evaluation throws.
        assertThrows(EvalExExpressionException.class, () -> math.evaluateEvalExExpression(Map.of("cpu.used", 3.0)));
        // 2.5 * 4.0 = 10.0 through the static helper, without building an expression object.
        assertEquals(10.0, EvalExExpressionEvaluator.evaluateEvalExMathExpression("a*b", Map.of("a", 2.5, "b", 4.0)));
        // a term that is part of another term leaves the longer one whole
        assertEquals(5.0, EvalExExpressionEvaluator.evaluateEvalExMathExpression("a+ab", Map.of("a", 2.0, "ab", 3.0)));
    }

    @Test
    void filterExpressionsForTextRangesAndBooleans() throws Exception {
        // The field name does not appear in the output: each operand compares against
        // %%TARGET_VALUE%%.
        final String text = EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("web* OR NOT db", "Name", "TEXT");
        assertEquals("MATCHES(\"%%TARGET_VALUE%%\",\"web.*\") && NOT(EQUALS(\"%%TARGET_VALUE%%\",\"db\"))", text);
        // web1 matches web.* and is not db; the value db fails both clauses.
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression(text, "web1"));
        assertFalse(EvalExExpressionEvaluator.evaluateEvalExExpression(text, "db"));
        // plain text is "contains", quoted text is an exact match
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression(
                EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("abc", "Name", "STRING"), "xxABCxx"));
        // Quotes turn the term into an exact match, so a value that merely contains abc is
        // rejected.
        final String exact = EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("\"abc\"", "Name", "STRING");
        assertFalse(EvalExExpressionEvaluator.evaluateEvalExExpression(exact, "xxabcxx"));
        // A trailing operator and an unbalanced quote are both refused at generation time.
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("abc OR", "Name", "STRING"));
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("a\"b", "Name", "STRING"));

        // The filter is a JSON array of JSON-encoded range strings; an empty from leaves the lower
        // bound open, and the ranges are joined with ||, giving 1..5 or at most -3.
        final String range = EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression(
                "[\"{\\\"from\\\":1,\\\"to\\\":5}\",\"{\\\"from\\\":\\\"\\\",\\\"to\\\":-3}\"]", "Size", "LONG");
        assertEquals("%%TARGET_VALUE%% >= 1 && %%TARGET_VALUE%% <= 5 || %%TARGET_VALUE%% <= -3", range);
        // 3 is in 1..5, 7 is in neither range, and -4 is at most -3.
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression(range, 3));
        assertFalse(EvalExExpressionEvaluator.evaluateEvalExExpression(range, 7));
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression(range, -4));
        // A single range object without an array is accepted too; the empty to leaves the upper
        // bound open, so 1001 >= 1000 holds.
        final String dates = EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression(
                "{\"from\":1000,\"to\":\"\"}", "Created", "DATE");
        assertTrue(EvalExExpressionEvaluator.evaluateEvalExExpression(dates, 1001L));

        // A boolean filter of False yields an empty expression string, while text that is not a
        // boolean, such as yes, is refused.
        assertEquals("", EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("False", "Flag", "BOOLEAN"));
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("yes", "Flag", "BOOLEAN"));
        // A UUID filter of x is refused.
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression("x", "Id", "UUID"));
    }

    @Test
    void badRangeIsRefused() {
        // Each range is refused: one lacks to, one has a null from and one has a non-numeric from;
        // the range text serves as the failure message.
        for (String bad : new String[] {"{\"from\":1}", "{\"from\":null,\"to\":2}", "{\"from\":\"abc\",\"to\":2}"}) {
            assertThrows(EvalExExpressionException.class,
                    () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression(bad, "Size", "INT"), bad);
        }
        // A null filter is refused rather than treated as empty.
        assertThrows(EvalExExpressionException.class,
                () -> EvalExExpGeneratorAndValidator.generateAndValidateEvalExExpression(null, "Size", "INT"));
    }

    @Test
    void validationWithDummyValues() throws Exception {
        // Passing validation returns normally; a math expression is validated without a type map.
        EvalExExpGeneratorAndValidator.validateExpressionWithDummyValues(
                LuceneQueryExpGenerator.generateExpression("name:a* AND size:[1 TO 2]"), Map.of("name", "TEXT", "size", "INT"));
        EvalExExpGeneratorAndValidator.validateExpressionWithDummyValues(new EvalExMathExpression("a / b"));
        // The dangling operator in a +* b makes validation throw.
        assertThrows(EvalExExpressionException.class, () -> EvalExExpGeneratorAndValidator
                .validateExpressionWithDummyValues(new EvalExMathExpression("a +* b")));
    }
}
