/*
 * Captures a thread dump of the running JVM through the platform ThreadMXBean. Each ThreadInfo
 * becomes a ThreadInfoV1 carrying its stack frames, state counters and lock details as params.
 * convert builds the frames and attaches each held monitor to the frame at its locked depth.
 * applyThreadState adds what a blocked or waiting thread is waiting on, and format renders every
 * lock as the same identity-hash-and-class string. When names are unsafe, each thread name is
 * replaced by a placeholder and the real name goes into the log's unsafe params.
 */
package com.palantir.sls.logging.diagnostic;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.palantir.conjure.java.lib.SafeLong;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.LockedMonitors;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.LockedSynchronizers;
import com.palantir.sls.logging.diagnostic.ThreadDumpOptions.ThreadNames;
import com.palantir.sls.spec.logging.Diagnostic;
import com.palantir.sls.spec.logging.DiagnosticLogV1;
import com.palantir.sls.spec.logging.StackFrameV1;
import com.palantir.sls.spec.logging.ThreadDumpV1;
import com.palantir.sls.spec.logging.ThreadInfoV1;
import com.palantir.tritium.time.UtcTimestamp;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

final class DiagnosticThreadDumps {

    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private DiagnosticThreadDumps() {}

    /**
     * Creates a smarter thread dump, with extra details on locks and lock monitors.
     * This is constructed from the {@link ThreadDumpOptions}.
     */
    static DiagnosticLogV1 createThreadDump(
            LockedMonitors lockedMonitorInclusion,
            LockedSynchronizers lockedSynchronizerInclusion,
            ThreadNames threadNames) {
        // The two flags tell the JVM whether to collect locked monitors and synchronizers. When a
        // flag is false, the matching ThreadInfo array comes back empty, and the loops below then
        // add nothing for it.
        ThreadInfo[] allThreads =
                threadMXBean.dumpAllThreads(lockedMonitorInclusion.included(), lockedSynchronizerInclusion.included());
        // The map is sized to the thread count because unsafe mode adds at most one name per
        // thread.
        ImmutableMap.Builder<String, Object> unsafeParams = ImmutableMap.builderWithExpectedSize(allThreads.length);
        ImmutableList.Builder<ThreadInfoV1> threadInfos = ImmutableList.builderWithExpectedSize(allThreads.length);

        for (ThreadInfo threadInfo : allThreads) {
            MonitorInfo[] monitors = threadInfo.getLockedMonitors();
            LockInfo[] lockedSynchronizers = threadInfo.getLockedSynchronizers();

            ThreadInfoV1.Builder threadInfoV1 = ThreadInfoV1.builder()
                    .id(SafeLong.of(threadInfo.getThreadId()))
                    .addAllStackTrace(convert(threadInfo, monitors))
                    .params("threadState", threadInfo.getThreadState())
                    .params("blockedCount", threadInfo.getBlockedCount())
                    .params("waitedCount", threadInfo.getWaitedCount());

            if (threadNames.safe()) {
                threadInfoV1.name(threadInfo.getThreadName());
            } else {
                // For thread 42, the key is threadName42 and the name field becomes
                // {threadName42}. Thread ids are unique, so buildOrThrow sees no duplicate keys
                // within one dump.
                String unsafeKey = "threadName" + threadInfo.getThreadId();
                threadInfoV1.name("{" + unsafeKey + "}");
                unsafeParams.put(unsafeKey, threadInfo.getThreadName());
            }

            // Each of these fields has a special marker, to define if there is any data.
            long blockedTime = threadInfo.getBlockedTime();
            // ThreadMXBean reports -1 for blocked and waited times when thread contention
            // monitoring is off. Those params are then left out rather than recorded as -1.
            if (blockedTime != -1) {
                threadInfoV1.params("blockedTime", blockedTime);
            }

            String lockOwnerName = threadInfo.getLockOwnerName();
            // The owner name is emitted only when names are safe, because it has no placeholder.
            // The owner id below is emitted either way.
            if (lockOwnerName != null && threadNames.safe()) {
                threadInfoV1.params("lockOwner", lockOwnerName);
            }

            long lockOwnerId = threadInfo.getLockOwnerId();
            // A lock owner id of -1 means no other thread owns the lock this thread is blocked on.
            if (lockOwnerId != -1) {
                threadInfoV1.params("lockOwnerId", lockOwnerId);
            }

            long waitedTime = threadInfo.getWaitedTime();
            if (waitedTime != -1) {
                threadInfoV1.params("waitedTime", threadInfo.getWaitedTime());
            }

            if (threadInfo.isSuspended()) {
                threadInfoV1.params("isSuspended", true);
            }

            if (threadInfo.isInNative()) {
                threadInfoV1.params("isNative", true);
            }

            // If we did not have a locked synchronizers, then we don't bother printing them
            if (lockedSynchronizers.length > 0) {
                // Collections2.transform yields a lazy view that formats each synchronizer when it
                // is read.
                threadInfoV1.params(
                        "lockedSynchronizers",
                        Collections2.transform(Arrays.asList(lockedSynchronizers), DiagnosticThreadDumps::format));
            }

            threadInfoV1.params("daemon", threadInfo.isDaemon());

            // Lock details are added last, and only for a blocked or waiting thread that has a
            // lock object.
            applyThreadState(threadInfo.getThreadState(), threadInfo.getLockInfo(), threadInfoV1);

            threadInfos.add(threadInfoV1.build());
        }

        Diagnostic diagnostic = Diagnostic.threadDump(ThreadDumpV1.of(threadInfos.build()));
        return DiagnosticLogV1.builder()
                .type(DiagnosticLogs.TYPE_V1)
                .time(UtcTimestamp.now())
                .diagnostic(diagnostic)
                .unsafeParams(unsafeParams.buildOrThrow())
                .build();
    }

