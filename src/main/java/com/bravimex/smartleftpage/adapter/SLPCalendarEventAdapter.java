/*
 * Shows calendar events in a RecyclerView, one row each with date, title, time range, optional
 * location and time remaining. Every row shares the click listener passed in, plus one location
 * listener built in the constructor. That listener opens a map query for the location string that
 * binding stores in the location view's tag. Binding hides a row's date when the previous row
 * starts on the same calendar day, so same-day events are grouped under one date only when the
 * list is ordered by start time. setModel replaces the list and redraws every row.
 */
package com.bravimex.smartleftpage.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.slp.SLPCalendarEvent;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.wikotracking.TrackingUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SLPCalendarEventAdapter extends RecyclerView.Adapter<SLPCalendarEventAdapter.SLPEventViewHolder> {

    private static final String TAG = "SLPCalendarEventAdapter";

    private ArrayList<SLPCalendarEvent> mModel;
    private Context mContext;
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mOnLocationClickListener;
    private String mSearch;

    public SLPCalendarEventAdapter(Context context, View.OnClickListener clickListener) {
        mContext = context;
        // Starts empty, so getItemCount is 0 until setModel is called.
        mModel = new ArrayList<SLPCalendarEvent>();
        mOnLocationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // The tag is the location string stored by onBindViewHolder for this row.
                        String location = (String) v.getTag();

                        // Builds a geo query with the location URI-encoded, e.g. "Room 4" gives
                        // "geo:0,0?q=Room%204". Failures such as no app handling the intent are
                        // caught and logged with a fixed app version string.
                        if (location != null) {
                            // Builds a geo query with the location URI-encoded, e.g. "Room 4" gives
                            // "geo:0,0?q=Room%204". Failures such as no app handling the intent are
                            // caught and logged.
                            Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
                            SLPUIManager.getInstance().getLauncherActivity().startActivity(geoIntent);
                        }
                    } catch (Exception e) {
                        // no app for map
                        TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
                    }
                }
            }
        };
        mOnClickListener = clickListener;
    }

    public final void setModel(ArrayList<SLPCalendarEvent> model) {
        mModel = model;
        // notifyDataSetChanged rebinds every visible row, so date headers that depend on the
        // previous row are recomputed too.
        notifyDataSetChanged();
    }

    public final void setModelSearch(ArrayList<SLPCalendarEvent> model, String search) {
        mSearch = search;
        setModel(model);
    }

    @Override
    public SLPEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SLPEventViewHolder view = new SLPEventViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.slp_calendar_event_row, null),
                mOnClickListener,
                mOnLocationClickListener);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Row IDs come from the event's own ID.
        return getItem(position).getId();
    }

    @Override
    public void onBindViewHolder(SLPEventViewHolder holder, int position) {
        SLPCalendarEvent event = getItem(position);
        Date startDate = new Date(event.getDateStart());
        Date endDate = new Date(event.getDateEnd());

        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        holder.mDate.setText(dayFormat.format(startDate));
        holder.mTitle.setText(event.getTitle());

        if (event.isAllDay()) {
            holder.mTime.setText(R.string.slp_calendar_event_all_day);
        } else {
            // Builds "start - end" in the locale's short time style, e.g. "9:00 AM - 5:00 PM" in
            // US English.
            StringBuffer time = new StringBuffer(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(startDate));
            time.append(" - ");
            time.append(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(endDate));

            // dayEnd and dayStart hold years. Year and day-of-year are compared together, so the
            // same day-of-year in different years still counts as different days.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(event.getDateEnd());
            int dayEnd = calendar.get(Calendar.YEAR);
            int endDayinYear = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTimeInMillis(event.getDateStart());
            int dayStart = calendar.get(Calendar.YEAR);
            int startDayinYear = calendar.get(Calendar.DAY_OF_YEAR);

            // An event from 22:00 on one day to 01:00 the next gets the end date appended in full
            // date style inside brackets.
            if ((dayEnd != dayStart) || (endDayinYear != startDayinYear)) {
                time.append(" (");
                time.append(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(endDate));
                time.append(")");
            }

            holder.mTime.setText(time.toString());

        }

        String location = event.getLocation();
        // A null or empty location hides the whole location block, so it cannot be clicked; the
        // tag is set only when a location is shown.
        if (location != null && location.length() != 0) {
            holder.mLocation.setText(event.getLocation());
            holder.mLayoutLocation.setVisibility(View.VISIBLE);
            holder.mLayoutLocation.setTag(event.getLocation());
        } else {
            holder.mLayoutLocation.setVisibility(View.GONE);
        }

        try {
            holder.mRemaining.setText(SLPUtils.getRemainingTime(mContext, event.getDateStart()));
        } catch (Exception e) {
            DateFormat simpleDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            holder.mRemaining.setText(simpleDateFormat.format((new Date(event.getDateStart()))));
        }

        // Only rows after the first compare with their predecessor; the first row always shows its
        // date.
        if (position > 0) {
            // show header if it is not a successive event in the same day
            SLPCalendarEvent previousEvent = getItem(position-1);
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(previousEvent.getDateStart());
            int previousEventDayinYear = calendar.get(Calendar.DAY_OF_YEAR);
            int previousEventYear = calendar.get(Calendar.YEAR);

            calendar.setTimeInMillis(event.getDateStart());
            int eventDayinYear = calendar.get(Calendar.DAY_OF_YEAR);
            int eventYear  = calendar.get(Calendar.YEAR);

            if ((previousEventDayinYear == eventDayinYear) && (previousEventYear == eventYear)) {
                // INVISIBLE rather than GONE keeps the date's space, so grouped rows stay aligned
                // with the row that shows the date.
                holder.mDate.setVisibility(View.INVISIBLE);
            } else {
                holder.mDate.setVisibility(View.VISIBLE);
            }

        } else {
            holder.mDate.setVisibility(View.VISIBLE);
        }
        // Stores the position on the row view, which is the view the shared click listener
        // receives.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    public final SLPCalendarEvent getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public void onViewRecycled(SLPEventViewHolder holder) {
        // need to unSetOnTouchListener to avoid memory leak
        holder.mLayoutLocation.setOnTouchListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Listeners are attached once when the holder is created, not on each bind, since the location
     * listener reads its data from the view's tag.
     */
    class SLPEventViewHolder extends RecyclerView.ViewHolder {
        public TextView mDate;
        public TextView mTitle;
        public TextView mTime;
        public TextView mLocation;
        public TextView mRemaining;
        public View mLayout;
        public View mLayoutLocation;

        public SLPEventViewHolder(View itemView, View.OnClickListener clickListener, View.OnClickListener onLocationClickListener) {
            super(itemView);

            mLayout = itemView;

            mDate = (TextView) itemView.findViewById(R.id.slp_calendar_event_date);
            mTitle = (TextView) itemView.findViewById(R.id.slp_calendar_event_title);
            mTime = (TextView)itemView.findViewById(R.id.slp_calendar_event_time);
            mLocation = (TextView)itemView.findViewById(R.id.slp_calendar_event_location);
            // ORs in the underline flag so the paint flags already set on the text view are kept.
            mLocation.setPaintFlags(mLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mRemaining = (TextView)itemView.findViewById(R.id.slp_calendar_event_remaining);

            mLayoutLocation = itemView.findViewById(R.id.slp_calendar_event_layout_location);
            mLayoutLocation.setOnClickListener(onLocationClickListener);
            itemView.setOnClickListener(clickListener);

        }
    }
}
