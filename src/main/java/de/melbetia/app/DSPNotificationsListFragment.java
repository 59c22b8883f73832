/*
 * Shows the notifications held by NotificationsManager in a ListView, with up to two ad rows mixed
 * in, and handles taps, swipe-to-refresh and a settings button. updateListView builds the row
 * list, both when the view is created and whenever a local broadcast reports new notifications.
 * The adapter is kept in a field across those calls, and only its data is replaced. A tap marks
 * the notification read, saves the manager and hands the notification to the host activity.
 * Refreshing only sends a local broadcast asking for a fetch; results come back through the
 * receiver registered in onCreateView and removed in onDestroyView.
 */
package de.melbetia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.melbetia.app.listViews.DSPBaseAdapter;
import de.melbetia.app.listViews.DSPBaseAdapterAdTechItem;
import de.melbetia.app.listViews.DSPBaseAdapterEntryItem;
import de.melbetia.app.listViews.DSPBaseAdapterItem;
import de.melbetia.app.model.Notification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DSPNotificationsListFragment extends Fragment {

    private BroadcastReceiver broadcastReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set one full interval in the past so the very first tap passes the debounce check in the
     * item click listener.
     */
    private long lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
    /**
     * Created on the first updateListView call and kept for the fragment's lifetime; later calls
     * only swap its values. It is not cleared in onDestroyView, so a recreated view reuses it.
     */
    private NotificationsListViewAdapter notificationsListViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dsp_notificationslist_activity, container, false);
        final ListView listView = view.findViewById(R.id.dspNotificationsListView);

        updateListView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                long millis = System.currentTimeMillis();
                // Taps closer together than CLICK_TIME_INTERVAL are dropped. A dropped tap still
                // moves lastClickTime forward, so a burst of quick taps keeps being ignored until
                // the user pauses for a full interval.
                if(millis - lastClickTime < DSPApplication.CLICK_TIME_INTERVAL) {
                    lastClickTime = millis;
                    return;
                }
                lastClickTime = millis;


                // Only entry items holding a Notification react; ad rows and other item types fall
                // through without effect.
                Object item = parent.getItemAtPosition(position);
                if(item instanceof  DSPBaseAdapterEntryItem) {
                    DSPBaseAdapterEntryItem entryItem = (DSPBaseAdapterEntryItem)item;
                    if(entryItem.getData() instanceof Notification) {
                        Notification notification = (Notification) entryItem.getData();
                        // Only an unread notification triggers the save and broadcast, so tapping
                        // one that is already read causes no disk write.
                        if(!notification.getMarkRead()) {
                            notification.setMarkRead(true);
                            notification.setSeen(true);
                            // Saving here, before processNotification runs below, means the read
                            // state is already persisted when the host activity acts on the
                            // notification.
                            NotificationsManager.getInstance(getContext()).save(getContext());
                            Intent intent = new Intent("mark_all_notifications_seen");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }

                        // Outside a DSPBaseActivity the tap still marks the notification read but
                        // opens nothing.
                        if(getActivity() instanceof DSPBaseActivity) {
                            ((DSPBaseActivity) getActivity()).processNotification(notification);
                        }
                    }
                }
            }
        });

        ImageButton notificationsSettingsButton = view.findViewById(R.id.notificationsSettingsButton);
        notificationsSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are not shown in this fragment: DSPMainActivity is started with the
                // open_settings extra, whose value equals its key.
                Intent intent = new Intent(DSPNotificationsListFragment.this.getActivity(), DSPMainActivity.class);
                intent.putExtra("open_settings", "open_settings");
                DSPNotificationsListFragment.this.getActivity().startActivity(intent);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The filter already limits deliveries to this action; this check also guards
                // against a null action.
                if (intent.getAction() != null && "new_notifications_recieved".equalsIgnoreCase(intent.getAction())) {
                    updateListView(listView);
                }
            }
        };

        IntentFilter intentFilters = new IntentFilter("new_notifications_recieved");
        // The receiver holds this view's ListView and is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilters);

        swipeRefreshLayout = view.findViewById(R.id.swiperefreshNoticationsList);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Info: Die Refresh-Animation wird nach 3 Sekunden von Hand gestoppt
                    Intent intent = new Intent("check_for_new_notifications");
                    // The fetch itself is not done here. If it brings new notifications, the
                    // receiver above rebuilds the list, and updateListView stops the spinner,
                    // possibly before the timer below.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    // The Handler is created inside the refresh callback on the UI thread, so the
                    // delayed stop also runs on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(DSPNotificationsListFragment.this.swipeRefreshLayout != null) {
                                DSPNotificationsListFragment.this.swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }, 3000);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting on resume lets the first tap after returning pass, even if the last tap came
        // just before leaving.
        lastClickTime = System.currentTimeMillis() - DSPApplication.CLICK_TIME_INTERVAL;
        if(notificationsListViewAdapter != null) {
            // Redraws the existing rows from the same Notification objects, so changes to their
            // read flag show up; the row list itself is not rebuilt here.
            notificationsListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner on leaving; a pending 3-second stop still fires later and sets it to
        // false again.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void updateListView(ListView listView) {

        // Any rebuild ends a running refresh animation, including one started by a swipe.
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        /**
         * Get current notifications
         */
        NotificationsManager notificationsManager = NotificationsManager.getInstance(getContext());
        // Copied so that later changes to the manager's list do not alter the rows until the next
        // rebuild.
        List<Notification> notifications = new ArrayList<Notification>(notificationsManager.getSortedList());

        List<DSPBaseAdapterItem> listItems = new ArrayList<>();
        for(Notification notification : notifications) {
            DSPBaseAdapterItem listItem = new DSPBaseAdapterEntryItem(notification);
            listItems.add(listItem);
        }

        // Ad rows need an attached activity for their resource strings; on KitKat and older no ad
        // rows are added at all.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getActivity() != null && getResources() != null) {
            // With fewer than nine notifications the first ad is appended after them, since both
            // of the first two branches append. With nine or more it is inserted at index 9, so
            // nine notifications come before it; for example, 25 notifications give 26 items with
            // the ad at index 9.
            if(listItems.size() < 2) {
                listItems.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
            } else if(listItems.size() > 1 && listItems.size() < 9) {
                listItems.add(new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
            }
            else {
                listItems.add(9, new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_1_Ad)));
            }

            // This count includes the first ad. With 25 notifications the list has 26 items, so
            // the second ad goes at index 20, with 19 notifications before it and 6 after. With 18
            // notifications the list has 19 items, and no second ad is added.
            if(listItems.size() >= 20) {
                listItems.add(20, new DSPBaseAdapterAdTechItem(getResources().getString(R.string.GTM_MoMRec_2_Ad)));
            }
        }

        // The first build creates the adapter; later builds replace its values and notify the list
        // so the rows redraw.
        if(notificationsListViewAdapter == null) {
            notificationsListViewAdapter = new NotificationsListViewAdapter(getActivity(), listItems);
        }
        else {
            notificationsListViewAdapter.setValues(listItems);
            notificationsListViewAdapter.notifyDataSetChanged();
        }

        // The adapter is attached only to a ListView that has none, so repeated rebuilds do not
        // set it again.
        if(listView.getAdapter() == null) {
            listView.setAdapter(notificationsListViewAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView registers a fresh receiver holding that view's ListView, so it has to
        // be removed with the view; otherwise old lists would keep being rebuilt.
        if(broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Caches a row's three views in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView textView1;
        private TextView textView2;
        private ImageView imageView;
    }

    /**
     * Draws notification rows. getEntryView returns null for any item that is not an entry holding
     * a Notification.
     */
    class NotificationsListViewAdapter extends DSPBaseAdapter {

        /**
         * Uses German weekday names and 24-hour time, with the literal words 'um' and 'Uhr' around
         * the time.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("EEEE',' dd.MM.yyyy 'um' HH:mm:ss 'Uhr'", Locale.GERMANY);

        public NotificationsListViewAdapter(Activity context, List<DSPBaseAdapterItem> values) {
            super(context, values);
            // Times are shown in Berlin time regardless of the device's time zone.
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        }

        @Override
        protected String getSectionTitle(DSPBaseAdapterItem item) {
            return "";
        }

        @Override
        protected View getEntryView(LayoutInflater inflater, View view, ViewGroup parent, DSPBaseAdapterItem item) {

            if(item instanceof  DSPBaseAdapterEntryItem) {
                DSPBaseAdapterEntryItem entryItem = (DSPBaseAdapterEntryItem)item;
                if(entryItem.getData() instanceof Notification) {
                    View rowView = view;

                    ViewHolder viewHolder = null;

                    // reuse views
                    if (rowView == null) {
                        // A new row is built only when there is no view to recycle. A recycled
                        // view must have been built by this method, since its tag is cast to
                        // ViewHolder below.
                        rowView = inflater.inflate(R.layout.rowlayout, parent, false);
                        // configure view holder
                        viewHolder = new ViewHolder();
                        viewHolder.textView1 = rowView.findViewById(R.id.firstLine);
                        viewHolder.textView2 = rowView.findViewById(R.id.secondLine);
                        viewHolder.imageView = rowView.findViewById(R.id.icon);

                        rowView.setTag(viewHolder);
                    }

                    // fill data
                    viewHolder = (ViewHolder) rowView.getTag();

                    Notification notification = (Notification)entryItem.getData();
                    viewHolder.textView1.setText(notification.getTitle());

                    Date date = notification.getDate();
                    String dateFormated = dateFormat.format(date);
                    viewHolder.textView2.setText(dateFormated);

                    // The icon is chosen by type first and, for liveticker notifications, by
                    // event; anything unmatched gets the white drawable.
                    String category = notification.getType();
                    String action = notification.getEvent();

                    if(Notification.NEWS.equals(category)) {
                        viewHolder.imageView.setImageResource(R.drawable.news);
                    }
                    else if(Notification.RESULTS.equals(category)) {
                        viewHolder.imageView.setImageResource(R.drawable.endstand);
                    }
                    else if(Notification.LIVETICKER.equals(category)) {

                        // Start, end and second-half events share one icon.
                        if (Notification.EVENT_START.equals(action) || Notification.EVENT_END.equals(action) || Notification.EVENT_2ND_HALF.equals(action)) {
                            viewHolder.imageView.setImageResource(R.drawable.an_abpfiff);
                        } else if (Notification.EVENT_HALFTIME.equals(action)) {
                            // Info: 2 = Halbzeit
                            viewHolder.imageView.setImageResource(R.drawable.halbzeit);
                        } else if (Notification.EVENT_YELLOW_CARD.equals(action)) {
                            // Info: 5 = Gelbe Karte
                            viewHolder.imageView.setImageResource(R.drawable.gelbekarte);
                        } else if (Notification.EVENT_YELLOW_RED_CARD.equals(action)) {
                            // Info: 7 = Gelb-Rote Karte
                            viewHolder.imageView.setImageResource(R.drawable.gelbrotekarte);
                        } else if (Notification.EVENT_RED_CARD.equals(action)) {
                            // Info: 6 = Rote Karte
                            viewHolder.imageView.setImageResource(R.drawable.rotekarte);
                        } else if (Notification.EVENT_GOAL.equals(action)) {
                            // Info: 8 = Tor
                            viewHolder.imageView.setImageResource(R.drawable.tor);
                        }
                        else {
                            viewHolder.imageView.setImageResource(R.drawable.white);
                        }
                    }
                    else {
                        viewHolder.imageView.setImageResource(R.drawable.white);
                    }

                    // The icon background shows read state: light gray for unread, white for read.
                    // It is set on every bind so that a recycled row never keeps an old color.
                    if(!notification.getMarkRead()) {
                        viewHolder.imageView.setBackgroundColor(Color.LTGRAY);
                    }
                    else {
                        viewHolder.imageView.setBackgroundColor(Color.WHITE);
                    }

                    return rowView;
                }
            }

            // Reached for ad rows and for any item that does not hold a Notification.
            return null;
        }
    }
}
