/*
 * Confirms a finished upload in a full-screen view. A circular progress bar animates to 100 while
 * a check icon animates, and the share link passed by the caller is shown with copy, share and
 * open actions. The result is set to RESULT_OK at creation, so the caller sees success however the
 * screen is closed. The EXTRA_IS_SCREENSHOT flag only changes the open_18183 button's label; that
 * button's visibility depends on the build flavor or on the link's host. mLinkClicked is set when
 * the link text is clicked and is read by uiSetShareLinkText, which onResume calls again to
 * recolor the text.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lylc.widget.circularprogressbar.CircularProgressBar;

import java.net.URI;

import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.util.ResUtil;

public class UploadCompleteActivity extends FragmentActivity {

    public static final String EXTRA_SHARE_LINK = "share_link";
    public static final String EXTRA_IS_SCREENSHOT = "is_screenshot";
    /**
     * Placeholder that stays only when no extras arrive; when extras exist, it is replaced by the
     * EXTRA_SHARE_LINK value, which may be null.
     */
    String share_link = "https://share.example";
    /**
     * Set when the open-link text is clicked; it decides which color uiSetShareLinkText applies.
     */
    public boolean mLinkClicked = false;
    private boolean mScreenshot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(Activity.RESULT_OK);

        //no status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(ResUtil.getLayout(this, "omp_activity_upload_complete"));

        // Touches outside the window do not close the activity, so only the close button or back
        // dismiss it.
        setFinishOnTouchOutside(false);

        // For one build flavor the open_18183 button is made visible; in that same flavor, the
        // generic share button is hidden further down.
        if (this.getString(ResUtil.getString(this, "omp_config_flavor")).equals("baidu")) {
            (findViewById(ResUtil.getId(this, "open_18183"))).setVisibility(View.VISIBLE);
        }

        final Animation uploadCompleteAnimation = AnimationUtils.loadAnimation(this, ResUtil.getAnim(this,"omp_upload_complete"));
        final ImageView ic_complete = (ImageView) findViewById(ResUtil.getId(this,"ic_complete"));
        final CircularProgressBar progressBar = (CircularProgressBar) findViewById(ResUtil.getId(this,"circularprogressbar"));
        // Animates from 0 to 100 over 600 ms; the icon animation starts together with it, and the
        // finish callback does nothing.
        progressBar.animateProgressTo(0, 100, 600, new CircularProgressBar.ProgressAnimationListener() {

            @Override
            public void onAnimationStart() {
                ic_complete.startAnimation(uploadCompleteAnimation);
            }

            @Override
            public void onAnimationProgress(int progress) {
                // do nothing
            }

            @Override
            public void onAnimationFinish() {
            }
        });

        final View closeFrame = findViewById(ResUtil.getId(this,"close_button"));
        closeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissActivity();
            }
        });

        // retrieve the share link and media type from the caller

        if (getIntent() != null && getIntent().getExtras() != null)	{
            share_link = getIntent().getExtras().getString(EXTRA_SHARE_LINK);
            mScreenshot = getIntent().getExtras().getBoolean(EXTRA_IS_SCREENSHOT, false);
        }

        final TextView share_link_view = (TextView) findViewById(ResUtil.getId(this,"share_link"));
        share_link_view.setText(share_link);

        final TextView copy_link_btn = (TextView) findViewById(ResUtil.getId(this,"copy_link_btn"));
        copy_link_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.CopyShareLink(UploadCompleteActivity.this, share_link);
            }
        });

        final View shareToOthersBtn = findViewById(ResUtil.getId(this,"share_to_others"));
        shareToOthersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share link");
                i.putExtra(android.content.Intent.EXTRA_TEXT, share_link);
                UploadCompleteActivity.this.startActivity(Intent.createChooser(i, "Share link"));
            }
        });

        if (this.getString(ResUtil.getString(this, "omp_config_flavor")).equals("baidu")) {
            (shareToOthersBtn).setVisibility(View.GONE);
        }

        // The open_18183 button is also shown when the link's host contains either of two markers;
        // a null link skips this check.
        if(share_link != null){
            String host  = URI.create(share_link).getHost();
            if (host.contains("18183") || host.contains("baidu")) {
                (findViewById(ResUtil.getId(this, "open_18183"))).setVisibility(View.VISIBLE);
            }
        }

        final Button open18183 = (Button) findViewById(ResUtil.getId(this, "open_18183"));
        // Only the label changes for screenshots; the click action is the same for both media
        // types.
        if (mScreenshot) open18183.setText(ResUtil.getString(this,"omp_open_18183_screenshot"));
        open18183.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(share_link));
                startActivity(browserIntent);
            }
        });

        TextView openShareLink = uiSetShareLinkText();
        openShareLink.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mLinkClicked = true;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(share_link));
            startActivity(browserIntent);
          }
        });
    }

    /**
     * updates the link text to reflect the open/not opened state
     */
    private TextView uiSetShareLinkText() {
        // Picks one color when mLinkClicked is true and another otherwise. It then gives the whole
        // text an underline span and a color span, sets the view to GONE, and returns the view.
        int colorResource = mLinkClicked ? getResources().getColor(ResUtil.getColor(this, "omp_purple_text_663366")) : getResources().getColor(ResUtil.getColor(this, "omp_omlet_blue"));
        TextView openShareLink = (TextView) findViewById(ResUtil.getId(this, "open_link"));
        // Re-setting the text with BufferType.SPANNABLE is what makes the cast to Spannable on the
        // next line valid.
        openShareLink.setText(openShareLink.getText(), TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) openShareLink.getText();
        // SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the start takes on the span, but text
        // appended at the end does not.
        span.setSpan(new UnderlineSpan(), 0, openShareLink.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(colorResource), 0, openShareLink.getText().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        openShareLink.setVisibility(View.GONE);
        return openShareLink;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the styling on each resume, so returning after the link was clicked picks up
        // the clicked color.
        uiSetShareLinkText();
    }

    public void dismissActivity() {
        finish();
    }
}
