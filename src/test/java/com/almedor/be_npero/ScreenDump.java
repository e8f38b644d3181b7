/*
 * Provides static helpers for ShowApp. layout() measures and places the decor view at the
 * display's pixel size, and render() draws that view into a bitmap that writePng() saves under
 * target/. visibleTexts() walks the view tree depth first and lists each shown TextView that has
 * text, labelled with its id name.
 */
package com.almedor.be_npero;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test helper: lays out an activity at the display size, renders it, lists visible texts. */
final class ScreenDump {
    private ScreenDump() {}

    static View layout(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full display size, whatever size its children
        // ask for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        return decor;
    }

    /** Needs @GraphicsMode(NATIVE); in LEGACY mode the bitmap stays blank. */
    static Bitmap render(Activity activity) {
        View decor = layout(activity);
        // Uses the size that layout() just gave the view, so the bitmap matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File writePng(Bitmap bitmap, String name) throws IOException {
        // basedir falls back to the current directory when the property is unset; mkdirs creates
        // target/ if needed.
        File out = new File(System.getProperty("basedir", "."), "target/" + name);
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    /** "id: text" for every shown, non-empty TextView, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Pads the "id:" label to 14 characters so the texts line up in a column.
            out.add(String.format("%-14s %s", idName(v) + ":", ((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        // Views without an id, or whose id has no resource entry, are labelled by class name.
        if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return v.getClass().getSimpleName();
        }
    }
}
