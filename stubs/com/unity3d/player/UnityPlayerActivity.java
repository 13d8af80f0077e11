// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not served): a plain Activity,
// so that GameActivity starts as Android's launcher activity without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which hosts the engine's player view.
 */
public class UnityPlayerActivity extends Activity {
}
