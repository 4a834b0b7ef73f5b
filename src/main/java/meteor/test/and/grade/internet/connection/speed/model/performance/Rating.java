/*
 * Four quality levels; getValue runs from 0 for AWESOME to 3 for POOR.
 */
package meteor.test.and.grade.internet.connection.speed.model.performance;

public enum Rating {
    AWESOME(0),
    VERY_GOOD(1),
    OK(2),
    POOR(3);


    private int value;

    Rating(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
