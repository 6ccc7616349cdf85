package com.tormetia.asm.views;

import android.app.Fragment;

public class AppSettingsHolderFragment extends Fragment {
}
