/*
 * Extracts the four-digit year from one date-like input as an Integer for the function mapper.
 * execute enforces a single argument and passes a null input straight back as null. Otherwise it
 * converts the value to a Date, formats it with the yyyy pattern and parses that text. The
 * descriptive methods declare one single-valued date, string or integer input and an integer
 * result, and the link rules require and permit exactly one input. Labels and the date category
 * come from the shared functions resource bundle.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Used to return the Year value from the date passed as argument.
 */
public class GetYearFunction implements Function
{

    /**
     * @see com.seldevia.bps.functions.Function#execute(com.seldevia.fc.client.IDfSession,
     *      java.lang.Object[])
     */
    public Object execute(IDfSession session, Object[] params) {
        // exactly one parameter is required
        if (!(params != null && params.length == 1))
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected 1. Actual "+(params==null ? "0" : params.length));

        // This check comes before the try, so a missing date is a normal null result rather than a
        // wrapped exception.
        if (params[0] == null)
            return null;

        try {
            // Any failure here, such as a multi-valued input or an unconvertible string, is caught
            // below and rethrown with the offending value in the message.
            FunctionHelper.assertSingleValued(0, params);
            Date dateObj = ClassConversionUtils.convertToDate(params[0]);
            // The yyyy pattern pads to at least four digits, so year 987 formats as 0987 and
            // parses back to 987. The JVM default time zone decides which year an instant at a
            // year boundary falls in.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.ENGLISH);
            return new Integer(
                    sdf.format(dateObj));
        } catch (Throwable t) {
            throw new RuntimeException("Could not execute GetYear function with Date:" + params[0]);
        }

    }

    /**
     * @see com.seldevia.bps.functions.Function#getDisplayName()
     */
    public String getDisplayName()
    {
        return getResourceBundle().getString(
                "DF_WF_MAPPER_FUNCTION_GET_YEAR");
    }

    public String getName()
    {
        return "Get Year";
    }

    public String getCompleteFunctionImagePath()
    {
        return "/images/getYear-complete.png";
    }

    public String getIncompleteFunctionImagePath()
    {
        return "/images/getYear-invalid.png";
    }

    public FunctionType[] getAllowedTypes(int index)
    {
        List<FunctionType> funcParams = new ArrayList<FunctionType>();

        // Position 0 is the only input; other indexes yield an empty type list.
        if (index == 0)
        {
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE));
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
        }
        return funcParams.toArray(new FunctionType[0]);
    }

    public FunctionType getReturnType(FunctionType[] funcType)
    {
        return new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
    }

    /**
     * Returns if the function is complete
     * 
     * @param funcParams
     * @return - <code>true</code> if the function has all the required number
     *         of inputs
     */
    public boolean isComplete(FunctionType[] funcParams)
    {
        return hasMinInputLinks(funcParams);
    }

    /**
     * @see com.seldevia.bps.functions.Function#isDFCSessionRequired()
     */
    public boolean isDFCSessionRequired()
    {
        return false;
    }

    /**
     * @see com.seldevia.bps.functions.Function#canAddInputLink(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean canAddInputLink(FunctionType[] funcParams)
    {
        // Linking is allowed only when nothing is linked yet, so the function never holds more
        // than the one input that hasMinInputLinks expects.
        return funcParams == null || funcParams.length == 0;
    }

    /**
     * @see com.seldevia.bps.functions.Function#hasMinInputLinks(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean hasMinInputLinks(FunctionType[] funcParams)
    {
        return funcParams != null && funcParams.length == 1;
    }

    /**
     * @see com.seldevia.bps.functions.Function#getExample()
     */
    public String getExample()
    {
        return "integer "
                + getResourceBundle().getString(
                        "DF_WF_MAPPER_FUNCTION_GET_YEAR")
                + " (date)";
    }

    /**
     * @see com.seldevia.bps.functions.Function#getResourceBundle()
     */
    public PropertyResourceBundle getResourceBundle() {
        // The bundle is looked up afresh on each call, using the default locale and this class's
        // loader.
        return (PropertyResourceBundle) ResourceBundle.getBundle(
                "com.seldevia.bps.functions.resources", Locale.getDefault(),
                GetYearFunction.class.getClassLoader());
    }

    /**
     * @see com.seldevia.bps.functions.Function#getCategory()
     */
    public String getCategory()
    {
        return getResourceBundle().getString(
                "DF_WF_MAPPER_FUNCTION_CATEGORY_DATE");
    }

}
