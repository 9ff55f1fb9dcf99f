/*
 * Shows a list of users in a RecyclerView, with a fixed header view at the first position and a
 * fixed footer view at the last. Each user row shows a name and a round placeholder picture until
 * the real one loads, opens that user's profile when the picture is tapped, and has a pair of
 * follow/unfollow controls. A row counts as followed unless its account is in _Unfollowed. The tap
 * handlers change that set and the header's follow_count text at once, then queue a followUser
 * request through the API manager. If the request fails, a runnable posted to the header view
 * undoes both changes and rebinds the list.
 */
package obverix.omlet.overlaybar.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.helper.BitmapLoader;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.OMLog;
import obverix.util.ResUtil;

public class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.ViewHolder> {

    private static final String TAG = "UserItemAdapter";
    /**
     * The three view types returned by getItemViewType and used by onCreateViewHolder to pick
     * which holder to build.
     */
    private final int ITEM_VIEW_TYPE_HEADER = 0;
    private final int ITEM_VIEW_TYPE_FOOTER = 1;
    private final int ITEM_VIEW_TYPE_USER = 2;
    private Context _Context;
    /**
     * Adapter positions are shifted by one from list indexes: list index i is shown at position i
     * + 1.
     */
    List<LDProtocols.LDUser> _Users;
    OmletApiManager _ApiManager;
    private final View _HeaderView;
    private final View _FooterView;
    /**
     * Holds the accounts unfollowed through this adapter. Tap handlers and the posted failure
     * runnables add and remove entries on the UI thread, and every bind reads the set again.
     */
    private final Set<String> _Unfollowed = new HashSet<String>();

    public UserItemAdapter(Context c, List<LDProtocols.LDUser> users, OmletApiManager apiManager, View headerView, View footerView) {
        _Context = c;
        _Users = users;
        _ApiManager = apiManager;
        _HeaderView = headerView;
        _FooterView = footerView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes if users are inserted or removed before
        // it.
        return position;
    }

