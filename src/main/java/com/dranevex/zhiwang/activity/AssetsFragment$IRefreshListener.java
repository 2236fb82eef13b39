/*
 * Callbacks that AssetsFragment.notifyRefresh sends to the shown view for codes 101, 102 and 103.
 */
package com.dranevex.zhiwang.activity;

public interface AssetsFragment$IRefreshListener {
   // 开始刷新
   void onRefreshStart();

   // 刷新成功
   void onRefreshSuccess();

   // 重置
   void onRefreshReset();
}
