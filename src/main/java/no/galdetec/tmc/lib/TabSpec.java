/*
 * Holds a tab's fixed tag and changeable title, and is Parcelable so the tab list can be saved in
 * a Bundle.
 */
package no.galdetec.tmc.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tab's fragment tag and the title the tab spinner shows.
 */
public class TabSpec implements Parcelable {

    public final String tag;
    /**
     * Not final, because the title follows the loaded page while the tag stays the tab's key.
     */
    public String title;

    public TabSpec(String tag, String title) {
        this.tag = tag;
        this.title = title;
    }

    @Override
    public String toString() {
        // Anything that lists these objects by toString shows the title.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(title);
    }

    public static final Creator<TabSpec> CREATOR = new Creator<TabSpec>() {
        @Override
        public TabSpec createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: tag first, then title.
            return new TabSpec(in.readString(), in.readString());
        }

        @Override
        public TabSpec[] newArray(int size) {
            return new TabSpec[size];
        }
    };
}
