/*
 * Shows premium options as cards in a RecyclerView and keeps a single selection across them,
 * radio-button style. The selected flag lives on each PremiumModel. lastCheckedPosition and
 * rbLastChecked track the selected row and its visible button, so a click can uncheck the previous
 * one directly. Row 0 starts selected, and getSelectedPremium returns the first model flagged
 * selected, or null if none is.
 */
package lorvotro.listadapters;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lorvotro.db.PremiumModel;
import lorvotro.doseatdealerapp.R;
import lorvotro.doseatdealerapp.activity.LorvotroBaseActivity;

import java.util.ArrayList;

public class GeneratePremuimRecyclerViewAdapter extends RecyclerView.Adapter<GeneratePremuimRecyclerViewAdapter.DataObjectHolder> {
    LorvotroBaseActivity activity;
    ArrayList<PremiumModel> list;
    AppCompatRadioButton rbLastChecked;
    /**
     * Defaults to 0, matching the initial pick of row 0.
     */
    int lastCheckedPosition;


    public GeneratePremuimRecyclerViewAdapter(LorvotroBaseActivity activity, ArrayList<PremiumModel> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity).inflate(R.layout.card_view_premium, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        holder.tvAmount.setText("Premium amount: " + list.get(position).getPremium());
        holder.tvIdv.setText("Idv: " + list.get(position).getIdv());
        // Row 0 is selected until the user picks another row. Each bind shows the row's own
        // selection, and the remembered button follows the selected row's holder.
        if (position == 0 && lastCheckedPosition == 0) {
            list.get(position).setSelected(true);
            rbLastChecked = holder.rbPremium;
            lastCheckedPosition = 0;
            holder.rbPremium.setChecked(true);
        }
        // Applied on every bind because holders are reused; a recycled holder would otherwise keep
        // the check state of the row it showed before.
        holder.rbPremium.setChecked(list.get(position).isSelected());
        if (list.get(position).isSelected())
            rbLastChecked = holder.rbPremium;
    }

    /**
     * Linear scan; returns null for an empty list or when no model is flagged.
     */
    public PremiumModel getSelectedPremium() {
        for (int index = 0; index < list.size(); index++) {
            if (list.get(index).isSelected()) {
                return list.get(index);
            }
        }
        return null;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView tvAmount;
        TextView tvIdv;
        RelativeLayout rlPremiumCard;
        AppCompatRadioButton rbPremium;

        public DataObjectHolder(View itemView) {
            super(itemView);
            rbPremium = itemView.findViewById(R.id.rbPremium);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvIdv = itemView.findViewById(R.id.tvIdv);
            rlPremiumCard = itemView.findViewById(R.id.rlPremiumCard);
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCompatRadioButton b = (AppCompatRadioButton) v;
                    // Clicking the row that is already selected does nothing, so a selection
                    // cannot be cleared by clicking it again.
                    if (lastCheckedPosition != getAdapterPosition()) {
                        // Unchecks the old row on screen, then the model flags are swapped below;
                        // e.g. moving from row 0 to row 3 sets row 0 false and row 3 true.
                        rbLastChecked.setChecked(false);
                        b.setChecked(true);
                        rbLastChecked = b;
                        list.get(lastCheckedPosition).setSelected(false);
                        lastCheckedPosition = getAdapterPosition();
                        list.get(lastCheckedPosition).setSelected(true);
                    }
                }
            };

            rlPremiumCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A card click is routed to the shared listener with the card's radio button
                    // as the view, because the listener casts its argument to
                    // AppCompatRadioButton.
                    listener.onClick(v.findViewById(R.id.rbPremium));
                }
            });
            rbPremium.setOnClickListener(listener);

        }

    }
}
