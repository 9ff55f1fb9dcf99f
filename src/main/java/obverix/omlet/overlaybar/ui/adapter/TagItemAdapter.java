/*
 * Lists post tags under a single header row whose text comes from a string resource. The header is
 * added first, so it always sits at position 0 and the tags follow in the given order. Header
 * positions live in sectionHeader, getItemViewType picks the layout from it, and getView inflates
 * or reuses a row before updateView writes the tag text.
 */
package obverix.omlet.overlaybar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.longdan.LDProtocols;
import obverix.omlet.overlaybar.ui.fragment.ShareToPeopleFragment;
import obverix.util.ResUtil;

public class TagItemAdapter extends BaseAdapter {
    private Context mContext;
    private ShareToPeopleFragment mFragment;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    ArrayList<LDProtocols.LDPostTag> mData = new ArrayList<LDProtocols.LDPostTag>();
    /**
     * Positions of header rows in mData; they stay correct only while rows are appended, as both
     * add methods do.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    /**
     * The header goes in before any tag; each addItem call also calls notifyDataSetChanged, so it
     * runs once per tag. postTags must not be null, since its size is read.
     */
    public TagItemAdapter(Context context, ArrayList<LDProtocols.LDPostTag> postTags) {
        mContext = context;
        LDProtocols.LDPostTag tag = new LDProtocols.LDPostTag();
        tag.Tag = mContext.getString(ResUtil.getString(context, "omp_tagItemAdapter_filter"));
        tag.TagType = "String";
        addSectionHeaderItem(tag);

        for(int i=0;i<postTags.size();i++){
            addItem(postTags.get(i));
        }

    }

    public void addItem(final LDProtocols.LDPostTag item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final LDProtocols.LDPostTag item) {
        mData.add(item);
        // After the add, size minus one is the index of the new row, so a header added to an empty
        // list is recorded as 0.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position not recorded in sectionHeader is an ordinary tag row.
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
        TextView nameTextView;
        View backgroundView;
    }

    /**
     * Chooses the layout from the row type; header rows only fill nameTextView, while item rows
     * also keep the root view and the background view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        int rowType = getItemViewType(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_filter_tag_item"), parent, false);
                    holder.index = position;
                    holder.convertView = (ViewGroup) convertView;
                    holder.backgroundView = convertView.findViewById(ResUtil.getId(mContext, "view_group_filter_tag"));
                    holder.nameTextView = (TextView) convertView.findViewById(ResUtil.getId(mContext, "name"));
                    break;
                case TYPE_SEPARATOR:
                    convertView = LayoutInflater.from(mContext).inflate(ResUtil.getLayout(mContext, "omp_filter_tag_header"), parent, false);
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

    private void updateView(ViewHolder holder, int position) {
        /* Get the tag at this position */
        final LDProtocols.LDPostTag tag = mData.get(position);

        // Both layout paths set nameTextView, so this line works for header and item rows alike.
        holder.nameTextView.setText(tag.Tag);

        int rowType = getItemViewType(position);
        switch (rowType) {
            case TYPE_SEPARATOR:
                break;
        }
    }
}
