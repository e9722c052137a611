/*
 * Evaluates an expression string through the session's ExpressionEngine. Each distinct [name]
 * placeholder in the string is bound to the next positional argument after the expression. execute
 * scans the expression with PATTERN and fills a name-to-value map in order of first appearance,
 * then passes the unchanged expression and the map to the engine. getAllowedTypes,
 * hasMinInputLinks and canAddInputLink tell the mapper which inputs it takes: a String first, then
 * any number of further links.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;
import com.emc.xcp.expressions.runtime.ExpressionEngine;
import com.emc.xcp.expressions.runtime.ExpressionEngineFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EvaluateExpressionFunction implements Function {

    /**
     * Captures the word characters between square brackets; for example "[total]*[rate]" yields
     * "total" and then "rate", while "[a b]" does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("\\[(\\w+)\\]");

    @Override
    public String getName() {
        return "Evaluate Expression";
    }

    public String getDisplayName() {
        return getResourceBundle().getString(
                FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_EVALUATE_EXPRESSION);
    }

    @Override
    public Object execute(IDfSession session, Object[] params) {

        // Unlike the arithmetic functions, the arguments are used as given, without passing them
        // through FunctionHelper first.
        if (params == null || params.length < 1) {
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected 1 or more. Actual "
                            + (params == null ? "0" : params.length));
        }

        // The expression must already be a String; other types are rejected rather than converted.
        if (!(params[0] instanceof String)) {
            throw new IllegalArgumentException(
                    "Spring expression provided is of invalid type. Expected: "
                            + String.class.toString() + ". Actual: "
                            + params[0].getClass().getName());
        }

        String expression = ClassConversionUtils
                .convertToString(params[0]);

        // Maps each placeholder name to its bound argument; this is the variable set handed to the
        // engine.
        Map<String, Object> data = new HashMap<String, Object>();

        Matcher m = PATTERN.matcher(expression);
        // Values are taken in order of first appearance of each name, starting after the
        // expression at index 1.
        int paramCount = 1;
        while (m.find()) {
            String paramName = m.group(1);
            // \w also accepts digits, so a name such as "[1x]" matches PATTERN and is rejected
            // here.
            if (paramName.matches("\\d.*")) {
                throw new IllegalArgumentException(
                        "Parameter name cannot start with a number");
            }
            if (!data.containsKey(paramName)) {
                // Too few arguments fail here; arguments beyond the number of distinct names are
                // never read.
                if (paramCount >= params.length) {
                    throw new IllegalArgumentException(
                            "Invalid number of parameters provided. Please check if the number"
                            + " of parameters provided matches with parameters in expression");
                }
                data.put(paramName, params[paramCount]);
                // Only a new name takes a value, so with "[a]+[a]+[b]" b gets index 2.
                paramCount++;
            }
        }

        // A fresh engine is obtained from the factory on each call, using the caller's session.
        ExpressionEngine engine = ExpressionEngineFactory
                .getExpressionEngine(session);

        // The expression still contains its bracketed names; the engine's result is returned
        // unchanged.
        return engine.evaluate(expression, data);

    }

    public String getExample() {
        return "object "
                + getResourceBundle().getString(
                        FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_EVALUATE_EXPRESSION)
                + " (str, obj1, obj2, ...)";
    }

    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle) PropertyResourceBundle.getBundle(
                "com.seldevia.bps.functions.resources", Locale.getDefault(),
                EvaluateExpressionFunction.class.getClassLoader());
    }

    public String getCompleteFunctionImagePath() {
        return "/images/copy-complete.gif";
    }

    public String getIncompleteFunctionImagePath() {
        return "/images/copy-invalid.gif";
    }

    /**
     * Index 0 accepts only a String, and every later index accepts the same five types; a negative
     * index returns null.
     */
    public FunctionType[] getAllowedTypes(int index) {
        FunctionType[] retValue = null;
        if (index == 0) {
            retValue = new FunctionType[1];
            retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
        } else if (index >= 1) {
            retValue = new FunctionType[5];
            retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
            retValue[1] = new FunctionType(true, 5);
            retValue[2] = new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
            retValue[3] = new FunctionType(true, 0);
            retValue[4] = new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE);
        }
        return retValue;
    }

    public FunctionType getReturnType(FunctionType[] funcType) {
        // The return type is the String type for any inputs.
        return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
    }

    public boolean isComplete(FunctionType[] funcTypes) {
        // Completeness depends only on the link count and types, so it matches hasMinInputLinks.
        return hasMinInputLinks(funcTypes);
    }

    public boolean hasMinInputLinks(FunctionType[] funcTypes) {
        // At least one link is needed, and a lone single-valued link is not enough; two links, or
        // one link that is not single-valued, pass.
        if (funcTypes == null || funcTypes.length == 0) {
            return false;
        } else if (funcTypes.length == 1 && funcTypes[0].isSingleValued()) {
            return false;
        }
        return true;
    }

    public boolean canAddInputLink(FunctionType[] funcTypes) {
        // There is no upper limit, since the expression can name any number of placeholders.
        return true;
    }

    public String getCategory() {
        return getResourceBundle().getString(
                FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_STRING);
    }

}
