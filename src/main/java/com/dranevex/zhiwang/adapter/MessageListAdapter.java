package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Message list that shows colour and icon variants for read and unread messages.
 */
public class MessageListAdapter extends BaseAdapter {
    Context context;
    private ArrayList<Message> messages;
    private LayoutInflater inflater;

    private HashMap<String, Integer> unreadIcons = new HashMap<>();
    HashMap<String, Integer> readIcons = new HashMap<>();

    public MessageListAdapter(Context context, ArrayList<Message> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
        initIcons();
    }

    /**
     * Both maps must hold the same keys. bindMessage falls back to "default" when a type is
     * missing from either map, so "default" must always be present.
     */
    private void initIcons() {
        unreadIcons.put("bonus_expire", R.drawable.icon_bonus_expire);// 过期红包
        readIcons.put("bonus_expire", R.drawable.icon_bonus_expire_grey);

        unreadIcons.put("award_get", R.drawable.icon_bonus);// 红包到账
        readIcons.put("award_get", R.drawable.icon_bonus_grey);

        unreadIcons.put("card_change", R.drawable.icon_message_system);// 银行卡变更
        readIcons.put("card_change", R.drawable.icon_message_system_grey);

        unreadIcons.put("cont_invest", R.drawable.icon_bonus_expire);
        readIcons.put("cont_invest", R.drawable.icon_bonus_expire_grey);

        unreadIcons.put("default", R.drawable.icon_message_system);// 默认
        readIcons.put("default", R.drawable.icon_message_system_grey);

        unreadIcons.put("new_product", R.drawable.icon_new_product);
        readIcons.put("new_product", R.drawable.icon_new_product_grey);

        unreadIcons.put("payback", R.drawable.icon_message_system);
        readIcons.put("payback", R.drawable.icon_message_system_grey);

        unreadIcons.put("obtain_bonus", R.drawable.icon_bonus);
        readIcons.put("obtain_bonus", R.drawable.icon_bonus_grey);

        unreadIcons.put("new_activity", R.drawable.icon_new_product);
        readIcons.put("new_activity", R.drawable.icon_new_product_grey);

        unreadIcons.put("coupon_expire", R.drawable.icon_bonus_expire); // 红包过期消息
        readIcons.put("coupon_expire", R.drawable.icon_bonus_expire_grey);

    }

    @Override
    public int getCount() {
        // A null list shows as empty. The other methods assume it is not null.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < messages.size()) {
            return messages.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        Message message = messages.get(position);
        if (message != null)
            return message.notification_id;
        else
            return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The tapped position is stored in the holder on every bind, because rows are
            // recycled.
            convertView = inflater.inflate(R.layout.item_message_list, null);

            holder = new ViewHolder();
            holder.iconImage = (NetworkImageView) convertView.findViewById(R.id.img_message_type);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_message_content);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_message_date);
            holder.actionText = (TextView) convertView.findViewById(R.id.tv_message_action);

            holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.rl_action);
            holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_message_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;

        Message message = messages.get(position);
        bindMessage(holder, message);

        return convertView;
    }

    private void bindMessage(ViewHolder holder, Message message) {
        holder.contentText.setText(message.message);
        holder.contentText.setTextColor(message.read ? context
				.getResources().getColor(R.color.e_hint) : context.getResources()
				.getColor(R.color.a_black));
        holder.actionText.setTextColor(message.read ? context.getResources()
                .getColor(R.color.e_hint) : context.getResources().getColor(
                R.color.g_red));
        holder.dateText.setText(message.date);
        // The bundled resource is set first as the placeholder, then replaced by the remote icon
        // when one is loaded.
        HashMap<String, Integer> icons = message.read ? readIcons : unreadIcons;
        // 未知类型使用默认图标
        if (unreadIcons.containsKey(message.type) && readIcons.containsKey(message.type))
            holder.iconImage.setDefaultImageResId(icons.get(message.type));
        else
            holder.iconImage.setDefaultImageResId(icons.get("default"));


		// Read messages load icon_grey and unread messages load icon. If neither condition holds,
		// only the bundled resource is shown.
		if (!TextUtils.isEmpty(message.icon) && message.read) {// 如果是已读
			holder.iconImage.setImageUrl(message.icon_grey,
					RequestManager.getImageLoader());
		} else if (!message.read && !TextUtils.isEmpty(message.icon_grey)) {// 如果是未读
			holder.iconImage.setImageUrl(message.icon, RequestManager.getImageLoader());
		}
        if (message.type.equalsIgnoreCase("new_product")){
            holder.iconImage.setDefaultImageResId(icons.get(message.type));
        }

        // Messages without action text hide the whole action area.
        if (TextUtils.isEmpty(message.action_text)) {
            holder.actionLayout.setVisibility(View.GONE);
        } else {
            holder.actionLayout.setVisibility(View.VISIBLE);
            holder.actionText.setText(message.action_text);
        }
    }

    /**
     * Positions out of range are ignored. The updated message is saved as JSON, keyed by its
     * notification_id as a string, and the list redraws in read colours.
     */
    public void markRead(int position) {
        Message message = (Message) getItem(position);
        if (message == null)
            return;

        message.read = true;
        notifyDataSetChanged();

        MessagePreferenceUtil.saveMessage(message.notification_id + "",
                new Gson().toJson(message, Message.class));
    }

    private class ViewHolder {
        NetworkImageView iconImage;
        TextView contentText, dateText, actionText;
        RelativeLayout actionLayout, contentLayout;

        int position;
    }

}
