/*
 * Turns a user filter value into an EvalEx expression string and checks it. A value is either one
 * string or a JSON array of strings; each element is validated by field type and converted by the
 * string or range generator, the pieces are joined with " || ", and the result is test-evaluated
 * against a dummy value of that type. The two public entry points differ only in whether double
 * quotes may appear inside string values. The dummy-value validators also serve whole
 * EvalExExpression and EvalExMathExpression trees.
 */
package com.soltevo.oci.expression;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * Utility to generate EvalEx expression from filters.
 *
 */
public class EvalExExpGeneratorAndValidator {

	/**
	 * Matched against the whole value: true when it contains whitespace, OR and whitespace, or NOT
	 * followed by whitespace; case-sensitive, so "a or b" is treated as plain text.
	 */
	private static final String VALID_OR_NOT_REGEX = ".*(\\s+OR|\\s*NOT)\\s+.*";
	/**
	 * Matched against the whole value: rejects one that ends in whitespace then OR, starts with
	 * optional whitespace, OR and whitespace, or ends in whitespace then NOT, such as "web OR" or
	 * "OR web".
	 */
	private static final String INVALID_OR_NOT_REGEX_ALLOW_DOUBLE_QUOTE = ".*\\s+OR|\\s*OR\\s+.*|.*\\s+NOT\\s*";
	/**
	 * Also rejects a double quote with at least one character on each side, so "\"web\"" passes
	 * but "a\"b" fails.
	 */
	private static final String INVALID_OR_NOT_REGEX = INVALID_OR_NOT_REGEX_ALLOW_DOUBLE_QUOTE + "|.+\".+"; // No double quotes
	/**
	 * true and false are case-insensitive, but NONE and _NONE_ must be upper case.
	 */
	private static final String VALID_BOOLEAN_REGEX = "((?i)(true|false))|((?-i)(NONE|_NONE_))"; // "NONE" and "_NONE_" are also valid

	private static final String FILTER_VALIDATION_ERROR_MSG = "Invalid filter value for attribute : ";

	private static final Pattern INVALID_OR_NOT_PATTERN = Pattern.compile(INVALID_OR_NOT_REGEX);
	private static final Pattern INVALID_OR_NOT_PATTERN_ALLOW_DOUBLE_QUOTE = Pattern.compile(INVALID_OR_NOT_REGEX_ALLOW_DOUBLE_QUOTE);
	private static final Pattern VALID_OR_NOT_PATTERN = Pattern.compile(VALID_OR_NOT_REGEX);
	private static final Pattern VALID_BOOLEAN_PATTERN = Pattern.compile(VALID_BOOLEAN_REGEX);

	private static final String FROM_KEY = "from";
	private static final String TO_KEY = "to";

	/**
	 * Shared mapper built lazily with double-checked locking; volatile makes the fully configured
	 * instance visible to other threads.
	 */
	private static volatile ObjectMapper objectMapper = null;

	private static ObjectMapper getObjectMapper(){
		if(EvalExExpGeneratorAndValidator.objectMapper == null){
			synchronized (EvalExExpGeneratorAndValidator.class) {
				if(EvalExExpGeneratorAndValidator.objectMapper == null){
					final ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
					EvalExExpGeneratorAndValidator.objectMapper = objectMapper;
				}
			}
		}
		return EvalExExpGeneratorAndValidator.objectMapper;
	}

	/**
	 * Use this method when boolean operation should have double quotes inside string
	 * @param filterValue --> String filter value
	 * @param filterDisplayName --> Filter display name used in error messages
	 * @param filterType --> Type of the filtered field
	 * @return EvalEx matching expression
	 * @throws EvalExExpressionException
	 * @throws IOException
	 */
	public static String generateAndValidateEvalExExpressionWithQuote(String filterValue, String filterDisplayName, String filterType) throws EvalExExpressionException, IOException {
		return generateAndValidateEvalExExpression(true,filterValue,filterDisplayName,filterType);
	}

// Defaults
	public static String generateAndValidateEvalExExpression(String filterValue,String filterDisplayName, String filterType) throws EvalExExpressionException, IOException {
		return generateAndValidateEvalExExpression(false,filterValue,filterDisplayName,filterType);
	}

