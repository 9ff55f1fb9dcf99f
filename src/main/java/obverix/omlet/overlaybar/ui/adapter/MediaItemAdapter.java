/*
 * Shows a list of video and screenshot posts in a RecyclerView, wrapped by one header view at
 * position 0 and one footer view at the end, so post i sits at adapter position i + 1.
 * getItemViewType picks video or screenshot from each post container, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills the holder through updateVideoHolder or
 * updateScreenshotHolder, which both end in updateMediaHolderCommonFields. Each holder keeps a
 * CancellationSignal shared by its thumbnail and profile image loads, and that signal is replaced
 * only when the holder is rebound to a different post. Click handlers run server calls through the
 * OmletApiManager and come back to the UI thread before touching views. The hosting Context is
 * cast to OmplayActivity for screen changes and the current account, so it must be one.
 */
package obverix.omlet.overlaybar.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.helper.BitmapLoader;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.ParcelableLDScreenShotPost;
import obverix.omlet.overlaybar.util.ParcelableLDVideoPost;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.OMLog;
import obverix.util.ResUtil;

/**
 * Adapter positions run 0 = header, 1..size = posts, size + 1 = footer; every method that reads
 * _Posts subtracts one from the position first.
 */
public class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaViewHolder> {
    private final int ITEM_VIEW_TYPE_HEADER = 0;
    private final int ITEM_VIEW_TYPE_FOOTER = 1;
    private final int ITEM_VIEW_TYPE_VIDEO = 2;
    private final int ITEM_VIEW_TYPE_SCREENSHOT = 3;
    public static final String TAG = "MediaItemAdapter";
    /**
     * PROFILE shows the poster's picture and name and makes the picture clickable; GAME shows a
     * fixed logo and a stub game name with no picture click.
     */
    private enum ItemBaseType { PROFILE, GAME }

    private Context mContext; // need context to get layout
    /**
     * The caller's list is stored as given, so changes made to it show only after a notify call
     * such as the one in setPostItems.
     */
    List<LDProtocols.LDPostContainer> _Posts;
    private final View _HeaderView, _FooterView;
    ItemBaseType _ItemBaseType;
    OmletApiManager _ApiManager;

