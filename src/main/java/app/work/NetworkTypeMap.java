/*
 * Fills a table once, mapping each NetworkType ordinal to a case number from 1 to 5. Each
 * assignment has its own try, so a constant missing at run time (NoSuchFieldError) leaves its slot
 * 0 while the others are still filled.
 */
package app.work;

import androidx.work.NetworkType;

// Ordinal lookup table for switches over NetworkType
public abstract class NetworkTypeMap {
    /**
     * Sized from values(), so every ordinal has a slot; constants not listed below stay 0.
     */
    public static final int[] $SwitchMap$androidx$work$NetworkType = new int[NetworkType.values().length];

    static {
        try {
            $SwitchMap$androidx$work$NetworkType[NetworkType.NOT_REQUIRED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$androidx$work$NetworkType[NetworkType.CONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$androidx$work$NetworkType[NetworkType.UNMETERED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$androidx$work$NetworkType[NetworkType.NOT_ROAMING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$androidx$work$NetworkType[NetworkType.METERED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
