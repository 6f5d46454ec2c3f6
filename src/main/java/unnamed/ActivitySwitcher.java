/*
 * A menu screen that moves between activities after the superclass handles each action:
 * returnToMain starts EaActivity from the application's current activity and finishes that one,
 * while launchTarget starts the class given at construction from the EaActivity instance without
 * finishing it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.ea.product.tlol.EaActivity;
import com.ea.product.tlol.EaApplication;

public final class ActivitySwitcher extends MenuScreen  {
    private Class targetClass;

    public ActivitySwitcher(Class targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public final void returnToMain() {
        super.returnToMain();
        Activity activity = ((EaApplication) EaApplication.getInstance()).getCurrentActivity();
        Intent intent = new Intent();
        intent.setClass(activity, EaActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final void launchTarget() {
        super.launchTarget();
        EaActivity activity = (EaActivity) EaActivity.getInstance();
        Intent intent = new Intent();
        intent.setClass(activity, targetClass);
        activity.startActivity(intent);
    }
}
