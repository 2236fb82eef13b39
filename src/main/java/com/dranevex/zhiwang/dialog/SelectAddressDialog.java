/*
 * Two-step province-then-city picker that uses a single list. Step 1 shows the provinces and step
 * 2 shows the cities of the chosen province; both steps reuse the same adapter and currentItems,
 * which are cleared and refilled. View clicks are mapped to DialogInterface button constants and
 * handled in onClick(DialogInterface, int): close dismisses, previous returns to step 1, and next
 * either advances or finishes. The listener receives (provinceIndex, cityIndex), and is called
 * only when a selection finishes, not when the dialog is closed.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.adapter.AddressBaseAdapter;
import com.dranevex.zhiwang.adapter.OnAddressSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区选择
 */
public class SelectAddressDialog extends Dialog implements DialogInterface.OnClickListener, View.OnClickListener {
    private OnAddressSelectedListener selectedListener = null;

    private Context context;

    private TextView titleView;

    private Button previousButton;
    private Button nextButton;
    private ListView addressList;
    private ImageView closeButton;

    private AddressBaseAdapter adapter;
    /**
     * Indexed by province position; each inner list holds that province's cities. It needs an
     * entry for every index in provinces, because get() is called with the province's list
     * position.
     */
    private List<List<String>> allItems;
    private List<String> provinces;
    /**
     * Passed to the adapter once and then refilled in place rather than replaced.
     */
    private List<String> currentItems = new ArrayList<>();

    /**
     * 1 means the province list is showing; 2 means the city list is showing.
     */
    private int currentStep = 1;
    /**
     * Both indexes start from the caller's values and serve as the initial highlight.
     * provinceIndex must be a valid position in provinces.
     */
    private int provinceIndex;
    private int cityIndex;

    public SelectAddressDialog(Context context, List<String> provinces, List<List<String>> items, int provinceIndex, int cityIndex) {
        super(context, R.style.ThemeDialogCustom);
        this.context = context;
        this.allItems = items;
        this.provinces = provinces;
        this.provinceIndex = provinceIndex;
        this.cityIndex = cityIndex;
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.view_alert_address);
        initViews();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_choose_address_title);
        closeButton = (ImageView) findViewById(R.id.iv_cancel);
        previousButton = (Button) findViewById(R.id.bt_previous);
        nextButton = (Button) findViewById(R.id.bt_continues);
        addressList = (ListView) findViewById(R.id.lv_address);

        currentItems.clear();
        currentItems.addAll(provinces);
        adapter = new AddressBaseAdapter(context, currentItems);
        adapter.setSelectedPosition(provinceIndex);
        addressList.setAdapter(adapter);
        addressList.setSelectionFromTop(provinceIndex, 0);
        closeButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        // The previous button stays disabled at step 1, because there is nothing to go back to.
        previousButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        // The resource is resolved to text and passed to the CharSequence overload, so both
        // overloads write into titleView.
        setTitle(getContext().getResources().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                // BUTTON3, BUTTON2 and BUTTON1 are the older aliases for the neutral, negative and
                // positive buttons; here they stand for close, previous and next.
                onClick(this, DialogInterface.BUTTON3);
                break;
            case R.id.bt_previous:
                onClick(this, DialogInterface.BUTTON2);
                break;
            case R.id.bt_continues:
                onClick(this, DialogInterface.BUTTON1);
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON1:
                onConfirm();
                break;
            case DialogInterface.BUTTON2:
                onPrevious();
                break;
            case DialogInterface.BUTTON3:
                dismiss();
                break;
        }
    }

    /**
     * 下一步按钮逻辑
     */
    private void onConfirm() {
        if (currentStep == 1) {
            previousButton.setEnabled(true);
            // Choosing a different province resets the city to 0 so that a city index from another
            // province is not reused. For example, with province 3 and city 5, picking province 7
            // gives city 0; keeping province 3 keeps city 5.
            if (provinceIndex != adapter.getSelectedPosition()) {
                provinceIndex = adapter.getSelectedPosition();
                cityIndex = 0;
            }
            // A province with no cities finishes at step 1 with the current cityIndex: 0 if the
            // province changed, otherwise the earlier value.
            if (allItems.get(adapter.getSelectedPosition()).size() == 0) {
                finishSelection();

            } else {
                currentStep = 2;

                currentItems.clear();
                currentItems.addAll(allItems.get(adapter.getSelectedPosition()));
                provinceIndex = adapter.getSelectedPosition();
                // The city list opens with cityIndex highlighted and scrolled to the top.
                adapter.setSelectedPosition(cityIndex);
                adapter.notifyDataSetChanged();
                addressList.setSelectionFromTop(cityIndex, 0);
            }

        } else if (currentStep == 2) {
            // Only at step 2 is the highlighted row read as the city before the result is
            // reported.
            cityIndex = adapter.getSelectedPosition();
            finishSelection();
        }
    }

    /**
     * Restores the province list with the last confirmed province highlighted. cityIndex keeps the
     * value it had before step 2, because it is updated only when step 2 is confirmed.
     */
    private void onPrevious() {
        previousButton.setEnabled(false);
        currentStep = 1;
        adapter.setSelectedPosition(provinceIndex);
        currentItems.clear();
        currentItems.addAll(provinces);
        adapter.notifyDataSetChanged();
        addressList.setSelectionFromTop(provinceIndex, 0);
    }

    private void finishSelection() {
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        dismiss();
        if (selectedListener != null) {
            selectedListener.onAddressSelected(provinceIndex, cityIndex);
        }
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }
}
