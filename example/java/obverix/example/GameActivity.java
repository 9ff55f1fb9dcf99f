package obverix.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import obverix.omlet.OmletGameSDK;

/**
 * The example game: an activity that does the game's part of the SDK and no more. It reports its
 * resume and pause, turns the recording controls on and opens the community screens.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(Color.rgb(20, 90, 40));
        TextView title = new TextView(this);
        title.setText("Example game");
        title.setTextColor(Color.WHITE);
        title.setTextSize(32);
        screen.addView(title);
        Button community = new Button(this);
        community.setText("Community");
        community.setOnClickListener(v -> OmletGameSDK.launchGameContentActivity(this));
        screen.addView(community);
        setContentView(screen);
        OmletGameSDK.setRecordingControlsEnabled(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmletGameSDK.onGameActivityResume(this);
    }

    @Override
    protected void onPause() {
        OmletGameSDK.onGameActivityPause(this);
        super.onPause();
    }
}
