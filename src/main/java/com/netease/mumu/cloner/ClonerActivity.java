/*
 * Lists the installed apps that pass several filters, grouping each app with its clones into a
 * family and showing one family per row so the user can launch, clone or uninstall them.
 * getAllApps builds the families from the package manager and from the hidden packages reported by
 * multiAppManager. AppsAdapter gives each family a row, and each row's AppFamilyViewHolder hosts a
 * fixed SPAN-cell grid driven by AppFamilyAdapter, whose AppViewHolder cells show an app, the
 * clone button or nothing. A family's list object is shared by reference between AppsAdapter and
 * that row's AppFamilyAdapter, so an insert or removal made in a grid also changes the outer data.
 * Install and delete callbacks are moved onto the UI thread before they touch these adapters, and
 * the activity-wide cloning flag lets only one clone run at a time.
 */
package com.netease.mumu.cloner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import com.netease.mumu.cloner.databinding.ActivityClonerBinding;
import com.netease.mumu.cloner.databinding.ItemAppBinding;
import com.netease.mumu.cloner.databinding.ItemAppFamilyBinding;
import com.netease.ps.nemu.nemu_cloner_sdk.HiddenPackageInfo;
import com.netease.ps.nemu.nemu_cloner_sdk.MultiAppManager;
import com.netease.ps.nemu.nemu_cloner_sdk.NemuClonerApi;
import com.netease.ps.nemu.nemu_cloner_sdk.OnPackageDeleteResult;
import com.netease.ps.nemu.nemu_cloner_sdk.OnPackageInstallationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Owns the outer family list, the broadcast receiver and the state that all cell holders share:
 * cloning, removingPackages and the cached scaled sizes.
 */
public class ClonerActivity extends AppCompatActivity {
    private ActivityClonerBinding binding;
    /**
     * Number of cells in every family grid. It also sets the initial capacity of each family list,
     * and AppFamilyAdapter.insert uses it to decide whether a clone-button cell follows the last
     * app.
     */
    private static final int SPAN = 5;
    /**
     * Created in onCreate before populateList runs, because getAllApps queries it for hidden
     * packages while the first adapter is built.
     */
    private MultiAppManager multiAppManager;

    // remove app button ignore events after clicked before remove completed.
    private HashSet<String> removingPackages = new HashSet<>();

    /**
     * False until the first onPostResume, so that first resume does not reload the list that
     * onCreate has just built.
     */
    private boolean everResumed = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it is live for the whole life of
     * the activity.
     */
    private MultiAppChangedReceiver mMultiAppChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before populateList, because getAllApps reads hidden packages from
        // multiAppManager.
        multiAppManager = new MultiAppManager(this);
        // The binding must exist before populateTitle and populateList, since both write into its
        // views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cloner);
        binding.toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(binding.toolbar);
        populateTitle();
        PinyinUtil.init(this);
        populateList(binding.list);
        // Tapping the toolbar scrolls the list back to the first row without the glow highlight.
        binding.toolbar.setOnClickListener(new OnBouncelessClickListener() {
            @Override
            protected void onBouncelessClick(View v) {
                smoothScrollListTo(0, false);
            }
        });
        binding.title.setBgColor(ContextCompat.getColor(this, R.color.colorPrimary));

        // The custom action and the two platform package actions share one filter. The filter
        // carries the "package" data scheme, so any intent it receives, the custom one included,
        // must carry data with that scheme to match.
        mMultiAppChangedReceiver = new AppChangedReceiver();
        IntentFilter intentFilter = new IntentFilter(MultiAppChangedReceiver.MULTI_APP_ACTION);
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(mMultiAppChangedReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver is released exactly
        // once when the activity is destroyed.
        unregisterReceiver(mMultiAppChangedReceiver);
    }

