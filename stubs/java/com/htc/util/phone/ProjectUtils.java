// Stand-in for the phone framework's com.htc.util.phone.ProjectUtils: facts about the phone's
// build; here its UI version, 2.0.
package com.htc.util.phone;

/**
 * Product facts the app branches on.
 */
public final class ProjectUtils {

    /**
     * UI version of this phone. From 2.0 on the contacts provider serves the contacts' "vip"
     * column (DialerService reads CONTACT_PROJECTION_2_0) and the speed-dial slots'
     * "recordLocation" column (EditSpeedDialEntryActivity reads
     * PROJECTION_MAP_WITH_RECORD_LOCATION), which the provider stand-in has.
     */
    private static final float SENSE_VERSION = 2.0F;

    private ProjectUtils() {
    }

    public static float getSenseVersion() {
        return SENSE_VERSION;
    }
}