    @Override
    public int getItemCount() {
        // Plus header view and footer view
        return _Users.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        if (isFooter(position)) {
            return ITEM_VIEW_TYPE_FOOTER;
        }
        return ITEM_VIEW_TYPE_USER;
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Only user rows fill these view fields; header and footer holders leave them null, so
         * updateView must only be given user holders.
         */
        ViewGroup convertView;
        ImageView profileImageView;
        TextView nameTextView;
        TextView followedTextView;
        View addFollowView;
        boolean isFollow;
        int index;

        /**
         * isContent is false for the header and footer, whose views are supplied from outside and
         * are not searched for child views.
         */
        public ViewHolder(View v, boolean isContent) {
            super(v);
            if(isContent) {
                convertView=(ViewGroup) v;
                profileImageView=(ImageView) v.findViewById(ResUtil.getId(_Context, "profile_icon"));
                nameTextView=(TextView) v.findViewById(ResUtil.getId(_Context, "name"));
                followedTextView=(TextView) v.findViewById(ResUtil.getId(_Context, "followed"));
                addFollowView=v.findViewById(ResUtil.getId(_Context, "add_follow"));
            }

            // indicate view with viewholder
            v.setTag(this);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the three that getItemViewType returns.
        ViewHolder holder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                holder = new ViewHolder(_HeaderView, false);
                break;
            case ITEM_VIEW_TYPE_FOOTER:
                holder = new ViewHolder(_FooterView, false);
                break;
            case ITEM_VIEW_TYPE_USER:
                // The view is inflated with attachToRoot false because RecyclerView attaches it
                // itself.
                View userView = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayout(_Context,"omp_user_item"), parent, false);
                holder = new ViewHolder(userView, true);
                break;
        }
        return holder;
    }

    public boolean isHeader(int position) {
        return position == 0 ? true : false;
    }

    public boolean isFooter(int position) {
        // With 3 users, positions 1 to 3 are users and position 4 is the footer.
        return position == _Users.size()+1 ? true : false;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Binding restores isFollow from the accounts unfollowed in this adapter, so the state
        // carries over to a recycled holder. Position 1 maps to user 0.
        if (!isHeader(position) && !isFooter(position)) {
            viewHolder.isFollow = !_Unfollowed.contains(_Users.get(position - 1).Account);
            int adjustedIndex = position - 1;
            updateView(viewHolder, adjustedIndex);
        }
    }

    /**
     * Sets every part of the row and replaces every listener on each bind, so a recycled holder's
     * closures always capture the user it now shows.
     */
    private void updateView(final ViewHolder holder, int userPosition) {
        final LDProtocols.LDUser user = _Users.get(userPosition);

        // A null or empty DisplayName falls back to the account string.
        holder.nameTextView.setText(user.DisplayName != null && !user.DisplayName.isEmpty()? user.DisplayName : user.Account);
        // The placeholder is decoded and cropped to a circle on every bind, then shown until
        // BitmapLoader puts the profile picture in the same view.
        Bitmap bm = BitmapFactory.decodeResource(_Context.getResources(), ResUtil.getDrawable(_Context, "omp_btn_loadingheadpic_onpost"), null);
        holder.profileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
        BitmapLoader.loadProfile(user.ProfilePictureLink, holder.profileImageView, _Context, new CancellationSignal());
        holder.profileImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Casting _Context to OmplayActivity requires the adapter to be built with that
                // activity as its context.
                bundle.putString("extraUserAccount", user.Account);
                ((OmplayActivity) _Context).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
            }
        });

        // Reads the isFollow value that onBindViewHolder set just before this method was called.
        setFollowView(holder);

        // Make follow user list is not strict order, that's to say, the adapter does not indicate
        // data change immediately(even can not make sure user is success to follow)
        holder.followedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The unfollow is applied to the screen before the request is made. The header
                // count must hold a plain integer, or parseInt throws; for example, "12" becomes
                // "11".
                holder.isFollow = false;
                _Unfollowed.add(user.Account);
                TextView followCount = (TextView)_HeaderView.findViewById(ResUtil.getId(_Context, "follow_count"));
                int count = Integer.parseInt(followCount.getText().toString());
                followCount.setText((count - 1) + "");

                // The request is queued through the API manager. A failure is logged, and the
                // button state and count are set back unless a later tap changed them.
                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi omletApi) {
                        try {
                            ((OmlibService)omletApi).getLdClient().Games.followUser(user.Account, false);
                        } catch (LongdanException e) {
                            OMLog.e(TAG, "Error following user", e);
                            _HeaderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // remove returns true only if the account is still in the set,
                                    // meaning no follow tap came after this one. In that case the
                                    // count goes back up by one and rebinding shows the row as
                                    // followed again.
                                    if (_Unfollowed.remove(user.Account)) {
                                        TextView followCount = (TextView)_HeaderView.findViewById(ResUtil.getId(_Context, "follow_count"));
                                        followCount.setText((Integer.parseInt(followCount.getText().toString()) + 1) + "");
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });

                // Switches the row to the add-follow control now that isFollow is false.
                setFollowView(holder);
            }
        });

        holder.addFollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This mirrors the unfollow handler. Removing the account means a later rebind
                // shows the row as followed; for example, a count of "11" becomes "12".
                holder.isFollow = true;
                _Unfollowed.remove(user.Account);
                TextView followCount = (TextView)_HeaderView.findViewById(ResUtil.getId(_Context, "follow_count"));
                int count = Integer.parseInt(followCount.getText().toString());
                followCount.setText((count + 1) + "");

                _ApiManager.run(new ServiceRunnable<OmletApi>() {
                    public void run(OmletApi omletApi) {
                        try {
                            ((OmlibService)omletApi).getLdClient().Games.followUser(user.Account, true);
                        } catch (LongdanException e) {
                            OMLog.e(TAG, "Error following user", e);
                            _HeaderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // add returns true only if the account was absent, meaning no
                                    // unfollow tap came after this one. In that case the count
                                    // drops by one and the row goes back to showing the add-follow
                                    // control.
                                    if (_Unfollowed.add(user.Account)) {
                                        TextView followCount = (TextView)_HeaderView.findViewById(ResUtil.getId(_Context, "follow_count"));
                                        followCount.setText((Integer.parseInt(followCount.getText().toString()) - 1) + "");
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });

                // Switches the row to the followed label now that isFollow is true.
                setFollowView(holder);
            }
        });

    }

    /**
     * Exactly one of the two controls is visible: the followed label when following, otherwise the
     * add-follow view.
     */
    private void setFollowView(ViewHolder holder) {
        if(holder.isFollow){
            holder.followedTextView.setVisibility(View.VISIBLE);
            holder.addFollowView.setVisibility(View.GONE);
        }
        else{
            holder.followedTextView.setVisibility(View.GONE);
            holder.addFollowView.setVisibility(View.VISIBLE);
        }
    }



}
