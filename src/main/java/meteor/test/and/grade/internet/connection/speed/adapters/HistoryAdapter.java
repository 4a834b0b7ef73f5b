/*
 * Shows a history of speed test results as a RecyclerView list made of a time slider row,
 * month-year date headers, expandable result rows and an empty-state row. Raw SpeedResult objects
 * are wrapped in ResultPresenter entries by addItems. getItemViewType maps each entry class to a
 * view type, and onBindViewHolder wires each holder to its entry. The list and the map are
 * switched by moving every entry after index 1 into hiddenItems and back, while the map view is
 * shown or hidden. Deletions, renames, map clicks and shares are passed to listeners taken from
 * the Context given to the constructor.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.listeners.RowRemover;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultUpdatedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.MapToggleListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ShowOnMapListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ResultRemovedListener;
import meteor.test.and.grade.internet.connection.speed.listeners.ShareListener;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeAgoListener;
import meteor.test.and.grade.internet.connection.speed.listeners.TimeSliderListener;
import meteor.test.and.grade.internet.connection.speed.model.ResultPresenter;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfigLoader;
import meteor.test.and.grade.internet.connection.speed.model.performance.Rating;
import meteor.test.and.grade.internet.connection.speed.model.performance.ThresholdSet;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item list keeps a fixed shape. Index 0 is always the TimeSlider entry, and index 1 is either
 * the first DateHeader (the one carrying the toggle button) or the no-result row. Removal,
 * stashing and restoring all rely on that prefix staying in place.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RowRemover{
    /**
     * Mixed entry list whose element classes (TimeSlider, DateHeader, ResultPresenter, or a
     * TextView for the empty state) decide the view type of each position.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Entries taken off the list while the map is shown. They are kept in list order so
     * restoreHiddenItems can put them back where they were.
     */
    private List<Object> hiddenItems = new ArrayList<>();
    private TimeSliderListener timeSliderListener = null;
    /**
     * The listener fields below are filled only when the constructor's Context implements the
     * matching interface; otherwise they stay null and the callbacks that use them are skipped.
     */
    private ResultRemovedListener rowListener = null;
    private ShowOnMapListener mapListener = null;
    private ShareListener shareListener = null;
    /**
     * Holder of the first date header, the only one with the toggle button. toggleShowAs updates
     * its button text, so it must be bound before a toggle happens.
     */
    private DateHolder showAsHolder = null;
    private TimeSliderHolder timeSliderHolder = null;
    private View mapView;
    private MapToggleListener toggleListener;
    /**
     * Static because ResultHolder is a static nested class and reads it from commitName. The most
     * recently constructed adapter decides its value for all rows.
     */
    private static ResultUpdatedListener sharedListener = null;
    /**
     * True while the result rows are stashed and the map view is visible; false while rows are
     * listed.
     */
    private boolean showingMap = false;
    /**
     * Shared by every row holder. Each ResultHolder constructor rewrites them in loadSpeedLimits,
     * and refreshDetails reads them to scale the circles.
     */
    private static float maxDownloadSpeed, maxUploadSpeed;
    private static int awesomePingValue;

    /**
     * Builds the list in the order slider, headers and results, then a no-result row when nothing
     * else was added.
     */
    public HistoryAdapter(List<SpeedResult> items, final TimeSliderListener timeSliderListener, final Context context) {
        if (this.items == null)
            this.items = new ArrayList<>();
        // The TimeSlider object only marks position 0 as view type 0; the slider that is shown is
        // the one inflated by onCreateViewHolder.
        TimeSlider slider = new TimeSlider(Application.getAppContext());
        if (slider != null) {
            this.items.add(0, slider);
            this.timeSliderListener = timeSliderListener;
        }
        if (context != null && context instanceof ResultUpdatedListener)
            sharedListener = (ResultUpdatedListener) context;
        if (context != null && context instanceof ResultRemovedListener)
            rowListener = (ResultRemovedListener) context;
        if (context != null && context instanceof ShowOnMapListener)
            mapListener = (ShowOnMapListener) context;
        if (context != null && context instanceof ShareListener)
            shareListener = (ShareListener) context;
        addItems(items);

        // Catches input whose entries were all null. For example, a list holding one null result
        // adds nothing in addItems, so only the slider remains (size 1) and the empty-state row is
        // appended.
        if (this.items.size() == 1)
            addNoResultRow();
    }

    /**
     * Keeps the map view hidden unless map mode is already on, so a late call cannot show the map
     * over the list.
     */
    public void setMapView(View mapView) {
        if (mapView != null) {
            this.mapView = mapView;
            if (this.mapView != null && !showingMap)
                this.mapView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends the empty-state entry and tells the list. It is a plain TextView, so getItemViewType
     * returns -1 for it, and onCreateViewHolder inflates a fresh copy of the same layout for display.
     */
    private void addNoResultRow() {
        LayoutInflater inflater = (LayoutInflater) Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView noResult = (TextView) inflater.inflate(R.layout.history_no_result_row, null);
        items.add(noResult);
        notifyItemInserted(items.size() - 1);
        if (mapView != null) //To make sure that we remove the map icon (Map icon is only visible when there are results)
            mapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Deletes the result at the position from the database and from the list. Positions 0 and 1
     * (slider and first header) are never removed, and entries that are not ResultPresenters are
     * ignored.
     */
    @Override
    public void removeItem(int position) {
        if (position != 0 && position != 1) {
            Object item = items.get(position);
            if (item instanceof ResultPresenter) {
                SpeedResult speedResult = ((ResultPresenter) item).getSpeedResult();
                SpeedDatabase.getInstance().deleteById(speedResult.getRowId());
                ((ResultPresenter) item).stopUpdates();
                items.remove(position);
                notifyItemRemoved(position);
                // A size of 2 means only the slider and the first header remain. The header is
                // dropped and the empty-state row takes index 1, which keeps the fixed prefix
                // intact.
                if (items.size() == 2) {
                    items.remove(1);
                    notifyItemRemoved(1);
                    addNoResultRow();
                }
                // The listener is told about the deleted SpeedResult only after the list has been
                // updated.
                if (rowListener != null)
                    rowListener.onResultRemoved(speedResult);
            }
        }
    }

    public void setToggleListener(MapToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    /**
     * Detaches listeners from, and stops updates of, every presenter after the slider.
     */
    public void resetRows() {
        if (items != null) {
            int size = items.size();
            for (int i = 1; i < size; i++) {
                if (items.get(i) instanceof ResultPresenter) {
                    ((ResultPresenter) items.get(i)).setListener(null);
                    ((ResultPresenter) items.get(i)).stopUpdates();
                }
            }
        }
    }

    /**
     * Switches back to list mode and resets the toggle text and map view. It then drops every
     * entry after the slider and rebuilds from the new results.
     */
    public void replaceItems(List<SpeedResult> items) {
        int size = this.items.size();
        showingMap = false;
        if (showAsHolder != null && showAsHolder.showAsButton != null)
            showAsHolder.showAsButton.setText(Application.getAppContext().getResources().getString(R.string.show_as_map));
        if (mapView != null)
            mapView.setVisibility(View.INVISIBLE);
        // Always removes index 1, because each removal shifts the next entry down. Running size-1
        // times empties everything except the slider.
        for (int i = 1; i < size; i++) {
            if (this.items.get(1) instanceof ResultPresenter) {
                ((ResultPresenter) this.items.get(1)).stopUpdates();
            }
            this.items.remove(1);
            notifyItemRemoved(1);
        }
        addItems(items);
    }

    /**
     * Wraps each non-null result in a ResultPresenter and inserts a DateHeader whenever the
     * month-year text changes from the previous result. Only the first header gets the toggle
     * button.
     */
    private void addItems(List<SpeedResult> items) {
        String date = "";
        boolean firstHeader = true;
        if (items != null) {
            int size = items.size();
            // An empty list, or a null list (the else branch below), shows the empty-state row
            // instead of headers.
            if (size == 0) {
                addNoResultRow();
            } else {
                // Cleared only when there are results to add, so hidden entries from a previous
                // round are not restored alongside the new ones.
                hiddenItems.clear();
                for (int i = 0; i < size; i++) {
                    SpeedResult result = items.get(i);
                    if (result != null) {
                        ResultPresenter row = new ResultPresenter(result);
                        if (row != null) {
                            // A lone result is created in the expanded state; refreshDetails
                            // reads it through isExpanded.
                            if (size == 1) {//Open the row when it is the only one
                                row.setExpanded(true);
                            }
                            String header = TimeUtils.formatMonthYear(result.getTimestamp());
                            // Headers follow consecutive changes in the month-year text. For
                            // example, results from March, March, February give header March (with
                            // toggle), row, row, header February, row. Results that are not
                            // grouped by month produce repeated headers.
                            if (!header.equals(date)) {
                                DateHeader dateHeader = new DateHeader(header, firstHeader);
                                // In map mode the first header still goes into the visible list,
                                // because it carries the toggle button; every later header and
                                // every row goes to hiddenItems.
                                if (showingMap && !firstHeader)
                                    hiddenItems.add(dateHeader);
                                else {
                                    this.items.add(dateHeader);
                                    notifyItemInserted(this.items.size() - 1);
                                }
                                firstHeader = false;
                                date = header;
                            }
                            if (!showingMap) {
                                this.items.add(row);
                                notifyItemInserted(this.items.size() - 1);
                            } else {
                                hiddenItems.add(row);
                            }
                        }
                    }
                }
                // If results arrive while map mode is on, the map is made visible to match the
                // stashed rows.
                if (showingMap && mapView != null)
                    mapView.setVisibility(View.VISIBLE);
            }
        } else {
            addNoResultRow();
        }
    }

    /**
     * Inflates the layout for each view type from getItemViewType: 0 slider, 1 result row, 2 date
     * header, -1 empty state. Any other value returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.history_time_slider_row, parent, false);
            holder = new TimeSliderHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.history_row, parent, false);
            holder = new ResultHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.history_date_row,parent,false);
            holder = new DateHolder(v);
        } else if (viewType == -1) {
            View v = LayoutInflater.from(Application.getAppContext()).inflate(R.layout.history_no_result_row, parent, false);
            holder = new EmptyHolder(v);
        }
        return holder;
    }

    /**
     * Decides the type from the entry's class. Anything not matched, including the empty-state
     * TextView, falls through to -1.
     */
    @Override
    public int getItemViewType(int position) {
        int result = -1;
        if (items != null && !items.isEmpty()) {
            if (items.get(position) instanceof TimeSlider)
                result = 0;
            else if (items.get(position) instanceof ResultPresenter)
                result = 1;
            else if (items.get(position) instanceof DateHeader)
                result = 2;
        }
        return result;
    }

    /**
     * Binds each holder to its entry. The slider and toggle-header holders are also remembered in
     * fields so that later calls (enable/disable slider, toggleShowAs) can reach them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final int viewType = getItemViewType(position);
        if (viewType != -1) {
            if (viewType == 0) {
                TimeSliderHolder timeSliderHolder = (TimeSliderHolder) holder;
                // Kept so disableTimeSlider and enableTimeSlider can act on the bound slider;
                // until this runs they do nothing.
                this.timeSliderHolder = timeSliderHolder;
                this.timeSliderHolder.slider.setOnTimeSliderValueChange(timeSliderListener);
            } else if (viewType == 1) {
                final ResultHolder row = (ResultHolder) holder;
                if (row != null && !items.isEmpty()) {
                    final ResultPresenter presenter = (ResultPresenter) items.get(position);
                    if (presenter != null) {
                        final SpeedResult speedResult = presenter.getSpeedResult();
                        if (speedResult != null) {
                            row.bindRow(presenter);
                            // A latitude and longitude of both 0 is treated as "no location",
                            // which hides the map button.
                            row.mapButton.setVisibility(speedResult.getLatitude() != 0 || speedResult.getLongitude() != 0 ? View.VISIBLE : View.GONE);
                            row.mapButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both the toggle header and a map listener are required. Rows
                                    // exist in the list only while in list mode, so toggleShowAs
                                    // here switches to map mode before the chosen result is handed
                                    // to the listener.
                                    if (showAsHolder != null && mapListener != null) {
                                        SpeedResult result = presenter.getSpeedResult();
                                        if (result != null && (result.getLatitude() != 0 || result.getLongitude() != 0)) {
                                            toggleShowAs();
                                            mapListener.onResultShown(presenter.getSpeedResult());
                                        }
                                    }
                                }
                            });
                            row.shareIcon.setClickable(true);
                            row.shareIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hands the row holder itself to the share listener.
                                    if (shareListener != null)
                                        shareListener.onShare(row.getSelf());
                                }
                            });
                        }
                    }
                }
            } else if (viewType == 2) {
                final DateHolder dateHolder = (DateHolder) holder;
                final DateHeader header = (DateHeader) items.get(position);
                dateHolder.dateView.setText(header.getDate());
                // Only the first header created by addItems has showToggle set, so only that
                // header shows the button and becomes showAsHolder.
                dateHolder.showAsButton.setVisibility(!header.getShowToggle() ? View.GONE : View.VISIBLE);
                if (header.getShowToggle()) {
                    showAsHolder = dateHolder;
                    dateHolder.showAsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleShowAs();
                            // The listener receives the mode after the switch: true when the map
                            // is now shown.
                            if (toggleListener != null)
                                toggleListener.setSelectionMade(showingMap);
                        }
                    });
                }
            }
        }
    }

    /**
     * Flips between list and map mode and sets the button to offer the other mode: "show as map"
     * while listing, "show as list" while the map is shown. It requires showAsHolder to be set.
     */
    private void toggleShowAs() {
        showingMap = !showingMap;
        showAsHolder.showAsButton.setText(
                !showingMap ? Application.getAppContext().getResources().getString(R.string.show_as_map) : Application.getAppContext().getResources().getString(R.string.show_as_list));
        if (showingMap)
            stashItems();
        else
            restoreHiddenItems();
    }

    /**
     * Moves hidden entries back starting at index 2, taking the last one each time. Hidden [A, B,
     * C] is inserted as C, then B, then A at index 2, which gives A, B, C in the original order.
     */
    private void restoreHiddenItems() {
        if (mapView != null)
            mapView.setVisibility(View.INVISIBLE);
        int size = hiddenItems.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                items.add(2, hiddenItems.get(hiddenItems.size() - 1));
                hiddenItems.remove(hiddenItems.size() - 1);
                notifyItemInserted(2);
            }
        }
        // Guarantees the stash is empty after restoring, so a later stash starts fresh.
        hiddenItems.clear();
    }

    /**
     * Fades the map in over 300 ms, then moves every entry from index 2 onward into hiddenItems in
     * order. The slider and the toggle header stay visible.
     */
    private void stashItems() {
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            mapView.startAnimation(fadeIn);
        }
        hiddenItems.clear();
        int size = items.size();
        if (size > 2) {
            int startPos = 2;
            // Index 2 is read each time because every removal shifts the next entry into that
            // position.
            for (int i = startPos; i < size; i++) {
                // Hidden rows are collapsed, so they come back closed when the list is restored.
                if (items.get(2) instanceof ResultPresenter)
                    ((ResultPresenter) items.get(2)).setExpanded(false);
                hiddenItems.add(items.get(2));
                items.remove(2);
                notifyItemRemoved(2);
            }
        }
    }

    /**
     * Detaches a result row's presenter from its holder when the holder goes back to the pool, so
     * that the presenter's time-ago updates don't reach the row the holder shows next.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ResultHolder && ((ResultHolder) holder).row != null)
            ((ResultHolder) holder).row.setListener(null);
    }

    /**
     * Reports at least 1 so the list never has zero positions.
     */
    @Override
    public int getItemCount() {
        return (items == null || items.isEmpty()) ? 1 : items.size();
    }

    /**
     * Has no effect until the slider row has been bound once.
     */
    public void disableTimeSlider() {
        if (hasTimeSlider())
            timeSliderHolder.slider.setEnabled(false);
    }

    public void enableTimeSlider() {
        if (hasTimeSlider())
            timeSliderHolder.slider.setEnabled(true);
    }

    private boolean hasTimeSlider() {
        return timeSliderHolder != null && timeSliderHolder.slider != null;
    }

    /**
     * Holder for the empty-state row; it needs no binding.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder{

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the TimeSlider inflated from the slider row layout.
     */
    public static class TimeSliderHolder extends RecyclerView.ViewHolder {
        public TimeSlider slider;

        public TimeSliderHolder(View v) {
            super(v);
            slider = (TimeSlider) v.findViewById(R.id.timeSlider);
        }
    }

    /**
     * Holds the month-year label and the list/map toggle button of a date header row.
     */
    public static class DateHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public Button showAsButton;

        public DateHolder(View v) {
            super(v);
            dateView = (TextView) v.findViewById(R.id.tvDate);
            showAsButton = (Button) v.findViewById(R.id.btShowAs);
        }
    }

    /**
     * List entry for a month-year header. showToggle marks the single header that shows the
     * list/map toggle button.
     */
    public static class DateHeader {
        private String date;
        private boolean showToggle;

        public DateHeader(String date, boolean showToggle) {
            this.date = date;
            this.showToggle = showToggle;
        }

        public String getDate() {
            return date;
        }

        public boolean getShowToggle() {
            return this.showToggle;
        }
    }

    /**
     * Holder for one result row. It has a collapsed summary (name, time-ago text, overall rating)
     * and an expandable detail panel (speed circles, data used, location, IPs, per-app ratings).
     * It also acts as the presenter's TimeAgoListener while bound.
     */
    public static class ResultHolder extends RecyclerView.ViewHolder implements TimeAgoListener {
        public LinearLayout rowLayout = null;
        /**
         * Cached height of the detail panel in pixels; 0 means it has not been read yet.
         */
        public float expandedHeight = 0;
        public RelativeLayout collapsedLayout = null;
        public TextView timeAgoView = null;
        public ImageView arrowView = null;
        public EditText nameEdit = null;
        public TextView nameView = null;
        public CircularTextView performanceView = null;
        public LinearLayout expandedLayout = null;
        public LinearLayout circlesLayout = null;
        public CircularTextView downloadPerfView = null;
        public CircularTextView uploadPerfView = null;
        public CircularTextView pingPerfView = null;
        public Circle downloadCircle = null;
        public Circle uploadCircle = null;
        public Circle pingCircle = null;
        public TextView downloadUsedView = null;
        public TextView uploadUsedView = null;
        public TextView latitudeView = null;
        public TextView longitudeView = null;
        public TextView internalIpView = null;
        public TextView externalIpView = null;
        public Button mapButton = null;
        public LinearLayout appsLayout = null;
        public ImageView editIcon = null;
        public ImageView shareIcon = null;
        /**
         * Presenter currently bound to this holder. The click handlers and refreshDetails act on
         * it, so they assume bindRow has run.
         */
        private ResultPresenter row;

        /**
         * Looks up every child view once, then sets the circle ranges from the configured
         * thresholds.
         */
        public ResultHolder(View v) {
            super(v);
            rowLayout = v.findViewById(R.id.layoutRow);
            circlesLayout = v.findViewById(R.id.layoutCirclesRow);
            nameEdit = (EditText) v.findViewById(R.id.etName);
            nameView = (TextView) v.findViewById(R.id.tvName);
            timeAgoView = (TextView) v.findViewById(R.id.tvTimeAgo);
            performanceView = (CircularTextView) v.findViewById(R.id.ctvPerformance);
            expandedLayout = v.findViewById(R.id.layoutHistoryRowExpanded);
            collapsedLayout = v.findViewById(R.id.layoutHistoryRowCollapsed);
            editIcon = v.findViewById(R.id.ivChangeName);
            shareIcon = v.findViewById(R.id.ivShare);
            arrowView = (ImageView) v.findViewById(R.id.ivArrow);
            downloadPerfView = v.findViewById(R.id.ctvDownload);
            downloadCircle = v.findViewById(R.id.cDownload);
            uploadPerfView = v.findViewById(R.id.ctvUpload);
            uploadCircle = v.findViewById(R.id.cUpload);
            pingPerfView = v.findViewById(R.id.ctvPing);
            pingCircle = v.findViewById(R.id.cPing);
            downloadUsedView = v.findViewById(R.id.tvDownloadDataUsed);
            uploadUsedView = v.findViewById(R.id.tvUploadDataUsed);
            latitudeView = v.findViewById(R.id.tvLatitude);
            longitudeView = v.findViewById(R.id.tvLongitude);
            internalIpView = v.findViewById(R.id.tvInternalIp);
            externalIpView = v.findViewById(R.id.tvExternalIp);
            mapButton = v.findViewById(R.id.btSeeOnMap);
            // Looked up inside rowLayout rather than the root view.
            appsLayout = rowLayout.findViewById(R.id.layoutAppRow);
            loadSpeedLimits();
        }

        /**
         * Reads the ping, download and upload thresholds from the AWESOME and POOR entries of the
         * configured download ratings. The ping circle's range is the POOR ping threshold minus
         * the AWESOME one; for example, 200 and 20 give a maximum of 180. Download and upload
         * maxima are the AWESOME thresholds divided by 1000, so 50000 becomes 50.0.
         */
        private void loadSpeedLimits() {
            ThresholdSet thresholdSet = AppConfigLoader.getThresholdSet(Application.getAppContext());
            int maxValue = (int) thresholdSet.getThreshold(Rating.POOR).getMaxLatency();
            int awesomeValue = (int) thresholdSet.getThreshold(Rating.AWESOME).getMaxLatency();
            // Written to a static field, so the value is shared by all adapters and holders.
            awesomePingValue = (int) thresholdSet.getThreshold(Rating.AWESOME).getMaxLatency();
            pingCircle.setMaxValue(maxValue - awesomeValue);
            pingCircle.setMaxAwesomePingValue(awesomeValue);
            maxDownloadSpeed = (thresholdSet.getThreshold(Rating.AWESOME).getMinDownload() / 1000f);
            downloadCircle.setMaxValue(maxDownloadSpeed);
            maxUploadSpeed = (thresholdSet.getThreshold(Rating.AWESOME).getMinUpload() / 1000f);
            uploadCircle.setMaxValue(maxUploadSpeed);
        }

        /**
         * Closes the soft keyboard for the window holding the given view. If the input method
         * service is unavailable, it does nothing.
         */
        private void hideKeyboard(View view) {
            InputMethodManager imm = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Asks for the soft keyboard with SHOW_IMPLICIT for the given view.
         */
        private void showKeyboard(View view) {
            InputMethodManager imm = (InputMethodManager) Application.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

        /**
         * Attaches a presenter to this recycled holder, registers the holder as the presenter's
         * listener for time-ago updates, fills the summary fields, and sets click handling for
         * expanding and for the keyboard Done action.
         */
        public void bindRow(final ResultPresenter presenter) {
            if (presenter != null) {
                row = presenter;
                row.setListener(this);
                // Reads the dimension only on the first bind; later binds of the same holder reuse
                // it.
                if (expandedHeight == 0)
                    expandedHeight = Application.getAppContext().getResources().getDimension(R.dimen.history_layout_expanded_height);

                nameEdit.setText(row.getSpeedResult().getDisplayName());
                nameView.setText(row.getSpeedResult().getDisplayName());
                timeAgoView.setText(row.getDisplayText());
                performanceView.setPerformance(row.getOverallRating());
                refreshDetails();
                collapsedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(view);
                        toggleExpanded(row);
                    }
                });
                nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the Done action commits the name; other editor actions are left
                        // unhandled and return false.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            commitName();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }

        /**
         * Sets the user name on the bound result and returns that result, or null for a null or
         * empty name, in which case nothing changes.
         */
        private SpeedResult renameRow(String newName) {
            SpeedResult retVal = null;
            if (newName != null && !newName.isEmpty()) {
                row.getSpeedResult().setUserName(newName);
                retVal = row.getSpeedResult();
            }
            return retVal;
        }

        /**
         * Toggles edit mode, where isEditing true means the EditText is shown. Entering edit
         * mode focuses the field and opens the keyboard. Leaving it copies the text to the label,
         * renames the result and reports it through sharedListener. Empty text neither enters nor
         * leaves edit mode; it shows an error instead.
         */
        private void commitName() {
            if (nameEdit != null) {
                String name = nameEdit.getText().toString();
                if (name != null && !name.isEmpty()) {
                    row.setEditing(!row.isEditing());
                    // Tints the edit icon to show edit mode: the edit-text color while editing,
                    // white otherwise.
                    editIcon.setColorFilter(Application.getAppContext().getResources().getColor(row.isEditing() ? R.color.history_row_edittext : R.color.white));
                    nameEdit.setVisibility(row.isEditing() ? View.VISIBLE : View.GONE);
                    nameView.setVisibility(row.isEditing() ? View.GONE : View.VISIBLE);
                    nameView.setText(nameEdit.getText().toString());
                    // The rename is applied only when leaving edit mode, that is, when isEditing
                    // has just turned false.
                    if (!row.isEditing()) {
                        SpeedResult result = renameRow(name);
                        if (result != null && sharedListener != null)
                            sharedListener.onResultUpdated(result);
                    }
                    if (row.isEditing()) {
                        nameEdit.requestFocus();
                        showKeyboard(nameEdit);
                    } else {
                        hideKeyboard(nameEdit);
                    }

                } else {
                    nameEdit.requestFocus();
                    nameEdit.setError(Application.getAppContext().getResources().getString(R.string.please_write_something));
                }
            }
        }

        /**
         * Sets the name field or label and the arrow for either state, since a recycled holder
         * keeps them from its previous row. Fills the detail panel only while the row is expanded
         * (isExpanded true). A collapsed row just hides the panel and keeps its old contents.
         */
        private void refreshDetails() {
            expandedLayout.setVisibility(row.isExpanded() ? View.VISIBLE : View.GONE);
            nameEdit.setVisibility(row.isEditing() ? View.VISIBLE : View.GONE);
            nameView.setVisibility(row.isEditing() ? View.GONE : View.VISIBLE);
            arrowView.setRotation(row.isExpanded() ? 180 : 0);
            if (row.isExpanded()) {
                editIcon.setClickable(true);
                editIcon.setColorFilter(Application.getAppContext().getResources().getColor(row.isEditing() ? R.color.history_row_edittext : R.color.white));
                editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commitName();
                    }
                });
                // Circles are reset to 0 before the new values are set, so the values shown come
                // from this result only.
                downloadCircle.setValue(0);
                uploadCircle.setValue(0);
                SpeedResult speedResult = row.getSpeedResult();
                // Values are scaled against the static maxima set in loadSpeedLimits.
                AppUtils.setCircleValue(Application.getAppContext(), downloadCircle, maxDownloadSpeed, speedResult.getDownloadSpeed(), true);
                downloadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.download));
                downloadCircle.setColor(row.getDownloadColor());
                downloadPerfView.setPerformance(row.getDownloadRating());
                AppUtils.setCircleValue(Application.getAppContext(), uploadCircle, maxUploadSpeed, speedResult.getUploadSpeed(), true);
                uploadCircle.setLabel(Application.getAppContext().getResources().getString(R.string.upload));
                uploadCircle.setColor(row.getUploadColor());
                uploadPerfView.setPerformance(row.getUploadRating());
                pingCircle.setLabel(Application.getAppContext().getResources().getString(R.string.ping));
                pingCircle.setColor(row.getLatencyColor());
                // The ping circle starts from its maximum for an AWESOME latency rating and from
                // its minimum otherwise, then animates toward the measured latency.
                if (row.getLatencyRating() == Rating.AWESOME)
                    pingCircle.setValue(pingCircle.getMaxValue());
                else
                    pingCircle.setValue(pingCircle.getMinValue());
                pingCircle.animateValue(speedResult.getLatency());
                pingPerfView.setPerformance(row.getLatencyRating());
                // Kbps values are divided by 1000 and shown with two decimals; for example, 1500
                // becomes "1.50" followed by the unit string.
                downloadUsedView.setText(String.format("%.02f", (speedResult.getDownloadKbps() / 1000f)) + " " + Application.getAppContext().getResources().getString(R.string.mb));
                uploadUsedView.setText(String.format("%.02f", (speedResult.getUploadKbps() / 1000f)) + " " + Application.getAppContext().getResources().getString(R.string.mb));
                latitudeView.setText(speedResult.getLatitude() + "");
                longitudeView.setText(speedResult.getLongitude() + "");
                externalIpView.setText(speedResult.getPublicIp());
                internalIpView.setText(speedResult.getWifiIp());
                List<View> viewsToAdd = new ArrayList<>();
                //Get app performance, building and storing it first when the record has none
                String appPerformance = speedResult.getAppPerformance();
                try {
                    // When the record has no stored app ratings, they are built from the result,
                    // written to the database and the record is reloaded into the presenter. This
                    // happens only for a valid row id (not -1), so later binds read the stored
                    // JSON.
                    if (appPerformance == null || appPerformance.isEmpty()) {
                        JSONObject obj = AppUtils.buildAppsJson(speedResult);
                        int rowId = speedResult.getRowId();
                        if (obj != null && rowId != -1) {
                            SpeedDatabase.getInstance().updateAppPerformance(rowId, obj.toString());
                            SpeedResult result = SpeedDatabase.getInstance().getRecord(rowId);
                            row.setSpeedResult(result);
                            appPerformance = obj.toString();
                        }
                    }
                    LayoutInflater inflater = LayoutInflater.from(Application.getAppContext());
                    // Expects an "apps" array whose objects each have "icon_id" (a drawable
                    // resource name resolved by getIdentifier), "name" and "performance".
                    JSONObject obj = new JSONObject(appPerformance);
                    JSONArray apps = obj.getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        View appRow = inflater.inflate(R.layout.history_app_performance, null,false);
                        ImageView appIcon = (ImageView) appRow.findViewById(R.id.ivAppLogo);
                        ImageView performanceIcon = (ImageView) appRow.findViewById(R.id.ivAppPerformance);
                        TextView appNameView = (TextView) appRow.findViewById(R.id.appName);
                        appIcon.setImageResource(Application.getAppContext().getResources().getIdentifier(app.getString("icon_id"), "drawable", Application.getAppContext().getPackageName()));
                        appNameView.setText(app.getString("name"));
                        String performance = app.getString("performance");
                        // Known ratings map to their circle drawables; any other string falls back
                        // to the POOR drawable.
                        switch (performance) {
                            case "POOR":
                                performanceIcon.setImageResource(R.drawable.shape_circle_poor);
                                break;
                            case "OK":
                                performanceIcon.setImageResource(R.drawable.shape_circle_ok);
                                break;
                            case "VERY_GOOD":
                                performanceIcon.setImageResource(R.drawable.shape_circle_very_good);
                                break;
                            case "AWESOME":
                                performanceIcon.setImageResource(R.drawable.shape_circle_awesome);
                                break;
                            default:
                                performanceIcon.setImageResource(R.drawable.shape_circle_poor);
                        }
                        viewsToAdd.add(appRow);
                    }
                } catch (JSONException je) {
                    Logger.logException(je);
                } catch (NullPointerException ne) {
                    Logger.logException(ne);
                }
                // Old app rows are cleared first because recycled holders keep the rows of their
                // previous binding.
                appsLayout.removeAllViews();
                for (View v : viewsToAdd)
                    appsLayout.addView(v);
                // The weight sum equals the number of app rows added.
                appsLayout.setWeightSum(viewsToAdd.size());


            }
        }

        /**
         * Flips the expanded state, refreshes the details, then animates the panel height over 300
         * ms: from 0 up to the expanded height when opening, and back to 0 when closing.
         */
        private void toggleExpanded(final ResultPresenter row) {
            row.setExpanded(!row.isExpanded());
            refreshDetails();
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expandedLayout.getLayoutParams();
            layoutParams.height = row.isExpanded() ? (int) Application.getAppContext().getResources().getDimension(R.dimen.history_layout_expanded_height) : 0;
            expandedLayout.setLayoutParams(layoutParams);
            // The panel stays visible during a collapse so the shrinking can be seen; it is set to
            // GONE only when the animation ends.
            expandedLayout.setVisibility(View.VISIBLE);
            arrowView.setRotation(row.isExpanded() ? 180 : 0);
            ValueAnimator animator = row.isExpanded() ? ValueAnimator.ofFloat(0, Application.getAppContext().getResources().getDimension(R.dimen.history_layout_expanded_height)) :
                    ValueAnimator.ofFloat(Application.getAppContext().getResources().getDimension(R.dimen.history_layout_expanded_height), 0);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParams.height = ((Float) valueAnimator.getAnimatedValue()).intValue();
                    expandedLayout.setLayoutParams(layoutParams);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Checks the state again at the end, because the row may have been expanded
                    // again while the collapse was still running.
                    if (!row.isExpanded()) {
                        expandedLayout.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
            // Any open edit mode is closed on expand or collapse without renaming the result. The
            // label keeps its previous text.
            if (row.isEditing()) {
                row.setEditing(!row.isEditing());
                nameEdit.setVisibility(row.isEditing() ? View.VISIBLE : View.GONE);
                nameView.setVisibility(row.isEditing() ? View.GONE : View.VISIBLE);
                editIcon.setColorFilter(Application.getAppContext().getResources().getColor(row.isEditing() ? R.color.history_row_edittext : R.color.white));

            }
        }

        /**
         * Called by the presenter with new time-ago text. The old text fades out over 250 ms, the
         * text is swapped, then the new text fades in over 250 ms, 500 ms in total.
         */
        @Override
        public void animateTimeAgo(final String displayText) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    timeAgoView.setText(displayText + "");
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                    fadeIn.setDuration(250);
                    timeAgoView.startAnimation(fadeIn);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            timeAgoView.startAnimation(fadeOut);
        }

        /**
         * Lets anonymous click handlers pass this holder to ShareListener.share.
         */
        public ResultHolder getSelf() {
            return this;
        }
    }
}
