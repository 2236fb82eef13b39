/*
 * Shows a pension "life after retirement" panel from a PensionLifeBean that must be passed to
 * setPensionLifeBean before initView runs, because bindData reads it only there and shows nothing
 * when it is null. The amounts and their captions come from KeyValue lists, looked up by the ids
 * "amount" and "detail". A "detail" entry makes its caption open CoverActivity. Tapping the
 * monthly amount opens a dialog whose input is checked against amount_limit; a confirmed value is
 * posted as an OnReCalculateEvent on the default EventBus. The bean's items fill a non-scrolling
 * RecyclerView through the inner adapter, which reads the same bean field.
 */
package com.dranevex.zhiwang.activity.pension;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseFragment;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.PensionLifeBean;
import com.dranevex.zhiwang.dialog.ModifyAmountDialog;
import com.dranevex.zhiwang.event.OnReCalculateEvent;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TextViewUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import org.greenrobot.eventbus.EventBus;

@Layout(R.layout.fragment_pension_life)
public class PensionLifeFragment extends BaseFragment {
    @InjectView(R.id.life_title)
    private TextView lifeTitle;
    @InjectView(R.id.monthly_amount)
    private TextView monthlyAmount;
    @InjectView(R.id.monthly_amount_extra)
    private TextView monthlyAmountExtra;
    @InjectView(R.id.total_need_extra)
    private TextView totalNeedExtra;
    @InjectView(R.id.total_need_amount)
    private TextView totalNeedAmount;
    @InjectView(R.id.life_rec_view)
    private RecyclerView lifeRecView;
    /**
     * Shared by bindData, the dialog's range check and the adapter, and null until
     * setPensionLifeBean is called.
     */
    private PensionLifeBean pensionLifeBean;
    private CustomAdapter adapter;

    public void setPensionLifeBean(PensionLifeBean pensionLifeBean) {
        this.pensionLifeBean = pensionLifeBean;
    }

    @Override
    public void initView() {
        bindData();
    }

    private void bindData() {
        if (pensionLifeBean == null) {
            return;
        }
        lifeTitle.setText(pensionLifeBean.title);
        // In the monthly block, key is the amount text and value is its caption.
        KeyValue monthlyReturn = KeyValueUtil.findById(pensionLifeBean.monthly_return, "amount");
        if (monthlyReturn != null) {
            monthlyAmount.setText(monthlyReturn.key);
            monthlyAmountExtra.setText(monthlyReturn.value);
            // The amount becomes tappable for editing only when an "amount" entry exists.
            monthlyAmount.setOnClickListener(v -> {
                TrackingUtil.trackClick(getActivity(), "修改退休后每月领取金额");
                showAmountDialog();
            });
        }
        KeyValue monthlyReturnDesc = KeyValueUtil.findById(pensionLifeBean.monthly_return, "detail");
        if (monthlyReturnDesc != null) {
            // 明细说明
            monthlyAmountExtra.setOnClickListener(v -> {
                TrackingUtil.trackClick(getActivity(), "退休后每月领取说明");
                startActivity(CoverActivity.createIntent(getActivity(),
                        monthlyReturnDesc.key, monthlyReturnDesc.value));
            });
            TextViewUtil.setEndDrawableSizedToText(monthlyAmountExtra,
                    Util.getDrawableCompat(getActivity(), R.drawable.icon_description_grey));
        } else {
            // Clearing the compound drawables keeps an earlier description icon from staying on a
            // caption that now has no detail entry.
            monthlyAmountExtra.setCompoundDrawables(null, null, null, null);
        }
        KeyValue totalNeedItem = KeyValueUtil.findById(pensionLifeBean.total_need, "amount");
        if (totalNeedItem != null) {
            // Here value is the amount and key is the caption, the reverse of the monthly block.
            totalNeedAmount.setText(totalNeedItem.value);
            totalNeedExtra.setText(totalNeedItem.key);
        }
        KeyValue totalNeedDesc = KeyValueUtil.findById(pensionLifeBean.total_need, "detail");
        if (totalNeedDesc != null) {
            totalNeedExtra.setOnClickListener(v -> {
                TrackingUtil.trackClick(getActivity(), "退休后共需说明");
                startActivity(CoverActivity.createIntent(getActivity(), totalNeedDesc.key, totalNeedDesc.value));
            });
            TextViewUtil.setEndDrawableSizedToText(totalNeedExtra,
                    Util.getDrawableCompat(getActivity(), R.drawable.icon_description_grey));
        } else {
            totalNeedExtra.setCompoundDrawables(null, null, null, null);
        }
        adapter = new CustomAdapter();
        lifeRecView.setAdapter(adapter);
        // The layout manager refuses vertical scrolling, so the list never scrolls on its own.
        lifeRecView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
    }

