package com.alrelor.mp3.surah.yasin.sudais;

import android.view.ContextMenu;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class Screen48TmpSmokeTest {
    @Test public void smoke() throws Exception {
        ActivityController<Audio144748> c = Robolectric.buildActivity(Audio144748.class).setup();
        Audio144748 a = c.get();
        ShadowLooper.idleMainLooper();
        final List<String> added = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContextMenu.class},
            (p, m, args) -> { if (m.getName().equals("add") && args != null && args.length == 4) added.add(args[0] + ":" + a.getString((Integer) args[3])); return null; });
        for (int i = 0; i < 3; i++) { added.clear(); a.onCreateTrackContextMenu(menu, i); System.out.println("ROW " + i + " " + added); }
        // track info for remote item
        a.pendingTrackInfoItem = null;
        new Audio144748$18(a, AudioItem.empty()).run();
        ShadowLooper.idleMainLooper();
        System.out.println("showing=" + a.showingTrackInfo + " title=" + a.trackInfoTitle);
        c.stop().destroy();
    }
}
