/*
 * Rebuilds SavedState objects from a parcel for Android's Parcelable machinery. The loader-taking
 * form hands its class loader to SavedState, the plain form passes null, and newArray supplies the
 * typed array that parcel readers need.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.material.SavedState;

/**
 * Creates SavedState instances from a parcel.
 */
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator<SavedState> {

    public final int kind;

    public ParcelableCreator(final int kind) {
        this.kind = kind;
    }

    @Override
    public SavedState createFromParcel(final Parcel parcel, final ClassLoader loader) {
        return new SavedState(parcel, loader);
    }

    @Override
    public SavedState createFromParcel(final Parcel parcel) {
        return new SavedState(parcel, null);
    }

    @Override
    public SavedState[] newArray(final int size) {
        return new SavedState[size];
    }
}
