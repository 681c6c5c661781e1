/*
 * These tests build Streams of Modules around ProcessingTasks and check four things: message
 * order, which messages a task processes, fast-forwarding past a busy task, and timed delays. Msg
 * is a user message with type 6 and an id. Worker records each id it processes and can append a
 * follow-up Msg. The stream helper puts a SystemPassThroughTask and a HoldingTask after the test's
 * modules, opens the stream, and the tests read its output with get(). Message type 1 marks end of
 * stream.
 */
package org.renvivel.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import org.junit.Test;

public class StreamTest
{
    /** A user message with an id. */
    static class Msg extends Message
    {
        final int id;
        final boolean fastForward;

        Msg(int id, boolean fastForward)
        {
            // Every Msg has type 6, apart from the type 1 used as the end marker.
            super(6);
            this.id = id;
            this.fastForward = fastForward;
        }

        @Override
        public boolean permitsFastForwarding()
        {
            return fastForward;
        }
    }

    /** Processes the Msgs whose id it accepts, records them, and may append a follow-up. */
    static class Worker extends ProcessingTask
    {
        final IntPredicate accepts;
        final long sleepMillis;
        final boolean appendFollowUp;
        /**
         * Synchronized lists, because process runs on the task's thread while the test thread
         * reads the lists.
         */
        final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Long> arrivals = Collections.synchronizedList(new ArrayList<Long>());

        Worker(String name, int batchSize, IntPredicate accepts, long sleepMillis, boolean appendFollowUp)
        {
            // The third argument is 0 here, while the polling source below passes 1.
            super(name, batchSize, 0L);
            this.accepts = accepts;
            this.sleepMillis = sleepMillis;
            this.appendFollowUp = appendFollowUp;
        }

        @Override
        protected boolean canProcessMessage(Message message)
        {
            // Anything that is not a Msg, or a Msg with a rejected id, never reaches process.
            return (message instanceof Msg) && accepts.test(((Msg) message).id);
        }

        @Override
        protected void process(List<Message> msgList)
        {
            List<Message> followUps = new ArrayList<Message>();
            for (Message message : msgList) {
                int id = ((Msg) message).id;
                arrivals.add(System.nanoTime());
                seen.add(id);
                if (appendFollowUp) {
                    followUps.add(new Msg(id + 1000, false));
                }
            }
            // A follow-up added to msgList travels downstream with the batch, right after the Msgs
            // it came from. So last sees 3 followed by 1003.
            msgList.addAll(followUps);
            try {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e) {
                // An interrupted sleep turns into an AssertionError instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static Worker recorder()
    {
        return new Worker("recorder", 1, id -> true, 0, false);
    }

    private static Stream stream(Module... modules)
    {
        Stream stream = new Stream();
        for (Module module : modules) {
            stream.push(module);
        }
        stream.push(new Module(null, new SystemPassThroughTask()));
        stream.push(new Module(null, new HoldingTask()));
        stream.open();
        return stream;
    }

    @Test(timeout = 20000)
    public void orderIsKeptAndProcessSeesOnlyWhatItAccepts()
    {
        // even takes batches of 3 and sleeps 5 ms per batch. third appends id + 1000 after each
        // multiple of 3. last records everything that reaches it.
        Worker even = new Worker("even", 3, id -> id % 2 == 0, 5, false);
        Worker third = new Worker("third", 1, id -> id % 3 == 0, 0, true);
        Worker last = recorder();
        Stream stream = stream(new Module(null, even), new Module(null, third), new Module(null, last));

        List<Integer> expected = new ArrayList<Integer>();
        for (int id = 1; id <= 20; id++) {
            even.put(new Msg(id, false));
            expected.add(id);
            if (id % 3 == 0) {
                expected.add(id + 1000);
            }
        }
        // The end-of-stream marker goes in after all 20 Msgs. Once get() returns it, every Msg
        // before it has passed through all modules.
        even.put(new Message(1));

        assertEquals(1, stream.get().getMessageType());
        assertEquals(Arrays.asList(2, 4, 6, 8, 10, 12, 14, 16, 18, 20), even.seen);
        assertEquals(Arrays.asList(3, 6, 9, 12, 15, 18), third.seen);
        // Even with batching and delays upstream, last sees ids 1 to 20 in input order, each
        // multiple of 3 followed by its follow-up.
        assertEquals(expected, last.seen);
    }

    /** Like the daytime file receiver: polls with an interval, then sends end of stream and stops. */
    @Test(timeout = 20000)
    public void sourceIsPolledAndEndOfStreamFollowsTheProcessedMessages() throws Exception
    {
        final List<Integer> polledSizes = Collections.synchronizedList(new ArrayList<Integer>());
        ProcessingTask source = new ProcessingTask("source", 1, 1L) {
            @Override
            protected boolean canProcessMessage(Message message)
            {
                // The source accepts nothing, so process runs only when the task polls, starting
                // with an empty list.
                return false;
            }

            @Override
            protected void process(List<Message> msgList)
            {
                polledSizes.add(msgList.size());
                // The second poll adds five Msgs and the end marker, then interrupts the task's
                // own thread so it stops polling.
                if (polledSizes.size() == 2) {
                    for (int id = 1; id <= 5; id++) {
                        msgList.add(new Msg(id, true));
                    }
                    msgList.add(new Message(1));
                    Thread.currentThread().interrupt();
                }
            }
        };
        Worker slow = new Worker("slow", 1, id -> true, 50, false);
        Stream stream = stream(new Module(new CrossOverTask(), source), new Module(null, slow));

        // End of stream reaches get() only after slow (50 ms per Msg) has passed on all five Msgs.
        Message message = stream.get();
        assertEquals("END OF STREAM", message.getMessageTypeString());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), slow.seen);
        Thread.sleep(1500);
        // After a further 1.5 s there are still only two recorded polls, both on empty lists, so
        // the interrupt stopped the polling.
        assertEquals(Arrays.asList(0, 0), polledSizes);
    }

