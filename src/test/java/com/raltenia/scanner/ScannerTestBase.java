package com.raltenia.scanner;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.raltenia.scanner.data.ItemStore;
import com.raltenia.scanner.data.ScanItem;
import com.raltenia.scanner.files.Preferences;
import com.raltenia.scanner.ui.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import billing.PlayBilling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test from a fresh app: the static singletons and caches that outlive a Robolectric
 * test are dropped and the application's onCreate binds new ones to this test's files and database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestBase {

    protected ItemStore store;

    @Before
    public void startApp() throws Exception {
        clearInstance(ItemStore.class);
        clearInstance(Preferences.class);
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        PlayBilling.answerPaidForTest(false);
        RuntimeEnvironment.getApplication().onCreate();
        store = ItemStore.getInstance();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return store.getItem(0, 0) != null;
            }
        });
    }

    private static void clearInstance(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds.
     */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * True while no AsyncTask thread has work: each one is waiting in its pool for the next task.
     */
    private static boolean backgroundIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask #")) {
                boolean waiting = false;
                for (StackTraceElement frame : thread.getValue()) {
                    waiting |= frame.getMethodName().equals("getTask");
                }
                if (!waiting) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Waits for the background tasks and what they post to the main thread, quiet three looks in
     * a row.
     */
    protected static void settle() throws Exception {
        final int[] quiet = {0};
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                boolean idle = backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle();
                quiet[0] = idle ? quiet[0] + 1 : 0;
                return quiet[0] == 3;
            }
        });
    }

    protected static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    protected ScanItem insert(int type, long parentId, String name, String imageUri) {
        ScanItem item = new ScanItem(type);
        item.parentId = parentId;
        item.name = name;
        item.imageUri = imageUri;
        item.dateCreated = System.currentTimeMillis();
        item.id = store.insertItem(item);
        return item;
    }

    /**
     * The text of the view textId in each row that the list shows.
     */
    protected static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    protected static void tap(RecyclerView list, int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    protected static void longPress(RecyclerView list, int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        settle();
    }

    protected static CharSequence title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    protected static MenuItem menuItem(Activity activity, int id) throws Exception {
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Taps a menu item as the user does; it must be showing.
     */
    protected static void tapMenu(Activity activity, int id) throws Exception {
        assertTrue("menu item not shown", menuItem(activity, id).isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Taps a view as the user does: it must lie whole in its window and be at least 24dp wide.
     */
    protected static void click(View view) throws Exception {
        Rect shown = new Rect();
        assertTrue("not whole on the screen", view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        assertTrue("narrower than 24dp", view.getWidth() >= 24 * view.getResources().getDisplayMetrics().density);
        assertTrue(view.performClick());
        settle();
    }
}
