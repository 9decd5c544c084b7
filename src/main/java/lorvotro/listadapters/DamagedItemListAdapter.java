/*
 * Lists damage items grouped by category in an expandable list whose groups are kept open. Each
 * group shows one row with a checkbox per CertificationParam. The caller's selectedParamIds list
 * is shared and edited in place: ids already in it start ticked, and ticking or unticking a box
 * adds or removes that param's id. Every checkbox built is also appended to checkboxList, exposed
 * through getCheckboxList. Header and item labels go through the activity's toLocaleStr.
 */
package lorvotro.listadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorvotro.db.CertificationParam;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;
import lorvotro.service.BikeCertificationParamService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DamagedItemListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> header;
    private Map<String, List<CertificationParam>> childData;
    ExpandableListView expListView;
    List<CheckBox> checkboxList = new ArrayList<CheckBox>();
    /**
     * Caller-owned; contains and remove compare ids by Long value, and remove drops only the first
     * matching entry.
     */
    List<Long> selectedParamIds;
    BikeCertificationParamService bcpService;
    long auctionId;
    LorvotroBaseActivity parentActivity;

    public DamagedItemListAdapter(Context context, ExpandableListView expListView,
                                  List<String> header, Map<String, List<CertificationParam>> damagedItemMap,
                                  List<Long> selectedParamIds, long auctionId, LorvotroBaseActivity parentActivity) {
        this.context = context;
        this.expListView = expListView;
        this.header = header;
        this.childData = damagedItemMap;
        this.selectedParamIds = selectedParamIds;
        this.bcpService = new BikeCertificationParamService(context);
        this.auctionId = auctionId;
        this.parentActivity = parentActivity;
    }

    @Override
    public int getGroupCount() {
        return this.header.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per group: the row that holds all of the group's checkboxes.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.header.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        String headerTitle = this.header.get(groupPosition);
        // Only child position 0 is ever requested, so this returns the group's first
        // CertificationParam.
        return this.childData.get(headerTitle).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Each time a header is drawn its group is expanded again, so the groups stay open.
        expListView.expandGroup(groupPosition);

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.certification_category_header, null);
        }
        TextView headerTv = convertView
                .findViewById(R.id.cert_category_header);
        headerTv.setTypeface(null, Typeface.BOLD);
        headerTv.setText(parentActivity.toLocaleStr(headerTitle));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.damaged_item_section, null);
        }

        LinearLayout checkboxContainer = convertView.findViewById(R.id.checkbox_container);
        // A recycled row still holds the previous group's checkboxes and their listeners, so the
        // container is emptied before this group's boxes are built.
        checkboxContainer.removeAllViews();
        checkboxContainer.setTag(groupPosition);

        String key = (String) getGroup(groupPosition);
        List<CertificationParam> childData = this.childData.get(key);

        // The saved state is restored before the listener is attached, so restoring a ticked box
        // does not add its id a second time.
        for (final CertificationParam param : childData) {
            CheckBox cb = new CheckBox(context);
            cb.setText(parentActivity.toLocaleStr(param.getName()));
            cb.setTag(param.getId());

            // set check box 'on'
            if (selectedParamIds.contains(param.getId()))
                cb.setChecked(true);

            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Held as a Long so remove(paramId) calls List.remove(Object) and deletes the
                    // id by value rather than by index.
                    Long paramId = param.getId();
                    if (isChecked)
                        selectedParamIds.add(paramId);
                    else
                        selectedParamIds.remove(paramId);
                }
            });

            checkboxContainer.addView(cb);
            // Appended on every build, so rebinding a group adds a fresh set of boxes to this
            // list.
            checkboxList.add(cb);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public List<CheckBox> getCheckboxList() {
        return checkboxList;
    }

    /**
     * Replaces the list that later getChildView calls append to.
     */
    public void setCheckboxList(List<CheckBox> checkboxList) {
        this.checkboxList = checkboxList;
    }
}
