/*
 * Inflates the dialog's checkbox layout once, in the constructor, and returns that single instance
 * from getView for the monster dialog.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;

public class DialogView {

    private View view = null;

    public DialogView(){
        // creates the custom layout of monster dialog
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater)
                Application.getAppContext().getSystemService(inflater);
        view = layoutInflater.inflate(R.layout.monster_extension_dont_show_again_checkbox, null);
    }

    /**
     * @return view to be used in Monster Dialog
     */
    public View getView(){
        // Each call returns the same view object. Android lets a view have only one parent, so the
        // same instance cannot sit in two dialogs at once.
        return view;
    }
}