    private void showAmountDialog() {
        ModifyAmountDialog dialog = new ModifyAmountDialog(getActivity(), new ModifyAmountDialog.Callback() {
            @Override
            public void onConfirm(ModifyAmountDialog dialog, String content) {
                // The confirmed text goes through DecimalUtil.toCentsString, and the result
                // becomes the event's recalculateSource.
                postRecalculate(DecimalUtil.toCentsString(content));
            }

            @Override
            public boolean onInputChanged(ModifyAmountDialog dialog, String source) {
                // Returns true and clears the warning for an in-range amount; otherwise it shows
                // the out-of-bound warning and returns false.
                long amount = StringUtil.parseLongOrZero(source);
                if (isAmountInRange(amount)) {
                    dialog.setWarning((String) null);
                    return true;
                } else {
                    dialog.setWarning(R.string.modify_pension_amount_out_of_bound);
                    return false;
                }
            }
        });
        dialog.setTitle(R.string.modify_pension_amount_title);
        // The hint is taken from amount_limit.extra and is set only when a limit is present.
        if (pensionLifeBean.amount_limit != null) {
            dialog.setHint(pensionLifeBean.amount_limit.extra);
        }
        dialog.show();
    }

    private void postRecalculate(String sourceAmount) {
        OnReCalculateEvent event = new OnReCalculateEvent();
        event.recalculateSource = sourceAmount;
        EventBus.getDefault().post(event);
    }

    /**
     * With no amount_limit, every amount passes. Otherwise key gives the minimum and value gives
     * the maximum, each passed through DecimalUtil.toWholeYuan and parsed. Both bounds are
     * inclusive: with a minimum of 1000 and a maximum of 5000, the values 1000 and 5000 pass,
     * while 999 and 5001 fail.
     */
    private boolean isAmountInRange(long amount) {
        if (pensionLifeBean.amount_limit == null) {
            return true;
        }
        long min = StringUtil.parseLongOrZero(DecimalUtil.toWholeYuan(pensionLifeBean.amount_limit.key));
        long max = StringUtil.parseLongOrZero(DecimalUtil.toWholeYuan(pensionLifeBean.amount_limit.value));
        if (amount > max || amount < min) {
            return false;
        }

        return true;
    }

    /**
     * Reads pensionLifeBean at every call rather than keeping its own copy, and reports zero items
     * when the bean or its items list is null.
     */
    class CustomAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            int totalNum = 0;
            if (pensionLifeBean != null && pensionLifeBean.items != null) {
                totalNum = pensionLifeBean.items.size();
            }
            return totalNum;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder builds every holder through
            // createCustomViewHolder.
            bindViewHolder((CustomViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createCustomViewHolder(parent, position);
        }

        public CustomViewHolder createCustomViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new CustomViewHolder(inflater.inflate(R.layout.item_pension_life, parent, false));
        }

        public void bindViewHolder(CustomViewHolder holder, int position) {
            // A null entry is skipped. Otherwise key fills the title, value fills the description,
            // and extra is handed to Util.loadImage for the icon.
            if (pensionLifeBean != null && pensionLifeBean.items != null && pensionLifeBean.items.get(position) != null) {
                holder.titleText.setText(pensionLifeBean.items.get(position).key);
                holder.descriptionText.setText(pensionLifeBean.items.get(position).value);
                Util.loadImage(holder.icon, pensionLifeBean.items.get(position).extra);
            }
        }

        public class CustomViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            TextView descriptionText;
            ImageView icon;

            public CustomViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.item_icon);
                titleText = (TextView) itemView.findViewById(R.id.item_text);
                descriptionText = (TextView) itemView.findViewById(R.id.item_description);
            }

        }
    }
}
