/*
 * Checks ImiLog's filtering through a custom sink that records each call as level letter, tag and
 * message. Under level WARN only warnings and errors get through, and disabling the log drops
 * everything.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImiLogTest {
    private final List<String> lines = new ArrayList<>();

    private final ImiLog.LogImpl sink = new ImiLog.LogImpl() {
        public void v(String tag, String msg, Throwable tr) { lines.add("V " + tag + " " + msg); }
        public void d(String tag, String msg, Throwable tr) { lines.add("D " + tag + " " + msg); }
        public void i(String tag, String msg, Throwable tr) { lines.add("I " + tag + " " + msg); }
        public void w(String tag, String msg, Throwable tr) { lines.add("W " + tag + " " + msg); }
        public void e(String tag, String msg, Throwable tr) { lines.add("E " + tag + " " + msg); }
    };

    @After
    public void tearDown() {
        // ImiLog's settings are static, so the sink, level and enable flag are reset to keep them
        // from reaching other tests.
        ImiLog.setLogImpl(null);
        ImiLog.setLogLevel(ImiLog.ImiLogLevel.LOG_LEVEL_DEBUG);
        ImiLog.setLogEnable(true);
    }

    @Test
    public void logHonoursItsLevelAndCustomSink() {
        ImiLog.setLogImpl(sink);
        ImiLog.setLogLevel(ImiLog.ImiLogLevel.LOG_LEVEL_WARN);

        ImiLog.d("hidden");
        ImiLog.i("tag", "hidden");
        ImiLog.w("shown");
        ImiLog.e("tag", "also shown");
        ImiLog.setLogEnable(false);
        ImiLog.e("silenced");

        // d and i fall below WARN, and the last e comes after logging was disabled, so only two
        // lines arrive.
        assertEquals(2, lines.size());
        // A call without a tag is logged under @@@@@, and every tag is followed by a bracketed
        // number.
        assertTrue(lines.get(0), lines.get(0).matches("W @@@@@\\[\\d+] shown"));
        assertTrue(lines.get(1), lines.get(1).matches("E tag\\[\\d+] also shown"));
    }
}
