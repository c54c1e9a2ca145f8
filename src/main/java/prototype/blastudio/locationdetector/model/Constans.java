/*
 * Holds shared static settings: three interval values, the API version and the base request URL.
 */
package prototype.blastudio.locationdetector.model;

public class Constans {
    public static long INTERVAL = 4 * 60 * 1000;
    public static long FASTEST_INTERVAL = 1 * 60 * 1000;
    public static long POST_INTERVAL = 5 * 60 * 1000;

    public static String VERSION = "3";
    public static String URL = "https://api.shop.example";
}
