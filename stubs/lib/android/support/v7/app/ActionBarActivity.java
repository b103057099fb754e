package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat is not served here). It puts a
 * Toolbar above the screen's layout and makes it the window's action bar, so the custom action-bar
 * view that the screens set sits inside that Toolbar, as it does with appcompat.
 */
public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        super.setContentView(root);
        setActionBar(toolbar);
        supportActionBar = new ActionBar(getActionBar());
    }

    /**
     * Null until setContentView(int) runs, unlike appcompat, which supplies its bar on demand.
     */
    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }
}
