package obverix.example;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import obverix.omlet.OmletGameSDK;

/**
 * The example game's video screen: it hosts the SDK's embedded video view for one post. The game
 * starts it with the post id under "extra_embedded_post_id" (Base32, as
 * Misc.getBase32EncodedPostId makes it), which becomes the fragment's argument.
 */
public class PostVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        screen.setId(android.R.id.custom);
        setContentView(screen);
        if (savedInstanceState == null) {
            Fragment video = OmletGameSDK.createEmbeddedVideoViewFragment();
            video.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.custom, video).commit();
        }
    }
}