    /**
     * Builds "name stage" as a single spannable and styles only the second part with the
     * description text appearance.
     */
    private void populateTitle() {
        String title = getText(R.string.app_name).toString();
        // Records the index where the space will go. With a 6-character name the span runs from 6
        // to the end, so the space and the stage text get the secondary style.
        int firstPart = title.length();
        title += " " + getText(R.string.app_stage);
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.ToolbarTitleDescTextAppearance),
                firstPart, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.title.setText(spannableString);
    }

    /**
     * Sets up the outer vertical list: the adapter filled from getAllApps, a decoration that draws
     * the top divider and fills blank space, and the item animator.
     */
    private void populateList(RecyclerView list) {
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManager);
        AppsAdapter adapter = new AppsAdapter(list, getAllApps());
        list.setAdapter(adapter);
        // onDrawOver draws a divider at the top edge that fades in as the list scrolls. onDraw
        // paints the empty area below the last row in the colour of the next alternating row.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            private Paint blankPaint;
            private Paint dividerPaint;
            private int dividerColorRGB;
            // The divider reaches full alpha once 1/5 of the first row's height has scrolled away.
            private int FULL_VISIBLE_RATIO = 5;

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
                // The paint is created lazily on first draw. Alpha is stripped from the divider
                // colour because it is recomputed on every frame.
                if (dividerPaint == null) {
                    dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    dividerPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.toolbar_divider));
                    dividerColorRGB = ContextCompat.getColor(getApplicationContext(), R.color.toolbar_divider) & 0xffffff;
                    dividerPaint.setStyle(Paint.Style.STROKE);
                }
                // When there are no rows there is nothing to measure and no divider is drawn.
                if (parent.getChildCount() == 0) {
                    return;
                }
                // These defaults cover the case where row 0 is not laid out at all, meaning it has
                // scrolled far away. Then -top*255*5/height is 1275, which clamps to full alpha
                // 255.
                int top = -1;
                int height = 1;
                // Row 0 is cast to AppFamilyViewHolder. When the count is non-zero, the footer
                // always comes after at least one family, so row 0 is always a family.
                AppFamilyViewHolder holder = (AppFamilyViewHolder) parent.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    View itemRoot = holder.appFamilyBinding.getRoot();
                    top = itemRoot.getTop();
                    // When the first row sits exactly at the top the list is unscrolled, and no
                    // divider is drawn.
                    if (top == 0) {
                        return;
                    }
                    height = itemRoot.getHeight();
                }
                // divider alpha grows with the scrolled distance of the first item,
                // reaching full alpha once 1 / FULL_VISIBLE_RATIO of its height is scrolled away.
                int dividerAlpha = Math.min(255, (-top * 255) * FULL_VISIBLE_RATIO / height);
                // Worked example: with top = -20 and height = 200, alpha is 20*255*5/200 = 127.
                // With top = -40 it reaches 255 and stays clamped there.
                int color = dividerColorRGB | (dividerAlpha << 24);
                dividerPaint.setColor(color);
                // The line is drawn at y = 0, the list's own top edge, across the full width.
                c.drawLine(0, 0, parent.getWidth(), 0, dividerPaint);
            }

            // Finds the lowest child bottom. If the children stop short of the list's bottom, the
            // rest is filled so the alternating row stripes appear to continue.
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                int bottom = 0;
                if (parent.getChildCount() == 0) {
                    return;
                }
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);
                    if (bottom < child.getBottom()) {
                        bottom = child.getBottom();
                    }
                }
                // When the children reach or pass the bottom there is no gap to fill.
                if (bottom >= parent.getBottom()) {
                    return;
                }
                if (blankPaint == null) {
                    blankPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    blankPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.toolbar_divider));
                    blankPaint.setStyle(Paint.Style.FILL);
                }
                // The colour follows the parity of the item count, which is the position the next
                // row would take. With 3 rows (0, 1, 2) the gap gets list_item_odd, matching what
                // a row at position 3 would use.
                int color = ContextCompat.getColor(getApplicationContext(),
                        (parent.getAdapter().getItemCount() & 1) == 0 ? R.color.list_item_even : R.color.list_item_odd);
                blankPaint.setColor(color);
                // Fills from the last child's bottom to the list's full height.
                c.drawRect(0, bottom, parent.getWidth(), parent.getHeight(), blankPaint);
            }
        });
        // This animator only forwards animateAdd to DefaultItemAnimator. Its add duration also
        // sets the length of the clone-button fade in startCloneAnimation.
        list.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateAdd(RecyclerView.ViewHolder holder) {
                return super.animateAdd(holder);
            }
        });
    }

    /**
     * Groups launchable apps into families keyed by package name, sorts the members of each
     * family, then sorts the families for display.
     */
    private ArrayList<ArrayList<BasicPackageInfo>> getAllApps() {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        HashMap<String, ArrayList<BasicPackageInfo>> installedApps = new HashMap<>();
        for (PackageInfo packageInfo : packages) {
            // An app is kept only if it has an ApplicationInfo, is enabled, and is neither a
            // system app nor an updated system app.
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled
                    && (packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                // An app opts out through the boolean meta-data entry. A missing key defaults to
                // true, so apps without the entry stay cloneable.
                if (packageInfo.applicationInfo.metaData != null) {
                    boolean cloneable = packageInfo.applicationInfo.metaData.getBoolean("com.netease.mumu.cloner.cloneable", true);
                    if (!cloneable) {
                        continue;
                    }
                }
                // Packages on the static CloneBlackList are skipped in addition to the meta-data
                // opt-out.
                if (CloneBlackList.blackList.contains(packageInfo.packageName)) {
                    continue;
                }
                // An app is kept only if it has a launch intent that resolves to an activity. Apps
                // that cannot be opened are not listed.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                // launchable
                if (launchIntent == null || launchIntent.resolveActivity(packageManager) == null) {
                    continue;
                }
                BasicPackageInfo basicPackageInfo = BasicPackageInfo.fromApplicationInfo(getApplicationContext(), packageInfo.applicationInfo);
                if (basicPackageInfo == null) {
                    continue;
                }
                // Installed apps are keyed by the original package name derived from their
                // PackageInfo, so an app and its copies installed under other names can share one
                // family.
                String originalName = NemuClonerApi.getOriginalPackageName(packageInfo);
                ArrayList<BasicPackageInfo> appFamily = installedApps.get(originalName);
                if (appFamily == null) {
                    // pre-allocated for a full row
                    appFamily = new ArrayList<>(SPAN);
                }
                appFamily.add(basicPackageInfo);
                installedApps.put(originalName, appFamily);
            }
        }
        // Hidden packages are keyed by their own package name, which puts each one in the family
        // of the installed app with that name, or in a new family if there is none.
        List<HiddenPackageInfo> hiddenPackageInfoList = multiAppManager.getAllApps(false);
        for (int i = 0; i < hiddenPackageInfoList.size(); ++i) {
            BasicPackageInfo basicPackageInfo = BasicPackageInfo.fromHiddenPackageInfo(getApplicationContext(), hiddenPackageInfoList.get(i));
            if (basicPackageInfo == null) {
                continue;
            }
            // A map entry is created only together with its first element, so every family in the
            // map holds at least one app. The get(0) calls in the comparator below rely on this.
            ArrayList<BasicPackageInfo> appFamily = installedApps.get(basicPackageInfo.getPackageName());
            if (appFamily == null) {
                appFamily = new ArrayList<>(SPAN);
            }
            appFamily.add(basicPackageInfo);
            installedApps.put(basicPackageInfo.getPackageName(), appFamily);
        }
        // Members are ordered by BasicPackageInfo's natural order before the families are compared
        // by their first members.
        for (ArrayList<BasicPackageInfo> appFamily : installedApps.values()) {
            Collections.sort(appFamily);
        }
        ArrayList<ArrayList<BasicPackageInfo>> installedAppFamilies = new ArrayList<>(installedApps.values());
        // sort by family size (decreasingly), then by the first app
        Collections.sort(installedAppFamilies, new Comparator<ArrayList<BasicPackageInfo>>() {
            @Override
            public int compare(ArrayList<BasicPackageInfo> o1, ArrayList<BasicPackageInfo> o2) {
                // Comparing sizes and negating the result puts larger families first. Families of
                // sizes 1, 3 and 2 come out as 3, 2, 1, and ties are broken by comparing each
                // family's first app.
                int result = Integer.compare(o1.size(), o2.size());
                if (result != 0) {
                    return -result;
                }
                return o1.get(0).compareTo(o2.get(0));
            }
        });
        return installedAppFamilies;
    }

    /**
     * Set in populateList and used by smoothScrollListTo to read which rows are visible.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Animates the list so row insertPos becomes visible, optionally glowing it afterwards. Every
     * row is assumed to have the height of the first child.
     */
    private void smoothScrollListTo(final int insertPos, final boolean highlight) {
        if (binding.list.getChildCount() == 0) {
            return;
        }
        // Stopping any fling first keeps the measured child positions valid while the offset is
        // computed.
        binding.list.stopScroll();
        View firstChild = binding.list.getChildAt(0);
        // A first child with zero height means layout has not happened yet, and offsets cannot be
        // derived from it.
        final int height = firstChild.getHeight();
        if (height <= 0) {
            return;
        }
        // If the target row is already fully on screen, nothing scrolls and no glow is shown.
        int firstAllVisiblePos = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int lastAllVisiblePos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        if (insertPos >= firstAllVisiblePos && insertPos <= lastAllVisiblePos) {
            return;
        }
        // minTop is the topmost child top, usually zero or negative. maxBottom is how far the
        // lowest child extends past the list's bottom edge.
        int minTop = Integer.MAX_VALUE;
        int maxBottom = -1;
        int top;
        int bottom;
        final int totalOffset;
        int listHeight = binding.list.getHeight();
        for (int i = 0; i < binding.list.getChildCount(); ++i) {
            View child = binding.list.getChildAt(i);
            top = child.getTop();
            if (top < minTop) {
                minTop = top;
            }
            bottom = child.getBottom() - listHeight;
            if (bottom > maxBottom) {
                maxBottom = bottom;
            }
        }
        // The target is above the fully visible range, so the list scrolls up by a negative
        // offset. Example: minTop = -30, first visible row 4, target row 1, height 200 gives -30 +
        // (1-4)*200 = -630 px.
        if (insertPos < firstAllVisiblePos) {
            int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            totalOffset = minTop + (insertPos - firstPos) * height;
        } else {
            // The target is below the visible range. Example: maxBottom = 50, last visible row 6,
            // target row 9, height 200 gives 50 + 3*200 = 650 px.
            totalOffset = maxBottom + (insertPos - linearLayoutManager.findLastVisibleItemPosition()) * height;
        }
        // A one-element array lets the listeners update the running total. scrollBy takes a delta,
        // so each frame scrolls by the target minus what has already been applied.
        final int[] scrolled = {0};
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction already includes the accelerate-decelerate curve, so the
                // offset eases in and out over the 500 ms.
                int targetOffset = (int) (totalOffset * animation.getAnimatedFraction());
                binding.list.scrollBy(0, targetOffset - scrolled[0]);
                scrolled[0] = targetOffset;
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The last frame may stop short of the full offset, so the remainder is applied
                // here to land exactly on the target.
                binding.list.scrollBy(0, totalOffset - scrolled[0]);
                if (!highlight) {
                    return;
                }
                // The row is looked up after scrolling has finished. It can still be absent, for
                // example if the list changed meanwhile, and then no glow is shown.
                AppFamilyViewHolder holder = (AppFamilyViewHolder) binding.list.findViewHolderForAdapterPosition(insertPos);
                if (holder == null) {
                    return;
                }
                holder.glow();
            }
        });
        valueAnimator.start();
    }

    /**
     * The outer adapter: one family per position, plus a footer row after the last family when
     * updatePackages dropped any family.
     */
    private final class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int TYPE_APP_FAMILY = 0;
        private final int TYPE_FOOTER = 1;
        private ArrayList<ArrayList<BasicPackageInfo>> packageInfos;
        private RecyclerView mRecyclerView;

        /**
         * True when at least one family was dropped by BlackList. It decides whether getItemCount
         * adds the footer row.
         */
        private boolean filtered = false;

        AppsAdapter(RecyclerView recyclerView, ArrayList<ArrayList<BasicPackageInfo>> packageInfos) {
            super();
            mRecyclerView = recyclerView;
            updatePackages(packageInfos);
        }

        /**
         * Rebuilds the visible family list from the full one, dropping families whose first app's
         * package name BlackList filters. It then updates the empty view and rebinds every row.
         */
        void updatePackages(ArrayList<ArrayList<BasicPackageInfo>> packageInfos) {
            this.packageInfos = new ArrayList<>(packageInfos.size());
            BlackList blackList = BlackList.get();
            filtered = false;
            for (ArrayList<BasicPackageInfo> packageInfo : packageInfos) {
                // Only the first member's name is checked, so one filtered first member hides the
                // whole family.
                if (blackList.shouldFilter(packageInfo.get(0).getPackageName())) {
                    filtered = true;
                    continue;
                }
                this.packageInfos.add(packageInfo);
            }
            // The empty state reflects the families that remain after filtering, not the input
            // size.
            ClonerActivity.this.updateEmptyState(this.packageInfos.size() == 0);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_APP_FAMILY) {
                ItemAppFamilyBinding itemBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                        R.layout.item_app_family, parent, false);
                return new AppFamilyViewHolder(itemBinding);
            }
            HighContrastTextView textView = (HighContrastTextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_footer, parent, false);
            return new FooterViewHolder(textView);
        }

        @Override
        public int getItemViewType(int position) {
            // Position packageInfos.size() is the footer slot. With 4 families, positions 0 to 3
            // are families and position 4 is the footer.
            return position == packageInfos.size() ? TYPE_FOOTER : TYPE_APP_FAMILY;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_APP_FAMILY) {
                ((AppFamilyViewHolder) holder).populate(packageInfos.get(position), position);
            } else {
                ((FooterViewHolder) holder).populate(position);
            }
        }

        /**
         * An empty list shows no footer even when families were filtered, so the empty view stands
         * alone. With 4 families and filtered set, the count is 5.
         */
        @Override
        public int getItemCount() {
            int count = packageInfos.size();
            if (count == 0) {
                return 0;
            } else {
                return count + (filtered ? 1 : 0);
            }
        }

        /**
         * Drops the first family that has become empty. AppFamilyAdapter.remove has already
         * emptied it through the shared list reference.
         */
        void notifyAppFamilyRemoved() {
            for (int i = 0; i < packageInfos.size(); ++i) {
                ArrayList<BasicPackageInfo> appFamily = packageInfos.get(i);
                if (appFamily.size() == 0) {
                    packageInfos.remove(i);
                    // Only one family is removed per call, matching the single family that remove
                    // just emptied.
                    notifyItemRemoved(i);
                    ClonerActivity.this.updateEmptyState(packageInfos.size() == 0);
                    return;
                }
            }
        }

        /**
         * Matches a family by its first member's package name only. The first non-empty match
         * wins, and null means no match.
         */
        ArrayList<BasicPackageInfo> getAppFamily(String packageName) {
            for (int i = 0, packageInfosSize = packageInfos.size(); i < packageInfosSize; ++i) {
                ArrayList<BasicPackageInfo> appFamily = packageInfos.get(i);
                if (appFamily != null && !appFamily.isEmpty() && packageName.equals(appFamily.get(0).getPackageName())) {
                    return appFamily;
                }
            }
            return null;
        }

        /**
         * Refreshes the on-screen grid whose list is the same object as changedList, compared by
         * reference. If that family's row is not attached, nothing is notified here.
         */
        void notifyAppFamilyChanged(ArrayList<BasicPackageInfo> changedList) {
            for (int i = 0, childCount = mRecyclerView.getChildCount(); i < childCount; i++) {
                final View childView = mRecyclerView.getChildAt(i);
                final RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(childView);
                if (holder instanceof AppFamilyViewHolder) {
                    AppFamilyAdapter appFamilyAdapter = ((AppFamilyViewHolder) holder).getAdapter();
                    // Reference equality works because replaceApps stores the family list itself,
                    // not a copy.
                    if (changedList == appFamilyAdapter.getApps()) {
                        appFamilyAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The footer row is sized like a family row and takes the colour for its position's parity, so
     * the stripe pattern continues.
     */
    private final class FooterViewHolder extends RecyclerView.ViewHolder {
        private HighContrastTextView textView;

        FooterViewHolder(HighContrastTextView itemView) {
            super(itemView);
            textView = itemView;
            // The height comes from getAppFamilyHeight, so the footer always matches a scaled
            // family row.
            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            layoutParams.height = getAppFamilyHeight();
            textView.setLayoutParams(layoutParams);
        }

        void populate(int position) {
            int backgroundColor;
            if ((position & 1) == 0) {
                backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.list_item_even);
            } else {
                backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.list_item_odd);
            }
            textView.setBackgroundColor(backgroundColor);
            textView.setBgColor(backgroundColor);
        }
    }

    /**
     * Activity-wide clone state shared by every cell holder. cloning is set when a clone starts
     * and cleared in the installation result, so a second clone is refused until then.
     */
    private boolean cloning;
    /**
     * Compared in the clone animation's wait condition, so a wait ends when this no longer names
     * the package being animated.
     */
    private String cloningPackageName;
    /**
     * Set when a clone starts and cleared once the show animation has finished.
     */
    private String animatingPackageName;

    /**
     * One outer row: a SPAN-column grid of cells with its own AppFamilyAdapter, created once per
     * holder and given a new family on each bind.
     */
    private final class AppFamilyViewHolder extends RecyclerView.ViewHolder {
        private ItemAppFamilyBinding appFamilyBinding;
        private AppFamilyAdapter adapter;

        public AppFamilyAdapter getAdapter() {
            return adapter;
        }

        AppFamilyViewHolder(ItemAppFamilyBinding appFamilyBinding) {
            super(appFamilyBinding.getRoot());
            this.appFamilyBinding = appFamilyBinding;
            this.adapter = new AppFamilyAdapter(SPAN);
            // Each row's grid keeps its own adapter for the holder's whole life. Rebinding only
            // swaps the family list it points to.
            this.appFamilyBinding.apps.setAdapter(this.adapter);
            GridLayoutManager layoutManager = new GridLayoutManager(appFamilyBinding.getRoot().getContext(),
                    SPAN, LinearLayoutManager.VERTICAL, false);
            this.appFamilyBinding.apps.setLayoutManager(layoutManager);
            ViewGroup.LayoutParams layoutParams = this.appFamilyBinding.getRoot().getLayoutParams();
            layoutParams.height = getAppFamilyHeight();
            appFamilyBinding.getRoot().setLayoutParams(layoutParams);
        }

        /**
         * The background colour alternates by position parity, and the same colour is passed to
         * the cells so their labels can use it.
         */
        void populate(ArrayList<BasicPackageInfo> appFamily, int position) {
            int backgroundColor;
            if ((position & 1) == 0) {
                backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.list_item_even);
            } else {
                backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.list_item_odd);
            }
            appFamilyBinding.getRoot().setBackgroundColor(backgroundColor);
            adapter.replaceApps(appFamily, backgroundColor);
        }

        /**
         * Flashes the row with the accent colour three times over 700 ms. The background is
         * cleared at the end and on cancel, and the next bind sets the stripe colour again.
         */
        void glow() {
            final View rootView = appFamilyBinding.getRoot();
            rootView.setBackground(null);
            // Marking the view as having transient state keeps RecyclerView from recycling it
            // while the flash animates its background.
            rootView.setHasTransientState(true);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            int accentColor = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
            final int accentColorRGB = accentColor & 0xffffff;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    // The interpolated fraction becomes the alpha byte. At the 0.4 peak that is
                    // (int)(255*0.4) = 102, above the accent's RGB.
                    rootView.setBackgroundColor(((int) (0xff * fraction)) << 24 | accentColorRGB);
                }
            });
            valueAnimator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    // (1 - cos(2*PI*3*t))/2 scaled to [0, 0.4] starts at 0, peaks at 0.4 when t =
                    // 1/6, and returns to 0 at t = 1/3, giving three pulses. clamp keeps the value
                    // within [0, 1].
                    float start = 0;
                    float end = 0.4f;
                    int repeat = 3;
                    // pulses `repeat` times between start and end.
                    return clamp((-(float) Math.cos(input * Math.PI * 2 * repeat) + 1) / 2 * (end - start) + start, 0, 1);
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rootView.setBackground(null);
                    rootView.setHasTransientState(false);
                }

                // A cancel goes through the same cleanup as the end, so transient state is always
                // released.
                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }
            });
            valueAnimator.setDuration(700);
            valueAnimator.start();
        }

        /**
         * Returns max when v is at or above max, v when it lies within [min, max), and min
         * otherwise.
         */
        private float clamp(float v, float min, float max) {
            if (v >= max) {
                return max;
            }
            if (v >= min) {
                return v;
            }
            return min;
        }
    }

    /**
     * Drives one family's grid. Every grid always has span cells: app cells first, then one
     * clone-button cell, then blank cells.
     */
    private class AppFamilyAdapter extends RecyclerView.Adapter<AppViewHolder> {
        private ArrayList<BasicPackageInfo> apps;
        private int bgColor;
        private int span;

        AppFamilyAdapter(int span) {
            this.span = span;
        }

        /**
         * apps is kept by reference, so changes made here through insert or remove also change the
         * family held by AppsAdapter.
         */
        void replaceApps(ArrayList<BasicPackageInfo> apps, int bgColor) {
            updateEmptyState(apps.size() == 0);
            this.apps = apps;
            this.bgColor = bgColor;
            notifyDataSetChanged();
        }

        public ArrayList<BasicPackageInfo> getApps() {
            return apps;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemAppBinding itemAppBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                    R.layout.item_app, parent, false);
            return new AppViewHolder(itemAppBinding);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            // Example with 2 apps and span 5: cells 0 and 1 show apps, cell 2 shows the clone
            // button, and cells 3 and 4 are blank. With 5 apps there is no clone cell.
            if (position < apps.size()) {
                holder.populateApp(apps.get(position), bgColor);
            } else if (position == apps.size()) {
                holder.populateClone(apps);
            } else {
                holder.populateEmpty();
            }
        }

        /**
         * The count is fixed at span whatever the family size, so the grid never grows or shrinks
         * and cell changes are reported as item changes.
         */
        @Override
        public int getItemCount() {
            return span;
        }

        /**
         * Appends a new member to the end of the family. notifyInserted refreshes the new cell,
         * and the following cell is refreshed when there is room so it becomes the clone button.
         */
        void insert(BasicPackageInfo basicPackageInfo, boolean notifyInserted) {
            int insertPos = apps.size();
            apps.add(insertPos, basicPackageInfo);
            // feedInstalledAppToList passes false because the cell at insertPos is animating and
            // populates itself when its fade ends.
            if (notifyInserted) {
                notifyItemChanged(insertPos);
            }
            // Example: 2 apps, insert at 2, size becomes 3. Cell 3 is rebound and now shows the
            // clone button. When the family fills all SPAN cells there is no following cell to
            // refresh.
            if (apps.size() < SPAN) {
                notifyItemChanged(insertPos + 1);
            }
        }

        /**
         * Removes the member matching both package name and user id. Nothing happens if no member
         * matches.
         */
        void remove(String packageName, int userId) {
            for (int i = 0; i < apps.size(); ++i) {
                if (apps.get(i).getPackageName().equals(packageName) && apps.get(i).getUserId() == userId) {
                    // Removing the last member leaves an empty list, and
                    // AppsAdapter.notifyAppFamilyRemoved looks for exactly that to drop the row.
                    if (apps.size() <= 1) {
                        apps.remove(i);
                        // the family became empty, let the list drop it.
                        ((AppsAdapter) binding.list.getAdapter()).notifyAppFamilyRemoved();
                    } else {
                        apps.remove(i);
                        notifyItemRemoved(i);
                        // A removal is paired with an insert at the last cell so the notified
                        // changes add up to the fixed count of span cells.
                        notifyItemInserted(getItemCount() - 1);
                        // When the first remaining member has a nonzero clone id, the cell after
                        // the last app is refreshed. populateClone renders such a cell blank
                        // rather than as a clone button.
                        if (NemuClonerApi.getPackageCloneId(apps.get(0).getPackageName()) != 0) {
                            notifyItemChanged(apps.size());
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * One grid cell that can show an app, the clone button or nothing. packageName, userId and
     * packages describe whatever the cell last showed and are read by its listeners.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        private ItemAppBinding itemAppBinding;
        @Nullable
        private String packageName;
        @Nullable
        private ArrayList<BasicPackageInfo> packages;
        private int userId;

        /**
         * Alpha used for the faded icon under the clone button. The clone animation starts from it
         * and falls back to it when installation fails.
         */
        private final float cloneBackgroundIconAlpha = 0.3f;

        /**
         * Every size is scaled by the same icon scale: cell height, label height, icon size and
         * top margin for both the icon and the clone overlay.
         */
        AppViewHolder(ItemAppBinding itemAppBinding) {
            super(itemAppBinding.root);
            this.itemAppBinding = itemAppBinding;
            Context context = itemAppBinding.root.getContext();
            int iconSize = DeviceProfile.getLauncherIconSize(context);
            ViewGroup.LayoutParams layoutParams = itemAppBinding.getRoot().getLayoutParams();
            layoutParams.height = getAppFamilyHeight();
            itemAppBinding.getRoot().setLayoutParams(layoutParams);

            itemAppBinding.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceProfile.getLauncherIconTextSize(context));
            layoutParams = itemAppBinding.label.getLayoutParams();
            layoutParams.height = getAppLabelHeight();
            itemAppBinding.label.setLayoutParams(layoutParams);

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemAppBinding.icon.getLayoutParams();
            marginLayoutParams.width = iconSize;
            marginLayoutParams.height = iconSize;
            marginLayoutParams.topMargin = getAppIconMarginTop();
            itemAppBinding.icon.setLayoutParams(marginLayoutParams);

            marginLayoutParams = (ViewGroup.MarginLayoutParams) itemAppBinding.iconClone.getLayoutParams();
            marginLayoutParams.width = iconSize;
            marginLayoutParams.height = iconSize;
            marginLayoutParams.topMargin = getAppIconMarginTop();
            itemAppBinding.iconClone.setLayoutParams(marginLayoutParams);
        }

        /**
         * Resets everything a recycled cell may carry from the clone-button state: running
         * animations, alpha, touch listener and the visible overlay.
         */
        void populateApp(BasicPackageInfo packageInfo, int bgColor) {
            itemAppBinding.label.setText(packageInfo.label);
            itemAppBinding.label.setBgColor(bgColor);

            itemAppBinding.icon.setVisibility(View.VISIBLE);
            itemAppBinding.icon.animate().cancel();
            itemAppBinding.icon.setImageBitmap(packageInfo.icon);
            itemAppBinding.icon.setAlpha(1f);
            // The clone touch listener is removed so taps reach the launch click listener.
            itemAppBinding.icon.setOnTouchListener(null);
            itemAppBinding.icon.setOnClickListener(onLaunchListener);
            itemAppBinding.iconClone.setVisibility(View.GONE);

            itemAppBinding.icon.setOnLongClickListener(onUninstallClickListener);

            this.packageName = packageInfo.getPackageName();
            this.userId = packageInfo.getUserId();
        }

        /**
         * Shows the clone button over a faded, rounded copy of the family's first icon. When that
         * first app has a nonzero clone id, the cell is blanked instead.
         */
        void populateClone(ArrayList<BasicPackageInfo> packages) {
            if (packages.size() > 0 && NemuClonerApi.getPackageCloneId(packages.get(0).getPackageName()) != 0) {
                populateEmpty();
                return;
            }
            itemAppBinding.label.setText("");
            itemAppBinding.icon.animate().cancel();
            itemAppBinding.icon.setVisibility(View.VISIBLE);
            if (packages.size() > 0) {
                Resources res = getResources();
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, packages.get(0).icon);
                // The corner radius is the frame radius plus half the frame stroke, so the rounded
                // icon reaches the middle of the drawn frame.
                int cornerRadius = res.getDimensionPixelSize(R.dimen.app_clone_button_frame_corner_radius);
                cornerRadius += res.getDimensionPixelSize(R.dimen.app_clone_button_frame_stroke) / 2;
                roundedBitmapDrawable.setCornerRadius(cornerRadius);
                itemAppBinding.icon.setImageDrawable(roundedBitmapDrawable);
            }
            itemAppBinding.icon.setAlpha(cloneBackgroundIconAlpha);
            itemAppBinding.icon.setOnClickListener(null);
            itemAppBinding.icon.setOnLongClickListener(null);
            // Clone taps go through onCloneTouchListener, which dims the overlay on press and
            // detects the tap itself. Click and long-click are cleared.
            itemAppBinding.icon.setOnTouchListener(onCloneTouchListener);

            itemAppBinding.iconClone.animate().cancel();
            itemAppBinding.iconClone.setVisibility(View.VISIBLE);
            // The overlay drawable is built once per holder and kept across rebinds, because only
            // a null drawable triggers creating it.
            if (itemAppBinding.iconClone.getDrawable() == null) {
                CloneDrawable cloneDrawable = CloneDrawable.getForNemu(itemAppBinding.root.getContext());
                cloneDrawable.setTextSize(getScaledDimension(getResources().getDimensionPixelSize(R.dimen.app_clone_button_text_size)));
                itemAppBinding.iconClone.setImageDrawable(cloneDrawable);
            }
            itemAppBinding.iconClone.setAlpha(1f);
            this.packages = packages;
        }

        /**
         * Hides both images and drops every listener, so a blank cell ignores all input.
         */
        void populateEmpty() {
            itemAppBinding.label.setText("");
            itemAppBinding.icon.setVisibility(View.GONE);
            itemAppBinding.icon.setOnClickListener(null);
            itemAppBinding.icon.setOnTouchListener(null);
            itemAppBinding.icon.setOnLongClickListener(null);
            itemAppBinding.iconClone.setVisibility(View.GONE);
        }

        /**
         * Stores the newly installed package and user for feedInstalledAppToList. A null
         * packageName afterwards means the install did not succeed.
         */
        private void notifyFeedInstalledAppToList(String packageName, int userId) {
            this.packageName = packageName;
            this.userId = userId;
        }

        /**
         * Called when the clone show animation ends. It builds the new member from the stored
         * package and user, appends it to this grid, and fades its label in before showing it as a
         * normal app cell.
         */
        private void feedInstalledAppToList() {
            if (packageName == null) {
                return;
            }
            HiddenPackageInfo hiddenPackageInfo = HiddenPackageInfo.createHiddenPackageInfo(ClonerActivity.this, packageName, userId);
            if (hiddenPackageInfo == null) {
                return;
            }
            final BasicPackageInfo basicPackageInfo = BasicPackageInfo.fromHiddenPackageInfo(getApplicationContext(), hiddenPackageInfo);
            if (basicPackageInfo == null) {
                return;
            }
            // The cell's parent is the family grid. If the cell has been detached meanwhile,
            // nothing is inserted.
            RecyclerView appFamily = (RecyclerView) itemAppBinding.root.getParent();
            if (appFamily == null) {
                return;
            }
            final AppFamilyAdapter adapter = (AppFamilyAdapter) appFamily.getAdapter();
            // The new member lands at apps.size(), which is this very cell's position, because
            // this cell was the clone-button cell right after the last app.
            adapter.insert(basicPackageInfo, false);
            itemAppBinding.label.setText(basicPackageInfo.label);
            // The label starts transparent and fades in over 160 ms. populateApp then turns the
            // cell into a normal app cell.
            itemAppBinding.label.setAlpha(0);
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    populateApp(basicPackageInfo, adapter.bgColor);
                }
            };
            itemAppBinding.label.animate().alpha(1f).setDuration(160).setListener(listener).start();
        }

        /**
         * User 0 apps start through the package manager's launch intent, and apps of any other
         * user start through multiAppManager.
         */
        private View.OnClickListener onLaunchListener = new OnBouncelessClickListener() {
            @Override
            protected void onBouncelessClick(View v) {
                if (packageName == null) {
                    return;
                }
                // A null packageName, as happens after a failed install, makes the click a no-op.
                if (userId == 0) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(intent);
                } else {
                    multiAppManager.launchAppAsUser(packageName, userId);
                }
            }
        };

        /**
         * Starts cloning the family's first member from its own user, then animates the cell while
         * the install runs.
         */
        private View.OnClickListener onCloneClickListener = new OnBouncelessClickListener() {
            @Override
            protected void onBouncelessClick(View v) {
                // Only one clone can run in the whole activity, and the flag stays set until the
                // installation result clears it.
                if (cloning) {
                    return;
                }
                cloning = true;
                final String packageName = packages.get(0).getPackageName();
                final int userId = packages.get(0).getUserId();
                cloningPackageName = packageName;
                animatingPackageName = cloningPackageName;
                if (NemuClonerApi.getPackageCloneId(packageName) != 0) {
                    return;
                }
                // The install call and the animation start together. The animation waits at its
                // midpoint until the result handler clears cloning.
                multiAppManager.addAppFromUser(packageName, userId, onPackageInstallationResult);
                startCloneAnimation(packageName);
            }
        };

        /**
         * Runs in two phases. The icon rises from 0.3 to 0.618 alpha over 500 ms while the overlay
         * fades out, then the animation waits for the install result and finishes at alpha 1 on
         * success or 0.3 on failure.
         */
        private void startCloneAnimation(final String currentPackageName) {
            // Ease-out curve 1 - (1 - t)^1.3, used for the first rise.
            final TimeInterpolator halfInterpolator = new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    return 1 - (float) Math.pow(1 - input, 1.3f);
                }
            };
            // The same ease-out form with a different exponent, used for the final phase.
            final TimeInterpolator fullInterpolator = new TimeInterpolator() {
                @Override
                public float getInterpolation(float input) {
                    return 1 - (float) Math.pow(1 - input, 1.0515705f);
                }
            };

            final Runnable startShowAnimation = new Runnable() {
                @Override
                public void run() {
                    float finalAlpha = 1;
                    // The result handler sets packageName only after a successful install, so null
                    // here means failure.
                    if (packageName == null) {
                        // installation failed, restore the clone button alpha.
                        finalAlpha = cloneBackgroundIconAlpha;
                    }
                    itemAppBinding.icon.animate().alpha(finalAlpha).setDuration(250).setInterpolator(fullInterpolator)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    feedInstalledAppToList();
                                    animatingPackageName = null;
                                }
                            }).start();
                }
            };
            // The icon starts from the faded clone-background alpha whatever alpha it had before.
            itemAppBinding.icon.setAlpha(cloneBackgroundIconAlpha);
            itemAppBinding.icon.animate().alpha(.618f).setDuration(500).setInterpolator(halfInterpolator)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // checkIfDone and onDone are handed to TimeUtil.WaitTill. The show
                            // phase runs from onDone.
                            new TimeUtil.WaitTill(50, 1000_000) {
                                @Override
                                public boolean checkIfDone() {
                                    // The wait ends when the result handler has cleared cloning,
                                    // or when cloningPackageName names a different package than
                                    // the one this animation started for.
                                    return !cloning || !cloningPackageName.equals(currentPackageName);
                                }

                                @Override
                                public void onDone() {
                                    startShowAnimation.run();
                                }
                            };
                        }
                    }).start();
            // The clone overlay fades out over the list item animator's add duration.
            itemAppBinding.iconClone.animate().alpha(0).setInterpolator(new AccelerateInterpolator())
                    .setDuration(binding.list.getItemAnimator().getAddDuration())
                    .setListener(null).start();
        }

        /**
         * Handles the install result on the cell's view queue. The clone flags are cleared first
         * so the waiting animation is released even when the activity is finishing.
         */
        private OnPackageInstallationResult onPackageInstallationResult = new OnPackageInstallationResult() {
            @Override
            public void onInstallationResult(final int returnCode, final String packageName, final int userId) {
                itemAppBinding.root.post(new Runnable() {
                    @Override
                    public void run() {
                        cloning = false;
                        cloningPackageName = null;
                        // packageName is cleared before the result is checked, so a failed install
                        // leaves it null and the show animation restores the faded alpha.
                        AppViewHolder.this.packageName = null;
                        if (isFinishing()) {
                            return;
                        }
                        // Any code other than INSTALL_SUCCEEDED shows a toast and restores the
                        // clone button.
                        if (returnCode != OnPackageInstallationResult.INSTALL_SUCCEEDED) {
                            showToastIfFailed(returnCode);
                            populateClone(packages);
                            return;
                        }
                        // On success the clone touch and click listeners are removed so the cell
                        // stays inert until feedInstalledAppToList runs populateApp.
                        itemAppBinding.icon.setOnClickListener(null);
                        itemAppBinding.icon.setOnTouchListener(null);
                        notifyFeedInstalledAppToList(packageName, userId);
                    }
                });
            }

            // Shows the API's translated text for a non-success installation code as a long toast.
            private void showToastIfFailed(int returnCode) {
                longToast(NemuClonerApi.translateInstallationResultCode(getApplicationContext(), returnCode));
            }
        };

        private void shortToast(CharSequence msg) {
            Toast.makeText(itemAppBinding.root.getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        private void longToast(CharSequence msg) {
            Toast.makeText(itemAppBinding.root.getContext(), msg, Toast.LENGTH_LONG).show();
        }

        /**
         * Detects taps on the clone button itself. It dims the overlay on press and fires the
         * clone click only when the finger lifts close to where it went down.
         */
        private View.OnTouchListener onCloneTouchListener = new View.OnTouchListener() {
            // short tap = click.
            private float downX;
            private float downY;
            // The system touch slop scaled for this display. Movement smaller than this on both
            // axes still counts as a tap.
            private final int TAP_SLOP = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Every action is consumed, including moves, so the whole gesture stays with this
                // cell.
                if (action == MotionEvent.ACTION_DOWN) {
                    return handleActionDown(event);
                } else if (action == MotionEvent.ACTION_UP) {
                    return handleActionUp(v, event);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    return handleActionCancel();
                }
                return true;
            }

            // While a clone is running the press is consumed without recording coordinates or
            // dimming the overlay.
            private boolean handleActionDown(MotionEvent event) {
                if (cloning) {
                    return true;
                }
                downX = event.getX();
                downY = event.getY();
                // Dimming the overlay to 0.5 gives pressed feedback. Up and cancel restore it to
                // 1.
                itemAppBinding.iconClone.setAlpha(0.5f);
                return true;
            }

            // A release during a running clone only restores the overlay. A tap cannot start a
            // second clone here.
            private boolean handleActionUp(View v, MotionEvent event) {
                if (cloning) {
                    resetIcon();
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                // Both axes must move less than the slop. With a slop of 16 px, a move of (10, 5)
                // triggers the clone click while a move of (20, 0) only resets the overlay.
                if (Math.abs(x - downX) < TAP_SLOP && Math.abs(y - downY) < TAP_SLOP) {
                    onCloneClickListener.onClick(v);
                } else {
                    resetIcon();
                }
                return true;
            }

            private void resetIcon() {
                itemAppBinding.iconClone.setAlpha(1f);
            }

            private boolean handleActionCancel() {
                resetIcon();
                return true;
            }
        };

        /**
         * A long press on an app cell deletes that app. A package whose clone id is nonzero is
         * uninstalled through the cloner API, and a non-zero user is deleted through
         * multiAppManager.
         */
        private View.OnLongClickListener onUninstallClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false while a delete is pending leaves the long press unconsumed.
                if (removingPackages.contains(packageName)) {
                    return false;
                }
                // Only this branch adds the package to removingPackages. The multiAppManager
                // branch does not mark it.
                if (NemuClonerApi.getPackageCloneId(packageName) != 0) {
                    NemuClonerApi.uninstall(itemAppBinding.root.getContext(), packageName, onPackageDeleteResult);
                    removingPackages.add(packageName);
                } else {
                    if (userId != 0) {
                        multiAppManager.deleteAppAsUser(packageName, userId, onPackageDeleteResult);
                    }
                }
                return true;
            }
        };

        /**
         * The delete result is first moved onto the UI thread, then posted once more to the cell's
         * view before the grid is changed.
         */
        private OnPackageDeleteResult onPackageDeleteResult = new OnPackageDeleteResult() {
            @Override
            public void onUninstallResult(final int returnCode, final int userId) {
                // The callback's userId is ignored. Removal below uses this holder's current
                // packageName and userId.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onResult(returnCode);
                    }
                });
            }

            // isFinishing is checked both before posting and inside the posted runnable, because
            // the activity can start finishing between the two.
            private void onResult(final int returnCode) {
                if (isFinishing()) {
                    return;
                }
                itemAppBinding.root.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        showToast(returnCode);
                        // A failed delete removes the pending mark so the user can long-press
                        // again.
                        if (returnCode != OnPackageDeleteResult.DELETE_SUCCEEDED) {
                            // failed
                            removingPackages.remove(packageName);
                            return;
                        }
                        // The cell's parent grid adapter removes the member. When it was the last
                        // one, the whole family row is dropped.
                        RecyclerView recyclerView = (RecyclerView) itemAppBinding.root.getParent();
                        AppFamilyAdapter adapter = (AppFamilyAdapter) recyclerView.getAdapter();
                        adapter.remove(packageName, userId);
                        // The pending mark is cleared one post later, so it still holds while the
                        // removal notifications are being processed.
                        itemAppBinding.root.post(new Runnable() {
                            @Override
                            public void run() {
                                removingPackages.remove(packageName);
                            }
                        });
                    }
                });
            }

            // Only failures are reported. Success needs no toast because the cell disappears.
            private void showToast(int returnCode) {
                if (returnCode == OnPackageDeleteResult.DELETE_SUCCEEDED) {
                    return;
                }
                shortToast(NemuClonerApi.translateDeletionResultCode(getApplicationContext(), returnCode));
            }
        };
    }

    /**
     * Shows either the list or the empty view, never both.
     */
    private void updateEmptyState(boolean empty) {
        binding.list.setVisibility(empty ? View.GONE : View.VISIBLE);
        binding.empty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * On every resume after the first, the families are rebuilt from the package manager and
     * multiAppManager, so changes made while the activity was in the background appear.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (everResumed) {
            AppsAdapter adapter = (AppsAdapter) binding.list.getAdapter();
            adapter.updatePackages(getAllApps());
        }
        everResumed = true;
    }

    /**
     * Zero means not yet computed. getIconScale fills it on first use.
     */
    private float iconScale;

    /**
     * Ratio of the launcher icon size to this app's icon dimension. For example, 144 px over 96 px
     * gives 1.5.
     */
    private float getIconScale() {
        if (iconScale == 0) {
            iconScale = ((float) DeviceProfile.getLauncherIconSize(this)) / getResources().getDimensionPixelSize(R.dimen.app_icon_size);
        }
        return iconScale;
    }

    /**
     * Cached row and cell height. Zero means not yet computed, so a real result of 0 would be
     * recomputed on every call. The same holds for the two caches below.
     */
    private int appFamilyHeight = 0;

    private int getAppFamilyHeight() {
        if (appFamilyHeight == 0) {
            int originalHeight = getResources().getDimensionPixelSize(R.dimen.app_block_height);
            appFamilyHeight = getScaledDimension(originalHeight);
        }
        return appFamilyHeight;
    }

    private int appLabelHeight = 0;

    private int getAppLabelHeight() {
        if (appLabelHeight == 0) {
            int originalHeight = getResources().getDimensionPixelSize(R.dimen.app_label_height);
            appLabelHeight = getScaledDimension(originalHeight);
        }
        return appLabelHeight;
    }

    private int appIconMarginTop = 0;

    private int getAppIconMarginTop() {
        if (appIconMarginTop == 0) {
            int originalSize = getResources().getDimensionPixelSize(R.dimen.app_icon_top);
            appIconMarginTop = getScaledDimension(originalSize);
        }
        return appIconMarginTop;
    }

    /**
     * Scales by the icon ratio and rounds half up. With scale 1.5 and 75 px, 112.5 + 0.5 truncates
     * to 113.
     */
    private int getScaledDimension(int originalDimension) {
        return (int) (0.5 + getIconScale() * originalDimension);
    }

    /**
     * Handles a clone broadcast by adding the new member to the family that shares its package
     * name, if that family is listed and has no member for this user yet.
     */
    private void populateAppFamily(RecyclerView list, String packageName, int userId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (!(adapter instanceof AppsAdapter)) {
            return;
        }
        ArrayList<BasicPackageInfo> appFamily = ((AppsAdapter) adapter).getAppFamily(packageName);
        if (appFamily == null) {
            return;
        }
        // A member with this user id is already present, for example when it was inserted earlier,
        // so nothing is added twice.
        for (BasicPackageInfo info : appFamily) {
            if (info.getUserId() == userId) {
                return;
            }
        }
        // Looks up the hidden package matching both name and user. If none is found, nothing
        // changes.
        List<HiddenPackageInfo> infoList = multiAppManager.getAllApps(false);
        HiddenPackageInfo toAdd = null;
        for (HiddenPackageInfo info : infoList) {
            if (packageName.equals(info.getPackageName()) && userId == info.getUserId()) {
                toAdd = info;
                break;
            }
        }
        if (toAdd != null) {
            BasicPackageInfo basicPackageInfo = BasicPackageInfo.fromHiddenPackageInfo(getApplicationContext(), toAdd);
            if (basicPackageInfo == null) {
                return;
            }
            // ArrayList.add always returns true, so the on-screen grid, if any, is always told to
            // rebind after the append.
            if (appFamily.add(basicPackageInfo)) {
                ((AppsAdapter) adapter).notifyAppFamilyChanged(appFamily);
            }
        }
    }

    /**
     * Turns receiver callbacks into list updates. An added package changes nothing, a removed
     * package drops its user-0 entry, and clone events add or remove that user's entry.
     */
    private class AppChangedReceiver extends MultiAppChangedReceiver {
        @Override
        public void onAddPackage(String packageName) {
        }

        @Override
        public void onRemovePackage(String packageName) {
            removeAppFamily(binding.list, packageName, 0);
        }

        @Override
        public void onClone(String packageName, int userId) {
            populateAppFamily(binding.list, packageName, userId);
        }

        @Override
        public void onCloneDelete(String packageName, int userId) {
            removeAppFamily(binding.list, packageName, userId);
        }
    }

    /**
     * Removes one member from the family named by packageName, but only when that family's row is
     * attached to the list, since the removal goes through the row's AppFamilyAdapter.
     */
    private void removeAppFamily(RecyclerView list, String packageName, int userId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        if (!(adapter instanceof AppsAdapter)) {
            return;
        }
        ArrayList<BasicPackageInfo> appFamily = ((AppsAdapter) adapter).getAppFamily(packageName);
        if (appFamily == null) {
            return;
        }
        for (int i = 0, childCount = list.getChildCount(); i < childCount; ++i) {
            View child = list.getChildAt(i);
            RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
            if (holder instanceof AppFamilyViewHolder) {
                AppFamilyAdapter appFamilyAdapter = ((AppFamilyViewHolder) holder).getAdapter();
                // Reference comparison finds the row whose grid holds this exact family list.
                // remove may then empty it and drop the whole row.
                if (appFamily == appFamilyAdapter.getApps()) {
                    appFamilyAdapter.remove(packageName, userId);
                    return;
                }
            }
        }
    }
}
