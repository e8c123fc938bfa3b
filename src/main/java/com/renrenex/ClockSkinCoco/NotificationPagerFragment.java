/*
 * Shows persistent notifications as vertical pages, one per entry in the shared NotificationUtils
 * store. A receiver registered in onActivityCreated turns NOTIF.ADDED and NOTIF.REMOVED broadcasts
 * into addNotification and removeNotification. Those change the store, then refreshPager rereads
 * its size and rebuilds the pages. The adapter reads the same store, so every store change must be
 * followed by a refresh. After each change a POSTED or REMOVED broadcast is sent, and the receiver
 * is unregistered in onDestroy.
 */
package com.renrenex.ClockSkinCoco;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrenex.ClockSkinCocoWallpaper.R;

public class NotificationPagerFragment extends Fragment {
	private Context context;
	private View noItemsView;
	private Vibrator vibrator;
	private static final String LOG_TAG = "Coco Notification";
	private VerticalViewPager pager;
	/**
	 * Cached store size, refreshed in onCreateView and refreshPager; zero shows the no-items view.
	 */
	private int itemCount=  0;
	private BroadcastReceiver receiver;

	// Sets up the vibrator and registers the receiver for added/removed notifications
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity serves as the context for later broadcasts and for unregistering, so
		// it must be set before the receiver can fire.
		context = getActivity();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		receiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
            	// Intents without an action or extras are dropped.
            	if (intent.getAction() != null && intent.getExtras() != null) {
	            	if (intent.getAction().equals("com.renrenex.ClockSkinCoco.NOTIF.ADDED")) {
	            		StatusBarNotification sbn = intent.getParcelableExtra("sbn");
	            		Log.d("Notif sbn",sbn.toString());
	            		// Only ongoing or no-clear notifications are added, while removals are
	            		// handled whatever the flags.
	            		if (NotificationUtils.isPersistent(sbn.getNotification())) {
	            			addNotification(sbn);
	            		}
	            	} else if (intent.getAction().equals("com.renrenex.ClockSkinCoco.NOTIF.REMOVED")) {
	            		StatusBarNotification sbn = intent.getParcelableExtra("sbn");
	            		Log.d("Notif sbn",sbn.toString());
	            		removeNotification(sbn);
	            	}
            	}
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrenex.ClockSkinCoco.NOTIF.ADDED");
        filter.addAction("com.renrenex.ClockSkinCoco.NOTIF.REMOVED");
        try {
        	// A failed registration is swallowed, leaving the page without live updates.
        	context.registerReceiver(receiver, filter, WatchApp.BROADCAST_PERMISSION, null);
        } catch (Exception ignore) {}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	private void sendPostedBroadcast() {
        try {
        	context.sendBroadcast(new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.POSTED"));
        } catch (Exception e){
            
        }
	}
	private void sendRemovedBroadcast() {
        try {
        	context.sendBroadcast(new Intent("com.renrenex.watchapp.NOTIFICATION_LISTENER.REMOVED"));
        } catch (Exception e){
            
        }
	}
	private void refreshPager() {
		if (pager != null) {
			itemCount = NotificationUtils.getStore().size();
			Log.v(LOG_TAG,"refreshPager="+itemCount);
			try {
				// Because getItemPosition returns POSITION_NONE, this rebuilds every page;
				// failures are only logged.
				pager.getAdapter().notifyDataSetChanged();
			} catch (Throwable t) {
				Log.d(LOG_TAG,t.toString());
			}
			boolean no_items = (itemCount == 0);
			Log.v(LOG_TAG,"refreshPager no items="+no_items);
			setNoItemsVisibility(no_items);
		}
	}
	/**
	 * Synchronized together with removeNotification, so the two never interleave their store
	 * changes.
	 */
	private synchronized void addNotification(StatusBarNotification sbn) {
		boolean newItem = false;
		if (sbn != null) {
			// A position of -1 marks a new notification; any other value marks an update to an
			// existing entry.
			int pos = NotificationUtils.indexOf(sbn.getPackageName(), sbn.getTag(), sbn.getId());
	    	Log.d ("Notif","addNotification pos="+pos+" sbn="+sbn.toString());
			if (pos == -1) {
				// create Fragment and add to Storage
				NotificationItemFragment fragment = NotificationItemFragment.create(sbn, context);
	    		// insertSorted returns the new entry's position. The fragment made here stays in
	    		// the entry until the adapter's getItem records its own fragment.
	    		pos = NotificationUtils.addItem(new NotificationList.NotificationEntry(sbn, fragment));
				newItem = true;
			}
			Log.d(LOG_TAG, " Broadcast add Notification =>" + sbn.toString());
	    	
	    	String notif_turnon = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance()).getString("watch.notif.turnon", null);
	    	// With no preference stored the result is true; "true" gives true, and "false" or any
	    	// other string such as "yes" gives false.
	    	boolean notif_on = (notif_turnon != null ? Boolean.valueOf(notif_turnon):true);
	        MainActivity act = (MainActivity)getActivity();
	    	if (notif_on && act != null)
                        act.wakeScreen();

	        // This ends up true only when an activity is attached, notifications are on and the
	        // ringer is in vibrate mode.
	        boolean ringMode = (act != null);
	        if (ringMode) {
		        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		        ringMode = (notif_on && am != null && (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
	        }

	        // The 300 ms buzz fires only when the notification would not vibrate by itself, that
	        // is without DEFAULT_VIBRATE and without a pattern. In vibrate mode, a notification
	        // carrying its own pattern gets no extra buzz.
	        boolean doVibrate = ringMode && !NotificationUtils.hasDefaultVibrate(sbn.getNotification())
	        				&& NotificationUtils.getVibratePattern(sbn.getNotification()) == null;
			if (doVibrate && vibrator != null) {
				vibrator.vibrate(300);
			}
	    	Log.d(LOG_TAG, "addNotification pos="+pos+" sbn="+sbn.toString()+" Pager="+pager);
	    	// The entry is fetched by the earlier position before refreshing, so an update can
	    	// keep its fragment.
	    	NotificationList.NotificationEntry nE = NotificationUtils.getStore().get(pos);
	    	refreshPager();
			if (newItem) {
				// New items jump the pager to the first page.
				pager.setCurrentItem(0);
			} else	{
				// An update: its entry takes the new notification, and its page shows it
				NotificationUtils.replaceItem(new NotificationList.NotificationEntry(sbn, nE.fragment));
				refreshPager();
			}
	    	sendPostedBroadcast();		
		}
	}
	private synchronized void removeNotification(StatusBarNotification sbn) {
		String packageName, tag;
		int id;
		if (sbn != null) {
			packageName = sbn.getPackageName();
			tag = sbn.getTag();
			id = sbn.getId();
			Log.d (LOG_TAG,"Broadcast remove Notification => " + packageName + "  " + tag + id);
			int pos = NotificationUtils.indexOf(packageName, tag, id);
			// The position is checked against the store size again, then the entry is found and
			// removed as an object.
			if (pos != -1 && NotificationUtils.getStore().size() >= 1 && pos < NotificationUtils.getStore().size()) {
				Log.d (LOG_TAG,"Broadcast remove Notification => " + sbn.toString());
				NotificationList.NotificationEntry nE = NotificationUtils.findItem(packageName, tag, id);
				if (nE != null) {
					NotificationUtils.getStore().remove(nE);
					refreshPager();
					sendRemovedBroadcast();
					Log.d (LOG_TAG+" removeNotification","found");
				}
			} else {
				Log.d (LOG_TAG,"Notification NOT FOUND" + pos + "/" + NotificationUtils.getStore().size());
			}
		}
	}

	private void setNoItemsVisibility(boolean vis) {
		Log.d (LOG_TAG,"setNoItemsVisibility;" + noItemsView);
		if (noItemsView != null)
			noItemsView.setVisibility(vis ? View.VISIBLE:View.GONE);
	}
	/**
	 * Serves pages straight from the shared store, so its count and contents always follow the
	 * store.
	 */
	private class NotificationPagerAdapter extends FragmentStatePagerAdapter {
        NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	NotificationList.NotificationEntry entry = NotificationUtils.getStore().get(position);
			// Each time a page is created, a fresh fragment is built and recorded in the entry.
			// This lets getNotificationSubFragment reach the live page.
			NotificationItemFragment itemFrag = NotificationItemFragment.create(NotificationUtils.getStore().get(position).sbn, context);
			entry.setRecord(itemFrag);
        	Log.d ("Notif","Get Item("+position +"/"+getCount()+"):"+itemFrag);
            return itemFrag;
        }

        @Override
        public int getCount() {
            return NotificationUtils.getStore().size();
        }
        @Override
        public int getItemPosition(Object object) {
        	// Pages are always recreated on data change
            return POSITION_NONE;
        }
        /**
         * Returning null saves no page state, so pages are rebuilt from the store.
         */
        @Override
        public Parcelable saveState() {
        	// do nothing
            return null; 
        }
 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.notification_fragment_layout, container, false);
		// An empty store shows the no-items view right away.
		itemCount = NotificationUtils.getStore().size();
        pager = (VerticalViewPager) v.findViewById(R.id.vpager);

        noItemsView = v.findViewById(R.id.no_items);
		setNoItemsVisibility(itemCount == 0);
        NotificationPagerAdapter pagerAdapter = new NotificationPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setClipToPadding(false);
        pager.setPageMargin(10);
        pager.setCurrentItem(0);
        // Keeps two pages on each side alive, so neighbours at pos-1 and pos+1 usually have live
        // fragments to refresh.
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				Log.d(LOG_TAG, "setOnPageChangeListener:"+pos);
        		NotificationItemFragment prev = getNotificationSubFragment(pos-1);
        		if (prev != null) prev.refresh();
        		NotificationItemFragment next = getNotificationSubFragment(pos+1);
        		if (next != null) next.refresh();				
			}
		});
		new LayoutTransition().setAnimateParentHierarchy(true);
		return v;
	}
	private NotificationItemFragment getNotificationSubFragment(int pos) {
        NotificationItemFragment fr = null;
        // Out-of-range positions, such as -1 on the first page, give null.
        if (pos >= 0 && pos < NotificationUtils.getStore().size()) {
        	NotificationList.NotificationEntry nE = NotificationUtils.getStore().get(pos);
        	Log.d (LOG_TAG," getNotificationSubFragment("+pos+"):"+nE.fragment);
        	fr = nE.fragment;
        }
        return fr;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
        	// Exceptions are swallowed, which covers the case where registration failed earlier.
        	context.unregisterReceiver(receiver);
        } catch (Exception ignore) {}
	}
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// Visibility turns WatchApp notifications on or off, while sensors are switched off in
    	// both cases.
    	WatchApp.setNotificationsEnabled(isVisibleToUser);
    	WatchApp.setSensorsEnabled(false);
    }
}
