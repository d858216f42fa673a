/*
 * Describes one file to upload by its device path and MIME type. It is parcelled as two strings so
 * a list of files can travel in an intent to the upload service.
 */
package no.galdetec.tmc.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A picked file to upload: its path on the device and its MIME type.
 */
public class UploadFileRef implements Parcelable {

    public final String path;
    public final String mimetype;

    public UploadFileRef(String path, String mimetype) {
        this.path = path;
        this.mimetype = mimetype;
    }

    @Override
    public boolean equals(Object o) {
        // Two refs are equal when both fields match, nulls included; null or an object of another
        // class is never equal.
        if (!(o instanceof UploadFileRef)) {
            return false;
        }
        UploadFileRef other = (UploadFileRef) o;
        return Objects.equals(path, other.path) && Objects.equals(mimetype, other.mimetype);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal refs share a hash.
        return Objects.hash(path, mimetype);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(mimetype);
    }

    public static final Creator<UploadFileRef> CREATOR = new Creator<UploadFileRef>() {
        @Override
        public UploadFileRef createFromParcel(Parcel in) {
            // Path first, then type, matching writeToParcel.
            return new UploadFileRef(in.readString(), in.readString());
        }

        @Override
        public UploadFileRef[] newArray(int size) {
            return new UploadFileRef[size];
        }
    };
}
