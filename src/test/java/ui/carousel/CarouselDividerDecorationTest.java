/*
 * Runs CarouselDividerDecoration.onDraw against a mocked RecyclerView and a Canvas that records
 * drawLine calls, then checks for one line per item and that the first line is vertical.
 */
package ui.carousel;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselDividerDecorationTest {

    @Test
    public void eachItemDrawsAVerticalLineOnAHorizontalCarousel() {
        // RecyclerView's own styleables are not linked in this build, so the parent is a mock.
        RecyclerView parent = mock(RecyclerView.class);
        // A Mockito mock returns null by default, so resources are taken from the Robolectric
        // application.
        when(parent.getResources()).thenReturn(RuntimeEnvironment.getApplication().getResources());
        when(parent.getLayoutManager()).thenReturn(new CarouselLayoutManager());
        List<float[]> lines = new ArrayList<>();
        // Keeps only the start and stop x of each line; y and paint are dropped.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[]{startX, stopX});
            }
        };
        CarouselDividerDecoration decoration = new CarouselDividerDecoration();
        // The two items are placeholders; only their count matters.
        decoration.items.add(new Object());
        decoration.items.add(new Object());

        decoration.onDraw(canvas, parent);

        assertEquals(2, lines.size());
        // A start x and stop x that are both zero mean the first line is vertical, at the left
        // edge.
        assertEquals(0f, lines.get(0)[0], 0f);
        assertEquals(0f, lines.get(0)[1], 0f);
    }
}
