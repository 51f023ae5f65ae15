/*
 * Item decoration that, on each draw, paints one line per entry of items at x 0 or y 0 of a
 * RecyclerView laid out by a CarouselLayoutManager. The line's span comes from ManagerRef values
 * built from the manager's orientation mode and padding. Every iteration draws the same line, so
 * entries only set how many times it is drawn.
 */
package ui.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.pelmezo.skplayerzone.R;

import java.util.ArrayList;
import java.util.List;

public final class CarouselDividerDecoration extends RecyclerView.ItemDecoration {
    public final Paint p;
    /**
     * Raw list whose entries are only iterated; each yields one identical line, and an empty list
     * draws nothing.
     */
    public final List items;

    public CarouselDividerDecoration() {
        this.items = new ArrayList();
        this.p = new Paint();
        // Both values are replaced on each draw: the width by the dimension resource, the colour
        // by the blend below.
        p.setStrokeWidth(5f);
        p.setColor(0xFFFF00FF);
    }

    @Override
    public final void onDraw(final Canvas c, final RecyclerView parent) {
        final int dimenResId = R.dimen.carousel_line_width;
        final float strokeWidth = parent.getResources().getDimension(dimenResId);
        // getDimension gives the resource value converted to pixels for the current display.
        p.setStrokeWidth(strokeWidth);
        for (final Object item : items) {
            item.getClass();
            // A blend ratio of 0 returns the first colour unchanged, so every line uses the
            // constructor's colour.
            p.setColor(ColorUtils.blendARGB(0xFFFF00FF, 0xFF0000FF, 0f));
            // When isHorizontal() is true the line is vertical at x = 0; otherwise it is horizontal at y =
            // 0.
            if (((CarouselLayoutManager) parent.getLayoutManager()).isHorizontal()) {
                // mode is the manager's orientation. In mode 0 the line spans 0 to getHeight(),
                // for example 0 to 1200 on a 1200px tall list, ignoring padding. Any other mode
                // keeps within the top and bottom padding. The casts require the RecyclerView to
                // use a CarouselLayoutManager.
                var q = new ManagerRef((CarouselLayoutManager) parent.getLayoutManager(), ((CarouselLayoutManager) parent.getLayoutManager()).getOrientation());
                final int start = switch (q.mode) {
                    case 0 -> {
                        yield 0;
                    }
                    default -> {
                        yield q.manager.getPaddingTop();
                    }
                };
                q = new ManagerRef((CarouselLayoutManager) parent.getLayoutManager(), ((CarouselLayoutManager) parent.getLayoutManager()).getOrientation());
                final int stop = switch (q.mode) {
                    case 0 -> {
                        yield q.manager.getHeight();
                    }
                    default -> {
                        final CarouselLayoutManager layoutManager = q.manager;
                        yield layoutManager.getHeight() - layoutManager.getPaddingBottom();
                    }
                };
                c.drawLine(0f, (float) start, 0f, (float) stop, p);
            } else {
                // Here mode 0 spans paddingLeft to width minus paddingRight, and any other mode
                // runs from 0 to the full getWidth().
                var q = new ManagerRef((CarouselLayoutManager) parent.getLayoutManager(), ((CarouselLayoutManager) parent.getLayoutManager()).getOrientation());
                final int start = switch (q.mode) {
                    case 0 -> {
                        yield q.manager.getPaddingLeft();
                    }
                    default -> {
                        yield 0;
                    }
                };
                q = new ManagerRef((CarouselLayoutManager) parent.getLayoutManager(), ((CarouselLayoutManager) parent.getLayoutManager()).getOrientation());
                final int stop = switch (q.mode) {
                    case 0 -> {
                        final CarouselLayoutManager layoutManager = q.manager;
                        yield layoutManager.getWidth() - layoutManager.getPaddingRight();
                    }
                    default -> {
                        yield q.manager.getWidth();
                    }
                };
                c.drawLine((float) start, 0f, (float) stop, 0f, p);
            }
        }
    }
}
