/*
 * Shows article images full screen in a swipeable pager, taking either one ArticleImage or a list
 * plus a start index from the launching intent. The toolbar and an optional status-bar view hide
 * themselves after a delay. A single tap, or the system bars coming back, shows them again and
 * restarts the hide timer. The indicator panel fades out about a second after the last scroll
 * callback. The adapter remembers live fragments by position, so selecting a page can start that
 * image's animation and stop and reset its neighbours. Back is offered to the current fragment
 * first, before the activity finishes.
 */
package com.calvovia.fireader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.fragments.GalleryImageFragment;
import com.calvovia.fireader.interfaces.GalleryImageFragmentContainer;
import com.calvovia.fireader.interfaces.OnSingleTapConfirmedListener;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseMainActivity implements ViewPager.OnPageChangeListener, OnSingleTapConfirmedListener, GalleryImageFragmentContainer {
	
	/**
	 * Transition name set on the pager in onCreate so a shared-element transition can map onto it.
	 */
	public static final String TRANSITION_NAME_IMAGE = "content:image";
	
	/**
	 * Creates one GalleryImageFragment per image and keeps a map from position to the fragment
	 * currently instantiated there. The map is filled in instantiateItem and cleared in
	 * destroyItem, so the activity can reach live pages.
	 */
	public class PagerAdapter extends FragmentStatePagerAdapter {
		private List<ArticleImage> mImages;
		private SparseArray<GalleryImageFragment> mFragments = new SparseArray<GalleryImageFragment>();
		/**
		 * Position whose fragment should start animating as soon as getItem creates it, where -1
		 * means none. onPageSelected sets it when the selected page has no fragment yet, and it is
		 * used only once.
		 */
		private int mAutoStartAnimationPosition = -1;
		
		public PagerAdapter(FragmentManager fm, List<ArticleImage> images) {
			super(fm);
			// The list is copied, so later changes to the caller's list don't change the page
			// count.
			mImages = new ArrayList<ArticleImage>();
			mImages.addAll(images);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Dropping the entry makes getFragmentByPosition return null for pages the pager has
			// released.
			mFragments.remove(position);
		}
		
		@Override
		public int getCount() {
			return mImages.size();
		}
		
		/**
		 * Returns null when no fragment is live at that position, including out-of-range keys such
		 * as -1.
		 */
		public GalleryImageFragment getFragmentByPosition(int position) {
			return mFragments.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			GalleryImageFragment fragment = new GalleryImageFragment();
			fragment.setViewPager(mPager);
			Bundle args = new Bundle();
			// The image travels as a serializable argument, so it survives the fragment being
			// recreated from saved state.
			args.putSerializable("articleImage", mImages.get(position));
			fragment.setArguments(args);

			// Example: selecting page 3 before it exists sets the flag to 3. When the pager later
			// creates page 3 here, the animation starts and the flag returns to -1, so a later
			// rebuild of page 3 doesn't start it again.
			if(position == mAutoStartAnimationPosition){
				fragment.startAnimation();
				mAutoStartAnimationPosition = -1;
			}
			
			return fragment;
		}
		
		public boolean onBackPressed(int position){
			return getFragmentByPosition(position).onBackPressed();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment restored by the FragmentManager rather than one from
			// getItem. That is why the pager reference is set again here and the fragment is
			// recorded under its position.
			GalleryImageFragment fragment = (GalleryImageFragment) super.instantiateItem(container, position);
			fragment.setViewPager(mPager);
			mFragments.put(position, fragment);
			return fragment;
		}

		public void setAutoStartAnimationPosition(int position) {
			mAutoStartAnimationPosition = position;
		}
	}
	
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			// Pages more than one width away on either side are made fully transparent.
			if (position < -1) { // [-Infinity,-1)
				
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// Example: at position 0.1, scaleFactor is 0.9, so vertMargin is 5% of the height
				// and horzMargin 5% of the width. From 0.15 outward the scale stays at MIN_SCALE
				// 0.85.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				
				// Shifting by the margin pulls the shrunken page back toward the centre: pages to
				// the left move right, and pages to the right move left.
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Maps scale 0.85..1 linearly onto alpha 0.5..1. At scale 0.9 the alpha is 0.5 +
				// (0.05 / 0.15) * 0.5, about 0.67.
				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
				
			} else { // (1,+Infinity]
				
				view.setAlpha(0);

			}
		}
	}
	
	
	/**
	 * Delays in milliseconds for the first toolbar hide after launch and for the indicator hide
	 * after the last scroll.
	 */
	private static final int FIRST_HIDE_UI_DELAY = 1000;
	private static final int HIDE_INDICATOR_DELAY = 1000;
	private static final int HIDE_INDICATOR_DURATION = 1000;
	
	private ViewPager mPager;
	private Toolbar mToolbar;
	private View mStatusBar;
	private PagerAdapter mAdapter;
	private int mInitImageIndex;
	private List<ArticleImage> mImages;
	private Handler mHideUIHandler = new Handler();
	/**
	 * True until the first onResume, which uses FIRST_HIDE_UI_DELAY instead of the regular delay.
	 */
	private boolean mIsFirstUIHiding = true;
	private String mArticleTitle;
	private int mImageWidth;
	private int mImageHeight;
	private String mImagesPrefix;
	private Handler mHideIndicatorHandler = new Handler();
	private View mPanelIndicator;
	/**
	 * True initially and once the indicator's hide has started, which tells showIndicator it must
	 * animate the panel back in.
	 */
	private boolean mIndicatorHiding = true;
	/**
	 * Hide flags: dimmed low-profile bars before KitKat, and immersive full screen with layout
	 * flags from KitKat on.
	 */
	@SuppressLint("InlinedApi")
	private int mUIhideOption = !Versions.isKitKat() ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
	/**
	 * Bit tested in the visibility listener; when it is clear, the system bars are treated as
	 * shown.
	 */
	@SuppressLint("InlinedApi")
	private int mUIhideOptionCheck = !Versions.isKitKat() ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_FULLSCREEN;
	/**
	 * Tells a single tap which way to toggle.
	 */
	private boolean mUIshowing = true;
	/**
	 * While the options menu is open, hideUI postpones itself instead of hiding the toolbar.
	 */
	private boolean mIsMenuOpened = false;
	
	/**
	 * Screen size in pixels, handed to fragments through getImagesWidth and getImagesHeight.
	 */
	private void calcSizes(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics( dm );
		
		mImageWidth = dm.widthPixels ;
		mImageHeight = dm.heightPixels;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void finishWithAnimation(){
			// Pending hides are cancelled first so none run while finishing. The reverse
			// shared-element transition is used only while the pager is still on the image it
			// opened with; after swiping elsewhere the activity simply finishes.
			stopHandlers();
			
			if (RuntimeVars.USE_ANIMATION && Versions.isLollipop() && mPager.getCurrentItem() == mInitImageIndex)
				finishAfterTransition();
			else
				finish();
	}
	
	private void hideIndicatorDelayed(int delay){
		// Each call cancels the pending hide and schedules a new one, so the panel stays visible
		// until delay ms after the last call.
		if(mHideIndicatorHandler != null){
			mHideIndicatorHandler.removeCallbacksAndMessages(null);
			mIndicatorHiding = false;
			mHideIndicatorHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIndicatorHiding = true;
					Utils.hideAnimated(HIDE_INDICATOR_DURATION, false, mPanelIndicator);
				}
			}, delay);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideUI(){
		if(mHideUIHandler != null){
			mHideUIHandler.removeCallbacksAndMessages(null);
			// With a menu open, the hide is rescheduled rather than done. mUIshowing still becomes
			// false in both branches.
			if(!mIsMenuOpened){
				
				if(Versions.isHoneycomb())
					getWindow().getDecorView().setSystemUiVisibility(mUIhideOption);
	
				// Both views slide up by the same combined height of toolbar and status-bar view.
				int barsHeight = mToolbar.getHeight() + (mStatusBar != null ? mStatusBar.getHeight() : 0);
				
				if(mStatusBar != null)
					Utils.translateOrHideAnimated(RuntimeVars.HIDE_SYSTEM_UI_ANIMATION_DURATION, -barsHeight, mStatusBar);

				Utils.translateOrHideAnimated(RuntimeVars.HIDE_SYSTEM_UI_ANIMATION_DURATION, -barsHeight, mToolbar);
			} else {
				hideUIDelayed(Vars.ACTION_BAR_HIDE_DELAY);
			}
			mUIshowing = false;
		}
	}
	
	private void hideUIDelayed(int delay){
		if(mHideUIHandler != null){
			// Replaces any pending hide, so only the latest request counts.
			mHideUIHandler.removeCallbacksAndMessages(null);
			mHideUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideUI();
				}
			}, delay);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initOnSystemUiVisibilityChangeListener(){
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Example: when the bars are swiped back in immersive mode, the system clears
				// FULLSCREEN, the test gives 0, and the toolbar is shown to match. Otherwise it is
				// hidden.
				if((mUIhideOptionCheck & visibility) == 0){
					showUI();
				} else {
					hideUI();
				}
			}
		});
	}
	
	private void initStatusBar(){
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mStatusBar.getLayoutParams();
		// The placeholder view takes the status bar's height. When the navigation bar sits at the
		// side rather than the bottom, the view leaves room for it on the right.
		layoutParams.height = Utils.getStatusBarHeight(this);
		
		if(!Utils.isNavigationBarAtBottom(this))
			layoutParams.rightMargin = Utils.getNavigationBarWidth(this);
		
		mStatusBar.setBackgroundColor(ContextCompat.getColor(this, R.color.gallery_action_bar_color));
	}
	
	private void initToolbar(){
		if(!Versions.isLollipop()){
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mToolbar.getLayoutParams();
			layoutParams.bottomMargin = 0;
		}

		setSupportActionBar(mToolbar);
		
		if(getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	private void showIndicator(){
		// Animates the panel in only if it is hidden or hiding, then restarts the hide timer. This
		// runs on every scroll callback.
		if(mIndicatorHiding)
			Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mPanelIndicator);
		
		hideIndicatorDelayed(HIDE_INDICATOR_DELAY);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showUI(){
		if(mHideUIHandler != null){
			// Clears the hide flags and slides both views back to 0. It then schedules the next
			// automatic hide and flashes the indicator.
			mHideUIHandler.removeCallbacksAndMessages(null);
			if(Versions.isHoneycomb())
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

			if(mStatusBar != null)
				Utils.translateOrShowAnimated(RuntimeVars.SHOW_SYSTEM_UI_ANIMATION_DURATION, 0, mStatusBar);
			
			Utils.translateOrShowAnimated(RuntimeVars.SHOW_SYSTEM_UI_ANIMATION_DURATION, 0, mToolbar);

			hideUIDelayed(Vars.ACTION_BAR_HIDE_DELAY);
			showIndicator();
			mUIshowing = true;
		}
	}
	
	private void stopHandlers(){
		if(mHideUIHandler != null)
			mHideUIHandler.removeCallbacksAndMessages(null);
		
		if(mHideIndicatorHandler != null)
			mHideIndicatorHandler.removeCallbacksAndMessages(null);
	}
	
	private void updateTitle(int position){
		// Uses the part of the name after the last slash, e.g. "a/b/pic.jpg" gives "pic.jpg". A
		// name with no slash is used whole.
		String title = mImages.get(position).name;
		
		int index = title.lastIndexOf("/");
		
		if (index >= 0)
			title = title.substring(index + 1);
		
		setTitle(title);
	}
	
	@Override
	public String getArticleTitle() {
		return mArticleTitle;
	}

	@Override
	public int getImagesHeight() {
		return mImageHeight;
	}

	@Override
	public String getImagesPrefix() {
		return mImagesPrefix;
	}

	@Override
	public int getImagesWidth() {
		return mImageWidth;
	}

	@Override
	public void onBackPressed() {
		// The current fragment gets first chance at Back; only if it returns false does the
		// gallery close.
		if(!mAdapter.onBackPressed(mPager.getCurrentItem()))
			finishWithAnimation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Utils.enableContentTransitions(this);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);
		mStatusBar = findViewById(R.id.statusBar);
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		mPager = (ViewPager)findViewById(R.id.pager);
		mPanelIndicator = findViewById(R.id.panelIndicator);
		
		final PageIndicator indicator = (PageIndicator)findViewById(R.id.indicator);

		// articleImage may hold one ArticleImage or a list of them. Without it there is nothing to
		// show, so the activity closes.
		Object articleImagesObj = getIntent().getExtras().containsKey("articleImage") ? getIntent().getExtras().get("articleImage") : null;
		
		if(articleImagesObj == null){
			finish();
			return;
		}
		
		if(articleImagesObj instanceof ArticleImage){
			mImages = new ArrayList<ArticleImage>();
			mImages.add((ArticleImage)articleImagesObj);
			mInitImageIndex = 0;
		} else {
			mImages = (List<ArticleImage>)articleImagesObj;
			// A list starts at articleImageIndex, or at 0 when that extra is absent.
			mInitImageIndex = getIntent().getExtras().containsKey("articleImageIndex") ? getIntent().getExtras().getInt("articleImageIndex") : 0;
		}
		
		if(mStatusBar != null)
			initStatusBar();
		
		initToolbar();
		
		Utils.setTransitionName(mPager, TRANSITION_NAME_IMAGE);
		
		mArticleTitle = getIntent().getExtras().containsKey("articleTitle") ? getIntent().getExtras().getString("articleTitle") : null;
		mImagesPrefix = getIntent().getExtras().containsKey("articleImagePrefix") ? getIntent().getExtras().getString("articleImagePrefix") : null;
		
		calcSizes();
		
		if(Versions.isHoneycomb())
			initOnSystemUiVisibilityChangeListener();
		
		mAdapter = new PagerAdapter(getSupportFragmentManager(), mImages);
		mPager.setAdapter(mAdapter);
		indicator.setViewPager(mPager);
        // The page listener is registered on the indicator, which is bound to the pager, so page
        // changes reach this activity through it.
        indicator.setOnPageChangeListener(this);
        // With a single image the indicator is hidden.
        if(mImages.size() <= 1)
        	((View)indicator).setVisibility(View.GONE);
        
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        
        // On first launch the start page is set without scrolling and onPageSelected is called
        // directly, because the pager reports no change when the start index is 0. After
        // recreation the pager restores its own page, so only the title needs setting.
        if(savedInstanceState == null){
            mPager.setCurrentItem(mInitImageIndex, false);
            onPageSelected(mInitImageIndex);
        } else {
           updateTitle(mPager.getCurrentItem()); 
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes pending hide runnables so none run after the activity is destroyed.
		stopHandlers();
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		mIsMenuOpened = true;
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()){
			case android.R.id.home:{
				finishWithAnimation();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		showIndicator();
	}

	@Override
	public void onPageSelected(int position) {
		// The selected image's animation starts now, or is deferred through the adapter if its
		// fragment isn't created yet. Both neighbours are stopped and reset, so a page swiped away
		// comes back in its initial state. On page 0, position - 1 finds nothing and is skipped.
		updateTitle(position);
		
		GalleryImageFragment fragment = mAdapter.getFragmentByPosition(position);
		if(fragment != null)
			fragment.startAnimation();
		else
			mAdapter.setAutoStartAnimationPosition(position); 
		
		fragment = mAdapter.getFragmentByPosition(position - 1);
		if(fragment != null){
			fragment.stopAnimation();
			fragment.resetState();
		}
		
		fragment = mAdapter.getFragmentByPosition(position + 1);
		if(fragment != null){
			fragment.stopAnimation();
			fragment.resetState();
		}
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		mIsMenuOpened = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The first hide after launch uses FIRST_HIDE_UI_DELAY; later resumes use the regular
		// delay.
		hideUIDelayed(mIsFirstUIHiding ? FIRST_HIDE_UI_DELAY : Vars.ACTION_BAR_HIDE_DELAY);
		mIsFirstUIHiding = false;
		
		
		trackScreen("Gallery");
	}

	@Override
	public void onSingleTapConfirmed() {

		// The tap toggles the bars only when an action bar is set.
		if(getSupportActionBar() != null)
			if(!mUIshowing)
				showUI();
			else
				hideUI();
	}
	
	

}