	private static String generateAndValidateEvalExExpression(boolean allowDoubleQuoteInString,String filterValue, String filterDisplayName, String fieldType) throws EvalExExpressionException, IOException {
		final List<String> filterExpressions = Lists.newArrayList();
		List<String> filterValueList = null;
		// A value wrapped in square brackets is read as a JSON array, so ["a","b"] yields two
		// values whose expressions are ORed together.
		if(filterValue != null && filterValue.startsWith("[") && filterValue.endsWith("]")){
			// filter value is a serialized list of string
			filterValueList = getObjectMapper().readValue(filterValue, ArrayList.class);
		}else{
			// Otherwise the single value, possibly null, becomes a one-element list, and null is
			// handled by the type checks below.
			filterValueList = Lists.newArrayList(filterValue);
		}

		for(String val : filterValueList){
			// A null fieldType makes this switch throw NullPointerException; an unrecognized one
			// throws EvalExExpressionException.
			switch (fieldType) {
			case "KEYWORD":
			case "TEXT":
			case "ENUM":
			case "STRING":
				// String values are rejected when null or when they match the pattern chosen by
				// allowDoubleQuoteInString.
				if(val == null || (allowDoubleQuoteInString ?
						INVALID_OR_NOT_PATTERN_ALLOW_DOUBLE_QUOTE.matcher(val).matches() : INVALID_OR_NOT_PATTERN.matcher(val).matches()))

					throwValidationException(filterDisplayName);
				filterExpressions.add(generateStringFilterExpression(val));
				break;
			case "BOOLEAN":
				// Booleans are only validated; nothing is added to filterExpressions, so a BOOLEAN
				// filter yields an empty expression.
				if(val != null && !(VALID_BOOLEAN_PATTERN.matcher(val).matches()))
					throwValidationException(filterDisplayName);
				break;
			case "WHOLE_NUMBER":
			case "INT":
			case "LONG":
			case "DOUBLE":
			case "FLOAT":
			case "NUMBER":
			case "DATE":
				if(val == null)
					throwValidationException(filterDisplayName);
				// Numeric and date values must be a JSON object with from and to both present and
				// non-null, for example {"from":10,"to":20}; an empty string passes here and is
				// dropped later.
				final Map rangeMap = new ObjectMapper().readValue(val,Map.class);
				// validate number range validation
				if(rangeMap.get(FROM_KEY) == null || rangeMap.get(TO_KEY) == null){
					throwValidationException(filterDisplayName);
				}
				filterExpressions.add(generateRangeFilterExpression(rangeMap));
				break;
			default:
				throw new EvalExExpressionException(" Filter Type is not yet supported for Monitors  : " + filterDisplayName);
			}
		}
		// The pieces are ORed, so an array of values matches if any one of them does.
		final String filterExpression = filterExpressions.stream().collect(Collectors.joining(" || " ));
		validateExpressionWithDummyValue(filterExpression, fieldType);
		return filterExpression;
	}

	public static void validateExpressionWithDummyValue(String filterExpression, String fieldType) throws EvalExExpressionException {
		Object testFilterValue = getDummyValue(fieldType);
		// Evaluating against a representative value means an expression the evaluator rejects
		// fails now, as an EvalExExpressionException to the caller.
		EvalExExpressionEvaluator.evaluateEvalExExpression(filterExpression, testFilterValue.toString());
	}
	
	/**
	 * Builds a dummy value for each field name from its type, then evaluates the whole expression
	 * tree against them.
	 */
	public static void validateExpressionWithDummyValues(EvalExExpression exp, Map<String, String> fieldTypes) throws EvalExExpressionException {
		Map<String, Object> dummyValues = new HashMap<>();
		for(Map.Entry<String, String> e : fieldTypes.entrySet()) {
			dummyValues.put(e.getKey(), getDummyValue(e.getValue()));
		}
		
		exp.evaluateEvalExExpression(dummyValues);
	}

	public static void validateExpressionWithDummyValues(EvalExMathExpression exp) throws EvalExExpressionException {
		Map<String, Double> dummyValues = new HashMap<>();
		// Every term is bound to 1.0, whatever its role in the formula.
		for(String term : exp.getTerms()) {
			dummyValues.put(term, (double) 1);
		}

		exp.evaluateEvalExExpression(dummyValues);
	}

	/**
	 * Picks a sample value per field type; INT, LONG, DOUBLE and FLOAT use their type's maximum,
	 * and an unknown type falls back to the empty string.
	 */
	private static Object getDummyValue(String fieldType) {
		Object testFilterValue = "";
		switch (fieldType) {
		case "KEYWORD":
		case "TEXT":
		case "ENUM":
		case "STRING":
			testFilterValue = "test1234";
			break;
		case "DATE":
			testFilterValue = System.currentTimeMillis();
			break;
		case "INT":
			testFilterValue = Integer.MAX_VALUE;
			break;
		case "LONG":
			testFilterValue = Long.MAX_VALUE;
			break;
		case "DOUBLE":
			testFilterValue = Double.MAX_VALUE;
			break;
		case "FLOAT":
			testFilterValue = Float.MAX_VALUE;
			break;
		case "NUMBER": 
			testFilterValue = 1234.4;
			break;
		case "WHOLE_NUMBER":
			testFilterValue = 1234;
			break;
		case "BOOLEAN":
			testFilterValue = "NONE";
			break;
		default:
			break;
		}
		return testFilterValue;
	}

