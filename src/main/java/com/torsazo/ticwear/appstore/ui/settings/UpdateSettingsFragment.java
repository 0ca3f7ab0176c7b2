/*
 * Shows a two-option auto-update choice: the radio group is first set from
 * SettingsPrefs.isAutoUpdate(), and only after that is a listener attached that writes each new
 * selection back through SettingsPrefs.setAutoUpdate().
 */
package com.torsazo.ticwear.appstore.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.fragment.BaseFragment;
import com.torsazo.ticwear.aw.appstore.R;

public class UpdateSettingsFragment extends BaseFragment {

    public static UpdateSettingsFragment newInstance() {
        return new UpdateSettingsFragment();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_update_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setView(view.findViewById(R.id.root_view));

        boolean checked = SettingsPrefs.isAutoUpdate();
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.auto_update_group);
        // The selection is restored before the listener exists, so this initial check does not
        // write the same value back to the preferences.
        radioGroup.check(checked ? R.id.auto_update_btn : R.id.not_auto_update_btn);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, including the -1 that RadioGroup reports when the selection is
                // cleared, leaves the stored preference unchanged.
                switch (checkedId) {
                    case R.id.auto_update_btn:
                        SettingsPrefs.setAutoUpdate(true);
                        break;

                    case R.id.not_auto_update_btn:
                        SettingsPrefs.setAutoUpdate(false);
                        break;
                }
            }
        });
    }

    @Override
    public String getPageName() {
        return "update_settings";
    }

}
