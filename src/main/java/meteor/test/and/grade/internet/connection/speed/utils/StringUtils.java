package meteor.test.and.grade.internet.connection.speed.utils;

public class StringUtils {

    /** The text with its first letter in upper case, as a month name heads a history section. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
