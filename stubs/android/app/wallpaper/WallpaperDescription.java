/*
 * Stand-in for a class of Android 16 (SDK 36), for the tests' host only. Robolectric 4.18.1's
 * ShadowWallpaperManager names it in its members, and Android 15 (SDK 35), the framework the tests
 * run on, lacks it, so WallpaperManager could not load. Nothing on SDK 35 calls it: it stays empty.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
