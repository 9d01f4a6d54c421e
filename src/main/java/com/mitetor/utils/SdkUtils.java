package com.mitetor.utils;

public class SdkUtils {
    /** The ULU server's address. */
    public static String SERVER_URL = "https://sdk.ulu.example";

    private static String adId;

    /** Secondary mode routes activity results to the secondary handler; nothing turns it on. */
    private static boolean secondaryMode = false;

    public static String getAdId() {
        return adId;
    }

    public static void setAdId(String id) {
        adId = id;
    }

    public static boolean isSecondaryMode() {
        return secondaryMode;
    }
}
