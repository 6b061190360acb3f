/*
 * Declares TabHost and TabSpec shadows that implement nothing, so every call runs the framework's
 * own code; Host extends ShadowViewGroup to keep view-group behaviour.
 */
package com.galratix.xvideodownloader;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's part: empty pass-through shadows that replace Robolectric's recording TabHost and
 * TabSpec shadows, so the real TabHost builds its tab strip and shows one tab at a time.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
