package dev.pages.slgrace_bass_guitar.twa;

/** The app's own ads; AD_FREE mirrors the ad-free purchase (Entitlement keeps it in step). */
public final class HouseAds {

    public static volatile boolean AD_FREE;

    private HouseAds() {}
}
