/*
 * Binds a list of Bank records to rows of a list view, each showing the bank's logo fetched over
 * the network, its name, and its per-transaction and daily limit texts. The adapter keeps the list
 * by reference, so count and items follow that list's current contents whenever the view asks.
 * Rows are recycled through a holder stored in each row view's tag.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.BankUtil;

import java.util.ArrayList;

public class ProductCardsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Bank> bankList;

    public ProductCardsAdapter(Context context, ArrayList<Bank> bankList) {
        this.bankList = bankList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return bankList.size();
    }

    @Override
    public Object getItem(int position) {
        return bankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so only the position tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder = null;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // four child views are looked up once; later reuses read them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bank_simple_info, null);
            holder = new HolderView();
            holder.icon = (NetworkImageView) convertView.findViewById(R.id.iv_icon);
            holder.bankName = (TextView) convertView.findViewById(R.id.tv_bank_name);
            holder.quotaEveryDay = (TextView) convertView.findViewById(R.id.tv_quota_every_day);
            holder.quotaPer = (TextView) convertView.findViewById(R.id.tv_quota_per);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }

        
        // The logo goes through the shared Volley image loader from RequestManager, with the
        // default bank icon as the placeholder image.
        holder.icon.setImageUrl(bankList.get(position).logo_img_url, RequestManager.getImageLoader());
        holder.icon.setDefaultImageResId(R.drawable.default_bank_icon);

        holder.bankName.setText(bankList.get(position).bank_name);

        final Bank bank = bankList.get(position);
        if (bank != null) {
            // Each limit text is set even when empty, and its view is hidden when empty, so a
            // recycled row never keeps a previous bank's limit visible.
            String singleLimit = BankUtil.singleLimitText(bank);
            holder.quotaPer.setText(singleLimit);
            if (!TextUtils.isEmpty(singleLimit)) {
	            holder. quotaPer.setVisibility(View.VISIBLE);
			}else{
				holder. quotaPer.setVisibility(View.GONE);
			}
            final String dailyLimit = BankUtil.dailyLimitText(bank);
            holder.quotaEveryDay.setText(dailyLimit);
            if (!TextUtils.isEmpty(dailyLimit)) {
            	holder.quotaEveryDay.setVisibility(View.VISIBLE);
			}else{
				holder.  quotaEveryDay.setVisibility(View.GONE);
			}
        } else {
            holder.quotaPer.setText("");
            holder.quotaEveryDay.setText("");
            holder. quotaPer.setVisibility(View.GONE);
            holder.quotaEveryDay.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds one row's child views and is attached with setTag, so a reused row carries its own
     * lookups.
     */
    private class HolderView {

        TextView bankName;

        NetworkImageView icon;

        TextView quotaEveryDay;

        TextView quotaPer;
    }
}
