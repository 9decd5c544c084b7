/*
 * Shows certification categories as an expandable list in which each header opens one row holding
 * a radio group of that category's options. Headers and option labels are passed through the
 * activity's toLocaleStr before display. The caller's selectedChildMap is shared and updated in
 * place. It decides which radio is checked when a row is rebuilt and which headers are tinted cyan
 * rather than light grey. The caller reads the chosen answers back from that same map.
 */
package lorvotro.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.util.List;
import java.util.Map;

public class CertificationParamListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> header;
    private Map<String, List<String>> childData;
    /**
     * Owned by the caller; keys are group positions and values are option indexes within that
     * group's list, e.g. {2=1} means the second option of group 2 is chosen.
     */
    private Map<Integer, Integer> selectedChildMap;
    LorvotroBaseActivity parentActivity;

    public CertificationParamListAdapter(Context context, List<String> header,
                                         Map<String, List<String>> childData, Map<Integer, Integer> selectedChildMap, LorvotroBaseActivity lorvotroBaseActivity) {
        this.context = context;
        this.header = header;
        this.childData = childData;
        this.selectedChildMap = selectedChildMap;
        this.parentActivity = lorvotroBaseActivity;
    }

    @Override
    public int getGroupCount() {
        return this.header.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child: its whole option set is a single radio-group row, not
        // one child per option.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.header.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        String headerTitle = this.header.get(groupPosition);
        // Since the only child position is 0, this yields the group's first option string.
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

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.certification_category_header, null);
        }

        LinearLayout layout = convertView.findViewById(R.id.layout);
        TextView headerTv = convertView
                .findViewById(R.id.cert_category_header);
        headerTv.setTypeface(null, Typeface.BOLD);
        headerTv.setText(parentActivity.toLocaleStr(headerTitle));

        // A header turns cyan once any option in its group is chosen; this adapter never removes a
        // key, so it stays cyan.
        if (selectedChildMap.containsKey(groupPosition))
            layout.setBackgroundColor(Color.CYAN);
        else
            layout.setBackgroundColor(Color.LTGRAY);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.certification_param_options, null);
        }

        final RadioGroup radioGroup = convertView.findViewById(R.id.cert_param_options);
        // A recycled row still holds the buttons of the group it showed before, so they are
        // cleared first.
        radioGroup.removeAllViews();
        // The tag is reset before a button is checked below, so a listener left on a recycled row
        // from an earlier bind still records the choice under the current group.
        radioGroup.setTag(groupPosition);

        String key = (String) getGroup(groupPosition);
        List<String> childData = this.childData.get(key);
        Integer selectedChild = selectedChildMap.get(groupPosition);

        for (int i = 0; i < childData.size(); i++) {
            RadioButton option = new RadioButton(context);
            option.setText(parentActivity.toLocaleStr(childData.get(i)));
            option.setTextColor(Color.BLACK);
            option.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The tag is the option index, which the listener stores instead of the generated view
            // id.
            option.setTag(i);
            radioGroup.addView(option);
        }

        // The stored index is used as a child position, so it must be below this group's option
        // count.
        if (selectedChild != null)
            ((RadioButton) radioGroup.getChildAt(selectedChild)).setChecked(true);

        // Attached after the saved choice is checked, so this new listener does not fire for the
        // restored state.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Integer groupPosition = (Integer) group.getTag();
                // checkedId is the generated id of the pressed button; its tag turns it back into
                // the option index.
                Integer childPosition = (Integer) radioGroup.findViewById(checkedId).getTag();

                selectedChildMap.put(groupPosition, childPosition);
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
