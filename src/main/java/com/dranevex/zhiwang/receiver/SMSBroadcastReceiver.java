/*
 * Turns incoming SMS broadcasts into message bodies and passes each one to a single registered
 * listener. A host registers the listener with setMessageListener. onReceive then decodes every
 * PDU in the broadcast's "pdus" extra and calls the listener once per PDU. When no listener is
 * set, each body is decoded and dropped.
 */
package com.dranevex.zhiwang.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dranevex.zhiwang.util.Log;

public class SMSBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Only one listener is kept: a later setter call replaces the earlier one, and null turns
     * delivery off.
     */
    private MessageListener messageListener;

    public void setMessageListener(final MessageListener messageListener)
    {
        this.messageListener = messageListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.debug("sms receiver onReceive");
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // deliver the message
            if (intent.getExtras() == null || intent.getExtras().get("pdus") == null)
                return;
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            // A long SMS can arrive as several PDUs, so one broadcast may call the listener
            // several times, each time with one part's body.
            for (Object p : pdus) {
                byte[] pdu = (byte[]) p;
                SmsMessage message = SmsMessage.createFromPdu(pdu);
                String content = message.getDisplayMessageBody();
                // the body may hold verification codes, so it is not logged
                Log.debug("sms receiver sms");
                if (messageListener != null) {
                    messageListener.onMessageReceived(content);
                }
            }
        }
    }

    public interface MessageListener
    {
        void onMessageReceived(final String body);
    }
}
