package ua.calteto.mgherman;

/**
 * One entry of the programme guide: the track's name and its start time.
 */
public class EpgItem {

    private String mName;
    private String mTime;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }
}
