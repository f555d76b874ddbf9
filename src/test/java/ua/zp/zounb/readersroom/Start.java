/*
 * The app's start in Robolectric, its host here: launches ReadersRoom as the launcher does and
 * prints what it shows. Run with: mvn -q test -Dtest=Start
 */
package ua.zp.zounb.readersroom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Starts the app the way the other tests do and prints each tab label and then the shown
        // tab's views.
        ReadersRoom rr = App.start();
        TabWidget tabs = rr.getTabWidget();
        System.out.println("ReadersRoom started with " + tabs.getTabCount() + " tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView label = tabs.getChildTabViewAt(i).findViewById(R.id.tabTextView);
            // The current tab's label is marked with an asterisk.
            System.out.println((i == rr.tabHost.getCurrentTab() ? " * " : "   ") + label.getText());
        }
        System.out.println("Showing " + rr.getCurrentActivity().getClass().getSimpleName() + ":");
        print(rr.getCurrentActivity().getWindow().getDecorView(), "   ");
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only views whose ids come from the app's own resources are printed: the top byte of such
        // an id is 0x7f, so an id like 0x7f0a0012 shifted right by 24 gives 0x7f.
        if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getClass().getSimpleName() + " "
                    + v.getResources().getResourceEntryName(v.getId()) + text);
        }
        if (v instanceof ViewGroup) {
            // Children keep the parent's indent, so the printout is a flat list in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
