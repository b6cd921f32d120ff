/*
 * Gives custom chat views a base FrameLayout. Its constructors inflate the subclass's layout, then
 * call initViews, then addListeners. init later passes the subclass the message data and its
 * isRecv flag. These hooks run inside the superclass constructor, before the subclass's own field
 * initializers.
 */
package imsdk.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public abstract class IMChatBaseCustomView extends FrameLayout {

    private Context mContext;

    protected WeakReference<Activity> mActivityReference;

    public IMChatBaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initBase();
    }

    public IMChatBaseCustomView(Context context) {
        super(context);
        mContext = context;

        initBase();
    }

    public IMChatBaseCustomView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        initBase();
    }

    private void initBase() {
        // Requires the Context to be an Activity; any other context makes this cast throw.
        mActivityReference = new WeakReference<Activity>((Activity) mContext);

        LayoutInflater.from(mContext).inflate(setLayout(), this);
        initViews(mContext);
        addListeners();
    }

    public void init(String data, boolean isRecv) {
        onReceivedData(data, isRecv);
    }

    abstract protected int setLayout();

    abstract protected void initViews(Context context);

    abstract protected void addListeners();

    abstract protected void onReceivedData(String data, boolean isRecv);

    /**
     * Looks up ids through the activity's resources, so the activity must still be reachable
     * through the weak reference.
     */
    protected View findCustomViewById(String id) {
        return findViewById(getId(mActivityReference.get(), id));
    }

    private int getId(Context context, String name) {
        return getIdByResources(context, "id", name);
    }

    private int getIdByResources(Context context, String defType, String name) {
        return context.getResources().getIdentifier(name,
                defType, context.getPackageName());
    }
}
