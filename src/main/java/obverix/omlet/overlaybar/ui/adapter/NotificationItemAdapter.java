/*
 * Feeds a list of notification rows built from seven fixed sample entries created in the
 * constructor. getItemViewType separates System entries from the rest, so each kind gets its own
 * layout. getView inflates or reuses a row and caches its child views in a ViewHolder tag, and
 * updateView fills the row on every bind. Non-System rows show up to three user names as tappable
 * spans and a thumbnail that opens the post, and every tap goes through showScreen on the context,
 * which must be an OmplayActivity.
 */
package obverix.omlet.overlaybar.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.ParcelableLDVideoPost;
import obverix.util.ResUtil;

public class NotificationItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Filled once in the constructor and never changed by this adapter, so getCount always returns
     * 7.
     */
    List<NotiTestData> _NotiList;

    public enum NotiType {
        Like,
        Follow,
        Share,
        System,
    }


    /**
     * One notification entry: userList holds the names printed before the message, and
     * postContainer carries the video post that the thumbnail opens.
     */
    public class NotiTestData {
        NotiType notiType;
        List<String> userList;
        String message;
        LDProtocols.LDPostContainer postContainer;
    }

    public NotificationItemAdapter(Context context) {
        mContext = context;
        _NotiList = new ArrayList<NotiTestData>();

        // Builds seven entries: indexes 0 to 3 are Like entries with one to four users, 4 is a
        // System entry, 5 a Follow and 6 a Share. Each entry gets a fresh placeholder post, but
        // only the Like and Share cases attach it to postContainer.VideoPost.
        for (int i = 0; i < 7; i++) {

            NotiTestData data = new NotiTestData();
            LDProtocols.LDPostId postId = new LDProtocols.LDPostId();
            postId.Poster = "poster";
            postId.PostId = new byte[0];
            postId.PostType = "video";

            data.postContainer = new LDProtocols.LDPostContainer();
            LDProtocols.LDVideoPost videoPost = new LDProtocols.LDVideoPost();
            videoPost.Description = "";

            videoPost.BlobLinkString = "";
            videoPost.HlsUrl = "";
            videoPost.ThumbnailBlobLinkString = "";
            videoPost.Views = 999L;
            videoPost.Likes = 100L;
            videoPost.PostId = postId;
            videoPost.YouLiked = true;
            videoPost.CreationDate = 0L;
            videoPost.PostTags = new ArrayList<>();
            // Cases 4 and 5 differ here: the System entry adds no name, so its userList ends up
            // empty rather than null, while the Follow entry adds one.
            ArrayList<String> user = new ArrayList<String>();

            switch (i) {
                case 0:
                    data.notiType = NotiType.Like;
                    videoPost.Title = "刀塔传奇 觉醒小黑评测！";
                    videoPost.PosterName = "Avery";
                    data.postContainer.VideoPost = videoPost;
                    data.message = "喜欢您的贴文“" + videoPost.Title + "”。";
                    user.add("Iron Man");
                    break;
                case 1:
                    data.notiType = NotiType.Like;
                    videoPost.Title = "刀塔传奇 竞技场破解仙女龙防守队";
                    videoPost.PosterName = "Avery";
                    data.postContainer.VideoPost = videoPost;
                    data.message = "喜欢您的贴文“" + videoPost.Title + "”。";
                    user.add("Thor");
                    user.add("Black Widow");
                    break;
                case 2:
                    data.notiType = NotiType.Like;
                    videoPost.Title = "實況抽仙女龍~直接打諸王！";
                    videoPost.PosterName = "Avery";
                    data.postContainer.VideoPost = videoPost;
                    data.message = "喜欢您的贴文“" + videoPost.Title + "”。";
                    user.add("Hawkeye");
                    user.add("Thor");
                    user.add("Pepper");
                    break;
                case 3:
                    data.notiType = NotiType.Like;
                    videoPost.Title = "刀塔传奇 猎魔人三枪秒杀吸血鬼BOSS！";
                    videoPost.PosterName = "Avery";
                    data.postContainer.VideoPost = videoPost;
                    data.message = "喜欢您的贴文“" + videoPost.Title + "”。";
                    user.add("Pepper");
                    user.add("Thor");
                    user.add("Hulk");
                    user.add("Iron Man");
                    break;
                case 4:
                    data.notiType = NotiType.System;
                    data.message = "亲爱的用户您好，很抱歉因您的贴文“弹弹堂!!!!!!”内容不适当，拍吧已经将此贴文从系统中删除！";
                    break;
                case 5:
                    data.notiType = NotiType.Follow;
                    data.message = "開始關注你！";
                    user.add("Captain America");
                    break;
                case 6:
                    data.notiType = NotiType.Share;
                    videoPost.Title = "刀塔传奇 菜刀队的逆袭，砍出一片天！";
                    videoPost.PosterName = "Pepper";
                    data.postContainer.VideoPost = videoPost;
                    data.message = "將贴文“" + videoPost.Title + "”分享給你！";
                    user.add("Loki");
                    break;
                default:
                    break;
            }
            data.userList = user;

            _NotiList.add(data);
        }
    }

    @Override
    public int getCount() {
        return _NotiList.size();
    }

    @Override
    public Object getItem(int position) {
        return _NotiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getItemViewType must return values from 0 to this count minus 1, and its two results, 0 and
     * 1, fit that range.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // System entries use the system layout (type 1), and all other types share the media
        // layout (type 0). The list view only passes back a convertView recycled from a row of the
        // same type, which lets getView trust the holder in the tag.
        return _NotiList.get(position).notiType == NotiType.System ? 1 : 0;
    }

    /**
     * Caches a row's child views so a recycled row is rebound without findViewById.
     * thumbnailImageView is set only for media rows and mailOmletTextView only for system rows.
     */
    class ViewHolder {
        int index;
        ViewGroup convertView;
        ImageView profileImageView;
        TextView messageTextView;
        TextView timeTextView;

        ImageView thumbnailImageView;
        TextView mailOmletTextView;
    }

    /**
     * Inflates a row only when no recycled view is given, finding layouts and ids by name through
     * ResUtil. It then always calls updateView, so reused rows are refilled for the new position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        /* Get the data item for this position */
        final NotiTestData noti = _NotiList.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // default sits with the media cases, so any type other than System gets the media
            // layout with a thumbnail.
            switch (noti.notiType) {
                case Like:
                case Follow:
                case Share:
                default:
                    convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_noti_media_item"),
                            parent, false);
                    holder.thumbnailImageView = (ImageView) convertView.findViewById(ResUtil.getId(mContext, "image_view_thumbnail"));
                    break;
                case System:
                    convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_noti_system_item"),
                            parent, false);

                    holder.mailOmletTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "text_mail_omlet"));

                    break;
            }

            // Records the position at inflation only; updateView is passed the current position
            // and does not read this field.
            holder.index = position;
            holder.convertView = (ViewGroup) convertView;
            // These lookups run after the switch, so the same ids are searched in whichever layout
            // was inflated.
            holder.profileImageView = (ImageView) convertView.findViewById(ResUtil.getId(mContext, "profile_icon"));
            holder.messageTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "message"));
            holder.timeTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "time"));

            convertView.setTag(holder);
        } else {
            // Reuse path: the holder stored with setTag when the row was inflated is taken back
            // instead of the new one.
            holder = (ViewHolder) convertView.getTag();
        }

        updateView(holder, position);
        return convertView;
    }

    /**
     * Span for one name in the message; a tap opens the profile screen with the name under
     * "extraUserName" and an empty "extraUserAccount".
     */
    class UserClickableSpan extends ClickableSpan {

        String clicked = "";

        public UserClickableSpan(String userName) {
            clicked = userName;
        }

        /**
         * The cast needs the adapter's context to be an OmplayActivity; any other context throws
         * ClassCastException on the tap.
         */
        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();
            bundle.putString("extraUserAccount", "");
            bundle.putString("extraUserName", clicked);
            ((OmplayActivity) mContext).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
        }

        /**
         * Does not call the base method, so the span neither underlines nor recolors the name; the
         * blue comes from the ForegroundColorSpan set in setMessageTextView.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Refills every per-position part of a row, click listeners included, because a recycled row
     * still holds the contents and listeners of the entry it showed before.
     */
    private void updateView(final ViewHolder holder, final int position) {

        /* Get the data item from this position */
        final NotiTestData noti = _NotiList.get(position);

        // System rows get a fixed icon and plain text; they never touch thumbnailImageView, which
        // stays null in a system row's holder.
        if (noti.notiType == NotiType.System) {
            //Profile pic
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),
                    ResUtil.getDrawable(mContext, "omp_ic_omplaysquare_nitification"),
                    null);
            holder.profileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));

            holder.messageTextView.setText(noti.message);

        } else {
            //Profile pic
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), ResUtil.getDrawable(mContext, "omp_btn_loadingheadpic_onpost"), null);
            holder.profileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
            //clicked profile, to see profile
            holder.profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An entry with no users has no profile to open. Otherwise the first name goes
                    // under "extraUserAccount", so with several likers the picture opens the first
                    // one.
                    if (noti.userList.size() == 0)
                        return;

                    Bundle bundle = new Bundle();
                    bundle.putString("extraUserAccount", noti.userList.get(0));
                    ((OmplayActivity) mContext).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                }
            });

            setMessageTextView(holder, noti);


            // Follow rows hide the thumbnail, and every other media row must set it VISIBLE again,
            // because a recycled row may come from a Follow entry that hid it.
            if (noti.notiType == NotiType.Follow) {
                holder.thumbnailImageView.setVisibility(View.GONE);
            } else {
                //Video thumbnail
                holder.thumbnailImageView.setVisibility(View.VISIBLE);
                holder.thumbnailImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("extraFromNotification", true);
                        // Needs postContainer.VideoPost to be set, which only the Like and Share
                        // entries do; the post is wrapped in a ParcelableLDVideoPost so it can go
                        // into the Bundle.
                        ParcelableLDVideoPost videoPost = new ParcelableLDVideoPost(noti.postContainer.VideoPost);
                        bundle.putParcelable("extraVideoPost", videoPost);
                        ((OmplayActivity) mContext).showScreen(OmplayActivity.ScreenType.VIDEODETAILS, bundle);
                    }
                });
            }

        }

    }


    /**
     * Builds the text as the names, a space, the optional count of further users and the message,
     * then marks the names blue and tappable.
     */
    private void setMessageTextView(final ViewHolder holder, final NotiTestData noti) {
        String userListString = "";

        // At most the first three names are shown, separated by ", ". A separator follows every
        // shown name except the last shown, so four users A to D give "A, B, C".
        for (int i = 0; i < noti.userList.size() && i <= 2; i++) {
            userListString += noti.userList.get(i);
            if (i < noti.userList.size() - 1 && i < 2) {
                userListString += ", ";
            }
        }

        String moreUser = "";
        // Counts names beyond the three shown: four users give 1, so moreUser is the first
        // resource string, then "1", then the second. With three or fewer users it stays empty.
        int overCount = noti.userList.size() - 3;
        if (overCount > 0) {
            moreUser = mContext.getString(ResUtil.getString(mContext, "omp_notificationItemAdapter_and_other")) + overCount + mContext.getString(ResUtil.getString(mContext, "omp_notificationItemAdapter_people"));
        }

        // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next line
        // relies on.
        holder.messageTextView.setText(userListString + " " + moreUser + noti.message, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable) holder.messageTextView.getText();

        // The color covers positions 0 to the length of the name list, ", " separators included;
        // with no users the span has zero length.
        span.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(ResUtil.getColor(mContext, "omp_omlet_blue"))), 0, userListString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Uses the same bounds as the first loop, so each shown name gets exactly one clickable
        // span, placed where indexOf finds it in the name list.
        for (int i = 0; i < noti.userList.size() && i <= 2; i++) {
            String userString = noti.userList.get(i);
            int startIndex = userListString.indexOf(userString);
            span.setSpan(new UserClickableSpan(userString), startIndex, startIndex + userString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        holder.messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
