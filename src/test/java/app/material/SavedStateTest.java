/*
 * Round-trips SavedState through a Parcel for both values of checked. It writes the state, rewinds
 * the parcel and reads it back through SavedState.CREATOR.
 */
package app.material;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    @Test
    public void parcelRoundTripThroughCreatorKeepsChecked() {
        for (boolean checked : new boolean[]{true, false}) {
            SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
            state.checked = checked;
            Parcel parcel = Parcel.obtain();
            state.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so without the rewind the creator would read
            // past the written data.
            parcel.setDataPosition(0);
            assertEquals(checked, SavedState.CREATOR.createFromParcel(parcel).checked);
            parcel.recycle();
        }
    }
}
