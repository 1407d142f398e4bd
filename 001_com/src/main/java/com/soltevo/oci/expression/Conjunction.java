/*
 * Two operator constants whose names are EvalEx operator text padded with spaces, ready to splice
 * between operands.
 */
package com.soltevo.oci.expression;

import com.soltevo.ci.serialization.EnumClass;

public class Conjunction extends EnumClass {

    public static final Conjunction AND = new Conjunction(" && ");
    public static final Conjunction OR = new Conjunction(" || ");

    public Conjunction(String name) {
        super(name);
    }
}
