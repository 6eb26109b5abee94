/*
 * Helpers for tests whose app code runs on other threads. waitFor alternates idling the main
 * looper with 20 ms sleeps, so that background work proceeds and results posted back to the UI get
 * run. It fails after 15 seconds, naming what was awaited. running inspects every live thread's
 * stack, and the other helpers read list rows and drive the toolbar's search.
 */
package com.norvotia.ieltslisteningtest;

import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.norvotia.ieltslisteningtest.activities.MainActivity;
import com.norvotia.ieltslisteningtest.host.ContentServer;

import java.util.function.BooleanSupplier;

/** Steps of the tests that go over the network: bounded waits, list rows, the search box. */
public final class NetTestSupport {
    private NetTestSupport() {
    }

    /** Idles the main looper until done holds, for at most 15 seconds. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // done is evaluated first, so a condition that already holds returns without idling or
        // sleeping.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            AppTestSupport.idle();
            Thread.sleep(20);
        }
    }

    /** Whether some thread runs code of the class named, or of a class nested in it. */
    public static boolean running(String className) {
        // Matching is by name prefix over the stacks at this moment, so a class counts only while
        // one of its methods is on some thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(className))
                    return true;
        return false;
    }

    /** Waits until the server has answered a request starting with "METHOD path". */
    public static void waitForRequest(ContentServer server, String request) throws InterruptedException {
        // The server's request log is joined and searched again on every poll, so a request that
        // arrives during the wait is seen.
        waitFor(request, () -> String.join("\n", server.requests).contains(request));
    }

    /** The texts of the list's rows as its adapter builds them. */
    public static String rows(ListView list) {
        return AppTestSupport.visibleText(list);
    }

    /** Submits query in the action bar's search box. */
    public static void search(MainActivity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding the item first creates its SearchView; setQuery with submit set to true then
        // fires the query listener as Enter would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        AppTestSupport.idle();
    }
}
