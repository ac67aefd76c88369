/*
 * Holds string and int constants used as JSON keys, type names and template markers across the
 * model code. The class is abstract and has no members other than these constants.
 */
package nl.obbetix.model;

public abstract class UAVariables {
    
    public static final String MENU_POSITION = "menu_position";
    
    public static final String HOME_UNIT_TYPE = "home";
    public static final String HOME_IMG_PORT = "portrait";
    public static final String HOME_IMG_LAND = "landscape";
    
    public static final String TIMESTAMP_DATE_TAG = "timestamp";
    
    // Google maps
    public static final String GOOGLE_MAPS_DIMX = "__DX__";
    public static final String GOOGLE_MAPS_DIMY = "__DY__";
    public static final String GOOGLE_MAPS_COORD_LAT = "__LAT__";
    public static final String GOOGLE_MAPS_COORD_LNG = "__LNG__";
    /**
     * Static map image URL template. It holds the four placeholder constants above, and __LAT__
     * and __LNG__ each appear twice (centre and marker), so every occurrence must be replaced.
     */
    public static final String GOOGLE_MAPS_IMG_URL = "https://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom=18&format=png&center=__LAT__,__LNG__&size=__DX__x__DY__&markers=color:red%7C__LAT__,__LNG__";

    // Template data
    
    public static final int TEMPLATE_IMAGE_CNT = 6;
    /**
     * Key for the per-unit images value. TEMPLATE_IMAGE_CNT above is a fixed count of template
     * images.
     */
    public static final String UNIT_IMAGES_AVAIL = "ImgLoc";
    
    public static final String DEAL_IMG_NAME = "deal";
    
    // Generic Core data information
    public static final String CORE = "UAData";
}
