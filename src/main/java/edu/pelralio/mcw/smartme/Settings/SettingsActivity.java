package edu.pelralio.mcw.smartme.Settings;

import edu.pelralio.mcw.smartme.BaseActivity;

// SKELETON (issue 5)
public class SettingsActivity extends BaseActivity {
}
