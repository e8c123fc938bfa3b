/*
 * Hosts the watch's idle screen as a three-page horizontal pager: notifications at index 0, the
 * Cocos clock at 1, and an app list at 2. Which app list is used depends on a saved style and on
 * whether the curved layout class can be built. The style is read from preferences in the
 * constructor and again in onActivityCreated, which builds the pages, ties the clock's visibility
 * to page selection, and starts the step counter listener plus a screen on/off receiver that
 * pauses and resumes it. Each step reading becomes a daily count in computeStepDelta and is passed
 * to a Lua global on the GL thread. setAppStyle swaps the app page through the adapter and saves
 * the choice once an activity is attached.
 */
package com.renrenex.ClockSkinCoco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.view.CurvedChildLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrenex.ClockSkinCocoWallpaper.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class IdleFragment extends Fragment {
	private AppListFragment2 defaultFragment;
	private AppArcListFragment arcFragment;
	private AppListFragment listFragment;
	
	/**
	 * Preference keys; the values under them are stored as strings and parsed back with
	 * Integer.valueOf or Float.valueOf.
	 */
	private final String lastCurrentKey = "sp_clock_lastcurrent";
	private final String appStyleKey = "sp_launcher_appstyle";
	
	private int appStyle = 0;
	private HorizontalViewPager viewPager ;
	/**
	 * True only when building a CurvedChildLayoutManager did not throw NoSuchMethodError; it
	 * decides between the arc list and the plain list for a non-zero style.
	 */
	private boolean arcAvailable;
	private SensorManager sensorManager;
	private SensorEventListener stepListener;
	private PagerAdapter pagerAdapter;
	/**
	 * The fragment now at pager index 2; replaceFragment uses it to find the entry to remove, so
	 * it has to match the adapter's list.
	 */
	private Fragment currentAppFragment = null;
	private ScreenStateReceiver screenReceiver;
	
	public IdleFragment() {
        super();
        Log.d("IdleFragment", "IdleFragment()");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
		String tmp = sp.getString(appStyleKey, null);
		if(tmp!=null){
			appStyle = Integer.valueOf(tmp);
		}
		
		//detect Arc view
		arcAvailable = false;
		// Builds a layout manager only to probe for the curved API; on a platform lacking that
		// constructor the call throws NoSuchMethodError.
		try {
			new CurvedChildLayoutManager(WatchApp.getInstance());
			arcAvailable = true;
		} catch (NoSuchMethodError e) {
			Log.d("IdleFragment", "Arc not available");
		}
		
		// The pager adapter and the activity are still absent here, so this call only records the
		// style.
		setAppStyle(appStyle);
    }

	/**
	 * Cached baseline, -1 until the first reading loads it from preferences: lastSteps is the
	 * counter value taken as the start of today, lastCurrent the previous raw counter value,
	 * lastDay the day of the month.
	 */
	private int lastSteps = -1, lastCurrent = -1, lastDay = -1;
	/**
	 * Turns the raw cumulative step counter into today's steps as current minus lastSteps. Example
	 * on a new day: lastDay 3, today 4, counter 5000, so lastSteps becomes 5000 and 0 is returned;
	 * a later reading of 5120 returns 120. Any exception in the body is swallowed, and the
	 * difference then uses whatever lastSteps holds.
	 */
	private int computeStepDelta(int current) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	   int today = cal.get(Calendar.DAY_OF_MONTH);
	   try{
		   // First call only. With nothing stored, the baseline is 0 and the day is today, so the
		   // whole counter value counts as today's steps.
		   if( lastDay == -1 ) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
				String tmp = sp.getString("sp_clock_lastday", null);
				if( tmp == null ) {
					lastDay = today;
				} else {
					lastDay = Integer.valueOf(tmp);
				}
		
				tmp = sp.getString("sp_clock_laststeps", null);
				if( tmp == null ) {
					lastSteps = 0;
				} else {
					lastSteps = Integer.valueOf(tmp);
				}
				tmp = sp.getString(lastCurrentKey, null);
				if( tmp == null ) {
					lastCurrent = 0;
				} else {
					//maybe the input value be float
					Float f = Float.valueOf(tmp);
					lastCurrent = f.intValue();
				}
		   }
			//new day
			if (today != lastDay) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
				lastSteps = current;
				lastDay = today;
				lastCurrent = current;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("sp_clock_lastday", String.valueOf(lastDay));
				editor.putString("sp_clock_laststeps", String.valueOf(lastSteps));
				editor.apply();
			}
			//sensor counter went below the last value
			else if(lastCurrent > current) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
				lastSteps -= lastCurrent;
				lastCurrent = current;
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("sp_clock_laststeps", String.valueOf(lastSteps));
				editor.apply();
			}
			// lastCurrent follows every reading, as the stored key the sensor listener writes
			lastCurrent = current;
	   }catch (Exception e){
	   }
		
		return current - lastSteps;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//update app style
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
		String tmp = sp.getString(appStyleKey, null);
		if(tmp!=null){
			appStyle = Integer.valueOf(tmp);
		}
		
		// New instances of all three app lists are built on each call; only the chosen one goes
		// into the pager.
		defaultFragment = new AppListFragment2();
		arcFragment = new AppArcListFragment();
		listFragment = new AppListFragment();
		
		if(appStyle==0)
			currentAppFragment = defaultFragment;
		else
			if(arcAvailable)
				currentAppFragment = arcFragment;
			else
				currentAppFragment = listFragment;
		
		NotificationPagerFragment notificationFragment = new NotificationPagerFragment();
		CocosClockFragment clockFragment = new CocosClockFragment();
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(0, notificationFragment);
		fragments.add(1, clockFragment);
		fragments.add(2, currentAppFragment);
		// Order matters: getClockFragment and the page listener expect the clock at 1, and
		// showClockPage and backToNotification use 1 and 0.
		pagerAdapter = new ClockPagerAdapter(getChildFragmentManager(), fragments);
		
		viewPager.setAdapter(pagerAdapter);
		// A limit of 3 keeps every page attached, so the clock and app list keep their views while
		// offscreen.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.addOnPageChangeListener(
		new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				viewPager.requestLayout();
			}

			@Override
			public void onPageSelected(int position) {
				if(getClockFragment()==null || getClockFragment().getView()==null)
					return;
				// Page 1 is the clock. It is told to run only while it is visible and isResumed();
				// every other page stops it.
				if(position == 1 && getClockFragment().isResumed()){
					getClockFragment().setUserVisibleHint(true);
				} else{
					getClockFragment().setUserVisibleHint(false);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// register step listener
		sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			stepListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					switch(event.sensor.getType()) {
					case Sensor.TYPE_STEP_COUNTER:
						    // values[0] of TYPE_STEP_COUNTER is the cumulative count as a float;
						    // it is truncated to int for the delta but stored unconverted below.
						    float reading = event.values[0];
						    final int steps = computeStepDelta((int) reading);
						    if (getActivity() != null) {
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
								SharedPreferences.Editor editor = sp.edit();
								// Stores the raw reading, which computeStepDelta reads back as
								// lastCurrent after a restart.
								editor.putString(lastCurrentKey, String.valueOf(reading));
								editor.apply();
								((MainActivity) getActivity()).runOnGLThread(new Runnable(){
									@Override
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("__G__SETSTEPS__", String.valueOf(steps));
									}
								});
							}
					}
					
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}};
			sensorManager.registerListener(stepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// register screen status listener for stop/start stepListener
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenStateReceiver();
		// Registered at runtime, since screen on/off broadcasts are not delivered to
		// manifest-declared receivers; onDestroy unregisters it.
		getContext().registerReceiver(screenReceiver, filter);
		
		// Starts on the clock page, index 1.
		showClockPage();
	}

	/**
	 * Calls the refresh method that matches the concrete type of the current app page; other types
	 * are ignored.
	 */
	public void refreshFragment(){
		if(currentAppFragment!=null){
			if(currentAppFragment instanceof AppListFragment2)
				((AppListFragment2) currentAppFragment).refresh();
			else 
			if(currentAppFragment instanceof AppListFragment)	{
				((AppListFragment)currentAppFragment).refreshPages();
			}
			else
			if(currentAppFragment instanceof AppArcListFragment)  {
				((AppArcListFragment)currentAppFragment).refresh();
			}
		}
	}
	
	/**
	 * Style 0 picks the grid list, any other value the arc list when available and otherwise the
	 * plain list. Once the adapter exists, a fresh fragment replaces the current one both in the
	 * adapter's list and in R.id.app_layout_matrix.
	 */
	public void setAppStyle(int style){
		Log.d("IdleFragment", "pointer:" + this+ " mCurAppListFragment:" + currentAppFragment + " SetAppStyle old: " + appStyle +" new : " + style);
		// Before the adapter exists, as when called from the constructor, only the field is set.
		// For a non-zero style the current fragment stays as it is until onActivityCreated picks one.
		if(style == 0){
			if(pagerAdapter!=null){
				defaultFragment = new AppListFragment2();
				((ClockPagerAdapter)pagerAdapter).replaceFragment(currentAppFragment, defaultFragment, R.id.app_layout_matrix);
			}
			currentAppFragment = defaultFragment;
		}
		else{
			if(pagerAdapter!=null){
				if(arcAvailable){
					arcFragment = new AppArcListFragment();
					((ClockPagerAdapter)pagerAdapter).replaceFragment(currentAppFragment, arcFragment, R.id.app_layout_matrix);
					currentAppFragment = arcFragment;
				}
				else{
					listFragment = new AppListFragment();
					((ClockPagerAdapter)pagerAdapter).replaceFragment(currentAppFragment, listFragment, R.id.app_layout_matrix);
					currentAppFragment = listFragment;
				}
			}
		}
		// Saving needs an attached activity, so the constructor's call writes nothing.
		if(getActivity()!=null){
			//save current APP style
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( WatchApp.getInstance() );
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(appStyleKey, String.valueOf(style));
			editor.apply();
		}
		appStyle = style;
		
		// Ends with refreshViewPager so the pager notices the swapped page.
		refreshViewPager();
	}
	
	
	public int getAppStyle(){
		return appStyle;
	}

	public void showClockPage() {
		if (viewPager!=null && viewPager.getCurrentItem() != 1)
			viewPager.setCurrentItem(1, true);
	}

	public void backToNotification() {
		Log.d("Notif", "backToNotification");
		 if (viewPager!=null && viewPager.getCurrentItem() != 0){
			 Log.d("Notif", "backToNotification=>setCurrentItem");
			 viewPager.setCurrentItem(0, true);
		 }
	}

	/**
	 * Assumes position 1 of the adapter's list is a CocosClockFragment. Returns null only before
	 * onCreateView has set the pager.
	 */
	public CocosClockFragment getClockFragment() {
		if (viewPager != null)
			return (CocosClockFragment)((ClockPagerAdapter)viewPager.getAdapter()).getItem(1);
		else
			return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView =  inflater.inflate(R.layout.idle_fragment_layout, container, false);
		// The pager kept here is used by onActivityCreated, which runs after this.
		viewPager = (HorizontalViewPager) mView.findViewById(R.id.viewpage);
		return mView;
	}
	
	public void refreshViewPager() {
		if (viewPager!=null){
			viewPager.invalidate();
			viewPager.destroyDrawingCache();
		}
		// Makes the pager ask getItemPosition for positions again, which picks up a replaced app
		// fragment.
		if(pagerAdapter!=null)
			pagerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		// Exceptions from unregistering, such as for a receiver that was never registered, are
		// caught and printed.
		super.onDestroy();
		
		try {
			getContext().unregisterReceiver(screenReceiver);
			sensorManager.unregisterListener(stepListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops step updates while the screen is off and registers the same listener again when it
	 * comes back on.
	 */
	class ScreenStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					try {
						sensorManager.registerListener(stepListener, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					try {
						sensorManager.unregisterListener(stepListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the list passed in rather than a copy, so replaceFragment edits the caller's list.
	 */
	private class ClockPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private final FragmentManager fm;
		
		ClockPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
	        this.fm = fm;
	        this.fragments = fragments;
	    }
		
		/**
		 * Removes the old page and appends the new one; because the app page is last, at index 2,
		 * the new page takes the same index. The fragment is also committed into viewId through
		 * the child fragment manager.
		 */
		private void replaceFragment(Fragment oldFragment, Fragment newFragment, int viewId){
			if(oldFragment!=null)
				fragments.remove(oldFragment);
			fragments.add(newFragment);
			fm.beginTransaction().replace(viewId, newFragment).commit();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
		@Override
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}
		
		/**
		 * Reports each page's index in the list, which notifyDataSetChanged uses to place pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return fragments.indexOf(object);
		}
	 
	}
}
