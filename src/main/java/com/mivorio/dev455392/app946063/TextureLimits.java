/*
 * Two global fields that one view writes and any code may read; the class cannot be instantiated.
 */
package com.mivorio.dev455392.app946063;

/**
 * The largest bitmap a hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 while unknown.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
