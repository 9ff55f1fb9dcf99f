/*
 * Builds a form where the user titles, describes and tags one recorded video or screenshot, then
 * hands it to FileUploadIntentService and follows that upload until it completes, fails or is
 * cancelled. onCreateView reads the path and type arguments and restores the draft title,
 * description and tags from OmpPreferences. The upload button checks the network and, for the
 * "baidu" flavor, validates the forum name in a background task before uploadMedia checks the
 * fields and starts the upload. Status broadcasts go to updateProgressStatus, which looks up the
 * upload by mediaPath and drives the progress dialog, the failure dialog and the move to the
 * completion screen. The calls must pair up: onStart connects the API manager and onStop
 * disconnects it, and onResume registers the receiver that onPause unregisters.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import obverix.omlet.overlaybar.ui.activity.UploadCompleteActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.BaiduLoginHelper;
import obverix.omlet.overlaybar.ui.view.UploadCircularProgressDialog;
import obverix.omlet.overlaybar.ui.view.video.SimpleMediaController;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.BaiduGameBBSUtil;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.FileUploadIntentService;
import obverix.omlet.overlaybar.util.FlowLayout;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.OMLog;
import obverix.util.PlatformUtils;
import obverix.util.ResUtil;

import org.json.JSONException;

/**
 * The host activity must implement InteractionListener; fitVideoToContainer and
 * fitVideoToDeviceScreen also cast it to VideoEditorActivity. State shared across callbacks is
 * isUploading, the progress dialog and the failure dialog.
 */
