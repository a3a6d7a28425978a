package com.cyrilor.android.rd;

import android.app.Activity;

public class RingdroidSelectActivity extends Activity {
}
