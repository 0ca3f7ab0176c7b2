/*
 * Lets the user pick Alipay or WeChat pay. A tap stores the chosen code in SettingsPrefs, asks the
 * hosting PaymentActivity to refresh its pay way display, and then pops this fragment.
 */
package com.torsazo.ticwear.appstore.pay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.aw.appstore.R;

public class PayWayFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout aliPayLayout;
    private RelativeLayout wechatPayLayout;

    public static PayWayFragment newInstance() {
        return new PayWayFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_payway, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        aliPayLayout = (RelativeLayout) view.findViewById(R.id.payment_ali_pay);
        wechatPayLayout = (RelativeLayout) view.findViewById(R.id.payment_wechat_pay);
        aliPayLayout.setOnClickListener(this);
        wechatPayLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 3 is Alipay, 7 is WeChat pay
        switch (v.getId()) {
            case R.id.payment_ali_pay:
                SettingsPrefs.setPaymentPayway(3);
                break;
            case R.id.payment_wechat_pay:
                SettingsPrefs.setPaymentPayway(7);
                break;
            default:
                break;
        }
        ((PaymentActivity) getActivity()).updatePayWay();
        // After popping, the payment screen is back, and requestPayCode reads the new pay way from
        // SettingsPrefs on the next payment.
        removeFromBackStack();
    }

    @Override
    public String getPageName() {
        return "payment_way";
    }
}
