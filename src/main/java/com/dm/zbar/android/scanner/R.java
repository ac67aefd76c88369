package com.dm.zbar.android.scanner;

/** Helper class for including/referencing resources used for scanning
 *
 */
public final class R
{

    /** Basic string Ids for scanning
     *
     */
    public static final class string
    {
        public static final int app_name = 2131230748;
    }

    /** Basic drawable Ids for scanning
     *
     */
    public static final class drawable
    {
        public static final int ic_launcher = 2130837718;
    }

}
