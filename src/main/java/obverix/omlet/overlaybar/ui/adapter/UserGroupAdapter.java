/*
 * Lists user names, optionally split by header rows, each with a profile picture and a select
 * button. mSelectedUser holds the chosen names and drives each button's selected state. Taps on
 * the button add or remove the name both there and in the ShareToPeopleFragment, and taps on the
 * picture ask the fragment to open that user's profile. Header positions are kept in
 * sectionHeader, and getView reuses rows through a ViewHolder tag before updateView binds them.
 */
package obverix.omlet.overlaybar.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.omlet.overlaybar.ui.fragment.ShareToPeopleFragment;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.util.ResUtil;

public class UserGroupAdapter extends BaseAdapter {

	private Context mContext;
	private ShareToPeopleFragment mFragment;
	
	private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

	ArrayList<String> mData = new ArrayList<String>();
    /**
     * Positions of header rows; they stay correct only while rows are appended through the add
     * methods.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
	
	/**
	 * Names marked as selected; setSelectButton reads this list on every bind and after every tap.
	 */
	private ArrayList<String> mSelectedUser = new ArrayList<String>();
    
    public UserGroupAdapter(Context context, ShareToPeopleFragment fragment) {
    	mContext = context;
    	mFragment = fragment;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so names already in it show as selected
     * and taps here change that same list.
     */
    public UserGroupAdapter(Context context, ShareToPeopleFragment fragment, ArrayList<String> selectedUser) {
    	mContext = context;
    	mFragment = fragment;
    	mSelectedUser = selectedUser;
    }
    
    public void addItem(final String item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // Index of the row just added, so a header added to an empty list sits at position 0.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    class ViewHolder {
		int index;
		ViewGroup convertView;
		ImageView profileImageView;
		TextView nameTextView;
		View selectView;
		ImageButton selectButton;
    }

    /**
     * Header rows only fill nameTextView; item rows also fill the picture, select view and button
     * that updateView uses for TYPE_ITEM.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = new ViewHolder();
    	
		int rowType = getItemViewType(position);
		
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
        	switch(rowType) {
	            case TYPE_ITEM:
	            	convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_select_user_item"), parent, false);	
	            	holder.index = position;
	            	holder.convertView = (ViewGroup) convertView;
					holder.profileImageView = (ImageView) convertView.findViewById(ResUtil.getId(mContext, "profile_icon"));
					holder.nameTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "name"));
					holder.selectView = convertView.findViewById(ResUtil.getId(mContext, "select_user_view_group"));
					holder.selectButton = (ImageButton) convertView.findViewById(ResUtil.getId(mContext, "select_user_button"));
					break;
	            case TYPE_SEPARATOR:
	            	convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_select_user_header"), parent, false);
	            	holder.index = position;
	            	holder.nameTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "text_header"));
	            	break;
        	}

            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        updateView(holder, position);

        return convertView;
    }
    
    /**
     * Runs on each bind, so both listeners are replaced with ones holding the current position,
     * and a recycled row never acts on the user it showed before.
     */
    private void updateView(final ViewHolder holder, final int userPosition) {
    	  /* Get the user at this position */
        String user = mData.get(userPosition);

		holder.nameTextView.setText(user);

		int rowType = getItemViewType(userPosition);
        switch(rowType) {
            case TYPE_ITEM:
            	//Profile pic
            	Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), ResUtil.getDrawable(mContext, "omp_btn_loadingheadpic_onpost"), null);
    			holder.profileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
    			//clicked profile, to see profile
    			holder.profileImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the name at tap time through getItem, using the position captured
						// when the row was bound.
						String user = (String) getItem(userPosition);
						
						mFragment.OpenProfile(user);
					}
				});
    			
    			setSelectButton(holder, userPosition);
    			holder.selectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String user = (String) getItem(userPosition);
						
						// The button's selected state decides the direction: a selected button
						// removes the name from the fragment and the list, an unselected one adds
						// it.
						if(v.isSelected()) {
							mFragment.RemoveSharePeople(user);
							mSelectedUser.remove(user);
						}else {
							mFragment.AddSharePeople(user);
							// The contains check keeps one copy per name, so the single remove
							// above is enough to clear it.
							if(!mSelectedUser.contains(user)) {
								mSelectedUser.add(user);
							}
						}
						
						// Re-reads mSelectedUser, which now reflects this click.
						setSelectButton(holder, userPosition);
						
					}
				});
            	break;
            case TYPE_SEPARATOR:
            	break;
    	}
    }
    
    /**
     * getItem returns the String at the position, and contains compares with equals, so a name
     * matches by its text.
     */
    private void setSelectButton(ViewHolder holder, int userPosition) {
    	Object user = getItem(userPosition);
		if(mSelectedUser.contains(user)) {
			holder.selectButton.setSelected(true);
		}else {
			holder.selectButton.setSelected(false);
		}
    }
}
