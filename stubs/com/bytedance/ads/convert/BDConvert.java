// Stand-in for ByteDance's conversion reporting (an ad attribution service, not served): init logs
// the call under the tag "BDConvert" and reports nothing.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class BDConvert {
    public static final String TAG = "BDConvert";
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, Activity activity) {
        Log.i(TAG, "init " + context.getPackageName() + " " + activity.getLocalClassName());
    }
}
