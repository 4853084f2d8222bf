/*
 * Boots the app under Robolectric the way the platform would, registering the androidx startup
 * provider before building MainActivity through its lifecycle. It then walks the visible view
 * tree, printing each view's class, resource id and either its text, its last loaded URL or its
 * tag. Finally it prints the badge count and renders the decor view into a PNG under target.
 */
package kr.or.ralvifen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (MyApp, the startup provider, MainActivity), prints what its
 * first screen shows and writes target/screenshot.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The provider is registered before the activity is built, so the initializers it runs
        // have happened by the time MainActivity is created.
        Robolectric.setupContentProvider(InitializationProvider.class, "kr.or.ralvifen.androidx-startup");
        // setup() drives create, start, resume and visible, so the decor view is laid out and has
        // a nonzero size for the bitmap below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        System.out.println("badge: " + activity.badgeDrawable.getNumber());

        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        } else if (view instanceof ImageView && view.getTag() != null) {
            line += " tag " + view.getTag();
        }
        System.out.println(line);
        // A WebView is a ViewGroup, but its children are not walked; only its last loaded URL is
        // printed above.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
