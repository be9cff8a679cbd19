/*
 * Opens one screen through its launcher entry, waits until its RecyclerView has at least one item,
 * then lays the whole window out at 480×800 and writes a PNG of it plus a text file holding the
 * title and every shown, non-empty TextView in the window. A TestServer runs for the whole method,
 * so the playlist request the screen makes gets an answer. TestHost.shutdown in @After ends the
 * screen and any services it started.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command: opens the screen named by -Dscreen (default Audio144751) from its launcher
 * entry, as Android would, and writes target/screens/NAME.png and NAME.txt (the texts it shows).
 * The tracks' server on localhost:8080 answers with a small .m3u, so expandable lists fill in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Screenshot {
    @After
    public void tearDown() {
        TestHost.shutdown();
    }

    @Test
    public void start() throws Exception {
        // The -Dscreen value is taken as a simple class name in this test's own package.
        String name = System.getProperty("screen", "Audio144751");
        try (TestServer server = new TestServer()) {
            server.put("/audio/recitations.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Surah Al-Fatiha\nal_fatiha.mp3\n");
            // Class.forName throws ClassNotFoundException for an unknown name, and asSubclass
            // throws ClassCastException for a non-Activity. TestHost.launch fails with an
            // AssertionError when the class has no launcher entry.
            Activity screen = TestHost.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Polls the main looper and started services until the adapter exists and is
            // non-empty, and fails after about 10 s.
            TestHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = screen.getWindow().getDecorView();
            // Measure and layout must come before draw, or views draw at zero size; the same
            // 480×800 is used for the bitmap, so nothing is clipped.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The result is ignored; an existing directory is fine.
            dir.mkdirs();
            try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (PrintWriter text = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
                text.println(screen.getTitle());
                texts(root, text);
            }
        }
    }

    /**
     * Walks the tree depth-first, parent before children, so text comes out in view order; views
     * that are hidden or have an empty text are skipped, but their children are still visited.
     */
    private static void texts(View view, PrintWriter out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
