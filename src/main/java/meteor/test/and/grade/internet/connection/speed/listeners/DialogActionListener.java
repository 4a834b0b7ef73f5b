package meteor.test.and.grade.internet.connection.speed.listeners;

/** The monster's host, told when the monster is tapped. */
public interface DialogActionListener {
    void onMonsterClick();
}
