package meteor.test.and.grade.internet.connection.speed.monster;

/**
 * This class holds the content of the dialog.
 *
 */
public class DialogContent {

    private String title = null;
    private String message = null;

    public DialogContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * @return the string corresponding to the message
     */
    public String getMessage() {
        return message;
    }


    /**
     * @return the string corresponding to the title
     */
    public String getTitle() {
        return title;
    }

}
