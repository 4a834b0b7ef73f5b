package meteor.test.and.grade.internet.connection.speed;

/** The attribute sets that the custom views read by index. */
public final class StyleableIds {

    public static final class Styleable {
        /**
         * The custom views' attributes (res/values/attrs.xml), each at the index the views read it
         * from: aapt orders R.styleable.custom by attribute id.
         */
        public static final int[] custom = R.styleable.custom;
    }
}
