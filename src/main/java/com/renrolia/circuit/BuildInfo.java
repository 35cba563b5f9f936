/*
 * Holds build constants: about-screen lines beginning with a version string from Circuit's version
 * field, plus a four-value panel array.
 */
package com.renrolia.circuit;

public final class BuildInfo {
    static int buildFlag;

    public static final String[] aboutLines = {
        new StringBuffer().append("CIRCUIT v").append(Circuit.ms_zMIDletVersion).toString(),
        " ", "Bluefield Games", "All rights reserved", "Copyright 2013"
    };

    public static final short[] panel = {34, 63, 171, 129};
}
