/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.co.valrovex.android.ranking;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.valrovex.android.ranking.permission.C2D_MESSAGE";
    }
}
