/*
 * Opens a host and one viewer into room demo and prints each screen's name, count, video source
 * and message lines to standard output. Its only check is waiting for the viewer's count to read
 * 1人, so what it prints reflects the join.
 */
package com.QuareTo.integrate.live;

import android.app.Activity;
import android.widget.TextView;

import com.PanGuDangJian.R;

import org.junit.Test;

/**
 * The app's start (README): the room-service replacement, then the host screen and a viewer
 * screen opened with their Intents into one room, and what each screen shows.
 */
public class StartApp extends LiveTestBase {

    @Test
    public void start() {
        LiveActivity host = host("demo", "");
        WatchActivity viewer = joined("demo", "viewer", "观众");
        await(() -> "1人".equals(number(viewer)));
        show("LiveActivity (host)", host, "camera preview, pushing to " + pusher(host).getPushUrl());
        show("WatchActivity (viewer)", viewer, "playing " + player(viewer).getPlayUrl());
    }

    private static void show(String title, Activity screen, String video) {
        System.out.println("== " + title);
        System.out.println("text_name: " + ((TextView) screen.findViewById(R.id.text_name)).getText()
                + "   text_number: " + number(screen));
        System.out.println("video_view: " + video);
        for (String line : lines(screen)) {
            System.out.println("list_message: " + line);
        }
    }
}
