// Stand-in for Qt's Android runtime (QtActivity of Qt for Android), which no registry here serves.
// A plain Activity: it loads no Qt libraries and starts no native code.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
