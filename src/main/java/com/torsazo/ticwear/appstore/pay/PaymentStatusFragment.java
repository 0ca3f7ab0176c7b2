/*
 * Shows the outcome of a payment. On success (result 1) it counts down three seconds on a
 * main-thread handler, updating the text each second, then pops itself and finishes the hosting
 * activity. Any other result shows the given description with no countdown. Arguments are read in
 * createContentView so that onViewCreated can branch on them.
 */
package com.torsazo.ticwear.appstore.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.aw.appstore.R;

public class PaymentStatusFragment extends BaseFragment {
    private ImageView iconView;
    private TextView titleView;
    private TextView descView;
    private int remainingSeconds;
    private int payResult;
    private String payDesc;
    /**
     * The main looper keeps each countdown tick on the UI thread, where the views are updated.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Counting from 3, the text shows 3, then 2, then 1, and the third tick reaches 0 and
            // finishes, about three seconds after the view appears.
            remainingSeconds--;
            if (remainingSeconds == 0) {
                removeFromBackStack();
                // Finishing closes the whole payment activity, not just this fragment.
                getActivity().finish();
            } else {
                // A null descView ends the chain without posting again.
                if (descView == null) {
                    return;
                }

                descView.setText(String.format(getString(R.string.payment_goto_download),
                        remainingSeconds));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static PaymentStatusFragment newInstance(int payResult, String payDesc) {
        PaymentStatusFragment paymentStatusFragment = new PaymentStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pay_result", payResult);
        bundle.putString("pay_desc", payDesc);
        paymentStatusFragment.setArguments(bundle);
        return paymentStatusFragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_payment_status, null);
        Bundle bundle = getArguments();
        // getInt returns 0 when the key is absent, and 0 is treated as failure.
        payResult = bundle.getInt("pay_result");
        payDesc = bundle.getString("pay_desc");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        iconView = (ImageView) view.findViewById(R.id.payment_status_icon);
        titleView = (TextView) view.findViewById(R.id.payment_status_title);
        descView = (TextView) view.findViewById(R.id.payment_status_desc);
        // 1 means the payment succeeded
        if (payResult == 1) {
            // remainingSeconds is set only on the success path, which is the only path that starts
            // the countdown.
            remainingSeconds = 3;
            titleView.setText(getString(R.string.payment_pay_success));
            iconView.setBackgroundResource(R.drawable.ic_pay_success);
            startCountdown();
        } else {
            titleView.setText(getString(R.string.payment_pay_failed));
            descView.setText(payDesc);
            iconView.setBackgroundResource(R.drawable.ic_pay_fail);
        }
    }

    private void startCountdown() {
        descView.setText(String.format(getString(R.string.payment_goto_download), remainingSeconds));
        handler.postDelayed(countdownRunnable, 1000);
    }

    @Override
    public void onDestroyView() {
        // Removing the pending tick stops the countdown from touching views or getActivity after
        // the view is gone; the activity then stays open.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroyView();
    }

    @Override
    public String getPageName() {
        return "payment_status";
    }
}
