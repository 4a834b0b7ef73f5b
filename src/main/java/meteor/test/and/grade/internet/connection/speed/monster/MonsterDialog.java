/*
 * Shows a single shared tutorial dialog inside the layout supplied by MonsterManager, with a
 * title, a message, optional extra views and up to two buttons. The dialog is either centred on
 * screen or placed above an anchor view whose tag holds a DialogContent. The show methods store
 * the text and extension views, then call displayContent. displayContent attaches the overlay, the
 * dialog and the monster container, and after the next layout pass it positions them and moves the
 * monster into the dialog's image slot. dismiss reverses this, re-attaching the host's bottom,
 * monster and delete views. Most public entry points do nothing until host.isReady() is true.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.CircleAnimator;
import meteor.test.and.grade.internet.connection.speed.preferences.Preferences;
import meteor.test.and.grade.internet.connection.speed.utils.AppUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

/**
 * All callers share one instance through getInstance, so the text, anchor and extension fields
 * persist between shows until they are overwritten or dismiss clears them.
 */
public class MonsterDialog {
    private static final String TAG=MonsterDialog.class.getSimpleName();
    /**
     * getInstance replaces this instance whenever its dialogView is still null.
     */
    private static MonsterDialog instance=null;
    private static final int OVERLAY_COLOR = Color.parseColor("#AA213453");
    private RelativeLayout dialogView=null;
    private TextView titleView=null;
    private TextView messageView=null;
    private Button primaryButton=null;
    private Button secondaryButton =null;
    private String titleText="";
    private String messageText="";
    private ImageView monsterView=null;
    private MonsterManager host=null;
    private CircleAnimator animator =null;
    private View bottomTriangle=null;
    private RelativeLayout overlay=null;
    /**
     * Non-null only between an anchored show and dismiss; displayContent uses it to choose the
     * anchored layout over the centred one.
     */
    private View anchor=null;
    /**
     * A transparent view laid over the anchor while an anchored dialog is up, so taps on the
     * anchor still work.
     */
    private View pointer=null;
    // VISIBLE while the dialog is showing, INVISIBLE while it is hidden
    private int state=View.INVISIBLE;
    private LinearLayout extensionLayout=null;
    private ArrayList<View> extensionViews=new ArrayList<>();

    /**
     * If the host is not ready or has no parent view, this returns with every view field left
     * null; getInstance then builds a new instance on its next call.
     */
    private MonsterDialog() {
        host=MonsterManager.getInstance();
        if(!host.isReady()){
            Logger.debug(TAG,"Monster layout not ready yet");
            return;
        }
        if(host.getParentView()==null)
            return;

        // Inflated without a root, so the parent assigns layout params when displayContent adds
        // it.
        dialogView=(RelativeLayout)LayoutInflater.from(Application.getAppContext()).inflate(R.layout.monster_dialog_simple,null);
        monsterView=(ImageView)dialogView.findViewById(R.id.ivMonster);
        titleView=(TextView)dialogView.findViewById(R.id.tvTitle);
        messageView=(TextView)dialogView.findViewById(R.id.tvMessage);
        bottomTriangle=dialogView.findViewById(R.id.bottomTriangle);
        // The triangle is shown only for anchored dialogs and hidden again by dismiss.
        bottomTriangle.setVisibility(View.GONE);

        primaryButton =(Button)dialogView.findViewById(R.id.btPrimary);
        secondaryButton =(Button)dialogView.findViewById(R.id.btSecondary);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);

        int paddingPixel= AppUtils.dipToPixels(Application.getAppContext(),24);
        dialogView.setPadding(paddingPixel,0,paddingPixel,0);