    /**
     * Uses PROFILE mode; a null header becomes an invisible 5dp spacer and a null footer a gone
     * 5dp view, so both positions exist even when the caller supplies nothing.
     */
    public MediaItemAdapter(Context c, List<LDProtocols.LDPostContainer> posts, OmletApiManager apiManager, View headerView, View footerView)
    {
        mContext = c;
        _Posts = posts;
        _ItemBaseType = ItemBaseType.PROFILE;
        _ApiManager = apiManager;
        // Default header: height 5dp, invisible
        if (headerView == null) {
            _HeaderView = new View(c);
            // The 5dp height is converted to pixels for the current display density, and
            // MATCH_PARENT makes the spacer span the list width.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIHelper.convertDiptoPix(c, 5));
            _HeaderView.setLayoutParams(layoutParams);
            _HeaderView.setVisibility(View.INVISIBLE);
        } else {
            _HeaderView = headerView;
        }

        // Default footer: height 5dp, gone
        if (footerView == null) {
            _FooterView = new View(c);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIHelper.convertDiptoPix(c, 5));
            _FooterView.setLayoutParams(layoutParams);
            _FooterView.setVisibility(View.GONE);
        } else {
            _FooterView = footerView;
        }
    }

    /**
     * Unlike the first constructor, the default header and footer here are plain gone views with
     * no set height.
     */
    public MediaItemAdapter(Context c, List<LDProtocols.LDPostContainer> posts, boolean fromProfile, OmletApiManager apiManager, View headerView, View footerView)
    {
        mContext = c;
        _Posts = posts;
        // fromProfile == true selects GAME mode, and the click handlers then put extraFromProfile
        // = true into the details bundle; false selects PROFILE mode.
        _ItemBaseType = fromProfile ? ItemBaseType.GAME : ItemBaseType.PROFILE;
        _ApiManager = apiManager;
        // Default header: gone
        if (headerView == null) {
            _HeaderView = new View(c);
            _HeaderView.setVisibility(View.GONE);
        } else {
            _HeaderView = headerView;
        }

        // Default footer: gone
        if (footerView == null) {
            _FooterView = new View(c);
            _FooterView.setVisibility(View.GONE);
        } else {
            _FooterView = footerView;
        }
    }

    /**
     * Replaces the list reference and rebinds every row; a null list would make getItemCount
     * throw.
     */
    public void setPostItems(List<LDProtocols.LDPostContainer> posts)
    {
        _Posts = posts;
        notifyDataSetChanged();
    }

    /**
     * Fills the list with 10 sample video posts built from string resources; each title,
     * description and poster gets its index appended, and Views equals the index (0 to 9).
     */
    public MediaItemAdapter(Context c)
    {
        mContext = c;

        _Posts = new ArrayList<>();
        for(int i = 0; i < 10; i++) {
            LDProtocols.LDPostId postId = new LDProtocols.LDPostId();
            // For example, the sample at i = 3 has the poster resource text followed by "3".
            postId.Poster = mContext.getString(ResUtil.getString(c, "omp_mediaItemAdapter_poster")) + i;

            LDProtocols.LDVideoPost videoPostItem = new LDProtocols.LDVideoPost();
            videoPostItem.Title = mContext.getString(ResUtil.getString(c, "omp_mediaItemAdapter_title_for_video")) + i;
            videoPostItem.Description = mContext.getString(ResUtil.getString(c, "omp_mediaItemAdapter_description_for_video")) + i;
            videoPostItem.BlobLinkString = null;
            videoPostItem.Views = i;
            videoPostItem.PostId = postId;

            LDProtocols.LDPostContainer postContainer = new LDProtocols.LDPostContainer();
            postContainer.VideoPost = videoPostItem;
            _Posts.add(postContainer);
        }
        // Header and footer are gone
        _HeaderView = new View(c);
        _HeaderView.setVisibility(View.GONE);

        _FooterView = new View(c);
        _FooterView.setVisibility(View.GONE);
    }


    /**
     * The id is the adapter position, so it shifts when posts are inserted or removed ahead of a
     * row.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        // The two extra slots are the header and the footer; an empty list still yields 2 rows.
        return _Posts.size() + 2;
    }

    /**
     * One holder type is used for the header and the footer as well; for those only the wrapped
     * view and its tag are set, and every content field stays null.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        int index;
        ImageView thumbnailImageView;
        ImageView placeholderImageView;
        TextView titleTextView;
        ImageView profileImageView;
        TextView nameTextView;
        TextView timeTextview;
        TextView viewCountTextView;
        TextView likeCountTextView;
        ViewGroup convertView;

        View likeButtonView;
        ImageView likeImage;
        View shareButtonView;
        View shareView;
        ImageButton shareCloseButton;
        ImageButton shareToPeopleButton;

        /**
         * Set during binding by comparing the signed-in account with the post's poster; a match
         * makes the profile picture open the user's own profile screen.
         */
        boolean isOwner;

        /**
         * Shared by the thumbnail load and the profile picture load, so cancelling it stops both.
         */
        CancellationSignal imageLoadingCancellationSignal;

        public MediaViewHolder(View v, boolean isContent)
        {
            super(v);
            // Header and footer holders pass false and skip every lookup, which keeps their signal
            // null.
            if(isContent) {
                convertView = (ViewGroup)v;

                profileImageView = (ImageView) v.findViewById(ResUtil.getId(mContext, "profile_icon"));
                nameTextView = (TextView) v.findViewById(ResUtil.getId(mContext, "name"));
                timeTextview = (TextView) v.findViewById(ResUtil.getId(mContext, "time"));
                titleTextView = (TextView) v.findViewById(ResUtil.getId(mContext, "title"));
                likeCountTextView = (TextView) v.findViewById(ResUtil.getId(mContext, "like_count"));
                viewCountTextView = (TextView) v.findViewById(ResUtil.getId(mContext, "view_count"));
                likeButtonView = v.findViewById(ResUtil.getId(mContext, "like"));
                shareButtonView = v.findViewById(ResUtil.getId(mContext, "share"));
                likeImage = (ImageView) v.findViewById(ResUtil.getId(mContext, "like_btn"));
                shareView = v.findViewById(ResUtil.getId(mContext, "share_view_group"));
                shareCloseButton = (ImageButton) v.findViewById(ResUtil.getId(mContext, "share_close_button"));
                shareToPeopleButton = (ImageButton) v.findViewById(ResUtil.getId(mContext, "share_to_people_button"));

                imageLoadingCancellationSignal = new CancellationSignal();
            }
            // The view's tag points back to its holder, so code that only has the view can reach
            // the holder.
            v.setTag(this);
        }
    }

    /**
     * Adds the play icon, the duration label and the bound video post to the common fields.
     */
    class VideoViewHolder extends MediaViewHolder
    {
        ImageView videoPlayImageview;
        TextView videoDuration;
        LDProtocols.LDVideoPost video;

        public VideoViewHolder(View v)
        {
            super(v, true);
            thumbnailImageView = (ImageView)v.findViewById(ResUtil.getId(mContext, "video"));
            placeholderImageView = (ImageView)v.findViewById(ResUtil.getId(mContext, "video_thumbnail_placeholder"));
            videoPlayImageview = (ImageView)v.findViewById(ResUtil.getId(mContext, "video_play_image"));
            videoDuration = (TextView)v.findViewById(ResUtil.getId(mContext, "video_duration"));
        }
    }

    /**
     * Only the thumbnail and placeholder ids differ from the video holder; the bound screenshot
     * post is kept for the click and share handlers.
     */
    class ScreenshotViewHolder extends MediaViewHolder
    {
        LDProtocols.LDScreenShotPost screenshot;

        public ScreenshotViewHolder(View v)
        {
            super(v, true);
            thumbnailImageView = (ImageView)v.findViewById(ResUtil.getId(mContext, "screenshot"));
            placeholderImageView = (ImageView)v.findViewById(ResUtil.getId(mContext, "screenshot_thumbnail_placeholder"));
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        if(isHeader(position))
            return ITEM_VIEW_TYPE_HEADER;
        else if(isFooter(position))
            return ITEM_VIEW_TYPE_FOOTER;
        else {
            // Position 1 maps to list index 0, because position 0 is the header.
            int index = position - 1;
            LDProtocols.LDPostContainer item = _Posts.get(index);
            // A container without a VideoPost is treated as a screenshot, even when its
            // ScreenShotPost is null.
            if(item.VideoPost != null) {
                return ITEM_VIEW_TYPE_VIDEO;
            } else {
                return ITEM_VIEW_TYPE_SCREENSHOT;
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and footer types reuse the single view stored in the adapter instead of
        // inflating a new one.
        switch(viewType)
        {
            case ITEM_VIEW_TYPE_HEADER:
                return new MediaViewHolder(_HeaderView, false);

            case ITEM_VIEW_TYPE_FOOTER:
                return new MediaViewHolder(_FooterView, false);

            case ITEM_VIEW_TYPE_VIDEO:
                View videoItemView = LayoutInflater.from(parent.getContext())
                        .inflate(ResUtil.getLayout(mContext, "omp_video_item"), parent, false);
                return  new VideoViewHolder(videoItemView);

            case ITEM_VIEW_TYPE_SCREENSHOT:
                View screenshotItemView = LayoutInflater.from(parent.getContext())
                        .inflate(ResUtil.getLayout(mContext, "omp_screenshot_item"), parent, false);

                return new ScreenshotViewHolder(screenshotItemView);
        }

        // Reached only for a view type this adapter never returns from getItemViewType.
        return null;
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder mediaViewHolder, int position) {
        // Header and footer rows have nothing to bind; their views are built once, in the
        // constructors.
        if(!isHeader(position) && !isFooter(position)) {
            int index = position - 1;

            switch (mediaViewHolder.getItemViewType()) {
                case ITEM_VIEW_TYPE_VIDEO:
                    VideoViewHolder videoViewHolder = (VideoViewHolder) mediaViewHolder;
                    videoViewHolder.video = _Posts.get(index).VideoPost;

                    // Populate video holder current fields
                    // Before getting the bitmap, cancel the old loading
                    renewCancellationSingnal(mediaViewHolder, videoViewHolder.video);
                    // The tag is set only after renewCancellationSingnal has compared the old tag
                    // with the new post id; setting it first would make every rebind look like the
                    // same post.
                    videoViewHolder.thumbnailImageView.setTag(videoViewHolder.video.PostId.PostId);

                    updateVideoHolder(videoViewHolder);
                    break;
                case ITEM_VIEW_TYPE_SCREENSHOT:
                    ScreenshotViewHolder screenshotViewHolder = (ScreenshotViewHolder) mediaViewHolder;
                    screenshotViewHolder.screenshot = _Posts.get(index).ScreenShotPost;

                    // Populate screenshot holder current fields
                    // Before getting the bitmap, cancel the old loading
                    renewCancellationSingnal(mediaViewHolder, screenshotViewHolder.screenshot);
                    screenshotViewHolder.thumbnailImageView.setTag(screenshotViewHolder.screenshot.PostId.PostId);

                    updateScreenshotHolder(screenshotViewHolder);
                    break;
            }
            // Stores the adapter position, not the list index, so it is one larger than the index
            // into _Posts.
            mediaViewHolder.index = position;
        }
    }

    /**
     * When the holder is rebound to the same post id (compared byte by byte), the running load
     * keeps its signal and goes on. Any other post cancels the old signal and starts a fresh one,
     * so a late bitmap for the previous post is not applied. A holder with no signal simply gets
     * one.
     */
    public void renewCancellationSingnal(MediaViewHolder mediaViewHolder, LDProtocols.LDPost post)
    {
        if(mediaViewHolder.imageLoadingCancellationSignal != null)
        {
            // On the first bind the tag is still null, so the arrays differ and a new, unused
            // signal is cancelled and replaced, which does no harm.
            if(!Arrays.equals((byte [])mediaViewHolder.thumbnailImageView.getTag(), post.PostId.PostId)) {
                mediaViewHolder.imageLoadingCancellationSignal.cancel();
                mediaViewHolder.imageLoadingCancellationSignal = new CancellationSignal();
            }
        }
        else
            mediaViewHolder.imageLoadingCancellationSignal = new CancellationSignal();
    }

    public boolean isHeader(int position)
    {
        return position == 0;
    }

    public boolean isFooter(int position)
    {
        // With 4 posts the footer is at position 5, after the header and posts 1 to 4.
        return position == _Posts.size() + 1;
    }

    private void updateVideoHolder(final VideoViewHolder videoHolder)
    {
        // Populate common fields of the holder
        updateMediaHolderCommonFields(videoHolder, videoHolder.video);

        videoHolder.videoPlayImageview.setVisibility(View.VISIBLE);
        // "00:00" is the fallback when the post has no M3u8 entry or no duration line.
        videoHolder.videoDuration.setText("00:00");
        // Only the first stream entry and its first duration line are read.
        if (videoHolder.video.M3u8s != null && videoHolder.video.M3u8s.size() > 0) {
            List<String> allDurations = videoHolder.video.M3u8s.get(0).Duration;
            if (allDurations.size() > 0) {
                // The "#EXTINF:" prefix and the comma are stripped and the value is truncated to
                // whole seconds; for example "#EXTINF:125.7," gives 125 seconds, shown as "02:05".
                long totalSec = (long) UIHelper.convertStringtoFloat(allDurations.get(0).replace("#EXTINF:", "").replace(",", ""));
                videoHolder.videoDuration.setText(String.format("%02d:%02d", totalSec / 60, totalSec % 60));
            }
        }

        View.OnClickListener openVideoDetailsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the share panel is showing, so the panel is not covered
                // by a new screen.
                if(videoHolder.shareView.getVisibility() == View.VISIBLE)
                    return;

                // The view count is raised locally and the list rebound right away, so the new
                // count shows without waiting for the server call below.
                videoHolder.video.Views += 1;
                notifyDataSetChanged();

                Bundle b = new Bundle();
                // The flag is true only in GAME mode.
                b.putBoolean("extraFromProfile", _ItemBaseType == ItemBaseType.PROFILE ? false : true);
                ParcelableLDVideoPost p = new ParcelableLDVideoPost(videoHolder.video);
                b.putParcelable("extraVideoPost", p);
                // The server view count runs through the API manager; a LongdanException is only
                // logged, and the details screen opens either way.
                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi api) {
                        try {
                            OmlibService service = (OmlibService) api;
                            service.getLdClient().Games.addView(videoHolder.video.PostId);
                        } catch (LongdanException e) {
                            OMLog.e(TAG, "Error adding view", e);
                        }
                    }
                });
                ((OmplayActivity)mContext).showScreen(OmplayActivity.ScreenType.VIDEODETAILS, b);
            }
        };
        videoHolder.thumbnailImageView.setOnClickListener(openVideoDetailsOnClickListener);

        // The thumbnail link is used, not the full video blob, and the holder's current signal
        // lets a later rebind cancel this load.
        BitmapLoader.loadBitmap(videoHolder.video.ThumbnailBlobLinkString, videoHolder.thumbnailImageView, mContext, BitmapLoader.BitmapStyle.BITMAP_TOP_ROUND_VIDEO, videoHolder.imageLoadingCancellationSignal);
    }

    private void updateScreenshotHolder(final ScreenshotViewHolder screenshotHolder)
    {
        // Populate common fields of the holder
        updateMediaHolderCommonFields(screenshotHolder, screenshotHolder.screenshot);

        // Same flow as the video click, but with the screenshot parcel key and the screenshot
        // details screen.
        View.OnClickListener openVideoDetailsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(screenshotHolder.shareView.getVisibility() == View.VISIBLE)
                    return;

                // As with videos, the local count moves before the server view is recorded, and it
                // is not rolled back if that call fails.
                screenshotHolder.screenshot.Views += 1;
                notifyDataSetChanged();

                Bundle b = new Bundle();
                b.putBoolean("extraFromProfile", _ItemBaseType == ItemBaseType.PROFILE ? false : true);
                ParcelableLDScreenShotPost p = new ParcelableLDScreenShotPost(screenshotHolder.screenshot);
                b.putParcelable("extraScreenshotPost", p);
                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi api) {
                        try {
                            OmlibService service = (OmlibService) api;
                            service.getLdClient().Games.addView(screenshotHolder.screenshot.PostId);
                        } catch (LongdanException e) {
                            OMLog.e(TAG, "Error adding view", e);
                        }
                    }
                });
                ((OmplayActivity)mContext).showScreen(OmplayActivity.ScreenType.SCREENSHOT_DETAILS, b);
            }
        };
        screenshotHolder.thumbnailImageView.setOnClickListener(openVideoDetailsOnClickListener);

        // The screenshot's own BlobLinkString is loaded as its thumbnail, with the screenshot
        // style of rounded top corners.
        BitmapLoader.loadBitmap(screenshotHolder.screenshot.BlobLinkString, screenshotHolder.thumbnailImageView, mContext, BitmapLoader.BitmapStyle.BITMAP_TOP_ROUND_SCREENSHOT, screenshotHolder.imageLoadingCancellationSignal);
    }

    private void updateMediaHolderCommonFields(final MediaViewHolder mediaHolder, final LDProtocols.LDPost post)
    {
        // Hide the thumbnail and show a loading placeholder while it loads
        mediaHolder.thumbnailImageView.setVisibility(View.INVISIBLE);
        // Every rebind resets the placeholder to the centered loading image, so a recycled holder
        // never shows the previous post's picture while the new one loads.
        mediaHolder.placeholderImageView.setScaleType(ImageView.ScaleType.CENTER);
        mediaHolder.placeholderImageView.setImageResource(ResUtil.getDrawable(mContext, "omp_ic_loadingblankpage"));
        mediaHolder.placeholderImageView.setBackgroundResource(ResUtil.getDrawable(mContext, "omp_mediaitem_loading_background"));

        // Populate view count
        mediaHolder.viewCountTextView.setText(post.Views + "");

        // Populate title
        mediaHolder.titleTextView.setText(post.Title);

        // Populate relative time
        mediaHolder.timeTextview.setText(UIHelper.formatTimestampPretty(post.CreationDate));

        // Populate like count
        mediaHolder.likeCountTextView.setText(post.Likes + "");

        // Populate profile or game info depending on base type
        mediaHolder.isOwner = ((OmplayActivity)mContext).getMyAccount().compareTo(post.PostId.Poster) == 0;
        // A missing OmletId gives an empty principal, which becomes the shown name only if
        // PosterName is also null or empty.
        String poster = post.OmletId == null ? "" : post.OmletId.Principal;
        // For example, with PosterName "" and a principal of "abc", the label shows "abc".
        String posterName = post.PosterName == null || post.PosterName.isEmpty() ? poster : post.PosterName;
        if (_ItemBaseType == ItemBaseType.PROFILE)
        {
            if (post.PosterProfilePictureLink != null) {
                // The profile picture uses the same signal as the thumbnail, so rebinding to
                // another post cancels both loads together.
                BitmapLoader.loadProfile(post.PosterProfilePictureLink,
                        ResUtil.getDrawable(mContext, "omp_btn_loadingheadpic_onpost"),
                        mediaHolder.profileImageView,
                        mContext,
                        mediaHolder.imageLoadingCancellationSignal);
            } else {
                BitmapLoader.loadProfile(ResUtil.getDrawable(mContext, "omp_btn_loadingheadpic_onpost"), mediaHolder.profileImageView, mContext, mediaHolder.imageLoadingCancellationSignal);
            }

            mediaHolder.nameTextView.setText(posterName);

            mediaHolder.profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mediaHolder.shareView.getVisibility() == View.VISIBLE)
                        return;

                    // Other posters' profiles get the poster account and the display name computed
                    // above, while the owner's profile opens with no extras.
                    if(mediaHolder.isOwner)
                        ((OmplayActivity)mContext).showScreen(OmplayActivity.ScreenType.PROFILE);
                    else {
                        Bundle b = new Bundle();
                        b.putString("extraUserAccount", post.PostId.Poster);
                        b.putString("extraUserName", posterName);
                        ((OmplayActivity) mContext).showScreen(OmplayActivity.ScreenType.PROFILE, b);
                    }
                }
            });
        }
        else if (_ItemBaseType == ItemBaseType.GAME)
        {
            // In GAME mode no click listener is set on the profile image, so a tap there does
            // nothing.
            mediaHolder.profileImageView.setImageResource(ResUtil.getDrawable(mContext, "omp_btn_omplaylogo_reaction"));
            mediaHolder.nameTextView.setText(mContext.getString(ResUtil.getString(mContext, "omp_stub_game_name")));
        }

        // Populate like icon
        mediaHolder.likeImage.setImageResource(Boolean.TRUE.equals(post.YouLiked) ? ResUtil.getDrawable(mContext, "omp_btn_like_click") : ResUtil.getDrawable(mContext, "omp_btn_like_normal"));

        mediaHolder.likeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaHolder.shareView.getVisibility() == View.VISIBLE)
                    return;

                // The requested state is fixed at tap time: a null or false YouLiked sends true,
                // and a true one sends false.
                final boolean like = !Boolean.TRUE.equals(post.YouLiked);
                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi api) {
                        // Without a signed-in account no request is sent; the sign-in prompt is
                        // moved to the UI thread because this runnable is not assumed to run
                        // there.
                        if (api.auth().getAccount() == null) {
                            if (mContext != null) {
                                ((OmplayActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, mContext.getString(ResUtil.getString(mContext, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                        Intent openLoginIntent = new Intent(mContext, SigninActivity.class);
                                        mContext.startActivity(openLoginIntent);
                                    }
                                });
                            }
                            return;
                        }
                        try {
                            OmlibService service = (OmlibService) api;
                            // Sends the opposite of the local like state at the time of the click.
                            service.getLdClient().Games.likePost(post.PostId, like);
                        } catch (LongdanException e) {
                            OMLog.e(TAG, "Couldn't like post", e);
                            return;
                        }
                        // The local state is updated only when likePost succeeded. It is set to
                        // the sent value, so repeated requests for one value move Likes only once.
                        if (mContext != null) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For example, with Likes 4 and YouLiked null, a successful
                                    // request for true sets YouLiked true and Likes 5, and a
                                    // second success for true leaves Likes at 5.
                                    if (Boolean.TRUE.equals(post.YouLiked) != like) {
                                        post.YouLiked = like;
                                        post.Likes += like ? 1 : -1;
                                    }

                                    mediaHolder.likeImage.setImageResource(Boolean.TRUE.equals(post.YouLiked) ? ResUtil.getDrawable(mContext, "omp_btn_like_click") : ResUtil.getDrawable(mContext, "omp_btn_like_normal"));
                                    mediaHolder.likeCountTextView.setText(post.Likes + "");
                                }
                            });
                        }
                    }
                });
            }
        });

        // Populate share view
        mediaHolder.shareView.setVisibility(View.INVISIBLE);

        // Sharing needs a signed-in account, like liking does; only the post's LinkUrl is shared,
        // as plain text.
        mediaHolder.shareButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi api) {
                        if (api.auth().getAccount() == null) {
                            if (mContext != null) {
                                ((OmplayActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, mContext.getString(ResUtil.getString(mContext, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                        Intent openLoginIntent = new Intent(mContext, SigninActivity.class);
                                        mContext.startActivity(openLoginIntent);
                                    }
                                });
                            }
                            return;
                        }

                        final String url;
                        // The link is read from the concrete post type; any other LDPost type
                        // leaves it null.
                        if (post instanceof LDProtocols.LDVideoPost) {
                            url = ((LDProtocols.LDVideoPost) post).LinkUrl;
                        } else if (post instanceof LDProtocols.LDScreenShotPost) {
                            url = ((LDProtocols.LDScreenShotPost) post).LinkUrl;
                        } else {
                            url = null;
                        }

                        ((OmplayActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null link, whether the field is empty or the post type is
                                // unknown, shows the no-network message instead of opening a share
                                // chooser.
                                if (url == null) {
                                    Toast.makeText(mContext, mContext.getString(ResUtil.getString(mContext, "omp_upload_warning_msg_no_network_connection")), Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                                    mContext.startActivity(shareIntent);
                                }
                            }
                        });
                    }
                });
            }
        });
        // Hiding the panel lets the thumbnail, profile and like taps work again, since each of
        // them returns early while it is visible.
        mediaHolder.shareCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaHolder.shareView.setVisibility(View.INVISIBLE);
            }
        });
        // Opens the share-to-people screen with no bundle, so the tapped post is not passed to
        // that screen.
        mediaHolder.shareToPeopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OmplayActivity)mContext).showScreen(OmplayActivity.ScreenType.SHARE_PEOPLE);
            }
        });
    }
}
