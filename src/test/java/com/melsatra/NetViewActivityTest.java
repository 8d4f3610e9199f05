/*
 * Checks the tab screen's three radio buttons. Each button should switch the tab host to its own
 * screen's activity, and only the checked button should show its active top icon.
 */
package com.melsatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.TabHost;

import com.melsatra.archos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class NetViewActivityTest {
    @Test
    public void eachRadioButtonShowsItsTabAndActiveIcon() {
        NetViewActivity activity = Robolectric.buildActivity(NetViewActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        int[] buttons = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2 };
        int[] active = { R.drawable.tab1_active, R.drawable.tab2_active, R.drawable.tab3_active };
        int[] normal = { R.drawable.tab1_normal, R.drawable.tab2_normal, R.drawable.tab3_normal };
        Class<?>[] screens = { MycamActivity.class, MyviewActivity.class, MoreActivity.class };
        // Walks the buttons from last to first, so each step checks a change away from the button
        // checked just before.
        for (int i = 2; i >= 0; i--) {
            ((RadioButton) activity.findViewById(buttons[i])).setChecked(true);
            // Reads the class of the activity that the current tab launches, from the shadow
            // spec's content intent.
            assertEquals(screens[i].getName(),
                    ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabHost).getCurrentTabSpec())).getContentAsIntent().getComponent().getClassName());
            for (int j = 0; j < 3; j++) {
                RadioButton button = (RadioButton) activity.findViewById(buttons[j]);
                // Index 1 of getCompoundDrawables is the top drawable. With i = 1, button 1
                // expects tab2_active while buttons 0 and 2 expect tab1_normal and tab3_normal.
                assertEquals(j == i ? active[j] : normal[j],
                        shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId());
            }
        }
    }
}
