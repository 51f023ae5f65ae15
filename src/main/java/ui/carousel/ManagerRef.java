/*
 * Pairs a CarouselLayoutManager with an integer mode and a kind derived from that mode;
 * CarouselDividerDecoration reads only manager and mode.
 */
package ui.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class ManagerRef {
    public final int kind;
    public CarouselLayoutManager manager;
    public int mode;

    /**
     * This constructor leaves manager null and mode 0.
     */
    public ManagerRef(final int kind) {
        this.kind = kind;
    }

    // kind is 0 for mode 1 and 1 for any other mode.
    public ManagerRef(final CarouselLayoutManager manager, final int mode) {
        this(mode == 1 ? 0 : 1);
        this.mode = mode;
        this.manager = manager;
    }
}
