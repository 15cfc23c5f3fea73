/*
 * Shows a MainView as the whole screen and ties its game thread to the activity's foreground time:
 * resume starts the thread and pause stops it again.
 */
package jp.eldeza.apli.scissorspaperstone;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    private MainView mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new MainView(this);
        setContentView(mainView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainView.startThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainView.stopThread();
    }
}
