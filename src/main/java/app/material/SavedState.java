/*
 * Saved view state that adds a checked flag to the parent state kept by AbsSavedState.
 */
package app.material;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;
import androidx.customview.view.AbsSavedState;

public final class SavedState extends AbsSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR;
    public boolean checked;

    static {
        CREATOR = new ParcelableCreator(4);
    }

    public SavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        if(loader == null) {
            SavedState.class.getClassLoader();
        }
        // Read in the same order writeToParcel writes it, after the super state. Any int other
        // than 1 reads as unchecked.
        this.checked = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.checked ? 1 : 0);
    }

    public SavedState(Parcelable superState) {
        super(superState);
    }
}
