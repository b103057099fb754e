/*
 * Shows an app's versions as groups, each with its change-log lines as numbered children, and
 * passes a tapped version's setup name to the host activity. The activity given to the constructor
 * must implement Downloadversion, since it is cast to it there. A version whose code equals the
 * installed version code of the package is shown disabled. Every group is expanded each time its
 * header is drawn.
 */
package com.wm.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wm.model.ApplicationDetailsModel;
import com.wm.superinstaller.R;
import com.wm.utility.Utility;

import java.util.ArrayList;

/**
 * Expandable list adapter showing each version with its change log entries.
 */
public class ChangeLogAdapter extends BaseExpandableListAdapter {

    private final Context _context;
    private Downloadversion downloadversion;
    ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> Data;
    private String packageName;

    public ChangeLogAdapter(Activity activity, Context context, ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> Data, String packageName) {
        // Throws ClassCastException if the activity does not implement Downloadversion.
        this.downloadversion = (Downloadversion) activity;
        this._context = context;
        this.Data = Data;
        this.packageName = packageName;
    }

    /**
     * getChild: Return particular Data According to its Position.
     */

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Children are the change-log strings of the version at groupPosition, so getChildView can
        // cast the result to String.
        return this.Data.get(groupPosition).getChangeLog().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Return Child Object view.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        childHolder holder;
        final String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            holder = new childHolder();
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(R.layout.numberingchangelogrow, null);
            holder.number = (TextView) convertView
                    .findViewById(R.id.numbering);
            holder.Title = (TextView) convertView.findViewById(R.id.Title);
            convertView.setTag(holder);
        } else {
            holder = (childHolder) convertView.getTag();
        }
        // Numbers are one-based; the third entry, childPosition 2, shows "3".
        holder.number.setText((childPosition + 1) + "");
        holder.Title.setText(childText);
        return convertView;
    }

    /**
     * getChildrenCount: Return Count Of Child In A Particular Group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Sizes the group by its change-log list, so a version with an empty list shows no
        // children.
        return this.Data.get(groupPosition).getChangeLog().size();
    }

    /**
     * getGroup: Return Group Object
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this.Data.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.Data.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final ApplicationDetailsModel.ApplicationHistoryDetails headerTitle = (ApplicationDetailsModel.ApplicationHistoryDetails) getGroup(groupPosition);
        GroupHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.changelogitem, null);
            holder = new GroupHolder();
            holder.Heading = (TextView) convertView.findViewById(R.id.lblListHeader);
            holder.text = (TextView) convertView.findViewById(R.id.download_text);
            holder.download = (ImageView) convertView.findViewById(R.id.download);
            holder.version_ll = (LinearLayout) convertView.findViewById(R.id.version_ll);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        holder.Heading.setText(headerTitle.getVersion());
        // The listener is set on every bind so a recycled header downloads the version it now
        // shows.
        holder.version_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadversion.downLoadVersion(Data.get(groupPosition).getSetupName());
            }
        });
        //Check Version
        if (headerTitle.getVersionCode() == Utility.VersionCode(packageName, this._context)) {
            holder.download.setVisibility(View.INVISIBLE);
            holder.version_ll.setEnabled(false);
            holder.version_ll.setAlpha(0.7f);
            holder.text.setText("Already downloaded");

        } else {
            holder.version_ll.setAlpha(1f);
            holder.text.setText("Tap here to download");
            holder.version_ll.setEnabled(true);
            holder.download.setVisibility(View.VISIBLE);
        }
        /* Expand Arrow Group*/
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Its used for Store Holder *
     */

    static class GroupHolder {
        TextView Heading, text;
        LinearLayout version_ll;
        ImageView download;
    }

    /**
     * Its used for Store Holder *
     */
    static class childHolder {
        TextView number;
        TextView Title;

    }

    /**
     * interface: downLoadVersion for Download Version
     */
    public interface Downloadversion {
        /**
         * Gets the setup name of the tapped version, as stored in its history entry.
         */
        public void downLoadVersion(String fileName);
    }
}
