/*
 * The run test serves the sample tracks through Host, opens the player activity with Robolectric
 * through start, clicks the first track and waits until the status line has text. It then prints
 * the status and track labels through screen, and walks the view tree with draw to paint it into
 * an image. grid and status look views up by id, and the casts assume the status view and every
 * grid child are TextViews.
 */
package com.daldavan.thomasarya.relademicinta;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Starts the app as Android would, with Robolectric as the host: mvn -q test -Dtest=AppRunner.
 * It serves the sample tracks on this machine, opens the player screen, taps the first track,
 * prints what the screen shows and draws its views' boxes and texts to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /** Opens the player screen and runs the host until its grid shows the tracks. */
    static ActivityController<Audioplayer_1614140056_da3a207cad> start(Host host) {
        // Every media source reports a duration of 1000 ms and no preparation delay, so playback
        // can start in the Robolectric host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.bindable(AudioCacheService.class);
        ActivityController<Audioplayer_1614140056_da3a207cad> controller =
                Robolectric.buildActivity(Audioplayer_1614140056_da3a207cad.class).setup();
        // setup has already run the activity lifecycle, but the track list may fill in later, so
        // the host keeps running until the grid has a child.
        host.waitFor(() -> grid(controller.get()).getChildCount() > 0);
        return controller;
    }

    static RecyclerView grid(Audioplayer_1614140056_da3a207cad activity) {
        return activity.findViewById(R.id.tracks);
    }

    static String status(Audioplayer_1614140056_da3a207cad activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    static String screen(Audioplayer_1614140056_da3a207cad activity) {
        StringBuilder text = new StringBuilder("status: ").append(status(activity)).append("\ntracks:");
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            text.append(" [").append(((TextView) grid.getChildAt(i)).getText()).append(']');
        }
        return text.toString();
    }

    private static void draw(View view, Graphics2D g) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only plain colour backgrounds are painted; the colour keeps its alpha, so translucent
        // backgrounds blend over what is already drawn.
        if (view.getBackground() instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            g.setColor(new Color(((TextView) view).getCurrentTextColor(), true));
            // Text is drawn on one line near the view's left edge, around its vertical middle, in
            // its current text colour.
            g.drawString(((TextView) view).getText().toString(), at[0] + 8, at[1] + view.getHeight() / 2 + 5);
        }
        // Children are drawn after their parent, so they paint over its background.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                draw(((ViewGroup) view).getChildAt(i), g);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        HttpServer server = host.serve(8765);
        try {
            Audioplayer_1614140056_da3a207cad activity = start(host).get();
            grid(activity).getChildAt(0).performClick();
            // The status is read only once it has text, so the printed screen reflects the click.
            host.waitFor(() -> status(activity).length() > 0);
            System.out.println(screen(activity));
            View root = activity.getWindow().getDecorView();
            // The image takes the decor view's laid-out size and starts white, because
            // TYPE_INT_RGB has no alpha.
            BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            draw(root, g);
            ImageIO.write(image, "png", new File("target/screen.png"));
            System.out.println("screen: target/screen.png");
        } finally {
            server.stop(0);
            host.close();
        }
    }
}