        //initial overlay
        overlay=new RelativeLayout(Application.getAppContext());
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        // A clickable overlay with an empty listener consumes taps, so nothing underneath reacts
        // while the dialog is up.
        overlay.setClickable(true);
        overlay.setBackgroundColor(ContextCompat.getColor(Application.getAppContext(), R.color.monster_obfuscate_view_color));
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swallow clicks so they don't reach the views below
            }
        });
        animator =new CircleAnimator(Application.getAppContext());
    }

    /**
     * A null dialogView means the last construction bailed out, so construction is retried.
     */
    public static  MonsterDialog getInstance(){
        if(instance ==null||instance.dialogView==null)
            instance =new MonsterDialog();
        return instance;
    }

    public void showMessage(String title, String message) {
        if(!host.isReady()){
            Logger.debug(TAG,"Monster layout not ready yet");
            return;
        }
        if(!Preferences.getInstance().isMonsterEnabled())
            return;
        // Drops extension views left from an earlier call, so a plain message shows none.
        clearExtensions();
        titleText=title;
        messageText=message;
        displayContent();
    }

    public void showAnchorView(View anchor,View extension){
        showAnchorViews(anchor,new View[]{extension});
    }

    /**
     * A null anchor, a null array or an anchor tag that is not a DialogContent ends the call
     * without showing anything.
     */
    public void showAnchorViews(View anchor,View[] extensions){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        if(anchor==null||!Preferences.getInstance().isMonsterEnabled())
            return;
        // A null triangle means the constructor returned early and no views exist.
        if(bottomTriangle==null){
            Logger.logBlock(TAG, "View not ready yet, called in show()");
            return;
        }
        clearExtensions();

        if(extensions==null)
            return;
        extensionLayout=(LinearLayout)dialogView.findViewById(R.id.layoutExtension);
        for(int i=0;i<extensions.length;i++) {
            // Null entries are skipped, so the wrapper with a single null extension shows no extra
            // view.
            if(extensions[i]!=null) {
                extensionViews.add(extensions[i]);
                extensionLayout.addView(extensions[i]);
            }
        }

        // Title and message come from the anchor's tag, not from parameters.
        Object tag = anchor.getTag();
        if (tag == null || !(tag instanceof DialogContent))
            return;
        bottomTriangle.setVisibility(View.VISIBLE);
        this.anchor = anchor;
        titleText=((DialogContent) tag).getTitle();
        messageText=((DialogContent) tag).getMessage();
        displayContent();
    }

    public void showMessageWithView(String title,String message,View extension){
        showMessageWithViews(title, message,new View[]{extension});
    }

    public void showMessageWithViews(String title,String message,View[] extensions) {
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        if(!Preferences.getInstance().isMonsterEnabled())
            return;
        titleText=title;
        messageText=message;
        clearExtensions();

        // A null array returns after the old extensions are cleared, so nothing is shown.
        if(extensions==null)
            return;
        extensionLayout = (LinearLayout) dialogView.findViewById(R.id.layoutExtension);
        for(int i=0;i<extensions.length;i++){
            if(extensions[i]!=null) {
                extensionViews.add(extensions[i]);
                extensionLayout.addView(extensions[i]);
            }
        }
        displayContent();
    }

    /**
     * extensionLayout stays null until the first call that supplies extensions, and then there is
     * nothing to remove.
     */
    private void clearExtensions(){
        if(extensionViews==null||extensionLayout==null||extensionViews.isEmpty())
            return;
        for (View view:extensionViews){
            extensionLayout.removeView(view);
        }
        extensionViews.clear();
    }

    /**
     * Same as showAnchorViews, but without extension views.
     */
    public void showForAnchor(View anchor){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        if(anchor==null||!Preferences.getInstance().isMonsterEnabled())
            return;
        if(bottomTriangle==null){
            Logger.logBlock(TAG,"View not ready yet, called in show()");
            return;
        }
        clearExtensions();
        Object tag=anchor.getTag();
        if(tag==null||!(tag instanceof DialogContent))
            return;

        bottomTriangle.setVisibility(View.VISIBLE);
        this.anchor=anchor;
        titleText=((DialogContent)tag).getTitle();
        messageText=((DialogContent)tag).getMessage();
        displayContent();
    }

    private void displayContent(){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        // A title is required. The message may be empty only when extensions exist. For example,
        // title "A", message "" and one extension are shown with the message view gone.
        if(!Preferences.getInstance().isMonsterEnabled()||host.getParentView()==null||host.getParentView().getContext()==null||titleText==null||titleText.isEmpty()||messageText==null||(messageText.isEmpty()&&extensionViews.isEmpty() ))
            return;

        messageView.setVisibility(messageText.isEmpty()?View.GONE:View.VISIBLE);
        state=View.VISIBLE;
        // Detaches anything still attached from a previous show, because addView fails on a view
        // that already has a parent.
        clearViews();
        titleView.setText(titleText);
        messageView.setText(messageText);

        // Added in this order, the overlay is drawn lowest, then the dialog, and the monster
        // container on top.
        host.getParentView().addView(overlay);
        host.getParentView().addView(getDialogView());
        host.getParentView().addView(host.getMonsterContainer());
        // Sizes and positions are known only after layout. The listener removes itself first, so
        // it runs once per show.
        host.getParentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                host.getParentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int layoutWidth=host.getParentView().getMeasuredWidth();
                int layoutHeight=host.getParentView().getMeasuredHeight();

                if(anchor!=null){
                    // Punches a transparent spot around the anchor into the dimmed overlay.
                    overlay.setBackground(createGradientBackground());
                    LinearLayout.LayoutParams layoutParams;
                    pointer=new View(Application.getAppContext());
                    layoutParams=new LinearLayout.LayoutParams(anchor.getWidth(),anchor.getHeight());
                    pointer.setLayoutParams(layoutParams);
                    pointer.setBackgroundColor(Color.TRANSPARENT);
                    int[] anchorLoc=AppUtils.getLocationOnScreen(anchor);
                    pointer.setX(anchorLoc[0]);
                    pointer.setY(anchorLoc[1]);
                    // Forwards the tap to the real anchor, then closes the dialog.
                    pointer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(anchor!=null)
                                anchor.performClick();
                            MonsterDialog.this.dismiss();
                        }
                    });
                    host.getParentView().addView(pointer);
                    // Places the dialog just above the anchor. Anchor y 800, dialog height 300 and
                    // triangle height 40 give 800-300-10=490.
                    getDialogView().setY(anchorLoc[1] - getDialogView().getHeight() - bottomTriangle.getHeight()/4);

                    // Starts the triangle 10dp inside the dialog's right padding. The x passed to
                    // CircleAnimator centres it over the anchor: anchor x 100, width 60 and
                    // triangle width 20 give 100+30-10=120.
                    bottomTriangle.setX(getDialogView().getWidth()+getDialogView().getX()-getDialogView().getPaddingRight()-bottomTriangle.getWidth()-AppUtils.dipToPixels(host.getParentView().getContext(),10));
                    animator.animate(bottomTriangle, anchorLoc[0] + anchor.getWidth() / 2 - bottomTriangle.getWidth() / 2,
                            bottomTriangle.getY(), 0, 200);
                } else {
                    // Centres vertically. Parent height 1000 and dialog height 400 give 300.
                    getDialogView().setY(layoutHeight / 2 - dialogView.getHeight() / 2);
                    overlay.setBackgroundColor(OVERLAY_COLOR);
                }
                // Moves the monster onto the dialog's image slot, using the dialog position set
                // just above.
                host.moveMonsterTo(getMonsterWidth(), getMonsterPosition());
            }
        });
    }

    /**
     * Tolerates null and already detached views, so clearViews can run at any time.
     */
    private void detachView(View view){
        if(view!=null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if(parent!=null)
                parent.removeView(view);
        }
    }

    private PaintDrawable createGradientBackground(){
        PaintDrawable paint=new PaintDrawable();
        paint.setShape(new RectShape());

        // The shader is rebuilt on each resize. The radius is half the anchor width when the
        // drawable is exactly as wide as the anchor, otherwise twice the anchor width. For
        // example, an anchor 100 wide on a 1080 wide overlay gives 200. The centre is transparent,
        // fading to OVERLAY_COLOR, and CLAMP keeps that colour beyond the radius.
        paint.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int[] anchorLoc=AppUtils.getLocationOnScreen(anchor);
                return new RadialGradient(anchorLoc[0]+anchor.getWidth()/2,anchorLoc[1]+anchor.getHeight()/2,anchor.getWidth()==width?anchor.getWidth()/2f:anchor.getWidth()*2, Color.TRANSPARENT,OVERLAY_COLOR, Shader.TileMode.CLAMP);
            }
        });
        return paint;
    }

    /**
     * Also detaches the host's delete and bottom views, which only dismiss puts back.
     */
    public void clearViews(){
        detachView(overlay);
        detachView(getDialogView());
        detachView(host.getMonsterContainer());
        detachView(host.getDeleteView());
        detachView(host.getBottomView());
        detachView(pointer);
    }

    public void dismiss(){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        // Returns early when nothing is showing, so the host views are not re-added and the
        // monster is not restored twice.
        if(state==View.INVISIBLE)
            return;

        state=View.INVISIBLE;
        titleText="";
        messageText="";
        hideButton(primaryButton);
        hideButton(secondaryButton);
        clearViews();
        if(anchor!=null) {
            anchor = null;
            bottomTriangle.setVisibility(View.GONE);
        }
        // Re-added in this order so the delete view ends up drawn above the monster container,
        // which is above the bottom view.
        host.getParentView().addView(host.getBottomView());
        host.getParentView().addView(host.getMonsterContainer());
        host.getParentView().addView(host.getDeleteView());
        host.restoreMonster();
    }

    /**
     * The empty text passed for the secondary button makes bindButton return at once, so the
     * secondary button keeps whatever state it had.
     */
    public void setPrimaryButton(String text,View.OnClickListener onClickListener){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        enablePrimaryButton();
        bindButton(primaryButton,text,onClickListener);
        bindButton(secondaryButton,"",null);
    }

    public void enablePrimaryButton(){
        if(primaryButton!=null){
            primaryButton.setBackgroundResource(R.drawable.button_light_blue_border_transparent_selector);
            primaryButton.setEnabled(true);
        }
    }

    public void disablePrimaryButton(){
        if(primaryButton!=null){
            primaryButton.setBackgroundResource(R.drawable.button_gray_border_transparent_selector);
            primaryButton.setEnabled(false);
        }
    }

    public void setSecondaryButton(String text,View.OnClickListener onClickListener){
        if(!host.isReady()){
            Logger.logBlock(TAG,"Monster layout not ready yet");
            return;
        }
        bindButton(secondaryButton,text,onClickListener);
    }

    private void bindButton(Button button,String text,View.OnClickListener onClickListener){
        // Empty or null text leaves the button untouched, including hidden or previous listeners.
        if(text==null||text.isEmpty())
            return;
        if(button==null){
            Logger.logBlock(TAG, "View not ready yet, called in setButton()");
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(onClickListener);
        // Without a listener, the button simply dismisses the dialog.
        if(onClickListener == null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Buttons become hidden again only through dismiss.
     */
    private void hideButton(Button button){
        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    private View getDialogView(){
        return dialogView;
    }

    private PointF getMonsterPosition(){
        if(monsterView==null||dialogView==null)
            return null;
        // The monster's offset within the dialog, plus the dialog's position and left padding,
        // gives its location in the parent.
        return new PointF(monsterView.getX()+ dialogView.getX()+ dialogView.getPaddingLeft(),monsterView.getY()+ dialogView.getY());
    }

    private float getMonsterWidth(){
        return monsterView==null?0:monsterView.getWidth();
    }

    public boolean isShowing(){
        return state==View.VISIBLE;
    }

    /**
     * Fades the title out over 200 ms, swaps the text, then fades back in. titleText is read when
     * the fade-out ends, so on rapid calls the last title wins.
     */
    public void animateTitle(final String title) {
        if (title == null || title.isEmpty() || titleView == null)
            return;
        titleText = title;
        titleView.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                titleView.setText(titleText);
                // drop the listener so the fade-in does not retrigger itself
                titleView.animate().setListener(null).alpha(1f).setDuration(200).start();
            }
        }).alpha(0f).setDuration(200).start();
    }

}