    @Test(timeout = 20000)
    public void crossOverLetsOnlyFastForwardMessagesTheTaskRejectsPassIt()
    {
        // busy accepts only id 1 and holds it for 1000 ms.
        Worker busy = new Worker("busy", 1, id -> id == 1, 1000, false);
        Worker last = recorder();
        CrossOverTask crossOver = new CrossOverTask();
        Stream stream = stream(new Module(crossOver, busy), new Module(null, last));

        crossOver.put(new Msg(1, true));
        crossOver.put(new Msg(2, true));
        crossOver.put(new Msg(3, false));
        crossOver.put(new Message(1));

        assertEquals(1, stream.get().getMessageType());
        assertEquals(Arrays.asList(1), busy.seen);
        // Msg 2 allows fast forwarding and busy rejects it, so the cross-over sends it past busy
        // and it reaches last first. Msg 3 does not allow it, so it waits behind Msg 1. The result
        // is [2, 1, 3].
        assertEquals(Arrays.asList(2, 1, 3), last.seen);
    }

    @Test(timeout = 20000)
    public void delayTaskHoldsEachMessageForItsDelay() throws Exception
    {
        DelayTask delay = new DelayTask(1, TimeUnit.SECONDS);
        Worker last = recorder();
        // The tasks are wired and opened directly, without a Stream. The HoldingTask ends the
        // chain after last.
        delay.setNextTask(last);
        last.setNextTask(new HoldingTask());
        delay.open();
        last.open();

        long first = System.nanoTime();
        delay.put(new Msg(1, false));
        Thread.sleep(300);
        long second = System.nanoTime();
        delay.put(new Msg(2, false));

        while (last.seen.size() < 2) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(1, 2), last.seen);
        // Each Msg reaches last at least 1 s after its own put. Msg 2 was put about 300 ms later,
        // so it is held a full second from then and not released with Msg 1.
        assertTrue(last.arrivals.get(0) - first >= TimeUnit.SECONDS.toNanos(1));
        assertTrue(last.arrivals.get(1) - second >= TimeUnit.SECONDS.toNanos(1));
    }

    @Test
    public void getReturnsNullAndKeepsTheInterruptWhenInterrupted()
    {
        // The interrupt flag is set before get(). get() returns null and leaves the flag set, and
        // Thread.interrupted() clears it so later tests on this thread are not affected.
        Thread.currentThread().interrupt();
        assertNull(new Stream().get());
        assertTrue(Thread.interrupted());
    }
}
