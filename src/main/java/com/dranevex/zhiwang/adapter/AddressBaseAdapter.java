/*
 * A single-choice list of place names, where each row's radio button follows selectedPosition.
 * getView rebinds the check from selectedPosition and attaches one listener to both the row and
 * its button. A click unchecks every button the adapter has inflated, checks the clicked one, and
 * records its position for getSelectedPosition.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 可选地址适配器
 */
public class AddressBaseAdapter extends BaseAdapter {

    private Context context;
    /**
     * The first row is selected until a click or setSelectedPosition changes it.
     */
    private int selectedPosition = 0;
    private List<String> items;
    /**
     * Holds every radio button inflated in getView, so clearRadioChecks can uncheck the visible
     * rows without rebinding the list.
     */
    private ArrayList<RadioButton> radioButtons;

    public AddressBaseAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        this.radioButtons = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder currentHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_single_choose_address, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.rb_choose_address);
            viewHolder.placeName = (TextView) convertView.findViewById(R.id.tv_place_name);
            convertView.setTag(viewHolder);
            currentHolder = viewHolder;
            // Only newly inflated rows are added, so there is one entry per created view, not one
            // per position.
            radioButtons.add(currentHolder.radioButton);
        } else {
            currentHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled views still carry their old check state, so it is set on every bind.
        if (isPositionSelected(position)) {
            currentHolder.radioButton.setChecked(true);
        } else {
            currentHolder.radioButton.setChecked(false);
        }
        currentHolder.placeName.setText(items.get(position));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all the buttons first keeps exactly one visible button checked; rows
                // bound later read the new selectedPosition through isPositionSelected.
                clearRadioChecks();
                currentHolder.radioButton.setChecked(true);
                selectedPosition = position;
            }
        };
        currentHolder.radioButton.setOnClickListener(clickListener);
        convertView.setOnClickListener(clickListener);
        return convertView;
    }

    private class ViewHolder {
        public TextView placeName;

        public RadioButton radioButton;

    }

    private void clearRadioChecks() {
        for (RadioButton radioButton : radioButtons) {
            radioButton.setChecked(false);
        }
    }

    private boolean isPositionSelected(int position) {
        return position == selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * getItem returns null and getItemId returns 0, so callers read the choice through
     * getSelectedPosition and their own list.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