public class MediaUploadFragment extends Fragment
        implements VideoViewGroup.OnVideoViewSizeChangedListener, OnBackPressedListener {
    static final String TAG = "VideoUpload";

    @Override
    public void OnVideoViewGroupPrepared() {

    }

    /**
     * Bundle keys for the arguments. Path and type are read unconditionally in onCreateView; the
     * package id is optional and read only by getPrimaryTag.
     */
    public static final String ARGUMENT_PACKAGE_ID = "package_id";
    public static final String ARGUMENT_MEDIA_PATH = "path";
    public static final String ARGUMENT_MEDIA_TYPE = "type";

    /**
     * The two accepted values for ARGUMENT_MEDIA_TYPE. They are compared with equals, so the
     * argument must match the text exactly.
     */
    public static String TYPE_VIDEO = "video";
    public static String TYPE_SCREENSHOT = "screenshot";

    /**
     * Shared manager instance. onStart connects it and onStop disconnects it, so
     * getConnectedService may return null outside that window.
     */
    private OmletApiManager omletHelper;
    /**
     * The host activity, cast in onCreate; its onUploadComplete is called when
     * updateProgressStatus sees a completed upload.
     */
    private InteractionListener interactionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate, before onCreateView or any click handler can use it.
        omletHelper = OmletApiManager.getInstance();

        try {
            // A host that does not implement the interface fails here, at creation, and not later
            // when the upload completes.
            interactionListener = (InteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement InteractionListener");
        }
    }

    ViewGroup topBarViewGroup;
    TextView topBarTitle;
    ImageButton backButton;
    SimpleMediaController mediaController;

    ScrollView scrollView;

    EditText titleEditText;
    EditText nameEditText;
    EditText descriptionEditText;
    TextView nameDescriptionTextView;
    View titleWarningView;
    View nameWarningView;
    ViewGroup uploadVideoButtonViewGroup;

    ViewGroup restViewGroup;

    TextView nameLabelTextView;

    VideoViewGroup videoViewGroup;
    ImageView screenshot;

    ViewGroup tagSelectedViewGroup;
    FlowLayout tagSelectedFlowLayout;
    ViewGroup tagContainerViewGroup;
    FlowLayout tagFlowLayout;
    View tagButton;
    ImageView tagImage;

    /**
     * Either TYPE_VIDEO or TYPE_SCREENSHOT. onCreateView throws for any other value, so later code
     * can rely on one of the two.
     */
    String mediaType;
    /**
     * Besides naming the file, this is the key for FileUploadIntentService status lookups. On
     * completion, the folder holding this file is cleared.
     */
    String mediaPath;
    boolean streamable;

    View agreeCheckboxContainer;
    CheckBox agreeCheckbox;

    /**
     * Set when an upload is dispatched or reported as running, and cleared on cancel, completion
     * or failure. It stops uploadMedia from starting a second upload and is saved across
     * recreation.
     */
    boolean isUploading;
    /**
     * Created lazily in updateProgressStatus while an upload runs. It is dismissed and set to null
     * on pause and in every final state, so onResume can build it again from the stored status.
     */
    UploadCircularProgressDialog uploadProgress;
    /**
     * Used in two ways. Each choice chip in tagFlowLayout carries one with every field set. Each
     * chip in tagSelectedFlowLayout carries a copy holding only index and tagName. The open button
     * carries no holder, so loops that check getTag() for null skip it.
     */
    class ViewHolder {
        int index = 0;
        String tagName;
        View tagView;
        ImageView tagImg;
        TextView tagText;
        boolean isAdded;
    }

    /**
     * Builds the form from the arguments, wires its listeners and restores the draft. It throws
     * IllegalArgumentException if the media type is neither video nor screenshot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup screen = (ViewGroup) inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_media_upload"), container, false);

        // The arguments are required here; both the media path and the media type come from this
        // bundle.
        Bundle args = getArguments();
        mediaPath = args.getString(ARGUMENT_MEDIA_PATH);
        mediaType = args.getString(ARGUMENT_MEDIA_TYPE);

        topBarViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_video_upload_top_bar"));
        topBarTitle = screen.findViewById(ResUtil.getId(getActivity(),"top_bar_title"));
        titleWarningView = screen.findViewById(ResUtil.getId(getActivity(), "view_group_title_warning"));
        nameWarningView = screen.findViewById(ResUtil.getId(getActivity(), "view_group_name_warning"));
        nameDescriptionTextView = screen.findViewById(ResUtil.getId(getActivity(), "text_name_description"));

        mediaController = new SimpleMediaController(getActivity());

        videoViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "video_view_group"));
        screenshot = screen.findViewById(ResUtil.getId(getActivity(), "screenshot"));

        // A video gets an inline player that neither autoplays nor shows its controller. Size
        // changes are reported back to this fragment through the listener set here.
        if (TYPE_VIDEO.equals(mediaType)) {
            VideoViewGroup.Configuration configuration = new VideoViewGroup.Configuration(mediaPath)
                    .setAlwaysHideMediaController(true)
                    .setAutoplay(false)
                    .setDefaultPlayFullscreen(false)
                    .setUsingHlsLink(false)
                    .setOnVideoViewSizeChangeListener(this);
            videoViewGroup.setConfiguration(configuration);
            videoViewGroup.setVisibility(View.VISIBLE);

            topBarTitle.setText(getString(ResUtil.getString(getActivity(), "omp_title_video_upload")));
        } else if (TYPE_SCREENSHOT.equals(mediaType)) {
            // The screenshot is decoded from the file at full size into one bitmap.
            screenshot.setImageBitmap(BitmapFactory.decodeFile(mediaPath));
            screenshot.setVisibility(View.VISIBLE);

            topBarTitle.setText(getString(ResUtil.getString(getActivity(), "omp_title_screenshot_upload")));
        } else {
            throw new IllegalArgumentException("Unsupported media type " + mediaType);
        }

        nameEditText = screen.findViewById(ResUtil.getId(getActivity(), "edit_text_name"));
        // Any editor action on the name field clears its warning. Returning false lets the
        // keyboard's default action go ahead.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                nameWarningView.setVisibility(View.GONE);
                return false;
            }
        });
        // When the name field loses focus, its trimmed text is checked in the background. The
        // listener is null, so the result only changes the hint text and never starts an upload.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Focus can change while the fragment is being removed. Without this check,
                    // getActivity() would be passed to the task as null.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }

                    // Check if name is valid
                    if (!BaiduGameBBSUtil.canUpdateUserName(getActivity())) {
                        return;
                    }

                    // SERIAL_EXECUTOR queues this check behind any other name task, so results
                    // arrive in the order the checks were started.
                    new BaiduBBSIsValidNameTask(getActivity(),
                            null)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                    nameEditText.getText().toString().trim());
                }
            }
        });
        nameLabelTextView = screen.findViewById(ResUtil.getId(getActivity(), "text_view_name_label"));

        titleEditText = screen.findViewById(ResUtil.getId(getActivity(), "edit_text_title"));
        // Restores a title saved by the text watcher below from an earlier visit.
        titleEditText.setText(OmpPreferences.getVideoTitleToRecover(getActivity()));
        titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The warning shows when the title is empty. For example, pressing done on ""
                // shows it, and pressing done on "a" hides it.
                boolean titled = v.length() != 0;
                titleWarningView.setVisibility(titled ? View.GONE : View.VISIBLE);

                return false;
            }
        });
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit hides the warning and saves the whole title, so the draft survives
                // leaving the screen. resetVideoRecovery clears it once an upload completes.
                titleWarningView.setVisibility(View.GONE);

                OmpPreferences.setVideoTitleToRecover(getActivity(), titleEditText.getText().toString());
            }
        });

        descriptionEditText = screen.findViewById(ResUtil.getId(getActivity(), "edit_text_description"));
        // The description is restored and saved the same way as the title, but it has no warning
        // and is never required.
        descriptionEditText.setText(OmpPreferences.getVideoDescriptionToRecover(getActivity()));
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                OmpPreferences.setVideoDescriptionToRecover(getActivity(), descriptionEditText.getText().toString());
            }
        });

        uploadVideoButtonViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "view_group_video_upload_button"));
        // Upload flow: without Wi-Fi, a dialog offers to continue on mobile data or open the Wi-Fi
        // settings. Otherwise, or after choosing to continue, the name is validated first when it
        // can still be changed, and uploadMedia runs directly when it cannot.
        uploadVideoButtonViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if(activity == null) {
                    return;
                }

                // A missing service is only logged here; uploadMedia looks it up again and returns
                // early if it is still missing.
                OmletApi api = omletHelper.getConnectedService();
                if(api == null) {
                    OMLog.w(TAG, "api not available");
                }

                boolean isMobile = Misc.getNetworkState(activity, ConnectivityManager.TYPE_MOBILE);
                boolean isWifi = Misc.getNetworkState(activity, ConnectivityManager.TYPE_WIFI);

                // Built before the branches so that both paths share it. onOkayResult starts the
                // upload only when the name is valid, and onFinished re-enables the button that
                // was disabled before the task started.
                BaiduBBSIsValidNameTask task = new BaiduBBSIsValidNameTask(activity,
                        new OnBaiduBBSTaskCompletedListener() {
                            @Override
                            public void onOkayResult() {
                                uploadMedia();
                            }

                            @Override
                            public void onFinished() {
                                uploadVideoButtonViewGroup.setEnabled(true);
                            }
                        });

                // On mobile data the dialog offers to continue or open the Wi-Fi settings. With no
                // connection at all it offers the Wi-Fi settings or cancel.
                if(!isWifi) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(ResUtil.getString(getActivity(), "omp_upload_warning_title_video")));
                    String noWifiMessage = getString(ResUtil.getString(getActivity(), "omp_upload_warning_msg_no_wifi_data"));
                    String noOnlineMessage = getString(ResUtil.getString(getActivity(), "omp_upload_warning_msg_no_network_connection"));

                    if(isMobile) {
                        builder.setMessage(noWifiMessage);
                        builder.setPositiveButton(getString(ResUtil.getString(getActivity(), "omp_upload_warning_option_continue")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Check if name is valid
                                if(isBaidu() && BaiduGameBBSUtil.canUpdateUserName(activity)) {
                                    // Disabling the button keeps another tap from calling execute
                                    // on the same task, which an AsyncTask refuses after its first
                                    // run. onFinished re-enables it.
                                    uploadVideoButtonViewGroup.setEnabled(false);
                                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                            nameEditText.getText().toString().trim());
                                } else {
                                    uploadMedia();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(ResUtil.getString(getActivity(), "omp_upload_warning_option_wifi_settings")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system Wi-Fi settings; the user must press upload
                                // again afterwards.
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                    } else {
                        builder.setMessage(noOnlineMessage);
                        builder.setPositiveButton(getString(ResUtil.getString(getActivity(), "omp_upload_warning_option_wifi_settings")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                        builder.setNegativeButton(getString(ResUtil.getString(getActivity(), "omp_dialog_cancel")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                    // Nothing is uploaded until the user picks an option in this dialog.
                    builder.show();
                } else {
                    // Check if name is valid
                    if(isBaidu() && BaiduGameBBSUtil.canUpdateUserName(activity)) {
                        // Same name check as the mobile-data path, run at once because Wi-Fi is
                        // connected.
                        uploadVideoButtonViewGroup.setEnabled(false);
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                nameEditText.getText().toString().trim());
                    } else {
                        uploadMedia();
                    }
                }
            }
        });

        scrollView = screen.findViewById(ResUtil.getId(getActivity(), "scroll_view_content_container"));

        restViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_rest_views"));

        // Routes the back button through the activity, so it follows the same path as the system
        // back key.
        backButton = screen.findViewById(ResUtil.getId(getActivity(), "image_button_upload_video_back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        tagSelectedViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "edit_tag_selected"));
        tagSelectedFlowLayout = screen.findViewById(ResUtil.getId(getActivity(), "edit_tag_selected_flowlayout"));
        tagContainerViewGroup = screen.findViewById(ResUtil.getId(getActivity(), "edit_tag_container"));

        // The open/close button is inflated once and kept as the last child of the selected-tags
        // layout. It has no ViewHolder tag, so tag scans skip it.
        tagButton = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_video_upload_tag_open_button"), null);
        View tagButtonView = tagButton.findViewById(ResUtil.getId(getActivity(), "view_group_video_tag_open_button"));
        tagButtonView.setOnClickListener(tagButtonOnClickListener);
        tagImage = tagButton.findViewById(ResUtil.getId(getActivity(), "video_tag_open_image"));
        tagSelectedFlowLayout.addView(tagButton);

        tagFlowLayout = (FlowLayout) screen.findViewById(ResUtil.getId(getActivity(), "edit_tag_flowlayout"));
        // The choice layout is emptied before the configured tags are added, so only chips built
        // here remain.
        tagFlowLayout.removeAllViews();
        // Chips come from the configured tag list, and names saved from a previous visit are
        // selected again through addTag. Preferences are not written during this restore.
        String tags[] = RecorderConfigUtil.getTags(getActivity());
        Set<String> preselectedTags = OmpPreferences.getVideoTagsToRecover(getActivity());
        for (int i = 0; i < tags.length; i++) {
            ViewGroup tagViewGroup = (ViewGroup) inflater.inflate(ResUtil.getLayout(getActivity(), "omp_video_upload_tag_button"), null);
            View tagView = tagViewGroup.findViewById(ResUtil.getId(getActivity(), "video_tag_view_grooup"));
            tagView.setOnClickListener(tagOnClickListener);
            ImageView tagImg = tagViewGroup.findViewById(ResUtil.getId(getActivity(), "video_tag_add_image"));
            TextView tagText = tagViewGroup.findViewById(ResUtil.getId(getActivity(), "video_tag_text"));
            tagText.setText(tags[i]);
            // The index is the tag's position in the configured list; removeTag matches selected
            // chips back to choices by this number.
            ViewHolder holder = new ViewHolder();
            holder.index = i;
            holder.tagView = tagView;
            holder.tagImg = tagImg;
            holder.tagText = tagText;
            holder.tagName = tagText.getText().toString();
            holder.isAdded = false;
            tagView.setTag(holder);
            tagFlowLayout.addView(tagViewGroup);

            if (preselectedTags.contains(holder.tagName)) {
                addTag(holder);
            }
        }

        agreeCheckboxContainer = screen.findViewById(ResUtil.getId(getActivity(), "view_group_agree"));
        agreeCheckbox = screen.findViewById(ResUtil.getId(getActivity(), "checkbox_agree"));
        // Checking the agreement enables the upload button and unchecking disables it.
        // ensureUserAuth pre-checks it in some sign-in states.
        agreeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    uploadVideoButtonViewGroup.setEnabled(true);
                } else {
                    uploadVideoButtonViewGroup.setEnabled(false);
                }
            }
        });

        return screen;
    }

    /**
     * Toggles the panel of available tags. Open, the selected row gets a flat gray background and
     * a close icon; closed, it gets the framed background and an open icon.
     */
    private View.OnClickListener tagButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(tagContainerViewGroup.getVisibility() == View.VISIBLE) {
                tagSelectedViewGroup.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_video_upload_frame_content_background"));
                tagContainerViewGroup.setVisibility(View.GONE);
                tagImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_addtags_open"));
            } else {
                tagSelectedViewGroup.setBackgroundColor(getResources().getColor(ResUtil.getColor(getActivity(), "omp_gray_background_f6f6f6")));
                tagContainerViewGroup.setVisibility(View.VISIBLE);
                tagImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_addtags_close"));
            }
        }
    };

    /**
     * Clicking a choice chip flips it between selected and unselected. The full selected set is
     * then saved, so the next visit restores the same tags.
     */
    private View.OnClickListener tagOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder.isAdded) {
                removeTag(holder);
            } else {
                addTag(holder);
            }

            OmpPreferences.setVideoTagsToRecover(getActivity(), getSecondaryTagsAsStringSet());
        }
    };

    /**
     * Marks the choice as selected, restyles it with the switched drawables and adds a matching
     * chip to the selected row. It does not check isAdded first, so callers must only call it for
     * an unselected choice.
     */
    private void addTag(ViewHolder holder) {
        holder.isAdded = true;

        holder.tagImg.setImageResource(ResUtil.getDrawable(getActivity(), "omp_video_upload_tag_image_selector_switch"));
        holder.tagText.setTextColor(getResources().getColorStateList(ResUtil.getColor(getActivity(), "omp_tag_text_selector_switch")));
        holder.tagView.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_video_upload_tag_button_selector_switch"));

        // The selected chip holds a copy with only index and tagName. getSecondaryTagsAsStringSet
        // reads the name from it, and removeTag finds it by index.
        ViewGroup tag = (ViewGroup) getActivity().getLayoutInflater().inflate(ResUtil.getLayout(getActivity(), "omp_video_upload_tag_selected_button"), null);
        TextView tagText = tag.findViewById(ResUtil.getId(getActivity(), "video_tag_text"));
        tagText.setText(holder.tagText.getText());
        ViewHolder selectedHolder = new ViewHolder();
        selectedHolder.index = holder.index;
        selectedHolder.tagName = holder.tagName;
        tag.setTag(selectedHolder);
        tagSelectedFlowLayout.addView(tag);
        // Removing and re-adding the button keeps it last. For example, [A, button] plus B becomes
        // [A, button, B], then [A, B, button].
        tagSelectedFlowLayout.removeView(tagButton);
        tagSelectedFlowLayout.addView(tagButton);
    }

    /**
     * Restores the unselected style and removes the first selected chip whose index matches. If
     * none matches, only the style changes.
     */
    private void removeTag(ViewHolder holder) {
        holder.isAdded = false;
        holder.tagImg.setImageResource(ResUtil.getDrawable(getActivity(), "omp_video_upload_tag_image_selector"));
        holder.tagText.setTextColor(getResources().getColorStateList(ResUtil.getColor(getActivity(), "omp_tag_text_selector")));
        holder.tagView.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_video_upload_tag_button_selector"));

        View removeTag = null;
        // The scan skips the tagless open button and stops at the first match.
        for (int i = 0; i < tagSelectedFlowLayout.getChildCount(); i++) {
            View tagView = tagSelectedFlowLayout.getChildAt(i);
            if (tagView.getTag() != null) {
                ViewHolder customTag = (ViewHolder)tagView.getTag();
                if (customTag.index == holder.index) {
                    removeTag = tagView;
                    break;
                }
            }
        }

        if(removeTag != null) {
            tagSelectedFlowLayout.removeView(removeTag);
        }
    }

    /**
     * Requires the host to be a VideoEditorActivity; the cast fails for any other activity.
     */
    @Override
    public void fitVideoToContainer() {
        if (getActivity() != null) {
            ((VideoEditorActivity) getActivity()).showOverlayDefaultSize();
        }
    }

    @Override
    public void fitVideoToDeviceScreen() {
        if (getActivity() != null) {
            ((VideoEditorActivity) getActivity()).setOverlayToFullScreen();
        }
    }

    /**
     * For a video, back returns the player to container size; a screenshot needs nothing here. The
     * activity still handles the key itself.
     */
    @Override
    public void onBackPressed() {
        if (mediaType.equals(TYPE_VIDEO)) {
            videoViewGroup.fitVideoToContainer();
        }
    }

    /**
     * Starts the upload once signed in. Without auth, it runs the login task and calls itself
     * again on success. It returns early while an upload is running, and shows warnings instead of
     * uploading when a required field is empty.
     */
    public void uploadMedia() {
        // The trimmed name is saved before any early return, so BaiduBBSGetNameTask can show it
        // later if the name can no longer be changed.
        BaiduGameBBSUtil.setSharedPendingBBSName(getActivity(), nameEditText.getText().toString().trim());

        OmletApi omletApi = omletHelper.getConnectedService();
        if(omletApi == null) {
            OMLog.w(TAG, "service api not available!");
            return;
        }

        // The login task gets two runnables: one for success, which hides the agreement and
        // retries the upload, and one that reloads the name field. Both do nothing unless the
        // fragment is still resumed.
        if (!omletApi.auth().isAuthenticated()) {

            getLoginHelper().createLoginTask(omletHelper, new Runnable() {
                @Override
                public void run() {
                    if(isResumed()) {
                        agreeCheckboxContainer.setVisibility(View.GONE);
                        uploadMedia();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        reloadNameField();
                    }
                }
            }).execute();

            return;
        }

        // Stops a repeat tap from starting a second upload of the same file.
        if(isUploading) {
            return;
        }

        // Both fields are checked before returning, so an empty title and an empty name show their
        // warnings together.
        boolean needsField = false;

        String title = titleEditText.getText().toString().trim();
        String name = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleWarningView.setVisibility(View.VISIBLE);
            needsField = true;
        }

        // The name is required only while its field is visible; reloadNameField hides it for
        // flavors other than "baidu".
        if (nameEditText.getVisibility() == View.VISIBLE && TextUtils.isEmpty(name)) {
            nameWarningView.setVisibility(View.VISIBLE);
            needsField = true;
        }

        if(needsField) {
            return;
        }

        // Unlike the title, the description is not trimmed and may be empty.
        String description = descriptionEditText.getText().toString();

        // Both service calls take the same fields. The primary tag is the package id, and the
        // secondary tags are the names in the selected row.
        if (mediaType.equals(TYPE_VIDEO)) {
            FileUploadIntentService.uploadVideo(getActivity(), mediaPath, title,
                    description, getPrimaryTag(), getSecondaryTagList());
        } else if (mediaType.equals(TYPE_SCREENSHOT)) {
            FileUploadIntentService.uploadScreenshot(getActivity(), mediaPath, title,
                    description, getPrimaryTag(), getSecondaryTagList());
        } else {
            throw new IllegalStateException("Unsupported media type " + mediaType);
        }

        // Set after dispatch. updateProgressStatus then keeps it in line with the service's
        // reported status.
        isUploading = true;

        // The event name gets the media type appended; for a video it is "click_Upload_video".
        EventReportUtil.sendEvent((OmlibService) omletApi,
                getString(ResUtil.getString(getActivity(), "omp_config_flavor")),
                getMediaEvent("click_Upload"));
    }

    /**
     * Returns the package id argument when present, and otherwise the package name of the API
     * manager's application context.
     */
    public String getPrimaryTag() {
        if (getArguments() != null && getArguments().containsKey(ARGUMENT_PACKAGE_ID)) {
            return getArguments().getString(ARGUMENT_PACKAGE_ID);
        }

        return omletHelper.getApplicationContext().getPackageName();
    }

    /**
     * A list copy of the selected set, in HashSet order and not in display order.
     */
    public List<String> getSecondaryTagList() {
        return new ArrayList<>(getSecondaryTagsAsStringSet());
    }

    /**
     * Reads names from the selected row's holders, skipping the tagless open button. The set holds
     * each name once.
     */
    public Set<String> getSecondaryTagsAsStringSet() {
        HashSet<String> tags = new HashSet<>();
        for (int i = 0; i < tagSelectedFlowLayout.getChildCount(); i++) {
            View tagView = tagSelectedFlowLayout.getChildAt(i);
            if (tagView.getTag() != null) {
                ViewHolder customTag = (ViewHolder)tagView.getTag();
                tags.add(customTag.tagName);
            }
        }

        return tags;
    }

    /**
     * Paired with onStop, so the service is connected while the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        omletHelper.connect(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        omletHelper.disconnect(getActivity());
    }

    /**
     * isUploading is saved here and restored in onActivityCreated, so a recreated screen does not
     * start the same upload again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IsUploading", isUploading);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            isUploading = savedInstanceState.getBoolean("IsUploading");
        }
    }

    /**
     * ensureUserAuth works out the sign-in state. The receiver is registered before the status
     * read, so no broadcast sent while paused goes unnoticed.
     */
    @Override
    public void onResume() {
        super.onResume();

        ensureUserAuth();

        getActivity().registerReceiver(uploadProgressReceiver,
                new IntentFilter("omlet.eldaro.UPLOAD_STATUS_CHANGED"));

        updateProgressStatus();
    }

    /**
     * Runs once the service is available, then moves to the UI thread for view changes. The
     * fragment may be detached by then, so that is checked first.
     */
    private void ensureUserAuth() {
        omletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                final Activity activity = getActivity();
                if(activity == null || !isAdded()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Four outcomes. An account that must be signed out (Baidu flavor) shows
                        // the pre-checked agreement and logs out. An Omlet sign-in hides the
                        // agreement. With no Baidu sign-in the screen is left, skipping the name
                        // reload. Otherwise the pre-checked agreement is shown.
                        if (isBaidu() && getLoginHelper().needsOmletSignout(omletApi)) {
                            // The agreement is shown pre-checked and the button enabled.
                            // LogoutTask then signs out of the current account.
                            agreeCheckboxContainer.setVisibility(View.VISIBLE);
                            agreeCheckbox.setChecked(true);
                            uploadVideoButtonViewGroup.setEnabled(true);

                            // Uses getActivity() at call time; LogoutTask shows its own progress
                            // dialog.
                            new LogoutTask(getActivity()).execute();
                        } else if (getLoginHelper().isSigninOmlet(omletApi)) {
                            agreeCheckboxContainer.setVisibility(View.GONE);
                        } else if (!getLoginHelper().isSigninBaidu()) {
                            getLoginHelper().showNeedBaiduLoginToast();
                            if(isAdded()) {
                                activity.onBackPressed();
                            }
                            return;
                        } else {
                            agreeCheckboxContainer.setVisibility(View.VISIBLE);
                            agreeCheckbox.setChecked(true);
                        }

                        reloadNameField();
                    }
                });

            }
        });
    }

    /**
     * Sets up the name field. Other flavors hide it and enable upload. Without a stored uid the
     * screen is left with a toast. Otherwise the current name is fetched in the background.
     */
    private void reloadNameField() {
        Activity activity = getActivity();
        if(activity == null || !isAdded()) {
            return;
        }

        if(!isBaidu()) {
            hideNameField();

            uploadVideoButtonViewGroup.setEnabled(true);
        } else if(TextUtils.isEmpty(BaiduGameBBSUtil.getGlobalSharedDuokuUid(activity))) {
            if(isAdded()) {
                Toast.makeText(activity, ResUtil.getString(getActivity(), "omp_upload_media_no_dk_id"), Toast.LENGTH_LONG).show();
                if(isAdded()) {
                    activity.onBackPressed();
                }
            }
        } else {
            // Get user's name
            BaiduBBSGetNameTask task = new BaiduBBSGetNameTask(activity);
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Hides the field together with its warning and description. uploadMedia then skips the name
     * check, because it tests visibility.
     */
    private void hideNameField() {
        nameEditText.setVisibility(View.GONE);
        nameWarningView.setVisibility(View.GONE);
        nameDescriptionTextView.setVisibility(View.GONE);
    }

    /**
     * Acts only on broadcasts addressed by package to this app. An intent with no package set is
     * ignored, and the current status is then read from the service.
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() != null && context.getPackageName().equals(intent.getPackage())) {
                updateProgressStatus();
            }
        }
    };

    /**
     * Joins the base and media type with an underscore; "click_CancelUpload" and a screenshot give
     * "click_CancelUpload_screenshot".
     */
    private String getMediaEvent(String eventBase) {
        return String.format("%s_%s", eventBase, mediaType);
    }

    /**
     * Created lazily by getLoginHelper with the current activity.
     */
    BaiduLoginHelper loginHelper;
    /**
     * Reads the stored status for mediaPath and reacts. Cancel clears the status and reports an
     * event. Completion opens the completion screen and finishes this activity. Failure shows a
     * toast or the retry dialog. Any other status shows or updates the progress dialog.
     */
    public void updateProgressStatus() {
        FileUploadIntentService.UploadProgress upload = FileUploadIntentService.getStatus(mediaPath);
        // A null status means no upload is known for this path, so nothing changes.
        if(upload == null) {
            return;
        }

        // A cancelled upload has its status cleared, so the next resume finds nothing to show.
        if(upload.status == FileUploadIntentService.Status.Cancelled) {
            isUploading = false;
            FileUploadIntentService.clearStatus(mediaPath);
            if(uploadProgress != null) {
                uploadProgress.dismiss();
                uploadProgress = null;
            }

            // Reported through omletHelper.run, because the service may not be connected at this
            // moment.
            omletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    EventReportUtil.sendEvent((OmlibService) omletApi,
                            getString(ResUtil.getString(getActivity(), "omp_config_flavor")),
                            getMediaEvent("click_CancelUpload"));
                }
            });
        } else if (upload.status == FileUploadIntentService.Status.Completed) {
            // The order matters: the media folder is emptied and the listener told before the next
            // activity starts, and the status and drafts are cleared last.
            isUploading = false;

            if(isBaidu()) {
                BaiduGameBBSUtil.setSharedHasUploadedVideo(getActivity(), true);
            }

            Intent intent = new Intent(getActivity(), UploadCompleteActivity.class);
            intent.putExtra("share_link", upload.resultShareLink);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            // Empties the folder holding the uploaded file.
            Misc.clearDirectory(new File(mediaPath).getParentFile(), null);
            interactionListener.onUploadComplete();
            getActivity().startActivity(intent);
            getActivity().finish();
            FileUploadIntentService.clearStatus(mediaPath);
            if (uploadProgress != null) {
                uploadProgress.dismiss();
                uploadProgress = null;
            }

            OmpPreferences.resetVideoRecovery(getActivity());
        } else if (upload.status == FileUploadIntentService.Status.Failed ||
                upload.status == FileUploadIntentService.Status.RetryableFailure) {
            // The status is not cleared here. A retryable failure keeps it, so the retry dialog
            // can resume the same upload.
            isUploading = false;

            if (uploadProgress != null) {
                uploadProgress.dismiss();
                uploadProgress = null;
            }

            // A certificate error gets a toast about the system clock, with no retry dialog.
            // Otherwise the dialog opens only if none is showing, because each broadcast runs this
            // code again.
            if (PlatformUtils.includesCertException(upload.resultFailure)) {
                Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_upload_failed_wrong_system_time"), Toast.LENGTH_SHORT).show();
            } else if (uploadFailedDialog == null){
                showUploadFailedDialog(upload);
            }
        } else {
            // Any other status counts as in progress. The dialog is built once, with the service's
            // cancellation handle, and each broadcast updates its progress.
            isUploading = true;
            if(uploadProgress == null) {
                uploadProgress = new UploadCircularProgressDialog(getActivity(), 3, upload.cancellation);
                uploadProgress.show();
            }

            uploadProgress.setProgress(upload.progress);
        }
    }

    /**
     * The message depends on the cause: no network, a network or socket timeout, or a general
     * failure. Retry acts only after the dialog closes.
     */
    private void showUploadFailedDialog(FileUploadIntentService.UploadProgress upload) {
        Activity activity = getActivity();
        boolean isMobile = Misc.getNetworkState(activity, ConnectivityManager.TYPE_MOBILE);
        boolean isWifi = Misc.getNetworkState(activity, ConnectivityManager.TYPE_WIFI);
        String msg;
        if (!isMobile && !isWifi){
            msg = getString(ResUtil.getString(getActivity(), "omp_upload_warning_msg_no_network_connection"));
        } else if (PlatformUtils.includesNetworkOrSocketTimeoutException(upload.resultFailure)) {
            msg = getString(ResUtil.getString(getActivity(), "omp_please_try_upload_again_network_timeout"));
        } else {
            msg = getString(ResUtil.getString(getActivity(), "omp_please_try_upload_again"));
        }

        // A one-element array lets the click listener record retry, which the dismiss listener
        // then reads.
        final boolean[] positiveResult = new boolean[1];
        uploadFailedDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(ResUtil.getString(getActivity(), "omp_upload_failed")))
                .setMessage(msg)
                .setPositiveButton(getString(ResUtil.getString(getActivity(), "omp_retry")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positiveResult[0] = true;
                    }
                })
                .setNegativeButton(getString(ResUtil.getString(getActivity(), "omp_cancel")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the stored status, so no later resume shows this failure
                        // again, and then leaves the screen.
                        FileUploadIntentService.clearStatus(mediaPath);
                        getActivity().onBackPressed();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared first so that updateProgressStatus can show a new dialog if the
                        // retry fails too.
                        uploadFailedDialog = null;

                        if (positiveResult[0]) {
                            FileUploadIntentService.UploadProgress upload =
                                    FileUploadIntentService.getStatus(mediaPath);

                            if (upload != null &&
                                    upload.status == FileUploadIntentService.Status.RetryableFailure) {
                                // For a retryable failure, setting the pending result lets the
                                // service retry the same upload. If that result was already set, a
                                // new upload is started instead.
                                if (upload.retryResult.trySetResult(true)) {
                                    isUploading = true;
                                } else {
                                    uploadMedia();
                                }
                            } else {
                                uploadMedia();
                            }
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Built on first use, so it uses the activity attached at that call.
     */
    BaiduLoginHelper getLoginHelper() {
        if(loginHelper == null) {
            loginHelper = new BaiduLoginHelper(getActivity());
        }

        return loginHelper;
    }

    /**
     * The video pauses and the receiver is unregistered, matching onResume. The progress dialog is
     * dropped and rebuilt on resume from the stored status.
     */
    @Override
    public void onPause() {
        super.onPause();

        videoViewGroup.pause();
        getActivity().unregisterReceiver(uploadProgressReceiver);

        if(uploadProgress != null) {
            uploadProgress.dismiss();
            uploadProgress = null;
        }
    }

    /**
     * The flavor comes from a string resource and is compared exactly with "baidu".
     */
    private boolean isBaidu() {
        return getActivity().getString(ResUtil.getString(getActivity(), "omp_config_flavor")).equals("baidu");
    }
    /**
     * Signs out in the background behind a progress dialog. It enables upload on success; on
     * failure it offers retry or leaving the screen.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        OmletApiManager mOmletHelper;
        ProgressDialog mProgress;
        Activity mActivity;

        public LogoutTask(Activity activity) {
            mActivity = activity;
        }

        /**
         * Connects its own manager reference for the duration of the task; onPostExecute
         * disconnects it.
         */
        @Override
        protected void onPreExecute() {
            mProgress = ProgressDialog.show(mActivity, null,
                    mActivity.getString(ResUtil.getString(mActivity, "omp_please_wait")));
            mOmletHelper = OmletApiManager.getInstance();
            mOmletHelper.connect(mActivity);
        }

        /**
         * getOmletApiBlocking waits for the service, so it is called only here, off the UI thread.
         * Any exception becomes false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mOmletHelper.getOmletApiBlocking().auth().logout();
                return true;
            } catch(Exception e) {
                OMLog.w("Omlib", "Error logging out", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mProgress.isShowing()) {
                // The progress dialog is dismissed so its window is released.
                mProgress.dismiss();
            }

            if (result) {
                uploadVideoButtonViewGroup.setEnabled(true);
            } else {
                final Activity activity = mActivity;
                new AlertDialog.Builder(activity)
                        .setMessage(ResUtil.getString(mActivity, "omp_upload_logout_auth_error"))
                        .setPositiveButton(ResUtil.getString(mActivity, "omp_retry"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry starts a new task, because an AsyncTask instance runs only
                                // once.
                                new LogoutTask(activity).execute();
                            }
                        })
                        .setNegativeButton(ResUtil.getString(mActivity, "omp_cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                activity.onBackPressed();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            // Balances the connect in onPreExecute and drops the activity reference once the
            // result is handled.
            mOmletHelper.disconnect(mActivity);
            mActivity = null;
        }
    }

    /**
     * Non-null while the upload failure dialog is showing; updateProgressStatus uses it to avoid
     * opening a second one.
     */
    Dialog uploadFailedDialog;
    /**
     * Of these methods, this fragment calls only onUploadComplete.
     */
    public interface InteractionListener {
        void onUploadComplete();
        String getCurrentFilePath();
        void setCurrentFilePath(String path);
    }

    /**
     * onOkayResult runs only when the name is valid. onFinished runs after each result while the
     * fragment is attached.
     */
    interface OnBaiduBBSTaskCompletedListener {
        void onOkayResult();
        void onFinished();
    }

    /**
     * Shows a wait dialog only if the task runs longer than 500 ms. The context must be an
     * Activity, since the dialog code casts it.
     */
    private abstract class DelayedDialogTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        Handler mProgressHandler;
        Runnable mProgressRunnable;
        ProgressDialog mProgress;
        Context mContext;

        public DelayedDialogTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressHandler = new Handler();
            mProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    // No dialog is shown for an activity that is finishing.
                    if(!((Activity)mContext).isFinishing()) {
                        mProgress = ProgressDialog.show(mContext, null,
                                mContext.getString(ResUtil.getString(mContext, "omp_please_wait")));
                    }
                }
            };
            mProgressHandler.postDelayed(mProgressRunnable, 500); // show a progress dialog only if the task takes longer than 500ms
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            // A task that ends in under 500 ms cancels the pending runnable, so its dialog never
            // appears.
            mProgressHandler.removeCallbacks(mProgressRunnable);

            if(mProgress != null) {
                mProgress.dismiss();
            }
        }
    }

    /**
     * Fetches the user's forum name and sets up the field. A registered name is locked; an
     * unregistered name is left editable when the util allows updates, and is otherwise shown
     * locked with the pending name.
     */
    private class BaiduBBSGetNameTask extends DelayedDialogTask<Void, Void, BaiduGameBBSUtil.GetNameResponse> {
        public BaiduBBSGetNameTask(Context context) {
            super(context);
        }

        /**
         * IO and JSON errors are logged and give null, which onPostExecute treats like an access
         * error.
         */
        @Override
        protected BaiduGameBBSUtil.GetNameResponse doInBackground(Void... voids) {
            BaiduGameBBSUtil.GetNameResponse response = null;
            try {
                response = BaiduGameBBSUtil.getName(mContext);
            } catch (IOException e) {
                OMLog.e(TAG, "Failed get name: " + e.getMessage());
            } catch (JSONException e) {
                OMLog.e(TAG, "Failed parse json: " + e.getMessage());
            }

            return response;
        }

        @Override
        protected void onPostExecute(BaiduGameBBSUtil.GetNameResponse response) {
            super.onPostExecute(response);

            // Null or an access error shows a toast and leaves the screen, because the name cannot
            // be worked out.
            if (response == null || response.status == BaiduGameBBSUtil.GetNameResponse.Status.ACCESS_ERROR.ordinal()) {
                if(isAdded()) {
                    Toast.makeText(mContext, ResUtil.getString(getActivity(), "omp_upload_video_name_error_access_error"), Toast.LENGTH_LONG).show();
                    ((Activity)mContext).onBackPressed();
                }

                return;

            } else if(response.hasRegisteredName()) {
                // A registered name is shown read-only, and upload is enabled.
                if(isAdded()) {
                    setHasNameViewStatus(response.name);

                    uploadVideoButtonViewGroup.setEnabled(true);
                }
            } else {
                // Without a registered name, the field stays editable only when the util allows a
                // name update. Otherwise the pending name saved by uploadMedia is shown locked.
                if(isAdded()) {
                    String pendingName = BaiduGameBBSUtil.getSharedPendingBBSName(mContext);

                    if(BaiduGameBBSUtil.canUpdateUserName(mContext)) {
                        nameEditText.setEnabled(true);
                        uploadVideoButtonViewGroup.setEnabled(true);
                        nameDescriptionTextView.setText(ResUtil.getString(getActivity(), "omp_upload_video_edit_name_description"));
                    } else {
                        setHasNameViewStatus(pendingName);
                    }

                    uploadVideoButtonViewGroup.setEnabled(true);
                }
            }
        }

        /**
         * Locks the field with the given name in bold, hides the description and shows the label.
         */
        private void setHasNameViewStatus(String name) {
            nameEditText.setEnabled(false);
            nameEditText.setText(name);
            nameEditText.setTypeface(Typeface.DEFAULT_BOLD);
            nameDescriptionTextView.setVisibility(View.GONE);
            restViewGroup.setBackground(null);
            nameLabelTextView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Checks one name in the background and shows the outcome in the description text. The
     * optional listener hears about a valid name and about completion.
     */
    private class BaiduBBSIsValidNameTask extends DelayedDialogTask<String, Void, BaiduGameBBSUtil.IsValidNameResponse> {
        private OnBaiduBBSTaskCompletedListener mListener;

        public BaiduBBSIsValidNameTask(Context context, OnBaiduBBSTaskCompletedListener listener) {
            super(context);

            mListener = listener;
        }

        @Override
        protected BaiduGameBBSUtil.IsValidNameResponse doInBackground(String... strings) {
            BaiduGameBBSUtil.IsValidNameResponse response = null;

            // Without an argument no request is made and the result is null.
            if(strings != null && strings.length > 0) {
                try {
                    response = BaiduGameBBSUtil.isValidName(mContext, strings[0]);
                } catch (IOException e) {
                    OMLog.e(TAG, "Failed check name: " + e.getMessage());
                } catch (JSONException e) {
                    OMLog.e(TAG, "Failed parse json: " + e.getMessage());
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(BaiduGameBBSUtil.IsValidNameResponse response) {
            super.onPostExecute(response);

            // Status codes are compared with the enum ordinals. Null or an access error shows the
            // access error text.
            if(response == null || response.status == BaiduGameBBSUtil.IsValidNameResponse.Status.ACCESS_ERROR.ordinal()) {
                if(isAdded()) {
                    nameDescriptionTextView.setText(ResUtil.getString(getActivity(), "omp_upload_video_name_error_access_error"));
                }
            } else {
                if(response.status == BaiduGameBBSUtil.IsValidNameResponse.Status.NAME_EXISTED.ordinal()) {
                    if(isAdded()) {
                        nameDescriptionTextView.setText(ResUtil.getString(getActivity(), "omp_upload_video_name_error_existed"));
                    }
                } else if(response.status == BaiduGameBBSUtil.IsValidNameResponse.Status.NAME_INVALID.ordinal()) {
                    if(isAdded()) {
                        // In a Chinese locale, the server's message follows the invalid-name text
                        // after a full-width colon.
                        if(Locale.getDefault().getLanguage().toLowerCase().startsWith("zh")) {
                            String text = getString(ResUtil.getString(getActivity(), "omp_upload_video_name_error_invalid"));
                            text += "：" + response.message;
                            nameDescriptionTextView.setText(text);
                        } else {
                            nameDescriptionTextView.setText(ResUtil.getString(getActivity(), "omp_upload_video_name_error_invalid"));
                        }
                    }
                } else if(response.status == BaiduGameBBSUtil.IsValidNameResponse.Status.OK.ordinal()) {
                    // Only an OK status calls onOkayResult, which on the upload path starts
                    // uploadMedia.
                    if(isAdded()) {
                        nameDescriptionTextView.setText(ResUtil.getString(getActivity(), "omp_upload_video_edit_name_description"));

                        if(mListener != null) {
                            mListener.onOkayResult();
                        }
                    }
                } else {
                    OMLog.e(TAG, "Unknown isValidName status: " + Integer.toString(response.status) + ", " + response.message);
                }
            }

            // Called after each result, so the upload button is re-enabled even when validation
            // fails.
            if(mListener != null && isAdded()) {
                mListener.onFinished();
            }
        }
    }
}
