/*
 * Integer ids for the bindable properties used by data binding layouts.
 */
package utw.android.midsequer;

public class BR {
    public static final int _all = 0;

    public static final int handler = 1;

    public static final int songSettings = 2;
}
