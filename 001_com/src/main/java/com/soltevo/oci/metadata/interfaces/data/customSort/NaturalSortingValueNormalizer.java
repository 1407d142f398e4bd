/*
 * Rewrites every run of digits, with an optional decimal part, as a two-digit integer-length
 * prefix plus the number formatted to four decimals, so that plain string comparison orders
 * embedded numbers by their value.
 */
package com.soltevo.oci.metadata.interfaces.data.customSort;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalizer for natural (human) text sorting
 *
 */
public class NaturalSortingValueNormalizer implements CustomSortingValueNormalizer<String> {

    private final Pattern pattern = Pattern.compile("((\\d*\\.)?\\d+)");
    private final String decimalFormatString = ".0000";
    private final DecimalFormat decimalFormat = new DecimalFormat("#" + decimalFormatString);

    @Override
    public String normalize(final String textToNormalize) {
        Matcher matcher = pattern.matcher(textToNormalize);
        StringBuffer stringBuffer = new StringBuffer();

        while (matcher.find()) {
            String foundMatch = matcher.group(1);
            double d = Double.parseDouble(foundMatch);
            String formattedDecimal = decimalFormat.format(d);
            // The integer-part width is the formatted length minus the five characters of ".0000";
            // for "disk9" and "disk12" this gives "disk01_9.0000" and "disk02_12.0000", so 9 sorts
            // before 12.
            int length = formattedDecimal.length() - decimalFormatString.length();
            matcher.appendReplacement(stringBuffer,
                    (String.format("%s_%s", (length < 10 ? ("0" + length) : ("" + length)), formattedDecimal)));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }


}
