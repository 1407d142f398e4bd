/*
 * Gives each port type a display text and resolves such text back to a constant,
 * case-insensitively, through a lookup map built once at class load. Unmatched or null text falls
 * back to UNKNOWN, and two switch-based checks group the constants into ISL-related and F-style
 * ports.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

public enum PortType {

    F_PORT("F-Port"),
    FL_PORT("FL-Port"),
    E_PORT("E-Port"),
    N_PORT("N-Port"),
    NP_PORT("NP-Port"),
    NL_PORT("NL-Port"),
    G_PORT("G-Port"),
    EX_PORT("EX-Port"),
    TE_PORT("TE-Port"),
    TF_PORT("TF-Port"),
    ICL_E_PORT("ICL-E-Port"),
    ICL("ICL"),
    D_PORT("D-Port"),
    UNKNOWN("Unknown");

    private static final Map<String, PortType> LOOKUP_TABLE;

    static {
        // Keys are lower-cased display texts, so "F-PORT" and "f-port" both reach F_PORT; the
        // Guava builder fails on duplicate keys, so display texts must stay distinct ignoring
        // case.
        ImmutableMap.Builder<String, PortType> builder = new ImmutableMap.Builder<>();
        for (PortType value : values()) {
            builder.put(value.getType().toLowerCase(), value);
        }
        LOOKUP_TABLE = builder.build();
    }

    private final String type;

    PortType(String name) {
        this.type = name;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the display text, such as "E-Port", not the constant name, so use name() when the
     * identifier is needed.
     */
    public String toString() {
        return type;
    }

    /**
     * Port types associated with an ISL.
     */
    private static final EnumSet<PortType> Isl_Port_Types =
            EnumSet.of(E_PORT, EX_PORT, TE_PORT, ICL_E_PORT, NP_PORT);

    /**
     * Returns true if this enum is a port type associated with an ISL.
     *
     * @return true if this enum is an ISL port type.
     */
    public boolean isIslPortType() {
        switch (this) {
            case E_PORT:
            case EX_PORT:
            case TE_PORT:
            case ICL_E_PORT:
            case NP_PORT:
                return true;
        }
        return false;
    }

    public boolean isFPortType() {
        switch (this) {
            case F_PORT:
            case TF_PORT:
            case FL_PORT:
                return true;
        }
        return false;
    }

    /**
     * For example "ex-PORT" resolves to EX_PORT, while null or "X-Port" resolves to UNKNOWN, so
     * callers never get null.
     */
    public static PortType getValue(String type) {
        if (type != null) {
            PortType value = LOOKUP_TABLE.get(type.toLowerCase());
            if (value != null) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
