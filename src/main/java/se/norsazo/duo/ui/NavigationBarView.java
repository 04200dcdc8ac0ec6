/*
 * Bottom navigation bar with three fixed items (profile, home and settings). Each item's icon
 * swaps between an active and a default vector drawable by checked state, and each item carries a
 * hidden notification badge that callers show or hide by index. The constructor replaces the menu
 * icons, selects home and attaches the badges. Restoring saved state selects home again, so a
 * recreated bar always opens on home.
 */
package se.norsazo.duo.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import se.norsazo.duo.R;

public class NavigationBarView extends BottomNavigationView{

    public static final int PROFILE_INDEX = 0;
    public static final int HOME_INDEX = 1;
    public static final int SETTINGS_INDEX = 2;

    private View[] notificationViews;
    private boolean restored = false;

    public NavigationBarView(@NonNull Context context) {
        this(context, null);
    }

    public NavigationBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Clearing the tint lets the vector drawables show their own colors instead of the bar's
        // tint.
        setItemIconTintList(null);

        // Assumes the menu set through the view's attributes already has at least three items at
        // these indices.
        getMenu().getItem(PROFILE_INDEX).setIcon(createVectorStateListDrawable(R.drawable.ic_profile_active, R.drawable.ic_profile_default));
        getMenu().getItem(HOME_INDEX).setIcon(createVectorStateListDrawable(R.drawable.ic_home_active, R.drawable.ic_home_default));
        getMenu().getItem(SETTINGS_INDEX).setIcon(createVectorStateListDrawable(R.drawable.ic_settings_active, R.drawable.ic_settings_default));
        notificationViews = new View[3];
        setSelectedItemId(R.id.bottom_navigation_home);

        for (int i = 0; i < 3; i++) {
            addBadgeToNavigationItem(i, context);
        }
    }

    private StateListDrawable createVectorStateListDrawable(int idSelected, int idNormal) {
        VectorDrawableCompat normalIcon = VectorDrawableCompat.create(getResources(), idNormal, null);
        VectorDrawableCompat selectedIcon = VectorDrawableCompat.create(getResources(), idSelected, null);

        final StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_checked}, selectedIcon);
        // StateListDrawable uses the first matching state set, so the checked entry must come
        // first and the empty set acts as the fallback.
        stateList.addState(new int[]{}, normalIcon);
        return stateList;
    }

    private void addBadgeToNavigationItem(int item, Context context) {
        // findViewById also matches this view itself, so the bar must carry the
        // main_bottom_navigation id. Its first child is the menu view, which holds one item view
        // per menu entry.
        BottomNavigationView navigationView = findViewById(R.id.main_bottom_navigation);
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(item);
        // Inflated with the menu view as parent for layout params but not attached, then added to
        // the item view and hidden.
        notificationViews[item] = LayoutInflater.from(context)
                .inflate(R.layout.notification_badge, menuView, false);

        itemView.addView(notificationViews[item]);
        hideBadge(item);
    }

    /**
     * index runs from 0 to 2, matching the index constants; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void showBadge(int index) {
        notificationViews[index].setVisibility(VISIBLE);
    }

    public void hideBadge(int index) {
        notificationViews[index].setVisibility(GONE);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // Overrides whatever selection was restored so that home is selected after recreation.
        setSelectedItemId(R.id.bottom_navigation_home);
    }

}
