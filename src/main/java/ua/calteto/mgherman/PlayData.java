/*
 * Carries a stream URL, a metadata character encoding name and a bitrate between Android
 * components as a Parcelable, rebuilt through CREATOR.
 */
package ua.calteto.mgherman;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayData implements Parcelable {
    public String url;
    public String metadataCharEnc;
    public int bitrate;

    public PlayData(String url, String metadataCharEnc, int bitrate){
        this.url = url;
        this.metadataCharEnc = metadataCharEnc;
        this.bitrate = bitrate;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field must change both methods, or values land in the wrong fields.
     */
    protected PlayData(Parcel in) {
        url = in.readString();
        metadataCharEnc = in.readString();
        bitrate = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(metadataCharEnc);
        dest.writeInt(bitrate);
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    public static final Creator<PlayData> CREATOR = new Creator<PlayData>() {
        @Override
        public PlayData createFromParcel(Parcel in) {
            return new PlayData(in);
        }

        @Override
        public PlayData[] newArray(int size) {
            return new PlayData[size];
        }
    };
}
