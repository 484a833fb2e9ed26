/*
 * Lists the IDs of the built-in landscapes as string constants, each starting with
 * NATIVE_ID_PREFIX, and gathers all of them in IDS.
 */
package yo.lib.model.landscape;

public final class NativeLandscapeIds {

    private NativeLandscapeIds() { }

    public static final NativeLandscapeIds INSTANCE = new NativeLandscapeIds();

    public static final String NATIVE_ID_PREFIX = "com.yowindow.";

    public static final String ID_LANDSCAPE_VILLAGE = "com.yowindow.village";
    public static final String ID_LANDSCAPE_TOWN = "com.yowindow.town";
    public static final String ID_LANDSCAPE_VALLEY = "com.yowindow.valley";
    public static final String ID_LANDSCAPE_STATION = "com.yowindow.station";
    public static final String ID_LANDSCAPE_SKY = "com.yowindow.sky";
    public static final String ID_LANDSCAPE_AIRPORT = "com.yowindow.airport";
    public static final String ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside";
    public static final String ID_LANDSCAPE_AMERICANA = "com.yowindow.americana";
    public static final String ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental";

    /**
     * All nine IDs in one array, in an order that differs from the declarations: airport comes
     * before station.
     */
    public static final String[] IDS = { ID_LANDSCAPE_VILLAGE, ID_LANDSCAPE_TOWN, ID_LANDSCAPE_VALLEY, ID_LANDSCAPE_AIRPORT,
                    ID_LANDSCAPE_STATION, ID_LANDSCAPE_SKY, ID_LANDSCAPE_SEASIDE, ID_LANDSCAPE_AMERICANA, ID_LANDSCAPE_ORIENTAL};

}
