package meteor.test.and.grade.internet.connection.speed.listeners;

/** Removes the row at a position, as a swipe asks. */
public interface RowRemover {
    void removeItem(int position);
}
