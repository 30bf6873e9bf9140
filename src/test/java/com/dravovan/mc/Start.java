/*
 * Launches whichever activity the manifest declares for this package's launcher intent and waits
 * for its server work. It then renders the window into a 720 by 1280 bitmap and writes it as a
 * PNG. Finally it prints every visible non-empty text, or the hint in brackets, found in the view
 * tree. The PNG path comes from the mc.start.png system property and defaults to target/start.png.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (the host's part): launches the manifest's launcher activity under Robolectric against
 * the backend replacement, writes a PNG of the first screen and prints its visible texts.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity. If none matches, get(0) throws and the run fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0);
        // The intent is passed on, so the activity receives the launcher action and category it
        // would get on a device.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        esperarServidor(activity);

        View decor = activity.getWindow().getDecorView();
        // Measure and layout are done by hand at the bitmap's exact size, so the tree is drawn at
        // the same 720 by 1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("mc.start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
        imprimirTextos(decor);
    }

    private static void imprimirTextos(View view) {
        // A view that is not visible is skipped, together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint in brackets: an empty field with hint Usuario
            // prints "[Usuario]". With neither text nor hint, nothing is printed.
            String texto = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!texto.isEmpty()) System.out.println("  " + texto);
        }
        // The recursion goes depth first, so texts print in the order of the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