    /**
     * Builds one StackFrameV1 per stack element, in getStackTrace order with the top frame first.
     * The procedure is the class name, a dot, and the method name.
     */
    private static List<StackFrameV1> convert(ThreadInfo threadInfo, MonitorInfo[] monitors) {
        StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
        ImmutableList.Builder<StackFrameV1> stackFrames =
                ImmutableList.builderWithExpectedSize(stackTraceElements.length);
        for (int i = 0; i < stackTraceElements.length; i++) {
            StackTraceElement element = stackTraceElements[i];
            StackFrameV1.Builder stackFrame = StackFrameV1.builder()
                    .procedure(element.getClassName() + "." + element.getMethodName())
                    .file(Optional.ofNullable(element.getFileName()));

            // A negative line number means the line is unknown, and -2 marks a native method; the
            // value is passed through as is.
            stackFrame.line(element.getLineNumber());

            if (element.isNativeMethod()) {
                stackFrame.params("isNative", true);
            }

            // Very quickly form a list of objects that are locked for their lock-stack-depth.
            // This is done as a single pass over MonitorInfo, to avoid over-allocation.
            List<String> heldLocks = null;
            for (MonitorInfo monitorInfo : monitors) {
                // A monitor's locked stack depth counts from the top frame at 0, which matches
                // index i. For a frame with no monitors, heldLocks stays null and no list is
                // allocated.
                if (monitorInfo.getLockedStackDepth() == i) {
                    if (heldLocks == null) {
                        heldLocks = new ArrayList<>(1);
                    }
                    heldLocks.add(format(monitorInfo));
                }
            }

            if (heldLocks != null) {
                // One lock is stored as a plain string, while two or more become a list. For
                // example, a frame holding two monitors gets a two-element list.
                stackFrame.params("locked", heldLocks.size() == 1 ? heldLocks.get(0) : heldLocks);
            }

            stackFrames.add(stackFrame.build());
        }
        return stackFrames.build();
    }

    private static void applyThreadState(
            Thread.State threadState, @Nullable LockInfo lock, ThreadInfoV1.Builder threadInfoBuilder) {
        // getLockInfo is null when the thread is not blocked or waiting, and then no param is
        // added.
        if (lock != null) {
            // BLOCKED maps to blockedOn, WAITING and TIMED_WAITING map to waitingOn, and every
            // other state adds nothing.
            switch (threadState) {
                case BLOCKED:
                    threadInfoBuilder.params("blockedOn", format(lock));
                    break;
                case WAITING:
                case TIMED_WAITING:
                    threadInfoBuilder.params("waitingOn", format(lock));
                    break;
                default:
                    break; // Not lock relevant threads
            }
        }
    }

    private static String format(LockInfo lock) {
        // A lock with identity hash 12345 of class java.lang.Object renders as <12345> (a
        // java.lang.Object), with the hash in decimal. MonitorInfo extends LockInfo, so monitors
        // use this same form.
        return "<" + lock.getIdentityHashCode() + "> (a " + lock.getClassName() + ")";
    }
}