	public static void throwValidationException(String filterDisplayName)
			throws EvalExExpressionException {
		throw new EvalExExpressionException(FILTER_VALIDATION_ERROR_MSG +  filterDisplayName);
	}

	private static String generateRangeFilterExpression(Map rangeMap) {
		String rangeFilterExpression = "";
		// A bound counts unless it is an empty string, so numbers always count; {"from":"","to":5}
		// gives only the upper bound.
		boolean isFrom = !(rangeMap.get(FROM_KEY) instanceof String) || !((String)rangeMap.get(FROM_KEY)).isEmpty();
		boolean isTo = !(rangeMap.get(TO_KEY) instanceof String) || !((String)rangeMap.get(TO_KEY)).isEmpty();
		if (isFrom && isTo) {
			// Both bounds give an inclusive range: {"from":10,"to":20} becomes VARIABLE_PATTERN >=
			// 10 && VARIABLE_PATTERN <= 20; with both bounds empty the result is an empty string.
			rangeFilterExpression = EvalExExpressionEvaluator.VARIABLE_PATTERN + " >= " + rangeMap.get(FROM_KEY).toString() + " && " +
					EvalExExpressionEvaluator.VARIABLE_PATTERN + " <= " + rangeMap.get(TO_KEY).toString();
		} else if (isFrom) {
			rangeFilterExpression = EvalExExpressionEvaluator.VARIABLE_PATTERN + " >= " + rangeMap.get(FROM_KEY).toString();
		} else if (isTo) {
			rangeFilterExpression = EvalExExpressionEvaluator.VARIABLE_PATTERN + " <= " + rangeMap.get(TO_KEY).toString();
		}
		return rangeFilterExpression;
	}

	/**
	 * Chooses one of four forms: empty stays empty, a fully quoted value becomes an exact EQUALS,
	 * a value with no OR/NOT keyword becomes a MATCHES regex, and anything else is split into ORed
	 * terms.
	 */
	private static String generateStringFilterExpression(String filterValue) {
		String filterExpression;
		if (filterValue.isEmpty()) {
			filterExpression = filterValue;
		} else if (filterValue.startsWith("\"") && filterValue.endsWith("\"")){
			filterExpression = "EQUALS(\"" + EvalExExpressionEvaluator.VARIABLE_PATTERN + "\"," + filterValue +")";
		}else if (!VALID_OR_NOT_PATTERN.matcher(filterValue).matches()) {
			if (containsWildCard(filterValue)) {
				filterExpression = generateWildcardRegexExpression(filterValue);
			} else {
				// Without wildcards the value is wrapped in * so it matches as a substring: "web"
				// becomes MATCHES with ".*web.*".
				filterExpression = generateWildcardRegexExpression("*" + filterValue + "*");
			}
		} else {
			// Example: "a* OR NOT b" splits into "a*" and "NOT b", giving MATCHES(...a.*) ||
			// NOT(EQUALS(...b)); the replacement then turns "|| NOT" into "&& NOT", so a negated
			// term narrows the match instead of widening it.
			List<String> oredTerms = Arrays.asList(filterValue.split("\\s+OR\\s+"));
			final String groupedExp = oredTerms.stream().map(oredTerm -> generateSingleOredTermExpression(oredTerm.trim())).collect(Collectors.joining(" || "));
			filterExpression = groupedExp.replaceAll("\\|\\|\\s+(?i)NOT", "&& NOT");
		}
		return filterExpression;
	}

	private static String generateSingleOredTermExpression(String oredTerm) {
		// The NOT prefix is detected case-insensitively here, unlike in VALID_OR_NOT_PATTERN.
		if (oredTerm.toUpperCase().startsWith("NOT ")) {
			String innerExpr = oredTerm.replaceFirst("(?i)NOT\\s+","");
			return "NOT(" + generateSingleTermExpression(innerExpr) + ")";
		} else {
			return generateSingleTermExpression(oredTerm);
		}
	}

	private static String generateSingleTermExpression(String oredTerm) {
		return containsWildCard(oredTerm) ? generateWildcardRegexExpression(oredTerm) : "EQUALS(\"" + EvalExExpressionEvaluator.VARIABLE_PATTERN + "\",\"" + oredTerm  + "\")";
	}

	private static String generateWildcardRegexExpression(String value) {
		// Characters in this list get a backslash so they match literally; then ? becomes . and *
		// becomes .*, so "web-0?*" turns into "web\-0..*".
		value = value.replaceAll("([ +\\-&|!\\(\\){}\\[\\]^$\"~\\:\\\\\\/<>=])", "\\\\$1");
		value = value.replace("?", ".").replace("*", ".*");
		return "MATCHES(\"" + EvalExExpressionEvaluator.VARIABLE_PATTERN + "\",\"" + value + "\")";
	}

	private static boolean containsWildCard(String filterValue) {
		return filterValue.contains("*") || filterValue.contains("?");
	}
}
