/*
 * Lets a tester pick a prefilled card. onCreate builds a PlainBankListView, binds an
 * InputNewCardAdapter to its list with CardSelectListener handling taps, and then fills the
 * adapter with seven fixed InputNewCardBean entries. CardSelectListener returns the tapped entry
 * to the caller with result code 90001.
 */
package com.dranevex.paysdk.addcard;

import android.content.Intent;
import android.widget.ListView;

import com.dranevex.paysdk.adapter.InputNewCardAdapter;
import com.dranevex.paysdk.bean.InputNewCardBean;
import com.dranevex.paysdk.ui.PlainBankListView;

import java.util.ArrayList;
import java.util.List;

public final class  TestCardListProxy  extends BasePage {

    /**
     * Package-private so CardSelectListener can read the card at a tapped position.
     */
    InputNewCardAdapter cardAdapter;

    public TestCardListProxy() {
    }

    @Override
    public final void onActivityResult(int resultCode, Intent intent) {
    }

    @Override
    public final void onCreate() {
        setContentView(new PlainBankListView(activity));
        cardAdapter = new InputNewCardAdapter(activity);
        ListView displayList = (ListView) findViewById(538251353);
        displayList.setAdapter(cardAdapter);
        displayList.setOnItemClickListener(new CardSelectListener(this));

        // 测试数据初始化
        ArrayList<InputNewCardBean> testList = new ArrayList<InputNewCardBean>();
        // The switch covers every index from 0 to 6, so each of the seven beans gets all five
        // fields. Raising the bound without adding a case would add a bean whose fields are left
        // unset.
        for (int idx = 0; idx < 7; idx++) {
            InputNewCardBean testBean = new InputNewCardBean();
            switch (idx){
                case 0:
                    // Card numbers differ in length across entries: 19 digits here, 16 at index 1
                    // and 18 at index 3.
                    testBean.cardNo ="6212260000000000001";
                    testBean.customerName="李明";
                    testBean.identNo="000000199001011234";
                    // All seven entries use the same phone number.
                    testBean.phoneNo="13900000000";
                    testBean.bankName="工商银行";
                    break;
                case 1:
                    // Indexes 1, 3 and 4 share one holder name and identity number, and indexes 2,
                    // 5 and 6 share another, so one holder appears with several banks.
                    testBean.cardNo ="6217710000000002";
                    testBean.customerName="赵强";
                    testBean.identNo="000000198501015678";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="中信银行";
                    break;
                case 2:
                    testBean.cardNo ="6228480000000000003";
                    testBean.customerName="陈静";
                    testBean.identNo="000000199203039012";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="农业银行";
                    break;
                case 3:
                    testBean.cardNo ="622908000000000004";
                    testBean.customerName="赵强";
                    testBean.identNo="000000198501015678";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="兴业银行";
                    break;
                case 4:
                    testBean.cardNo ="6214620000000000005";
                    testBean.customerName="赵强";
                    testBean.identNo="000000198501015678";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="广发银行";
                    break;
                case 5:
                    testBean.cardNo ="6226220000000006";
                    testBean.customerName="陈静";
                    testBean.identNo="000000199203039012";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="民生银行";
                    break;
                case 6:
                    testBean.cardNo ="6217000000000000007";
                    testBean.customerName="陈静";
                    testBean.identNo="000000199203039012";
                    testBean.phoneNo="13900000000";
                    testBean.bankName="建设银行";
                    break;
            }
            testList.add(testBean);
        }
        // Handed to the adapter in one call after all seven beans are built.
        cardAdapter.setCards(testList);
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onDestroy() {
    }

}
