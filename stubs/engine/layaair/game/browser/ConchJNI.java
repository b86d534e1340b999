/*
 * Stand-in for the LayaAir engine's Java bridge, which hosts the game and its script; the engine is not
 * rebuilt here. RunJS only writes the script that it is handed to the log, under the tag ConchJNI.
 */
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String script) {
        Log.i("ConchJNI", script);
    }
}
