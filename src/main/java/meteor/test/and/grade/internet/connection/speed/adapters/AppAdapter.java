/*
 * Feeds a RecyclerView with app entries. Each AppConfig item shows its name, icon and an optional
 * rating circle, and any other item becomes an "add apps" tile. Creation inflates one layout for
 * every row and, given a positive width, resizes it. Binding fills the views and wires a click
 * that forwards to whichever listener is set. Setting a rated result refreshes all rows so ratings
 * are recomputed, while showPerformance and hidePerformance only flip a flag read on the next
 * bind.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.model.SpeedResult;
import meteor.test.and.grade.internet.connection.speed.model.performance.AppConfig;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class AppAdapter extends RecyclerView.Adapter {
    private static final String TAG = AppAdapter.class.getSimpleName();
    private List<Object> items = null;
    private Context context = null;
    private OnAppClickListener clickListener = null;
    private OnAddAppsListener addAppsListener = null;
    private int layoutResId = -1;
    /**
     * The result each AppConfig's rating is computed from; while null the rating circles are left
     * untouched.
     */
    private SpeedResult ratedResult = null;
    /**
     * Read only at bind time, so changing it does not redraw rows already shown.
     */
    private boolean showPerformance = false;
    /**
     * Zero or less keeps the width the layout declares.
     */
    private int totalWidth = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every holder coming from inflateViewHolder; viewType is ignored, so
        // all rows share one holder type.
        bindAppViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public AppAdapter(List<Object> itemList, int layoutId, Context ctx, int width) {
        this.items = itemList;
        this.context = ctx;
        this.layoutResId = layoutId;
        this.totalWidth = width;
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves it to RecyclerView to add the view to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false);
        if (this.totalWidth > 0) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
            if (linearLayout != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                if (lp != null) {
                    // Fit three and a half items into the available width
                    lp.width = (int) (((float) this.totalWidth) / 3.5f);
                    // For example, a width of 1080 gives 1080 / 3.5 = 308.57, truncated to 308.
                    // Setting the params again makes the view apply the new width.
                    linearLayout.setLayoutParams(lp);
                }
            }
        }
        return new AppViewHolder(view);
    }

    public void bindAppViewHolder(final AppViewHolder viewHolder, final int position) {
        int visibility = View.INVISIBLE;
        // Positions outside 0 to 6 are only logged, so a holder bound there keeps whatever it
        // showed from its previous bind.
        if (position < 0 || position > 6) {
            Logger.debug(TAG, "onBindViewHolder: position < 0! Shouldn't happen!");
        } else if (this.items.get(position) instanceof AppConfig) {
            AppConfig appConfig = (AppConfig) this.items.get(position);
            if (appConfig != null) {
                viewHolder.name.setText(appConfig.getAppName());
                viewHolder.logo.setImageResource(appConfig.getIconResId(this.context));
                viewHolder.logo.setBackgroundResource(R.drawable.shape_circle_white);
                // The tag lets code holding only the row view recover its AppConfig.
                viewHolder.itemView.setTag(appConfig);
                if (this.showPerformance) {
                    visibility = View.VISIBLE;
                }
                viewHolder.performanceView.setVisibility(visibility);
                // Without a rated result the circle keeps its previous value even when made
                // visible.
                if (this.ratedResult != null) {
                    viewHolder.performanceView.setPerformance(appConfig.getRating(this.ratedResult));
                }
                // The position is captured at bind time and handed to the listener with the logo
                // and name views.
                viewHolder.background.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AppAdapter.this.clickListener != null) {
                            AppAdapter.this.clickListener.onAppClick(viewHolder.logo, viewHolder.name, position);
                        }
                    }
                });
            }
        } else {
            viewHolder.name.setText(R.string.add_apps);
            viewHolder.performanceView.setVisibility(View.INVISIBLE);
            viewHolder.logo.setImageResource(R.drawable.plus);
            viewHolder.logo.setBackgroundResource(R.drawable.circle_transparent_white_border);
            // Assigning a new listener here replaces any app-click handler left on a recycled
            // holder, so the tile never opens an app.
            viewHolder.background.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (AppAdapter.this.addAppsListener != null) {
                        AppAdapter.this.addAppsListener.onAddAppsClick();
                    }
                }
            });
        }
    }

    public void setRatedResult(SpeedResult result) {
        this.ratedResult = result;
        // Every row must be rebound because ratings are read only during bind.
        notifyDataSetChanged();
    }

    public void hidePerformance() {
        this.showPerformance = false;
    }

    public void showPerformance() {
        this.showPerformance = true;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items != null ? this.items.size() : 0;
    }

    public void setItemClickListener(OnAppClickListener listener) {
        this.clickListener = listener;
    }

    public void setAddAppsListener(OnAddAppsListener listener) {
        this.addAppsListener = listener;
    }

    public interface OnAddAppsListener {
        void onAddAppsClick();
    }

    public interface OnAppClickListener {
        void onAppClick(View logoView, View nameView, int position);
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the view
     * tree each time.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public View background;
        public ImageView logo;
        public TextView name;
        public CircularTextView performanceView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.logo = (ImageView) itemView.findViewById(R.id.ivAppLogo);
            this.name = (TextView) itemView.findViewById(R.id.tvName);
            this.background = itemView.findViewById(R.id.background);
            this.performanceView = (CircularTextView) itemView.findViewById(R.id.ctvPerformance);
        }
    }
}
