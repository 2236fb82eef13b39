/*
 * Receives the newly chosen bonus, or null when no bonus is used.
 */
package com.dranevex.zhiwang.ui.buy;

import com.dranevex.zhiwang.bean.Bonus;

public interface BonusListener {
    void onBonusChanged(Bonus bonus);
}
