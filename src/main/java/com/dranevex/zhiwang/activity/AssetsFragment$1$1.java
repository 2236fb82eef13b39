/*
 * Runnable that AssetsFragment$1 posts after a successful fetch; when it runs, it hands the parsed
 * record and that request's forceRefresh to the fragment's updateRecord.
 */
package com.dranevex.zhiwang.activity;

import com.dranevex.zhiwang.bean.ManageRecord;

class AssetsFragment$1$1 implements Runnable {
   final AssetsFragment$1 parent;
   final ManageRecord record;

   AssetsFragment$1$1(AssetsFragment$1 parent, ManageRecord record) {
      this.parent = parent;
      this.record = record;
   }

   @Override
   public void run() {
      AssetsFragment.access$300(this.parent.fragment, this.record, this.parent.forceRefresh);
   }
}
