// Stand-in for Minecraft's class_1255 (ThreadExecutor): a task queue run on the thread that created it.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255<R extends Runnable> implements class_10178<R>, Executor {
    private final Queue<R> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    public boolean method_18854() {
        return Thread.currentThread() == this.thread;
    }

    @Override
    public void method_63588(R task) {
        this.tasks.add(task);
    }

    // On the executor's own thread the task runs at once, from anywhere else it waits for the next runTasks.
    @Override
    @SuppressWarnings("unchecked")
    public void execute(Runnable runnable) {
        if (method_18854()) runnable.run();
        else method_63588((R) runnable);
    }

    // runTasks
    public void method_5383() {
        for (R task; (task = this.tasks.poll()) != null; ) task.run();
    }
}
