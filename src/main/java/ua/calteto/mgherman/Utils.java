package ua.calteto.mgherman;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * Returns screen height in pixels
     * @param context  (used to get resources)
     * @return screen height in pixels
     */
    public static int getScreenHeightPixels(Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public static String getClearedUrl(String url){
        if(url.endsWith("/")){
            url = url.substring(0, url.length() - 1);
        }
        /*
            Checks whether url is correct and isolate url address if there are spare symbols
         */
        if(url.contains("http://www.")){
            return url.substring(url.indexOf("http://www.") + 11);
        }
        else if (url.contains("http://")){
            return url.substring(url.indexOf("http://") + 7);
        }
        else if(url.contains("https://www.")){
            return url.substring(url.indexOf("https://www.") + 12);
        }
        else if(url.contains("https://"))
        {
            return url.substring(url.indexOf("https://") + 8);
        }
        return null;
    }
}
