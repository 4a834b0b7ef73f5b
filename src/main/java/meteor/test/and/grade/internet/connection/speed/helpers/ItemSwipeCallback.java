package meteor.test.and.grade.internet.connection.speed.helpers;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import meteor.test.and.grade.internet.connection.speed.adapters.HistoryAdapter;
import meteor.test.and.grade.internet.connection.speed.listeners.RowRemover;

/** Lets a result row of the history be swiped left or right, which removes it. */
public class ItemSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private final RowRemover remover;

    public ItemSwipeCallback(RowRemover remover) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.remover = remover;
    }

    /** Only result rows can be swiped; the slider, headers and the empty row stay. */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return viewHolder instanceof HistoryAdapter.ResultHolder ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        remover.removeItem(viewHolder.getAdapterPosition());
    }
}
