// Stand-in for Firebase Messaging's Unity activity: the Unity stand-in activity, nothing more.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
