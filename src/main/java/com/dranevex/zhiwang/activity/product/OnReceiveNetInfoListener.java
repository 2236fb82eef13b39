/*
 * Callback that receives one String of information fetched from the network.
 */
package com.dranevex.zhiwang.activity.product;

/**
 *  提供网络数据的Listener
 */

public interface OnReceiveNetInfoListener {

    void onReceiveNetInfo(String info);
}
