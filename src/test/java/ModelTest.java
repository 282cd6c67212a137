/*
 * Unit checks of small model classes that need no server. They cover colour conversion through hex
 * and packed forms, date formatting with hour offsets, selection clamping in the tab strip,
 * closing a stream that cannot reset, and a timer restarted before its first tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Colour round trips, date styles, the tab strip's clamped selection, the tick timer and closing
 * a stream.
 */
public class ModelTest {
    @Test
    public void coloursSurviveTheHexAndPackedForms() {
        FontSettings saved = new FontSettings();
        saved.fontColor = new RgbColor(255, 128, 0);
        saved.colorEffects.addElement(new RgbColor(1, 2, 3));
        FontSettings copy = new FontSettings();
        FontSettings.copy(copy, saved); // goes through getPacked and RgbColor(int)

        assertEquals("ff8000", copy.fontColor.toHex());
        // The added colour lands at index 3 of the copy, after the entries a new FontSettings
        // already holds.
        assertEquals("010203", ((RgbColor) copy.colorEffects.elementAt(3)).toHex());
        RgbColor back = new RgbColor("#" + copy.fontColor.toHex());
        assertEquals(255, back.red);
        assertEquals(128, back.green);
        assertEquals(0, back.blue);
        // Parsing "#ff8000" packs to 0x0080ff, so red sits in the low byte. Text that does not
        // parse, such as "zz", packs to 0.
        assertEquals(0x0080ff, back.getPacked());
        assertEquals(0, new RgbColor("zz").getPacked());
    }

    @Test
    public void datesFollowTheStyleAndOffset() {
        // The second argument is an hour offset: 0 gives 22:13:20 for 1700000000000 ms, and -1
        // moves epoch 0 back to 23:00 on the previous day.
        assertEquals("14/11/2023 22:13:20", DateFormatter.format(1700000000000L, 0, 18));
        assertEquals("31/12/1969 23:00:00", DateFormatter.format(0L, -1, 18));
        // formatTimestamp reads seconds from text, and offset 3 moves 22:13 to 01:13. Text that is
        // not a number comes back unchanged.
        assertEquals("01:13", DateFormatter.formatTimestamp("1700000000", 3, 17));
        assertEquals("12:30pm", DateFormatter.formatTimestamp("12:30pm", 0, 17));
    }

    @Test
    public void selectionIsClampedAndFiredOnlyWhenATabExists() {
        final StringBuffer fired = new StringBuffer();
        TabBar bar = new TabBar();
        bar.logger.addCallback(new Resolver() {
            public int resolve(String name, int value) {
                fired.append(value).append(';');
                return 1;
            }
        });
        bar.setSelectedIndex(0);
        bar.createTab("chat-a", "FrmChat", "a", 2);
        bar.createTab("chat-b", "FrmChat", "b", 2);
        bar.setSelectedIndex(-1);
        bar.setSelectedIndex(1);
        bar.setSelectedIndex(1);
        bar.removeTab(1);
        bar.setSelectedIndex(1);
        bar.removeTab(0);
        bar.setSelectedIndex(0);

        // Four callbacks fire in all, none while no tab exists. After the last tab is removed the
        // selection is -1 and tab 0 is null.
        assertEquals("0;1;1;0;", fired.toString());
        assertEquals(-1, bar.getSelectedIndex());
        assertNull(bar.getTab(0));
    }

    @Test
    public void aStreamWithoutAMarkIsStillClosed() {
        final boolean[] closed = new boolean[1];
        java.io.InputStream plain = new java.io.InputStream() { // reset() throws: no mark
            public int read() {
                return -1;
            }

            public void close() {
                closed[0] = true;
            }
        };
        // An InputStream without mark support throws from reset, so closeStream returns false, yet
        // the stream must still be closed.
        assertEquals(false, MessageHandler.closeStream(plain));
        assertEquals(true, closed[0]);
    }

    @Test
    public void aTimerStoppedAndStartedWithinOneDelayTicksOnOneThread() throws Exception {
        final java.util.Vector threads = new java.util.Vector();
        TickTimer timer = new TickTimer();
        timer.setDelay(300);
        timer.logger.addCallback(new Resolver() {
            public int resolve(String name, int value) {
                if (!threads.contains(Thread.currentThread())) {
                    threads.addElement(Thread.currentThread());
                }
                return 1;
            }
        });
        // The timer is stopped after 100 ms, before its 300 ms delay, and restarted at once. Over
        // the next second the callback must run on exactly one thread.
        timer.start();
        Thread.sleep(100);
        timer.stop();
        threads.removeAllElements();
        timer.start();
        Thread.sleep(1000);
        TickTimer.release(timer);
        assertEquals(1, threads.size());
    }
}
