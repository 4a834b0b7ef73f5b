package meteor.test.and.grade.internet.connection.speed.listeners;

/** The activity the monster lives in, told when the monster is dropped on the bin. */
public interface MonsterHostListener {
    void onMonsterUnchecked();
}
